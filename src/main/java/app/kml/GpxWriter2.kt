package app.kml

import android.content.Context
import app.util.DateParser
import app.util.XmlWriter
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Writes waypoints to a GPX 1.1 file.
 *
 * @param creator the value of the "creator" attribute (the app name)
 */
class GpxWriter2(private val creator: String) : Exporter {

    override fun export(ctx: Context, baseDir: File, entities: List<*>, name: String?): File {
        OutputStreamWriter(baseDir.outputStream(), Charsets.UTF_8).buffered().use { bw ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            bw.write(
                "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"" +
                        XmlWriter.escape(creator) + "\">\n"
            )
            if (!name.isNullOrBlank()) {
                bw.write(XmlWriter.openTag("metadata"))
                bw.write(XmlWriter.elementString("name", XmlWriter.escape(name)))
                bw.write(XmlWriter.closeTag("metadata"))
            }
            for (item in entities) {
                val wp = item as? WayPoint ?: continue
                bw.write(
                    XmlWriter.openTagWithAttributes(
                        "wpt", arrayOf("lat", "lon"),
                        arrayOf(
                            String.format(Locale.US, "%.7f", wp.getLatitude()),
                            String.format(Locale.US, "%.7f", wp.getLongitude())
                        )
                    )
                )
                if (wp.hasAltitude()) {
                    bw.write(XmlWriter.elementString("ele", String.format(Locale.US, "%.1f", wp.getAltitude())))
                }
                if (wp.hasTime()) {
                    bw.write(XmlWriter.elementString("time", DateParser.format(wp.getTime())))
                }
                bw.write(XmlWriter.elementString("name", XmlWriter.escape(wp.getName())))
                bw.write(XmlWriter.elementString("desc", XmlWriter.escape(wp.getDescription())))
                bw.write(XmlWriter.closeTag("wpt"))
            }
            bw.write(XmlWriter.closeTag("gpx"))
        }
        return baseDir
    }
}
