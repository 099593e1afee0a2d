/*
 * Reads GPX text with a namespace-aware SAX parser and builds one route from it: track geometry,
 * per-point turn instructions and route totals. The handler collects trkpt elements into a
 * geometry list and rtept elements into route points. Each route point's offset, time, turn, desc
 * and turn-angle children are read from text buffered between element start and end. The result is
 * assembled only when the closing gpx element arrives; parse() then passes it to RouteAnnotator
 * before wrapping it.
 */
package app.routing

import app.route.GeoPoint
import app.route.RouteInfo
import app.route.RouteResult
import app.route.SegmentType
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.GeoUtils
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.RouteInstruction
import java.io.StringReader
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Parses GPX-files containing tracks and routes.
 */
class GpxRouteParser(private val definingPoints: List<GeoPoint>?) {
    companion object

    /**
     * Holds one rtept while it is parsed; time is in seconds and is multiplied by 1000 wherever it
     * is used, and offset becomes the end index of this point's instruction.
     */
    private class RoutePoint(val lat: Double, val lon: Double) {
        var description: String? = null
        var time = 0
        var offset = 0
        var turn: String? = null
        var turnAngle: Int? = null
    }

    /**
     * Parses the given [s] data and creates the route-data to display and store.
     */
    fun parse(s: String): RouteResult2 {
        // Only parser configuration failures become an error result here; exceptions raised while
        // parsing, such as malformed XML or non-numeric element text, leave this method.
        try {
            // the handler matches the elements' local names, which only a namespace-aware parser reports
            val parser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
            val handler = GpxHandler(definingPoints)
            val inputSource = InputSource(StringReader(s))
            parser.parse(inputSource, handler)
            // The result is set only at the closing gpx element, so a document without one falls
            // through to the "No route parsed" error.
            handler.result?.let {
                RouteAnnotator.annotateRoute(it)
                return RouteResult2(it)
            }
        } catch (e: ParserConfigurationException) {
            AppLog.logErrorTagged(e)
            return RouteResult2(ErrorFormatter.format(e))
        }

        return RouteResult2("No route parsed")
    }

    /**
     * Fills its state in document order: startElement opens a point and clears the text buffer,
     * characters appends to it, and endElement stores the buffered text in the open point. Its
     * lists are never reset, so each instance serves one document.
     */
    private class GpxHandler(private val definingPoints: List<GeoPoint>?) : DefaultHandler() {
        var result: RouteResult? = null

        /**
         * Holds character data since the last clearing start tag, so only the leaf elements
         * cleared in startElement read their own text.
         */
        private val text = StringBuilder()
        private val routePoints = mutableListOf<RoutePoint>()
        private val trackPoints = mutableListOf<AGeoPoint>()
        private var inRoute = false
        private var currentPoint: RoutePoint? = null
        private var currentTrackPoint: AGeoPoint? = null
        private var inRoutePoint = false
        private var inTrackPoint = false

        // external entities are never loaded
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource? =
            InputSource(StringReader(""))

        /**
         * SAX may deliver one element's text over several calls, hence the appending.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Falls back to the qualified name when the parser reports no local name.
            when (localName ?: qName) {
                "rte" -> {
                    inRoute = false
                }
                "gpx" -> {
                    val ri = RouteInfo()
                    // Distance comes from the track geometry, while the end time is the sum of the
                    // route points' times.
                    ri.distance = GeoUtils.pathLength(trackPoints)
                    ri.endTime = totalDuration(routePoints)
                    ri.segmentType = SegmentType.EndSegment
                    ri.turnCount = 5

                    // each instruction runs from the previous point's offset to its own
                    var startIndex = 0
                    // For offsets 0, 12 and 30 the instructions get index ranges 0–0, 0–12 and
                    // 12–30, because startIndex moves only after each end index is set.
                    val instructions = routePoints.map { rp ->
                        RouteInstruction().also { ri ->
                            rp.toRouteType()?.let {
                                ri.setSign(it)
                            }
                            // applyTurn gets the turn text only when the parsed sign is
                            // UseRoundabout; other signs rely on setSign alone.
                            rp.turn?.let { turnDesc ->
                                if (ri.turnType == RouteInstruction.TurnSign.UseRoundabout)
                                    RouteUtils.applyTurn(ri, turnDesc)
                            }
                            ri.setDurationMs(rp.time * 1000L)
                            ri.setStartIndex(startIndex)
                            ri.setEndIndex(rp.offset)
                            startIndex = rp.offset
                        }
                    }.toMutableList()

                    // Without defining points the first and last track points are used, which
                    // throws if no trkpt was parsed.
                    val points = definingPoints
                        ?: listOf(trackPoints.first(), trackPoints.last())
                    result = RouteResult(
                        ri, BBox84.fromPoints(trackPoints), points, trackPoints, instructions
                    )
                }
                "rtept" -> {
                    // A route point exists only if its rtept start tag carried attributes.
                    currentPoint?.let {
                        routePoints.add(it)
                    }
                    currentPoint = null
                    inRoutePoint = false
                }
                "offset" -> {
                    // Child values are stored only inside an rtept; toInt throws on non-integer
                    // text.
                    if (inRoutePoint) {
                        currentPoint?.offset = text.toString().toInt()
                    }
                }
                "time" -> {
                    if (inRoutePoint) {
                        currentPoint?.time = text.toString().toInt()
                    }
                }
                "turn" -> {
                    if (inRoutePoint) {
                        currentPoint?.turn = text.toString()
                    }
                }
                "desc" -> {
                    if (inRoutePoint) {
                        currentPoint?.description = text.toString()
                    }
                }
                "turn-angle" -> {
                    if (inRoutePoint) {
                        currentPoint?.turnAngle = text.toString().toInt()
                    }
                }
                "trkpt" -> {
                    // The point is added at each trkpt end; the next trkpt start replaces it.
                    currentTrackPoint?.let {
                        trackPoints.add(it)
                    }
                }
                "ele" -> {
                    if (inTrackPoint) {
                        currentTrackPoint?.altitude = text.toString().toFloat()
                    }
                }
            }
        }

        override fun startElement(
            uri: String?, localName: String?, qName: String?, attributes: Attributes?
        ) {
            when (localName ?: qName) {
                "rte" -> {
                    inRoute = true
                }
                "rtept" -> {
                    // A missing lat or lon attribute makes the conversion throw.
                    attributes?.let { a ->
                        currentPoint = RoutePoint(
                            a.getValue("lat").toDouble(), a.getValue("lon").toDouble()
                        )
                    }
                    inRoutePoint = true
                }
                "offset" -> text.clear()
                "ele" -> text.clear()
                "time" -> text.clear()
                "turn" -> text.clear()
                "desc" -> text.clear()
                "turn-angle" -> text.clear()
                "trkpt" -> {
                    attributes?.let { a ->
                        currentTrackPoint =
                            AGeoPoint(a.getValue("lat").toDouble(), a.getValue("lon").toDouble())
                    }
                    inTrackPoint = true
                    text.clear()
                }
            }
        }

        /**
         * Example: times 10 and 25 give 35 seconds, returned as 35000 ms.
         */
        private fun totalDuration(points: List<RoutePoint>): Long {
            var durationSec = 0L
            points.forEach {
                durationSec += it.time
            }
            return durationSec * 1000
        }

        private fun RoutePoint.toRouteType(): RouteInstruction.TurnSign? {
            return turn?.let { RouteUtils.parseTurn(it) }
        }
    }
}
