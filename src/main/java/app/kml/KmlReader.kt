/*
 * Turns a KML document into waypoints, track points and tracks in a KmlDataCollection, using a SAX
 * handler that the importer gets from createHandler. startElement sets nesting flags and clears
 * the buffers an element will fill, characters appends text to those buffers, and endElement reads
 * what was gathered and writes the results to the collector. The optional callback is told each
 * time a waypoint or track is added. Within a Placemark, Point coordinates become one waypoint and
 * any other coordinates become a track when the Placemark closes. Each gx:Track is written out as
 * its own track when it closes, with times, speeds and accuracies attached only when their counts
 * match its point count.
 */
package app.kml

import app.util.AppLog
import app.util.DateParser
import app.kml.ImportCallback.ImportItemKind
import com.miberen.mapapp.model.WayPoint
import java.text.ParseException
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class KmlReader : SaxTrackImporter() {

    /**
     * Each call builds a new handler, so all parse state below belongs to a single document.
     */
    override fun createHandler(dCol: KmlDataCollection, callback: ImportCallback?) =
        KmlSaxHandler(dCol, callback)

    /**
     * Generic KML Sax handler.
     */
    class KmlSaxHandler(
        private val dataCollector: KmlDataCollection,
        private val listener: ImportCallback?
    ) : DefaultHandler() {
        private var inMultiGeometry = false
        // Set between Placemark start and end; decides whether coordinates are buffered for the
        // placemark or sent straight to the collector, and whether a name counts as the document
        // name.
        private var inPlacemark = false
        // While set, coordinates are buffered in pointList instead of trackPoints.
        private var inPoint = false
        private var inLineString = false
        private var inLinearRing = false
        // These two flags decide whether characters feeds coordBuffer.
        private var inCoordinates = false
        // A name read while this is set and folderName is still null becomes the folder name.
        private var inFolder = false

        private var inMultiTrack = false
        // gx:coord values are kept only while this is set.
        private var inTrack = false
        private var inGxCoord = false
        // Set from any name element outside a Placemark; used as the track name when the kml
        // element closes.
        private var documentName: String? = null
        private var folderName: String? = null
        // Set at every name end tag and reset to null at Placemark start, so inside a placemark it
        // holds that placemark's name.
        private var placemarkName: String? = null
        private var description: String? = null
        // Set by the start of name, description, when, SimpleData and gx:value, and cleared at
        // every end tag, so text after a nested end tag is not collected.
        private var collectingText = false
        private var simpleDataName: String? = null
        // While one of these is set, gx:value numbers go to the matching list.
        private var inAccuracyArray = false
        private var inSpeedArray = false

        // Shared by coordinates and gx:coord; cleared when either element starts.
        private val coordBuffer = StringBuilder()
        private val textBuffer = StringBuilder()
        // Cleared at gx:Track start and filled at each when end tag, in document order.
        private val whenTimes = ArrayList<String>()
        // Cleared only when a gx:SimpleArrayData with the matching name attribute starts.
        private val accuracyValues = ArrayList<Double>()
        private val speedValues = ArrayList<Double>()

        /**
         * Buffer for coordinates of points within a placemark
         */
        private val pointList = ArrayList<CoordTriple>()

        // Filled from coordinates outside a Point within a placemark and from gx:coord inside a
        // gx:Track.
        private val trackPoints = ArrayList<CoordTriple>()
        // SimpleData name attribute mapped to its text; cleared at Placemark and ExtendedData
        // start.
        private val extendedData = HashMap<String, String>()

        // src of the first img tag in the latest placemark description; attached to the waypoint
        // as an extra.
        private var imagePath: String? = null

        // Counts tracks written by this handler; zero at the kml end tag triggers the fallback
        // track.
        private var trackCount: Int = 0

        private class PlacemarkNames(var name: String? = null, var description: String? = null)

        // Scans keys case-insensitively: a key containing "name" sets the name and one containing
        // "desc" sets the description, the last match in HashMap order winning. For example
        // {"Name"="A","Desc"="B"} gives name A and description B.
        private fun resolveNames(map: HashMap<String, String>?): PlacemarkNames {
            val rv = PlacemarkNames()

            if (map != null && map.size > 0) {
                val it = map.keys.iterator()
                var key: String
                var descCount = 0

                while (it.hasNext()) {
                    key = it.next()
                    if (key.lowercase().contains("name")) {
                        rv.name = map[key]
                    }
                    if (key.lowercase().contains("desc")) {
                        rv.description = map[key]
                        descCount++
                    }
                }

                // With no name key but two or more desc keys, the description found last becomes
                // the name and the value of the first desc key in iteration order becomes the
                // description.
                if (rv.name == null && descCount > 1) {
                    // several description entries but no name: use the last description as name
                    // and the first entry whose key contains "desc" as description
                    val it1 = map.keys.iterator()
                    var swapKey = ""
                    while (it1.hasNext()) {
                        swapKey = it1.next()
                        if (swapKey.lowercase().contains("desc"))
                            break
                    }

                    val swapValue = map[swapKey]
                    if (rv.description != null) {
                        rv.name = rv.description
                        rv.description = swapValue
                    }
                }
            }

            return rv
        }

        // SAX may deliver one text node over several calls, so text is appended, not assigned.
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inCoordinates || inGxCoord) {
                coordBuffer.append(ch, start, length)
            }

            if (collectingText) {
                textBuffer.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, name: String, qName: String) {
            // qName is lowercased, so element names match regardless of case, and prefixed names
            // such as gx:track must keep their prefix.
            val typ = qName.lowercase()
            if (typ == "Placemark".lowercase()) {

                inPlacemark = false

                // Only the last buffered point becomes a waypoint; a MultiGeometry with two Points
                // yields one waypoint at the second.
                if (pointList.isNotEmpty()) {
                    var lastPoint = pointList.last()
                    val pd = resolveNames(extendedData)
                    val pmName = placemarkName ?: ""
                    val wp = WayPoint(pmName, lastPoint.latitude, lastPoint.longitude, -1)

                    // Set the placemark name only if there is no name but the description as name..
                    val altName = pd.name
                    // The extended-data name is used only when the placemark had no name element.
                    if (placemarkName == null && altName != null) {
                        wp.setName(altName)
                    }

                    // A plain-text description element wins over an extended-data description.
                    wp.setDescription(description ?: pd.description)

                    imagePath?.let { wp.putExtra("img_path", it) }

                    if (lastPoint.hasAltitude) {
                        wp.setAltitude(lastPoint.altitude.toFloat())
                    }

                    dataCollector.addWaypoint(wp)
                    listener?.onItemImported(ImportItemKind.Waypoint)
                }

                // Points left here come from LineString or LinearRing coordinates; gx:Track clears
                // its points when it closes, so they are not added twice. They carry no time,
                // speed or accuracy.
                if (trackPoints.isNotEmpty()) {
                    trackPoints.forEach { trkPt ->
                        dataCollector.addTrackPoint(
                            trkPt.latitude,
                            trkPt.longitude,
                            true,
                            trkPt.altitude,
                            null,
                            false,
                            0.0,
                            false,
                            0.0
                        )
                    }
                    trackCount++

                    dataCollector.addTrack(placemarkName, "", null, false, true, false, false)

                    listener?.onItemImported(ImportItemKind.Track)
                }

            } else if (typ == "MultiGeometry".lowercase()) {
                inMultiGeometry = false

            } else if (typ == "Point".lowercase()) {
                inPoint = false
            } else if (typ == "LinearRing".lowercase()) {
                inLinearRing = false
            } else if (typ == "LineString".lowercase()) {
                inLineString = false

            } else if (typ == "coordinates") {
                inCoordinates = false
                // Inside a placemark, coordinates are buffered and acted on when the Placemark
                // closes.
                if (inPlacemark) {
                    // The coordinates are wrapped within a placemark (so choose the point list to store in)
                    val coordList = if (inPoint) pointList else trackPoints
                    // Tuples may be split by spaces, newlines or tabs; blank pieces from repeated
                    // separators are skipped, so "1,2,3\n 4,5,6" gives two points.
                    for (coord in coordBuffer.toString().trim().split(" ", "\n", "\t")) {
                        if (coord.isBlank()) continue

                        val ct = KmlWriter.parseCoordinates(coord)
                        if (ct != null) {
                            coordList.add(ct)
                        }
                    }
                } else {
                    // Outside a placemark, points go straight to the collector without closing a
                    // track; the kml end tag may wrap them into one.
                    try {
                        // Only single spaces split tuples here, and any exception ends the loop,
                        // leaving later points out.
                        for (coord in coordBuffer.toString().trim().split(" ")) {
                            val trk = KmlWriter.parseCoordinates(coord)

                            if (trk != null) {
                                dataCollector.addTrackPoint(
                                    trk.latitude,
                                    trk.longitude,
                                    true,
                                    trk.altitude,
                                    null,
                                    false,
                                    0.0,
                                    false,
                                    0.0
                                )
                            }
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            } else if (typ == "name") {
                // Each name outside a placemark overwrites the document name; inside a folder only
                // the first name is taken as the folder name and then set as the collector's
                // document name.
                if (!inPlacemark) {
                    documentName = textBuffer.toString()
                    dataCollector.documentName = documentName!!
                }
                if (inFolder && folderName == null) {
                    folderName = textBuffer.toString()
                    dataCollector.documentName = folderName!!
                }
                placemarkName = textBuffer.toString()
            } else if (typ == "description") {
                val dec = textBuffer.toString()
                AppLog.log("KMLReaderGeneric#endElement#dec: $dec")

                imagePath = null
                // The first img src is pulled out; for <img src="a.png"> start3 points just past
                // src=" and the substring is a.png.
                if (inPlacemark) {
                    // Grab a possible image and add it to the data collector
                    val start1 = dec.indexOf("<img")
                    if (start1 != -1) {
                        // get the first image url from the description
                        val start2 = dec.indexOf("src=\"", start1 + 1)
                        if (start2 != -1) {
                            val start3 = start2 + 5
                            val end = dec.indexOf("\"", start2 + 6)
                            if (end != -1) {
                                val tmpImgPath = dec.substring(start3, end)
                                dataCollector.imagePaths.add(tmpImgPath)
                                imagePath = tmpImgPath
                            }
                        }
                    }
                }

                // Avoid 'descriptions' with HTML code!
                if (!dec.contains("<") && !dec.contains(">")) {
                    description = dec
                }
            } else if (typ == "when") {
                whenTimes.add(textBuffer.toString())
            } else if (typ == "gx:MultiTrack".lowercase()) {
                inMultiTrack = false
            } else if (typ == "gx:Track".lowercase()) {
                // Times, speeds and accuracies are used only when their counts equal the point
                // count; with 3 coords, 3 whens and 2 speeds, times are parsed but every speed is
                // 0.0 and flagged absent.
                val numTrackpoints = trackPoints.size
                val whenTimesMatchPoints = whenTimes.size == numTrackpoints
                val speedValuesMatchPoints = speedValues.size == numTrackpoints
                val accuracyValuesMatchPoints = accuracyValues.size == numTrackpoints
                var idx = 0

                trackPoints.forEach { trkPt ->
                    val time = if (whenTimesMatchPoints) {
                        try {
                            // A time that fails to parse is logged and gives a null time for that
                            // point only.
                            DateParser.parse(whenTimes[idx])
                        } catch (e: ParseException) {
                            AppLog.logError(e)
                            null
                        }
                    } else null

                    val speed = if (speedValuesMatchPoints) {
                        speedValues[idx]
                    } else 0.0

                    val accuracy = if (accuracyValuesMatchPoints) {
                        accuracyValues[idx]
                    } else 0.0

                    dataCollector.addTrackPoint(
                        trkPt.latitude,
                        trkPt.longitude,
                        true,
                        trkPt.altitude,
                        time,
                        speedValuesMatchPoints,
                        speed,
                        accuracyValuesMatchPoints,
                        accuracy
                    )
                    idx++
                }

                dataCollector.addTrack(
                    placemarkName ?: "Unnamed",
                    description ?: "",
                    null,
                    whenTimesMatchPoints,
                    true,
                    speedValuesMatchPoints,
                    accuracyValuesMatchPoints
                )

                // Emptying the list keeps the enclosing Placemark end from adding these points
                // again.
                trackPoints.clear()

                // we got a track at this point!
                trackCount++
                inTrack = false
            } else if (typ == "gx:coord") {
                // gx:coord holds space-separated values, so it uses the spaced parser; coordinates
                // outside a gx:Track are dropped.
                if (inTrack) {
                    val ctrip = KmlWriter.parseCoordinatesSpaced(coordBuffer.toString())
                    if (ctrip != null) {
                        trackPoints.add(ctrip)
                    }
                }
                inGxCoord = false
            } else if (typ == "extendeddata") {
                //do nothing..
            } else if (typ == "SimpleData".lowercase()) {
                val key = simpleDataName
                if (key != null && key.isNotBlank()) {
                    val value = textBuffer.toString()
                    extendedData[key] = value
                }
            } else if (typ == "gx:SimpleArrayData".lowercase()) {
                if (inAccuracyArray) inAccuracyArray = false
                if (inSpeedArray) inSpeedArray = false
            } else if (typ == "gx:value") {
                // A value that is not a number is logged and skipped, which makes the list shorter
                // than the point count and drops that list for the track.
                if (inAccuracyArray || inSpeedArray) {
                    try {
                        val value = textBuffer.toString().toDouble()
                        if (inAccuracyArray) {
                            accuracyValues.add(value)
                        } else {
                            speedValues.add(value)
                        }
                    } catch (nfe: NumberFormatException) {
                        AppLog.logError(nfe)
                    }
                }
            } else if (typ == "folder") {
                inFolder = false
            } else if (typ == "kml") {
                // When the handler wrote no track but the collector reports one or more, a single
                // track is added, named after the document, or the last name read if none.
                if (trackCount == 0 && dataCollector.trackCount > 0) {
                    // No track was added by this reader yet, so add one
                    // that takes what the data collector has gathered.
                    dataCollector.addTrack(
                        documentName ?: placemarkName,
                        "",
                        null,
                        false,
                        true,
                        false,
                        false
                    )
                }
            }

            // Reset after every end tag so text is only collected inside the element that asked
            // for it.
            collectingText = false
        }

        override fun startElement(uri: String, localName: String, name: String, attributes: Attributes?) {
            // The qualified name is compared, like in endElement.
            val typ = name.lowercase()
            // A new placemark starts with no name, description, image, extended data or buffered
            // points.
            if (typ == "Placemark".lowercase()) {
                description = null
                placemarkName = null
                imagePath = null
                extendedData.clear()
                inPlacemark = true
                pointList.clear()
                trackPoints.clear()
            } else if (typ == "MultiGeometry".lowercase()) {
                inMultiGeometry = true
            } else if (typ == "Point".lowercase()) {
                inPoint = true
            } else if (typ == "LineString".lowercase()) {
                inLineString = true
            } else if (typ == "LinearRing".lowercase()) {
                inLinearRing = true
            } else if (typ == "coordinates") {
                coordBuffer.setLength(0)
                inCoordinates = true
            } else if (typ == "name") {
                collectingText = true
            } else if (typ == "description") {
                collectingText = true
            } else if (typ == "when") {
                collectingText = true
            } else if (typ == "gx:MultiTrack".lowercase()) {
                inMultiTrack = true
            } else if (typ == "gx:Track".lowercase()) {
                // Only times and points are reset here; speed and accuracy lists reset when their
                // array starts.
                whenTimes.clear()
                trackPoints.clear()
                inTrack = true
            } else if (typ == "gx:coord") {
                coordBuffer.setLength(0)
                inGxCoord = true
            } else if (typ == "extendeddata") {
                extendedData.clear()
            } else if (typ == "SimpleData".lowercase()) {
                // The key is taken from the name attribute; the text is stored under it at the end
                // tag.
                simpleDataName = attributes!!.getValue("name")
                collectingText = true
            } else if (typ == "gx:SimpleArrayData".lowercase()) {
                if (attributes != null) {
                    val pName = attributes.getValue("name")
                    // Array names are matched exactly and case-sensitively; other names set no
                    // flag and their values are ignored.
                    if ("accuracy" == pName) {
                        accuracyValues.clear()
                        inAccuracyArray = true
                    } else if ("speed" == pName) {
                        speedValues.clear()
                        inSpeedArray = true
                    }
                }
            } else if (typ == "gx:value") {
                collectingText = true
            } else if (typ == "folder") {
                folderName = null
                inFolder = true
            }

            // Any element that starts collecting text gets an empty buffer first, so values never
            // run into each other.
            if (collectingText) {
                textBuffer.setLength(0) // clear previous text
            }
        }
    }
}
