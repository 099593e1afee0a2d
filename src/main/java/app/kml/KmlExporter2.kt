/*
 * Streams tracks into a KML file that defines one shared line style. Each Track entry becomes a
 * Placemark that refers to that style as "#track". The Placemark carries the track info's extended
 * data and a MultiGeometry with one LineString per segment. Entries that are not tracks are
 * skipped, and the target file is overwritten and then returned.
 */
package app.kml

import android.content.Context
import app.util.GeoUtils
import app.util.XmlWriter
import com.miberen.mapapp.model.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes tracks to a KML document: one placemark per track with a LineString per segment
 * (the single-track writer for Google Earth is [TrackFileWriter]).
 */
class KmlExporter2 : BaseFileExporter() {

    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        BufferedWriter(FileWriter(outFile)).use {
            it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            it.write("\n")
            it.write(XmlWriter.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            it.write(XmlWriter.openTagNewline("Document"))
            // Without a name, the document is named after the full file name, extension included.
            it.write(XmlWriter.elementString("name", XmlWriter.escape(name ?: outFile.name)))
            it.write(KmlWriter.lineStyle())

            for (track in items.filterIsInstance<Track>()) {
                val info = track.getTrackInfo()
                it.write(XmlWriter.openTagNewline("Placemark"))
                // A track without info gets the name "Track"; its extended data is still written
                // from the null info.
                it.write(XmlWriter.elementString("name", XmlWriter.escape(info?.getName() ?: "Track")))
                KmlWriter.writeTrackExtendedData(ctx, it, info)
                it.write(XmlWriter.elementString("styleUrl", "#track"))
                it.write(XmlWriter.openTagNewline("MultiGeometry"))

                for (segment in track.getSegments()) {
                    // Segments with a null point list are skipped; an empty list still yields an
                    // empty LineString.
                    val points = segment.getPoints() ?: continue
                    it.write(XmlWriter.openTagNewline("LineString"))
                    it.write(XmlWriter.openTag("coordinates"))
                    // Each point is written as a longitude,latitude,altitude triple followed by a
                    // space. The altitude is written for every point, whatever value it holds.
                    points.forEach { tp ->
                        it.write(GeoUtils.formatPrecise(tp.longitude))
                        it.write(",")
                        it.write(GeoUtils.formatPrecise(tp.latitude))
                        it.write(",")
                        it.write(GeoUtils.formatCoarse(tp.altitude.toDouble()))
                        it.write(" ")
                    }
                    it.write(XmlWriter.closeTag("coordinates"))
                    it.write(XmlWriter.closeTag("LineString"))
                }

                it.write(XmlWriter.closeTag("MultiGeometry"))
                it.write(XmlWriter.closeTag("Placemark"))
            }

            it.write(XmlWriter.closeTag("Document"))
            it.write(XmlWriter.closeTag("kml"))
        }
        return outFile
    }
}
