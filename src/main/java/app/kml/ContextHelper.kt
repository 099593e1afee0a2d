/*
 * Streams waypoints into one UTF-8 KML file: the declaration, the kml root, and a named Document
 * holding one Placemark per waypoint. Each Placemark has a name, an optional CDATA description,
 * extended data and a Point. Entries that are not waypoints are skipped silently. The extended
 * data uses the context kept at construction, not the context passed to export.
 */
package app.kml

import android.content.Context
import app.util.XmlWriter
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Writes waypoints as KML placemarks. A waypoint with a photo (extra "wp_photo_file") refers to it as
 * "files/<name>" in its description, the place the KMZ export puts the photos.
 *
 * @param ctx the `Context` used for the extended data (localized date/time, units)
 */
class ContextHelper(ctx: Context) : Exporter {

    /**
     * Falls back to the given context when it has no application context.
     */
    private val appContext: Context = ctx.applicationContext ?: ctx

    /**
     * baseDir is the target file itself: it is overwritten and then returned. Without a name, the
     * document is named after the file name without its extension, e.g. "trip.kml" gives "trip".
     */
    override fun export(ctx: Context, baseDir: File, entities: List<*>, name: String?): File {
        OutputStreamWriter(baseDir.outputStream(), Charsets.UTF_8).buffered().use { bw ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            bw.write(XmlWriter.openTagWithAttribute("kml", KmlWriter.namespaceAttrs[0], KmlWriter.namespaceUris[0]))
            bw.write(XmlWriter.openTag("Document"))
            bw.write(XmlWriter.elementString("name", XmlWriter.escape(name ?: baseDir.nameWithoutExtension)))

            for (item in entities) {
                val wp = item as? WayPoint ?: continue
                bw.write(XmlWriter.openTag("Placemark"))
                bw.write(XmlWriter.elementString("name", XmlWriter.escape(wp.getName())))

                val photo = wp.getExtra("wp_photo_file") as? File
                // The description text is XML-escaped first and the img markup is appended
                // unescaped, so only the markup stays live HTML inside the CDATA.
                val desc = StringBuilder(XmlWriter.escape(wp.getDescription() ?: ""))
                if (photo != null) {
                    // The br separates text from the image only when there is text before it.
                    if (desc.isNotEmpty()) desc.append("<br/>")
                    desc.append("<img src=\"files/").append(photo.name).append("\"/>")
                }
                if (desc.isNotEmpty()) {
                    // A "]]>" in the text would end the CDATA early, so it is split across two
                    // CDATA sections.
                    bw.write("<description><![CDATA[" + desc.toString().replace("]]>", "]]]]><![CDATA[>") + "]]></description>\n")
                }

                KmlWriter.writeWayPointExtendedData(appContext, bw, wp)

                bw.write(XmlWriter.openTag("Point"))
                // KML order is longitude,latitude[,altitude]. Locale.US keeps the decimal point,
                // e.g. lon 8.5, lat 47.3 gives "8.5000000,47.3000000".
                val coords = if (wp.hasAltitude()) {
                    String.format(Locale.US, "%.7f,%.7f,%.1f", wp.getLongitude(), wp.getLatitude(), wp.getAltitude())
                } else {
                    String.format(Locale.US, "%.7f,%.7f", wp.getLongitude(), wp.getLatitude())
                }
                bw.write(XmlWriter.elementString("coordinates", coords))
                bw.write(XmlWriter.closeTag("Point"))
                bw.write(XmlWriter.closeTag("Placemark"))
            }

            bw.write(XmlWriter.closeTag("Document"))
            bw.write(XmlWriter.closeTag("kml"))
        }
        return baseDir
    }
}
