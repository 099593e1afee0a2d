package pdf

import android.graphics.Bitmap

/** Something that draws itself into a bitmap, e.g. a laid-out PDF page ([layout.PdfPage.renderToBitmap]). */
fun interface DrawConfig {
    fun renderBitmap(): Bitmap?
}
