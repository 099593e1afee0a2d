/*
 * A root container for one PDF page, with zero margins and padding 3. It can draw its element tree
 * into a bitmap sized by its page format.
 */
package layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument

class PdfPage(
    val page: PdfDocument.Page,
    private val format: PageFormat,
) : Container() {

    init {
        widthSpec = MeasureSpec.MATCH_PARENT
        heightSpec = MeasureSpec.MATCH_PARENT
        topMargin = 0
        bottomMargin = 0
        leftMargin = 0
        rightMargin = 0
        padding = 3
    }

    /**
     * The sizes are A4 in PDF points of 1/72 inch, and landscape swaps them.
     */
    enum class PageFormat(val width: Int, val height: Int) {
        A4Portrait(595, 842),
        A4Landscape(842, 595)
    }

    fun renderToBitmap(): Bitmap {
        // Uses a fresh ARGB_8888 bitmap, so everything not drawn stays transparent.
        val bitmap = Bitmap.createBitmap(format.width, format.height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }
}
