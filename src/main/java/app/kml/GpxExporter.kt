package app.kml

import android.content.Context
import app.route.GeoPoint
import app.util.DateParser
import app.util.XmlWriter
import com.miberen.mapapp.model.Track
import java.io.File
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Locale

/**
 * Writes tracks to a GPX 1.1 file: one trk per track (name, desc, type = activity), one trkseg per segment.
 *
 * @param creator the value of the "creator" attribute (the app name)
 */
class GpxExporter(private val creator: String) : BaseFileExporter() {

    override fun export(ctx: Context, baseDir: File, entities: List<*>, name: String?): File {
        OutputStreamWriter(baseDir.outputStream(), Charsets.UTF_8).buffered().use { bw ->
            writeHeader(bw, creator, name)
            for (item in entities) {
                val track = item as? Track ?: continue
                bw.write(XmlWriter.openTagNewline("trk"))
                track.getTrackInfo()?.let { info ->
                    // the tracks database keeps the activity as description and the description as note
                    bw.write(XmlWriter.elementString("name", XmlWriter.escape(info.getName())))
                    bw.write(XmlWriter.elementString("desc", XmlWriter.escape(info.note)))
                    bw.write(XmlWriter.elementString("type", XmlWriter.escape(info.description)))
                }
                for (segment in track.getSegments()) {
                    val points = segment.getPoints() ?: continue
                    bw.write(XmlWriter.openTagNewline("trkseg"))
                    points.forEach { writePoint(bw, "trkpt", it) }
                    bw.write(XmlWriter.closeTag("trkseg"))
                }
                bw.write(XmlWriter.closeTag("trk"))
            }
            bw.write(XmlWriter.closeTag("gpx"))
        }
        return baseDir
    }

    companion object {

        /**
         * Writes the XML declaration, the opening gpx tag and the metadata with the [name].
         */
        internal fun writeHeader(bw: Writer, creator: String, name: String?) {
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
        }

        /**
         * Writes a point element ([tag] is wpt, trkpt or rtept) with its elevation and time if it has them, then what
         * [body] writes (e.g. a waypoint's name).
         */
        internal fun writePoint(bw: Writer, tag: String, p: GeoPoint, body: (Writer) -> Unit = {}) {
            bw.write(
                XmlWriter.openTagWithAttributes(
                    tag, arrayOf("lat", "lon"),
                    arrayOf(
                        String.format(Locale.US, "%.7f", p.getLatitude()),
                        String.format(Locale.US, "%.7f", p.getLongitude())
                    )
                )
            )
            if (p.hasAltitude()) {
                bw.write(XmlWriter.elementString("ele", String.format(Locale.US, "%.1f", p.getAltitude())))
            }
            if (p.hasTime()) {
                bw.write(XmlWriter.elementString("time", DateParser.format(p.getTime())))
            }
            body(bw)
            bw.write(XmlWriter.closeTag(tag))
        }
    }
}
