/*
 * Builds an alert dialog whose body is a padded text view holding a map info message with
 * clickable web links, plus a positive button that opens the store and a neutral button that opens
 * the value from getTileDirName as a URL.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.R.dimen as DimenRes

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayerProvider
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.google.android.material.R

class MapInfoDialogFragment : DialogFragment() {

    /**
     * When getTileDirName returns null nothing is opened, so the neutral button then only closes
     * the dialog.
     */
    private fun openMapFromSpecs(mapSpecs: LayerProvider) {
        mapSpecs.getTileDirName()?.let { url ->
            AppHelper.openUrl(requireActivity(), url)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val mapSpecs = MapAppSpecificsProvider.get(ctx)

        val builder = AlertDialog.Builder(ctx)

        val padding = ctx.resources.getDimensionPixelSize(DimenRes.dialogPadding)

        val tv = TextView(ctx, null, R.style.MaterialAlertDialog_Material3_Body_Text).apply {
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(padding, padding, padding, padding)
        }
        // The tile dir name fills the message's format argument. Linkify then wraps any web URLs
        // in spans, and the LinkMovementMethod set above is what makes those spans react to taps.
        val sp = SpannableString(getString(ResourceIds2.mapInfoMessage, mapSpecs.getTileDirName()))
        Linkify.addLinks(sp, Linkify.WEB_URLS)
        tv.text = sp

        builder.setView(tv)

        builder.setPositiveButton(ResourceIds2.openStoreLabel) { _, _ ->
            AppHelper.openStore(requireActivity())
        }
        builder.setNeutralButton(ResourceIds2.openUrlLabel) { _, _ ->
            openMapFromSpecs(mapSpecs)
        }

        return builder.create()
    }
}
