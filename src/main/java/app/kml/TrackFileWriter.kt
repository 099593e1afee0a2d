/*
 * Writes a single track to a KML file in one of two layouts chosen by the constructor's mode.
 * export checks that exactly one item is given and that it yields at least one track point, then
 * hands the points to writeSimpleTrack (one LineString of coordinates) or writeGxTrack
 * (timestamped gx:Track samples). Each writer opens the output file, streams the XML in document
 * order and closes it through use, and export returns the same File it was given.
 */
package app.kml

import android.content.Context
import app.route.TrackPoint
import app.util.DateParser
import app.util.GeoUtils
import app.util.TrackCalculator
import app.util.XmlWriter
import com.miberen.mapapp.model.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 *
 * @param mode output format: 2 and 4 write a timestamped gx:Track (4 as a tour placemark), any other value a plain LineString
 */
class TrackFileWriter(private val mode: Int) : BaseFileExporter() {

    /**
     * Throws IllegalArgumentException when the list is empty, holds more than one item, or the
     * track yields no points; otherwise overwrites outFile and returns it. The name argument is
     * not read.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        if (items.isEmpty()) {
            throw IllegalArgumentException("Track must not be null!")
        }

        if (items.size > 1) {
            throw IllegalArgumentException("Only one track is supported!")
        }

        // Unchecked cast, so an item that is not a Track throws ClassCastException. With no track
        // info or no name, the placemark label falls back to "Track".
        val track = items[0] as Track
        val trackName = track.getTrackInfo()?.getName() ?: "Track"

        val arTP = TrackCalculator.collectTrackPoints(track)

        if (arTP == null || arTP.size < 1) {
            throw IllegalArgumentException("Track contains less than 1 trackpoint")
        }

        // Mode 1 and every unlisted mode give the LineString layout; only 2 and 4 give the gx
        // layout.
        when (mode) {
            1 -> {
                writeSimpleTrack(arTP, outFile)
            }
            2, 4 -> {
                writeGxTrack(trackName, arTP, outFile)
            }
            else -> {
                writeSimpleTrack(arTP, outFile)
            }
        }

        return outFile
    }

    /**
     * Names both the document and the placemark after the output file rather than the track. The
     * coordinates element holds one "lon,lat,alt " tuple per point, with precision set by
     * GeoUtils.
     */
    private fun writeSimpleTrack(trackPoints: ArrayList<TrackPoint>, outFile: File) {
        val w = BufferedWriter(FileWriter(outFile))
        // use closes the writer even if a write throws, leaving a partial file behind.
        w.use {
            it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            it.write("\n")
            it.write(XmlWriter.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            it.write(XmlWriter.openTagNewline("Document"))
            it.write(XmlWriter.elementString("name", XmlWriter.escape(outFile.name)))
            it.write(KmlWriter.lineStyle()) //<Style>...</Style>
            it.write(KmlWriter.greenCircleStyle("sh_grn-circle"))
            it.write(KmlWriter.redCircleStyle("sh_red-circle"))

            it.write(XmlWriter.openTagNewline("Placemark"))
            it.write(XmlWriter.elementString("name", XmlWriter.escape(outFile.name)))
            it.write(XmlWriter.elementString("styleUrl", "#track"))
            it.write(XmlWriter.openTagNewline("MultiGeometry"))
            it.write(XmlWriter.openTagNewline("LineString"))

            it.write(XmlWriter.openTag("coordinates"))

            // KML expects longitude before latitude within a tuple and whitespace between tuples.
            trackPoints.forEach { tp ->
                it.write(GeoUtils.formatPrecise(tp.longitude))
                it.write(",")
                it.write(GeoUtils.formatPrecise(tp.latitude))
                it.write(",")
                it.write(GeoUtils.formatCoarse(tp.altitude.toDouble()))
                it.write(" ")
            }

            it.write(XmlWriter.closeTag("coordinates"))
            it.write(XmlWriter.closeTag("LineString"))
            it.write(XmlWriter.closeTag("MultiGeometry"))
            it.write(XmlWriter.closeTag("Placemark"))

            it.write(XmlWriter.closeTag("Document"))
            it.write(XmlWriter.closeTag("kml"))
        }
    }

    /**
     * fileName receives the track name from export. Each point writes a when element immediately
     * followed by its gx:coord, so both lists keep the same count and order, which gx:Track pairs
     * by position.
     */
    private fun writeGxTrack(
        fileName: String,
        trackPoints: ArrayList<TrackPoint>,
        outFile: File
    ) {
        // Mode 4 makes the style tour-aware and gives the placemark the id "tour".
        val isTour = mode == 4

        val w = BufferedWriter(FileWriter(outFile))
        w.use {
            it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            it.write("\n")
            // The gx-prefixed elements written below need the namespace declarations from
            // KmlWriter.
            it.write(XmlWriter.openTagWithAttributes("kml", KmlWriter.namespaceAttrs, KmlWriter.namespaceUris))
            it.write(XmlWriter.openTagNewline("Document"))
            it.write(XmlWriter.elementString("open", "1"))
            it.write(XmlWriter.elementString("visibility", "1"))
            it.write(KmlWriter.lineStyle("track", 0xcc0000ff.toInt(), 5f, isTour)) //add style
            if (isTour) {
                it.write(XmlWriter.openTagWithAttribute("Placemark", "id", "tour"))
            } else {
                it.write(XmlWriter.openTagNewline("Placemark"))
            }
            it.write(XmlWriter.elementString("name", XmlWriter.escape(fileName)))
            it.write(XmlWriter.elementString("styleUrl", "#track"))
            it.write(XmlWriter.openTag("gx:MultiTrack"))
            // clampToGround draws the track on the terrain, so the written altitudes do not affect
            // its height; gx:interpolate 1 lets viewers interpolate positions between timestamps.
            it.write(XmlWriter.elementString("altitudeMode", "clampToGround"))
            it.write(XmlWriter.elementString("gx:interpolate", "1"))

            it.write(XmlWriter.openTag("gx:Track")) //open Track

            trackPoints.forEach { tp ->
                it.write(XmlWriter.elementString("when", DateParser.format(tp.time)))
                // gx:coord separates values with spaces, unlike the comma-separated LineString
                // tuples.
                it.write(
                    XmlWriter.elementString(
                        "gx:coord",
                        "${GeoUtils.formatPrecise(tp.longitude)} ${GeoUtils.formatPrecise(tp.latitude)} ${GeoUtils.formatCoarse(tp.altitude.toDouble())}"
                    )
                )
            }

            it.write(XmlWriter.closeTag("gx:Track"))
            it.write(XmlWriter.closeTag("gx:MultiTrack"))
            it.write(XmlWriter.closeTag("Placemark"))

            it.write(XmlWriter.closeTag("Document"))
            it.write(XmlWriter.closeTag("kml"))
        }
    }

}
