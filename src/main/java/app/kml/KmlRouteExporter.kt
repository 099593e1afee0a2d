/*
 * Writes one recorded track as a complete KML document to a file. export takes the first list item
 * as a RecordedTrack and hands it to writeFile, which writes the header, a fixed pushpin style
 * block, one Placemark holding either a polygon or a line, and then the footer, all through one
 * buffered writer. Every tag opened by writeHeader and writeFile is closed in reverse order by
 * writeFile and writeFooter, so the steps must run in this sequence.
 */
package app.kml

import android.content.Context
import app.route.RecordedTrack
import app.route.RecordedTrack.TrackType
import app.util.GeoUtils
import app.util.XmlWriter
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Exporter for a [RecordedTrack] to KML.
 */
class KmlRouteExporter : BaseFileExporter() {

    /**
     * Writes the KML header.
     */
    @Throws(IOException::class)
    private fun writeHeader(writer: BufferedWriter, track: RecordedTrack) {
        // The XML declaration comes first on its own line. The kml root tag with its namespace and
        // the Document tag follow, and writeFooter closes both.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        writer.write("\n")
        writer.write(XmlWriter.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))
        writer.write(XmlWriter.openTagNewline("Document"))
        writer.write(XmlWriter.elementString("name", track.getName()))
        // The description element is written only when the track has one; a null description
        // leaves it out entirely.
        track.description?.let {
            writer.write(XmlWriter.elementString("description", it))
        }
    }

    /**
     * Writes the [RecordedTrack] to the given file.
     */
    private fun writeFile(file: File, track: RecordedTrack) {
        // use closes the writer both on success and when a write throws, and closing flushes the
        // buffered text to the file. Any IOException then propagates to the caller.
        BufferedWriter(FileWriter(file)).use { writer ->
            writeHeader(writer, track)

            // The style map has a normal and a highlight entry. Both point at the same icon,
            // scaled 1.1 and 1.3; the Placemark below selects the map by the id m_ylw-pushpin.
            writer.write(
                "<StyleMap id=\"m_ylw-pushpin\">\n" +
                        "\t<Pair>\n" +
                        "\t\t<key>normal</key>\n" +
                        "\t\t<styleUrl>#s_ylw-pushpin</styleUrl>\n" +
                        "\t</Pair>\n" +
                        "\t<Pair>\n" +
                        "\t\t<key>highlight</key>\n" +
                        "\t\t<styleUrl>#s_ylw-pushpin_hl</styleUrl>\n" +
                        "\t</Pair>\n" +
                        "</StyleMap>\n" +
                        "<Style id=\"s_ylw-pushpin\">\n" +
                        "\t<IconStyle>\n" +
                        "\t\t<scale>1.1</scale>\n" +
                        "\t\t<Icon>\n" +
                        "\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\n" +
                        "\t\t</Icon>\n" +
                        "\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n" +
                        "\t</IconStyle>\n" +
                        "</Style>\n" +
                        "<Style id=\"s_ylw-pushpin_hl\">\n" +
                        "\t<IconStyle>\n" +
                        "\t\t<scale>1.3</scale>\n" +
                        "\t\t<Icon>\n" +
                        "\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\n" +
                        "\t\t</Icon>\n" +
                        "\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n" +
                        "\t</IconStyle>\n" +
                        "</Style>"
            )
            writer.write("\n")

            writer.write(XmlWriter.openTagNewline("Placemark"))
            writer.write(XmlWriter.elementString("name", track.getName()))
            writer.write("<styleUrl>#m_ylw-pushpin</styleUrl>\n")

            // Only a track whose typeCode equals the AREA code becomes a closed polygon ring;
            // every other type code is written as an open LineString.
            if (track.typeCode == TrackType.AREA.code) {
                writer.write(XmlWriter.openTagNewline("Polygon"))
                writer.write(
                    "<tessellate>1</tessellate>\n" +
                            "\t\t\t<outerBoundaryIs>\n" +
                            "\t\t\t\t<LinearRing>\n" +
                            "\t\t\t\t\t<coordinates>"
                )
            } else {
                writer.write(XmlWriter.openTagNewline("LineString"))
                writer.write(XmlWriter.elementString("tessellate", "1"))
                writer.write(XmlWriter.openTagNewline("coordinates"))
            }

            val sb = StringBuilder()
            // Longitude comes first: each point becomes lon,lat,alt followed by a space, so two
            // points give "lon1,lat1,alt1 lon2,lat2,alt2 " with a trailing space. An empty polygon
            // yields an empty coordinates element.
            for (point in track.polygon) {
                sb.append(GeoUtils.formatPrecise(point.longitude)).append(",")
                sb.append(GeoUtils.formatPrecise(point.latitude)).append(",")
                sb.append(GeoUtils.formatCoarse(point.altitude.toDouble())).append(" ")
            }
            writer.write(sb.toString())

            // The same type test as above picks the matching closing tags, so the two branches
            // must stay in step.
            if (track.typeCode == TrackType.AREA.code) {
                writer.write(
                    "</coordinates>\n" +
                            "\t\t\t\t</LinearRing>\n" +
                            "\t\t\t</outerBoundaryIs>        "
                )
                writer.write(XmlWriter.closeTag("Polygon"))
            } else {
                writer.write(XmlWriter.closeTag("coordinates"))
                writer.write(XmlWriter.closeTag("LineString"))
            }
            writer.write(XmlWriter.closeTag("Placemark"))

            writeFooter(writer)
        }
    }

    @Throws(IOException::class)
    private fun writeFooter(writer: BufferedWriter) {
        writer.write(XmlWriter.closeTag("Document"))
        writer.write(XmlWriter.closeTag("kml"))
    }

    /**
     * Only the first item is written. An empty list makes first() throw, and an item that is not a
     * RecordedTrack fails the cast. ctx and settings are not read, and outFile is returned
     * whenever writing did not throw.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, settings: String?): File? {
        writeFile(outFile, items.first() as RecordedTrack)
        return outFile
    }

    /**
     * Formats the given [RecordedTrack] to KML and writes it to the given file.
     *
     * @param ctx the context to be used for the export.
     * @param outFile the file to write to.
     * @param item the item to write to the output file.
     * @return the file or `null`, if not successful.
     */
    fun exportItem(ctx: Context, outFile: File, item: RecordedTrack): File? {
        // Wraps the track in a one-element list and goes through the base-class overload, which
        // passes null settings.
        return export(ctx, outFile, listOf(item))
    }
}
