package app.kml

import android.content.Context
import app.route.RouteResult
import app.util.XmlWriter
import java.io.File
import java.io.OutputStreamWriter

/**
 * Writes routes to a GPX 1.1 file: one rte per route with the route's line (contour, else its points) as rtepts.
 *
 * @param creator the value of the "creator" attribute (the app name)
 */
class GpxWriter(private val creator: String) : BaseFileExporter() {

    override fun export(ctx: Context, baseDir: File, entities: List<*>, name: String?): File {
        OutputStreamWriter(baseDir.outputStream(), Charsets.UTF_8).buffered().use { bw ->
            GpxExporter.writeHeader(bw, creator, name)
            for (result in entities.filterIsInstance<RouteResult>()) {
                bw.write(XmlWriter.openTagNewline("rte"))
                bw.write(XmlWriter.elementString("name", XmlWriter.escape(result.routeInfo.getName())))
                bw.write(XmlWriter.elementString("desc", XmlWriter.escape(result.routeInfo.notes)))
                val viaPts = result.getViaPoints()
                val points = if (!viaPts.isNullOrEmpty()) viaPts else result.routeSettlePoints
                points.forEach { GpxExporter.writePoint(bw, "rtept", it) }
                bw.write(XmlWriter.closeTag("rte"))
            }
            bw.write(XmlWriter.closeTag("gpx"))
        }
        return baseDir
    }
}
