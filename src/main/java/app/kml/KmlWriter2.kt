/*
 * Writes each RouteResult in the item list to a KML file as a Placemark with a LineString path,
 * skipping items of other types. It writes the XML header, the kml and Document elements with the
 * file name and three styles, then one placemark per route, and returns the same file it was
 * given.
 */
package app.kml

import android.content.Context
import app.route.RouteResult
import app.util.GeoUtils
import app.util.XmlWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes route results as a KML document.
 */
class KmlWriter2 : BaseFileExporter() {

    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        attributField: String?
    ): File {
        // FileWriter replaces any existing content, and use closes it even if a write throws.
        FileWriter(outFile).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(
                XmlWriter.openTagWithAttribute(
                    "kml",
                    "xmlns",
                    "http://earth.google.com/kml/2.2"
                )
            )

            writer.write(XmlWriter.openTagNewline("Document"))
            // The document is named after the output file, escaped for XML.
            writer.write(XmlWriter.elementString("name", XmlWriter.escape(outFile.name)))
            writer.write(KmlWriter.lineStyle())
            writer.write(KmlWriter.greenCircleStyle("sh_grn-circle"))
            writer.write(KmlWriter.redCircleStyle("sh_red-circle"))

            // Items that are not RouteResult are ignored, so an empty or unrelated list gives a
            // document with styles and no placemarks.
            for (result in items.filterIsInstance<RouteResult>()) {
                writer.write(XmlWriter.openTagNewline("Placemark"))
                writer.write(XmlWriter.elementString("name", XmlWriter.escape(result.routeInfo.getName())))

                KmlWriter.writeRouteExtendedData(ctx, writer, result.routeInfo)

                writer.write(XmlWriter.elementString("styleUrl", "#track"))

                writer.write(XmlWriter.openTagNewline("MultiGeometry"))
                writer.write(XmlWriter.openTagNewline("LineString"))
                writer.write(XmlWriter.openTag("coordinates"))

                val viaPts = result.getViaPoints()
                // Via points are used when present and non-empty; otherwise the route's settle
                // points are written.
                val list = if (!viaPts.isNullOrEmpty()) viaPts else result.routeSettlePoints

                // KML wants longitude before latitude; each tuple is lon,lat,alt followed by a
                // space, the last one included.
                for (p in list) {
                    writer.write(GeoUtils.formatPrecise(p.longitude))
                    writer.write(",")
                    writer.write(GeoUtils.formatPrecise(p.latitude))
                    writer.write(",")
                    writer.write(GeoUtils.formatCoarse(p.altitude.toDouble()))
                    writer.write(" ")
                }

                writer.write(XmlWriter.closeTag("coordinates"))
                writer.write(XmlWriter.closeTag("LineString"))
                writer.write(XmlWriter.closeTag("MultiGeometry"))
                writer.write(XmlWriter.closeTag("Placemark"))
            }

            writer.write(XmlWriter.closeTag("Document"))
            writer.write(XmlWriter.closeTag("kml"))
        }

        return outFile
    }
}
