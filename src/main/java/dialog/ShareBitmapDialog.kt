/*
 * Shows the bitmap passed as the "bmp" argument in an AlertDialog. The share button writes it as a
 * full quality PNG to "map.png" in the shared folder and hands that file to
 * SharedFileHelper.shareFile.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.util.SharedFileHelper
import com.miberen.mapapp.R

/** Shows a picture (argument `bmp`) and shares it as a PNG of the app's shared folder. */
class ShareBitmapDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // A missing "bmp" argument throws here, before the dialog is built.
        val bmp = requireArguments().getParcelable<Bitmap>("bmp")!!
        return AlertDialog.Builder(ctx)
            .setView(ImageView(ctx).apply { setImageBitmap(bmp); adjustViewBounds = true })
            .setPositiveButton(R.string.share_image) { _, _ ->
                val file = SharedFileHelper.getSharedFile(ctx, "map.png")
                // The stream overwrites any earlier map.png, and use closes it before sharing so
                // the file is complete.
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                SharedFileHelper.shareFile(requireActivity(), file, null, file.name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
