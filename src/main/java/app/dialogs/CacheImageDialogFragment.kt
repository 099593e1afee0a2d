/*
 * Builds the dialog's content from its arguments and shows one image in a ScalableImageView. The
 * title is taken from "title" or falls back to a default string, and it can be hidden with
 * "no.title". A "bg.color" value, when given, sets the background. The image comes from a
 * parcelable bitmap under "bmp", or, only if that key is absent, from a URL under "bmp_url".
 * onResume then stretches the dialog window to full width and height.
 */
package app.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Show a larger image in a dialog.
 */
class CacheImageDialogFragment: DialogFragment() {

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment cannot be shown without an arguments bundle, since this throws
        // IllegalStateException otherwise.
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        // The title is hidden only when "no.title" is present and true.
        if (args.containsKey("no.title") && args.getBoolean("no.title")) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        if (!args.containsKey("title")) {
            dialog?.setTitle(getString(ResourceIds2.defaultTitle))
        } else {
            dialog?.setTitle(args.getString("title"))
        }

        // If neither "bmp" nor "bmp_url" is given, this layout is returned empty.
        val localLayout = LinearLayout(activity)

        if (args.containsKey("bg.color")) {
            localLayout.setBackgroundColor(args.getInt("bg.color"))
        }

        val ctx = requireContext()

        val siv = ScalableImageView(ctx)

        if (args.containsKey("bmp")) {
            val bmp: Bitmap? = args.getParcelable("bmp")
            siv.setImageBitmap(bmp)

            // The height is four times the bitmap height, raised to at least minImageHeight; for
            // example, a 60 px bitmap asks for 240 px unless that dimension is larger. The !!
            // throws when "bmp" holds null.
            val lp4image = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (bmp!!.height * 4).coerceAtLeast(resources.getDimension(DimenRes.minImageHeight).toInt())
            )

            localLayout.addView(siv, lp4image)

        } else if (args.containsKey("bmp_url")) {
            localLayout.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )

            localLayout.addView(
                siv,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            // The !! throws when "bmp_url" is present but maps to null.
            siv.setImageURL(args.getString("bmp_url")!!)
        }

        return localLayout
    }

    override fun onResume() {
        super.onResume()

        // The window attributes are set to MATCH_PARENT again on every resume.
        dialog?.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes?.height = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
