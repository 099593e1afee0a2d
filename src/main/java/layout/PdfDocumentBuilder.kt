/*
 * Builds an A4 colour PDF at 300 dpi with no margins, one page at a time. Each page is laid out
 * and drawn only when it is finished. startPage finishes the current page before starting the next
 * one. writeTo finishes the last page, then writes and closes the document, so it has to be the
 * final call.
 */
package layout

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import layout.PdfPage.PageFormat

import java.io.File
import java.io.FileOutputStream

/**
 * Allows to build up a pdf-doc.
 */
class PdfDocumentBuilder constructor(ctx: Context) {
    private val document: PrintedPdfDocument
    /**
     * The page that is still open; it is laid out and drawn only when the next page starts or when
     * writeTo runs.
     */
    private var currentPage: PdfPage? = null
    val pages = ArrayList<PdfPage>()
    init {

        val attributes = PrintAttributes.Builder()
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("res1", "print", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        document = PrintedPdfDocument(ctx, attributes)
    }

    private fun finishCurrentPage() {
        currentPage?.let { pdfPage ->
            pdfPage.layout()
            val canvas = pdfPage.page.canvas
            pdfPage.draw(canvas)
            document.finishPage(pdfPage.page)
        }
    }

    fun startPage(pageFormat: PageFormat): PdfPage {
        // The page number is pages.size + 1 because the new page is not added yet, e.g. the third
        // page gets 3.
        val pageInfo = PdfDocument.PageInfo
            .Builder(pageFormat.width, pageFormat.height, pages.size + 1)
            .create()

        // The previous page must be finished before the document starts a new one.
        finishCurrentPage()

        val page = document.startPage(pageInfo)
        val pdfPage = PdfPage(page, pageFormat)
        // Sizing the root to the full page lets children lay out against the page; left and top
        // stay 0.
        pdfPage.right = pageFormat.width
        pdfPage.bottom = pageFormat.height

        pages.add(pdfPage)
        currentPage = pdfPage

        return pdfPage
    }

    fun writeTo(pdfFile: File) {
        finishCurrentPage()

        document.writeTo(FileOutputStream(pdfFile))
        document.close()
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        pages.forEach {
            strBuilder.append(it.toString())
            strBuilder.append("\n")
        }
        return strBuilder.toString()
    }
}
