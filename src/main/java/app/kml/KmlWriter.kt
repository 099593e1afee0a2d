package app.kml

import android.content.Context
import app.route.RouteInfo
import app.util.AppLog
import app.util.DateFormatter
import app.util.FileUtils2
import app.util.Measure
import app.util.UnitFormatter
import app.util.XmlWriter
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Builds KML fragments as strings and writes ExtendedData blocks for the exporters and readers in
 * this package.
 */
object KmlWriter {

    private val defaultMeasure = Measure()

    /**
     * The array of namespace attributes.
     */
    val namespaceAttrs = arrayOf("xmlns", "xmlns:gx")

    /**
     * The array of namespace URIs.
     */
    val namespaceUris = arrayOf("http://earth.google.com/kml/2.2", "http://www.google.com/kml/ext/2.2")

    /**
     * Zips the given KML file into the KMZ file, optionally deleting the KML file afterwards.
     *
     * @param doc the KML file
     * @param kmzFile the KMZ file
     * @param deleteKml deletes the kml file after zipped
     */
    fun writeKmz(doc: File, kmzFile: File, deleteKml: Boolean = true) {
        /* Build Zip-File with kml inside */
        ZipOutputStream(FileOutputStream(kmzFile)).use { zipOut ->
            //add kml file to zip
            FileUtils2.addToZip(zipOut, doc)

            //delete the original kml file
            if (deleteKml) {
                // Runs inside use, so the KML is removed before the archive is closed; if addToZip
                // throws, the KML file stays.
                doc.delete()
            }
        }
    }

    /**
     * Retrieves an IconStyle-XML node.
     *
     * @param id the ID of the style
     * @param iconHref the URL of the icon resource
     * @param hotSpotX the X value of the hotspot
     * @param hotSpotY the Y value of the hotspot
     * @return the XML-fragment as String
     */
    private fun iconStyleXml(id: String, iconHref: String, hotSpotX: Int, hotSpotY: Int): String {
        // Produces one Style holding an IconStyle with scale 1 and a hotspot measured in pixels
        // from the icon's corner.
        val sb = StringBuilder()

        sb.append(XmlWriter.openTagWithAttribute("Style", "id", id))
        sb.append(XmlWriter.openTag("IconStyle"))
        sb.append(XmlWriter.elementFloat("scale", 1f))
        sb.append(XmlWriter.openTag("Icon"))
        sb.append(XmlWriter.elementString("href", iconHref))
        sb.append(XmlWriter.closeTag("Icon"))
        sb.append(XmlWriter.emptyTagWithAttributes("hotSpot", arrayOf("x", "y", "xunits", "yunits"),
                arrayOf(hotSpotX.toString(), hotSpotY.toString(), "pixels", "pixels")))

        sb.append(XmlWriter.closeTag("IconStyle"))
        sb.append(XmlWriter.closeTag("Style"))
        sb.append("\n")

        return sb.toString()
    }

    /**
     * Fills the given instance of CoordTriple with the data of the separated String.
     *
     * @param coordString the separated longitude, latitude, altitude String
     * @param coords the CoordTriple instance to be filled
     * @param separator the separator between the values
     * @return true if everything went fine, false otherwise
     */
    private fun fillCoordinates(coordString: String, coords: CoordTriple, separator: String = ","): Boolean {
        // A blank string returns false and leaves coords untouched.
        if (coordString.isBlank()) return false
        try {
            // With only one value the coordinates stay unchanged, yet true is still returned.
            val cs = coordString.split(separator)
            //longitude,latitude[,altitude]
            if (cs.size >= 2) {
                // A bad longitude or latitude reaches the outer catch and returns false; longitude
                // may already be set if only latitude fails.
                coords!!.longitude = java.lang.Double.parseDouble(cs[0])
                //latitude
                coords.latitude = java.lang.Double.parseDouble(cs[1])
            }
            //altitude
            if (cs.size >= 3) {
                // A bad altitude is only logged, so the longitude and latitude still count and
                // true is returned.
                try {
                    coords.altitude = java.lang.Double.parseDouble(cs[2])
                } catch (e: NumberFormatException) {
                    AppLog.logInfo(e.toString())
                }
            }
            return true

        } catch (e: Exception) {
            AppLog.logInfo(e.toString())
            return false
        }
    }

    /**
     * Parses coordinates which use a whitespace as separator.
     *
     * @param coordString the String to be parsed
     * @param coords the CoordTriple to be filled from coordString
     * @return true if everything went well, false otherwise
     */
    private fun parseCoordinatesSpace(coordString: String?, coords: CoordTriple?): Boolean {
        // Null for either argument throws a NullPointerException here instead of returning false.
        return fillCoordinates(coordString!!, coords!!, " ")
    }

    /**
     * Writes the "Style" XML with a "LineStyle" for the line or track.
     *
     * @param styleId the ID of the style
     * @param color the color of the line
     * @param width the width of the line
     * @param addPixelIcon if there should be an icon shown at the line or not
     * @return the XML content as String
     */
    fun lineStyle(styleId: String = "track", color: Int = 0xccffaa55.toInt(), width: Float = 5f, addPixelIcon: Boolean = false): String {
        // Locale.US keeps '.' as the decimal separator on any device locale; at most one decimal
        // is kept, e.g. 5f gives "5" and 3.75f gives "3.8".
        val nf = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))
        val sb = StringBuilder()

        sb.append(XmlWriter.openTagWithAttribute("Style", "id", styleId))
        sb.append(XmlWriter.openTag("LineStyle"))
        // toHexString drops leading zeros, so an alpha below 0x10 gives fewer than eight digits;
        // the default gives "ccffaa55", read by KML as aabbggrr.
        sb.append(XmlWriter.elementString("color", Integer.toHexString(color)))
        sb.append(XmlWriter.elementString("width", nf.format(width.toDouble())))
        sb.append(XmlWriter.closeTag("LineStyle"))
        // The track icon is added only on request; the default style has just the LineStyle.
        if (addPixelIcon) {
            sb.append(XmlWriter.openTag("IconStyle"))
            sb.append(XmlWriter.elementFloat("scale", 1f))
            sb.append(XmlWriter.openTag("Icon"))
            sb.append(XmlWriter.elementString("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
            sb.append(XmlWriter.closeTag("Icon"))
            sb.append(XmlWriter.closeTag("IconStyle"))
        }
        sb.append(XmlWriter.closeTag("Style"))
        return sb.toString()
    }

    /**
     * Builds a gx:SimpleArrayField element.
     *
     * @param nameVal the name of the field
     * @param typeVal the type of the data which is delivered by the gx:SimpleArrayData
     * @param displayName the display name of the field
     * @return the XML-content as String
     */
    fun simpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        val sb = StringBuilder()

        sb.append(XmlWriter.openTagWithAttributes("gx:SimpleArrayField", arrayOf("name", "type"), arrayOf(nameVal, typeVal)))
        sb.append(XmlWriter.elementString("displayName", displayName))
        sb.append(XmlWriter.closeTag("gx:SimpleArrayField"))
        return sb.toString()
    }


    /**
     * A icon-style showing a red circle.
     *
     * @param styleId the id of the style
     * @return the XML fragment as String
     */
    fun redCircleStyle(styleId: String): String {
        return iconStyleXml(styleId, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1)
    }

    /**
     * A icon-style showing a green circle.
     *
     * @param styleId the id of the style
     * @return the XML fragment as String
     */
    fun greenCircleStyle(styleId: String): String {
        // Same hotspot as redCircleStyle; only the icon differs.
        return iconStyleXml(styleId, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1)
    }

    /**
     * Parses the given comma separated coordinates.
     *
     * @param coordString the String to be parsed
     * @return the created CoordTriple instance
     */
    fun parseCoordinates(coordString: String): CoordTriple? {
        // Only a blank string gives null; parse failures still return a CoordTriple, with unparsed
        // fields left at their defaults.
        if (coordString.isBlank()) return null
        val coords = CoordTriple()
        fillCoordinates(coordString, coords)
        return coords
    }

    /**
     * Same as parseCoordinates, but the values are separated by single spaces.
     */
    fun parseCoordinatesSpaced(coordString: String): CoordTriple? {
        if (coordString.isBlank()) return null
        val coords = CoordTriple()
        parseCoordinatesSpace(coordString, coords)
        return coords
    }

    /**
     * Writes the data for the ExtendedData-block.
     *
     * @param bw the `Writer` to be used
     * @param dataName the name of the data-field
     * @param value the value of the data-field
     * @throws IOException on data stream error
     */
    @Throws(IOException::class)
    fun writeData(bw: Writer, dataName: String, value: String?) {
        // Null or blank values write nothing, so empty Data elements never appear; kept values are
        // trimmed.
        if (value == null || value.isBlank()) return
        bw.write(XmlWriter.openTagWithAttribute("Data", "name", dataName))
        bw.write(XmlWriter.elementString("value", value.trim()))
        bw.write(XmlWriter.closeTag("Data"))
    }

    /**
     * Writes the ExtendedData block of a route.
     *
     * @param ctx `Context` to be used
     * @param bw the `Writer` to be used
     * @param routeInfo the [RouteInfo]
     * @throws IOException on data stream error
     */
    @Throws(IOException::class)
    fun writeRouteExtendedData(ctx: Context, bw: Writer, routeInfo: RouteInfo?) {
        // A null route writes no ExtendedData element at all.
        if (routeInfo == null) return
        val dateFmt = DateFormatter(ctx)

        bw.write(XmlWriter.openTag("ExtendedData"))
        writeData(bw, "Activity", routeInfo.label)
        // Date and Time both come from startTime and are split only for display.
        writeData(bw, "Date", dateFmt.formatDate(routeInfo.startTime))
        writeData(bw, "Time", dateFmt.formatTime(routeInfo.startTime))
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeTrackExtendedData(ctx: Context, bw: Writer, track: PointOfInterest?) {
        // A null track writes no ExtendedData element at all.
        if (track == null) return

        val dateFmt = DateFormatter(ctx)

        bw.write(XmlWriter.openTag("ExtendedData"))
        writeData(bw, "Activity", track.description)
        writeData(bw, "Date", dateFmt.formatDate(track.time))
        writeData(bw, "Time", dateFmt.formatTime(track.time))
        // Duration is taken from track.priority, widened to Long.
        writeData(bw, "Duration", UnitFormatter.formatDurationText(track.priority.toLong()))
        writeData(bw, "Distance", UnitFormatter.formatDistance(track.distance, defaultMeasure).formatWithValue(ctx))
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    /**
     * Writes the `ExtendedData` block with our own `Data`-fields.
     *
     * @param ctx `Context` to be used
     * @param bw the `Writer` used
     * @param wayPoint the [WayPoint]
     * @throws IOException on data stream error
     */
    @Throws(IOException::class)
    fun writeWayPointExtendedData(ctx: Context, bw: Writer, wayPoint: WayPoint) {
        // Unlike routes and tracks, a waypoint always gets an ExtendedData block, even if every
        // Data field is skipped.
        val dateFmt = DateFormatter(ctx)

        bw.write(XmlWriter.openTag("ExtendedData"))

        val location = wayPoint.getLocation()
        val ts = location.time
        writeData(bw, "Date", dateFmt.formatDate(ts))
        writeData(bw, "Time", dateFmt.formatTime(ts))
        // Accuracy and Altitude are written only when the values exist, so readers must treat both
        // as optional.
        if (location.hasAccuracy()) {
            writeData(bw, "Accuracy", UnitFormatter.formatTolerance(location.accuracy, defaultMeasure).toString())
        }
        if (wayPoint.hasAltitude()) {
            writeData(bw, "Altitude", UnitFormatter.formatAltitude(wayPoint.altitude.toDouble(), defaultMeasure).formatWithValue(ctx))
        }

        bw.write(XmlWriter.closeTag("ExtendedData"))
    }
}
