/*
 * Reads TCX activities with SAX and feeds them to a KmlDataCollection. startElement sets an
 * in-element flag for each known tag and, for value tags, starts a fresh text buffer. characters
 * appends text only while a value flag is set, and endElement parses the buffer into the current
 * point fields and emits them. The collection therefore receives addTrackPoint when a Trackpoint
 * ends, addSegment when a Lap ends and addTrack when an Activity ends, in document order.
 */
package app.kml

import app.util.AppLog
import app.util.DateParser
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * SAX parser importer for TCX files
 */
class TcxTrackParser(
    private val requireTime: Boolean = false,
    private val requireAltitude: Boolean = false
) : SaxTrackImporter() {

    class TcxHandler(
        private val collector: KmlDataCollection,
        private val listener: ImportCallback?,
        private val requireTime: Boolean,
        private val requireAltitude: Boolean
    ) : DefaultHandler() {
        private var inActivities = false
        private var inActivity = false
        private var inId = false
        private var inLap = false
        private var inTrack = false
        private var inTrackpoint = false
        private var inTime = false
        private var inPosition = false
        private var inLatitude = false
        private var inLongitude = false
        private var inAltitude = false
        private var inName = false

        private var activityId: String? = null
        private var sport: String? = null

        private var latitude = 0.0
        private var longitude = 0.0
        private var altitude = 0.0
        private var time: Date? = null

        private var hasAltitude = false
        /**
         * timesValid and altitudesValid start true and are only ever set to false, never reset per
         * activity. One failed point therefore affects every later addTrack call of this handler.
         */
        private var timesValid = true
        private var altitudesValid = true

        /**
         * Null until the first value element starts. characters relies on resetBuffer having run,
         * because each value flag is set right after it.
         */
        private var buffer: StringBuilder? = null

        private fun resetBuffer() {
            buffer = StringBuilder()
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inId || inTime || inLatitude || inLongitude || inAltitude || inName) {
                buffer!!.append(ch, start, length)
            }
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            // a parser that is not namespace aware reports the name in qName only
            when (localName.ifEmpty { qName }) {
                "Activity" -> {
                    // Emits the activity with the last Id text and sport. The validity flags are
                    // passed as they stand at this moment.
                    collector.addTrack(
                        activityId,
                        sport,
                        null,
                        timesValid,
                        altitudesValid,
                        false,
                        false
                    )
                    listener?.onItemImported(ImportCallback.ImportItemKind.Track)
                    inActivity = false
                }

                "Id" -> {
                    activityId = buffer!!.toString()
                    inId = false
                }

                "Lap" -> {
                    collector.addSegment(null)
                    listener?.onItemImported(ImportCallback.ImportItemKind.Tracksegment)
                    inLap = false
                }

                "Name" -> {
                    inName = false
                }

                "Track" -> {
                    inTrack = false
                }

                "Trackpoint" -> {
                    // Worked example: a Trackpoint with a Time and a Position of 47.1/8.2 but no
                    // AltitudeMeters calls addTrackPoint(47.1, 8.2, false, altitude, time). Here
                    // altitude still holds the previous point's value, and altitudesValid is then
                    // cleared.
                    collector.addTrackPoint(
                        latitude,
                        longitude,
                        hasAltitude,
                        altitude,
                        time,
                        hasSpeed = false,
                        speed = 0.0,
                        hasAccuracy = false,
                        accuracy = 0.0
                    )
                    // A missing time only counts against timesValid when requireTime was set.
                    if (requireTime && time == null) {
                        timesValid = false
                    }
                    // time and hasAltitude are cleared for each point. latitude, longitude and
                    // altitude are not cleared; the next point's values overwrite them.
                    time = null
                    if (!hasAltitude) {
                        altitudesValid = false
                    }
                    hasAltitude = false
                    inTrackpoint = false
                }

                "Position" -> {
                    inPosition = false
                }

                "LatitudeDegrees" -> {
                    // A malformed number here is not caught and propagates out of the parse.
                    buffer?.let { latitude = it.toString().toDouble() }
                    inLatitude = false
                }

                "LongitudeDegrees" -> {
                    longitude = buffer!!.toString().toDouble()
                    inLongitude = false
                }

                "AltitudeMeters" -> {
                    // If the text is not a number, hasAltitude stays false, the error is logged
                    // and altitudesValid is cleared. The point is still added, without altitude.
                    try {
                        buffer?.let { altitude = it.toString().toDouble() }
                        hasAltitude = true
                    } catch (e: NumberFormatException) {
                        AppLog.logErrorTagged(e)
                        altitudesValid = false
                    }
                    inAltitude = false
                }

                "Time" -> {
                    // An unparseable time is logged and clears timesValid; time stays null for
                    // this point.
                    try {
                        buffer?.let { time = DateParser.parse(it.toString()) }
                    } catch (e: ParseException) {
                        AppLog.logErrorTagged(e)
                        timesValid = false
                    }
                    inTime = false
                }

                "Activities" -> inActivities = false
            }
        }

        @Throws(SAXException::class)
        override fun startElement(
            uri: String,
            localName: String,
            name: String,
            attributes: Attributes
        ) {
            super.startElement(uri, localName, name, attributes)
            // Same element-name fallback as in endElement.
            when (localName.ifEmpty { name }) {
                "Activity" -> {
                    // sport is only overwritten when the Sport attribute is present, so an
                    // activity without it keeps the previous activity's value.
                    attributes.getValue("Sport")?.let { sport = it }
                    inActivity = true
                }

                "Id" -> {
                    resetBuffer()
                    inId = true
                }

                "Lap" -> {
                    inLap = true
                }

                "Name" -> {
                    resetBuffer()
                    inName = true
                }

                "Track" -> {
                    inTrack = true
                }

                "Trackpoint" -> {
                    inTrackpoint = true
                }

                "Position" -> {
                    inPosition = true
                }

                "LatitudeDegrees" -> {
                    resetBuffer()
                    inLatitude = true
                }

                "LongitudeDegrees" -> {
                    resetBuffer()
                    inLongitude = true
                }

                "AltitudeMeters" -> {
                    resetBuffer()
                    inAltitude = true
                }

                "Time" -> {
                    resetBuffer()
                    inTime = true
                }

                "Activities" -> inActivities = true
            }
        }
    }


    /**
     * Each call makes a new handler carrying this parser's requireTime and requireAltitude.
     */
    override fun createHandler(
        collection: KmlDataCollection,
        callback: ImportCallback?
    ): TcxHandler {
        return TcxHandler(collection, callback, requireTime, requireAltitude)
    }
}
