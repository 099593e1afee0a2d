/*
 * Parses GPX with SAX: the importer creates a handler for a collection, and the handler turns
 * element events into calls on that collection. Flags record whether parsing is inside a waypoint,
 * track, route or point. Text is buffered between tags and applied at each end tag according to
 * those flags. Point fields are reset at each point start and emitted at its end. Track fields are
 * reset at trk/rte start; each trkseg end closes a segment and each trk/rte end adds a track.
 * Progress goes to the optional callback.
 */
package app.kml

import app.util.AppLog
import app.util.DateParser
import com.miberen.mapapp.model.WayPoint
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Reads GPX 1.0/1.1 files: tracks (trk/trkseg/trkpt) and routes (rte/rtept) are passed to the
 * collection as tracks; waypoints (wpt) unless [readWayPoints] is false.
 *
 * @param readWayPoints set to false to skip the waypoints
 */
class GpxReader(private val readWayPoints: Boolean = true) : SaxTrackImporter() {

    override fun createHandler(collection: KmlDataCollection, callback: ImportCallback?): DefaultHandler =
        GpxSaxHandler(collection, callback, readWayPoints)

    private class GpxSaxHandler(
        private val dataCollector: KmlDataCollection,
        private val listener: ImportCallback?,
        private val readWayPoints: Boolean
    ) : DefaultHandler() {

        private val textBuffer = StringBuilder()

        private var inWayPoint = false
        private var inTrack = false
        private var inRoute = false
        private var inPoint = false

        private var lat = 0.0
        private var lon = 0.0
        private var ele: Double? = null
        private var time: Date? = null
        private var pointName: String? = null
        private var pointDesc: String? = null

        private var trackName: String? = null
        private var trackDesc: String? = null
        private var trackType: String? = null
        private var trackHasTimes = false
        private var trackHasAltitudes = false
        private var trackPointCount = 0

        // Strips any namespace prefix and lowercases, so "gpx:TrkPt" and "trkpt" reach the same
        // branch. qName is used when localName is empty.
        private fun localName(localName: String, qName: String): String {
            val name = localName.ifEmpty { qName }
            val idx = name.indexOf(':')
            return (if (idx != -1) name.substring(idx + 1) else name).lowercase()
        }

        // Missing or unparsable lat/lon become NaN, which the end handlers use to drop the point.
        // The other fields are cleared so nothing carries over from the previous point.
        private fun startPoint(attributes: Attributes) {
            lat = attributes.getValue("lat")?.toDoubleOrNull() ?: Double.NaN
            lon = attributes.getValue("lon")?.toDoubleOrNull() ?: Double.NaN
            ele = null
            time = null
            pointName = null
            pointDesc = null
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            // Cleared here so whitespace between a parent's children does not end up in the next
            // element's text.
            textBuffer.setLength(0)
            when (localName(localName, qName)) {
                "wpt" -> {
                    inWayPoint = true
                    startPoint(attributes)
                }
                "trk" -> startTrack(isRoute = false)
                "rte" -> startTrack(isRoute = true)
                "trkpt", "rtept" -> {
                    inPoint = true
                    startPoint(attributes)
                }
            }
        }

        private fun startTrack(isRoute: Boolean) {
            // Tracks and routes share the same counters; the two flags only decide which item kind
            // is reported at the end.
            inTrack = !isRoute
            inRoute = isRoute
            trackName = null
            trackDesc = null
            trackType = null
            trackHasTimes = false
            trackHasAltitudes = false
            trackPointCount = 0
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one text node in several chunks, so the chunks are appended, not
            // assigned.
            textBuffer.append(ch, start, length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val text = textBuffer.toString().trim()
            when (localName(localName, qName)) {
                "name" -> when {
                    // Point flags are checked first, so a name inside a trkpt belongs to the
                    // point, not the track.
                    inWayPoint || inPoint -> pointName = text
                    inTrack || inRoute -> trackName = text
                }
                "desc", "cmt" -> when {
                    // Only the first of desc and cmt is kept, whichever appears first in the
                    // document.
                    inWayPoint || inPoint -> if (pointDesc == null) pointDesc = text
                    inTrack || inRoute -> if (trackDesc == null) trackDesc = text
                }
                "type" -> if ((inTrack || inRoute) && !inPoint) trackType = text
                "ele" -> ele = text.toDoubleOrNull()
                "time" -> if (inWayPoint || inPoint) {
                    // An unparsable time is logged and treated as absent, so the point still
                    // imports and does not count toward the track's has-times flag.
                    time = try {
                        DateParser.parse(text)
                    } catch (e: ParseException) {
                        AppLog.logError(e)
                        null
                    }
                }
                "wpt" -> {
                    inWayPoint = false
                    // Points with bad coordinates are dropped silently. With readWayPoints false,
                    // the values are still parsed but then discarded.
                    if (readWayPoints && !lat.isNaN() && !lon.isNaN()) {
                        // A waypoint without a time gets the moment of import as its timestamp.
                        val ts = time?.time ?: System.currentTimeMillis()
                        val wp = ele?.let { WayPoint(pointName ?: "", lat, lon, it, ts) }
                            ?: WayPoint(pointName ?: "", lat, lon, ts)
                        wp.setDescription(pointDesc)
                        dataCollector.addWaypoint(wp)
                        listener?.onItemImported(ImportCallback.ImportItemKind.Waypoint)
                    }
                }
                "trkpt", "rtept" -> {
                    inPoint = false
                    // Invalid points are neither passed on nor counted, so a track made only of
                    // them is never added.
                    if (!lat.isNaN() && !lon.isNaN()) {
                        val alt = ele
                        // The track-level flags become true as soon as any single point has a time
                        // or an altitude.
                        if (time != null) trackHasTimes = true
                        if (alt != null) trackHasAltitudes = true
                        dataCollector.addTrackPoint(
                            lat, lon, alt != null, alt ?: 0.0, time, false, 0.0, false, 0.0
                        )
                        trackPointCount++
                    }
                }
                "trkseg" -> {
                    // Segments are always unnamed. The call is made even for a segment whose
                    // points were all dropped.
                    dataCollector.addSegment(null)
                    listener?.onItemImported(ImportCallback.ImportItemKind.Tracksegment)
                }
                "trk", "rte" -> {
                    val isRoute = inRoute
                    inTrack = false
                    inRoute = false
                    // A trk or rte with no valid points is neither added nor reported.
                    if (trackPointCount > 0) {
                        dataCollector.addTrack(
                            trackName, trackDesc ?: "", trackType, trackHasTimes, trackHasAltitudes, false, false
                        )
                        listener?.onItemImported(
                            if (isRoute) ImportCallback.ImportItemKind.Route else ImportCallback.ImportItemKind.Track
                        )
                    }
                }
            }
            // Cleared again so this element's text is not counted as the parent's text.
            textBuffer.setLength(0)
        }
    }
}
