/*
 * Lays out one A4 page with PdfDocument in points. It draws the name, an optional distance and
 * duration line, then each given view scaled to the page width and stacked with 12-point gaps
 * until the page is full. The file is written synchronously, the document is closed whether or not
 * the write succeeds, and the callback receives the file or null. The companion functions take a
 * finished file further: shareFile through SharedFileHelper, and printFile through the print
 * framework as a one-page document.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.View
import app.route.Route
import app.util.SharedFileHelper
import app.util.UnitFormatter
import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.PointOfInterest
import java.io.File
import java.io.FileOutputStream

/**
 * Writes the track details as a one-page PDF (A4): the track name, its distance and duration, then the map, the
 * elevation profile and the speed chart as they are drawn on the screen. The file can be printed or shared.
 */
class TrackPdfPrinter {

    /**
     * The views are drawn in the order given, and createPdf doesn't read elevation.
     */
    class PrintData(
        val info: PointOfInterest,
        val metrics: CompositeTrackStats?,
        val elevation: Route?,
        vararg val views: View
    )

    interface Callback {
        fun onPdfCreated(pdfFile: File?)
    }

    fun createPdf(ctx: Context, data: PrintData, outFile: File, callback: Callback) {
        // 595 × 842 points is the A4 page size at 72 points per inch.
        val pageW = 595
        val pageH = 842
        val margin = 36f
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, 1).create())
        val c = page.canvas
        val paint = Paint().apply { isAntiAlias = true; textSize = 16f }
        // y is a text baseline, so starting at the margin plus the 16-point font size keeps the
        // name below the top margin.
        var y = margin + 16f
        c.drawText(data.info.getName(), margin, y, paint)
        paint.textSize = 11f
        data.metrics?.let { m ->
            y += 20f
            c.drawText(UnitFormatter.formatDistance(m.distance).formatWithValue(ctx) + "   " +
                UnitFormatter.formatDurationText(m.duration), margin, y, paint)
        }
        y += 12f
        for (v in data.views) {
            // Views that aren't laid out or aren't visible are skipped, and a zero width would
            // otherwise produce an infinite scale.
            if (v.width <= 0 || v.height <= 0 || v.visibility != View.VISIBLE) continue
            // Example: a view 1080 pixels wide gets scale (595 − 72) / 1080 ≈ 0.484, so a
            // 600-pixel-high chart takes about 291 points.
            val scale = (pageW - 2 * margin) / v.width
            val h = v.height * scale
            // break rather than continue: once a view doesn't fit, all later views are dropped as
            // well.
            if (y + h > pageH - margin) break
            // save and restore undo the translation and scale, so the next view starts again from
            // page coordinates.
            c.save()
            c.translate(margin, y)
            c.scale(scale, scale)
            v.draw(c)
            c.restore()
            y += h + 12f
        }
        doc.finishPage(page)
        // A failed write is logged and yields null, and the document is closed in either case.
        val result = try {
            outFile.parentFile?.mkdirs()
            FileOutputStream(outFile).use { doc.writeTo(it) }
            outFile
        } catch (e: Exception) {
            app.util.AppLog.logError(e)
            null
        } finally {
            doc.close()
        }
        // The callback runs on the calling thread, only after the file has been written and the
        // document closed.
        callback.onPdfCreated(result)
    }

    companion object {
        fun shareFile(ctx: Context, pdfFile: File) {
            SharedFileHelper.shareFile(ctx, pdfFile, null, pdfFile.name)
        }

        fun printFile(ctx: Context, pdfFile: File) {
            val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print(pdfFile.name, object : PrintDocumentAdapter() {
                override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                                      cb: LayoutResultCallback, extras: Bundle?) {
                    // The page count is fixed at 1, and true reports a changed layout so the
                    // framework goes on to onWrite.
                    cb.onLayoutFinished(PrintDocumentInfo.Builder(pdfFile.name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true)
                }

                override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?,
                                     cb: WriteResultCallback) {
                    // The whole file is copied whatever page ranges were requested, and ALL_PAGES
                    // is reported back.
                    FileOutputStream(dest.fileDescriptor).use { out -> pdfFile.inputStream().use { it.copyTo(out) } }
                    cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            }, null)
        }
    }
}
