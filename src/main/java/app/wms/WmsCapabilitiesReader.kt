/*
 * Downloads a WMS capabilities XML document over HTTP and turns it into a WmsCapabilities object
 * with a streaming SAX parser. fetchCapabilities builds the request URL, opens the connection and
 * passes the stream to a CapabilitiesHandler. The handler's startElement and endElement callbacks
 * fill in service metadata, GetMap endpoints and formats, and a layer tree as elements arrive. The
 * handler's shared state is a set of flags for open elements plus a layer depth counter, so what
 * an element means depends on which enclosing elements are open at that moment. Character data is
 * buffered only while a text-bearing element is open and is read when that element closes.
 */
package app.wms

import app.route.GeoBounds
import app.util.AppLog
import app.util.NetUtils
import com.miberen.mapapp.model.BBox84
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

class WmsCapabilitiesReader {

    /**
     * NetUtils picks the separator to put before the parameter, so the same helper works for URLs
     * with and without an existing query string.
     */
    private fun appendParam(builder: StringBuilder, param: String) {
        NetUtils.appendQueryMarker(builder)
        builder.append(param)
    }

    /**
     * Fetch and parse the capabilities of a WMS-service.
     *
     * @param uriString URL-String pointing to the capabilities document.
     * @param addParams If true add Service and Request GetCapabilities to the uri-param, if not already there.
     * @return The capabilities object or null, if no parser could be configured.
     */
    fun fetchCapabilities(uriString: String, addParams: Boolean = true): WmsCapabilities? {
        try {
            val urlString = if (addParams) {
                val uriBuilder = StringBuilder(uriString)
                // Only Service is checked: if the caller's URL already names Service, Request is
                // not added either, even when it is missing.
                if (!NetUtils.hasQueryParam(uriString, "Service")) {
                    appendParam(uriBuilder, "Service=WMS")
                    appendParam(uriBuilder, "Request=GetCapabilities")
                }

                uriBuilder.toString()
            } else {
                uriString
            }

            val handler = CapabilitiesHandler()
            val connection = URL(urlString).openConnection() as HttpURLConnection
            val r = InputStreamReader(connection.inputStream)
            val p = createSaxParser()
            // parse blocks until the whole document has been read, so the handler's capabilities
            // object is complete only once this call returns.
            p.parse(InputSource(r), handler)

            return handler.capabilities.apply {
                version = urlString
            }

        } catch (e: ParserConfigurationException) {
            // Only parser configuration failures are caught here and turned into a null result;
            // SAXException from malformed XML and I/O errors from the connection propagate to the
            // caller.
            AppLog.logErrorTagged(e)
        }
        return null
    }

    @Throws(ParserConfigurationException::class, SAXException::class)
    private fun createSaxParser(): SAXParser {
        // Namespace awareness is needed because the handler matches on localName, which a
        // non-namespace-aware parser may leave empty, and then no case would match.
        val fac = SAXParserFactory.newInstance()
        fac.isNamespaceAware = true
        fac.isValidating = false
        return fac.newSAXParser()
    }

    /**
     * Turns SAX events into a WmsCapabilities tree. It must see a complete, well-ordered event
     * stream from one parse and is not reused across documents.
     */
    private class CapabilitiesHandler : DefaultHandler() {

        private var inService = false
        private var inName = false
        private var inTitle = false
        private var inAbstract = false
        private var inKeywordList = false
        private var inKeyword = false
        private var inGet = false
        private var inPost = false
        private var inOnlineResource = false
        private var inContactEmail = false
        private var inFees = false
        private var inAccessConstraints = false
        private var inCapability = false
        private var inRequest = false
        private var inGetMap = false
        private var inFormat = false
        /**
         * Zero means no Layer is open, so the next Layer becomes the root; each Layer end
         * decrements it again.
         */
        private var layerDepth = 0 // nesting depth of Layer elements
        private var inStyle = false
        private var inLegendUrl = false
        private var inSrs = false
        private var inWmtException = false
        private var inServiceException = false

        private var north = 0.0
        private var south = 0.0
        private var east = 0.0
        private var west = 0.0
        private var inGeographicBox = false

        private val textBuffer = StringBuilder()
        /**
         * Set by the start of a text-bearing element and cleared after every end tag, including
         * the end of a nested child element.
         */
        private var collectingText = false
        private fun readText(): String = textBuffer.toString().trim()

        /**
         * Read by fetchCapabilities once parsing finishes; the Service and Capability parts are
         * replaced with fresh objects whenever those elements start.
         */
        val capabilities: WmsCapabilities = WmsCapabilities()

        // Holders for now created, to add further child layers
        private var rootLayer: WmsCapabilities.Capability.Layer? = null
        /**
         * Set at each Layer start; every layer-level element that follows writes into whichever
         * layer was started last.
         */
        private var currentLayer: WmsCapabilities.Capability.Layer? = null

        // External entities and DTDs are never fetched
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))

        /**
         * SAX may deliver one element's text in several chunks, so chunks are appended rather than
         * assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (collectingText) textBuffer.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
            // Matching is on localName only, so prefixed and unprefixed forms of an element such
            // as Layer are handled the same way.
            when (localName) {
                "Service" -> {
                    capabilities.service = WmsCapabilities.ServiceMetadata()
                    inService = true
                }

                "Title" -> {
                    collectingText = true
                    inTitle = true
                }

                "Abstract" -> {
                    collectingText = true
                    inAbstract = true
                }

                "KeywordList" -> {
                    // Only the service-level list is cleared, so a repeated KeywordList inside
                    // Service replaces the earlier keywords instead of adding to them.
                    if (inService) {
                        capabilities.service?.keywords?.clear()
                    }
                    inKeywordList = true
                }

                "Keyword" -> {
                    collectingText = true
                    inKeyword = true
                }

                "OnlineResource" -> {
                    // The attribute is looked up by qualified name, so it matches only when the
                    // document uses the xlink prefix. The value is routed to the service, to the
                    // GetMap Get or Post endpoint, or to the current style's legend, depending on
                    // the enclosing flags.
                    val useValue = atts.getValue("xlink:href")
                    if (inService) {
                        capabilities.service?.onlineResource = useValue
                    } else if (inGetMap) {
                        if (inGet) {
                            capabilities.capability?.mapGetHref = useValue
                        } else if (inPost) {
                            capabilities.capability?.mapPostHref = useValue
                        }
                    } else if (inStyle && inLegendUrl) {
                        currentLayer?.style?.legend?.href = useValue
                    }
                    inOnlineResource = true
                }

                "ContactElectronicMailAddress" -> {
                    collectingText = true
                    inContactEmail = true
                }

                "Fees" -> {
                    collectingText = true
                    inFees = true
                }

                "AccessConstraints" -> {
                    collectingText = true
                    inAccessConstraints = true
                }

                "Capability" -> {
                    capabilities.capability = WmsCapabilities.Capability()
                    inCapability = true
                }

                "LegendURL" -> {
                    // Width and height are passed with a default of 0 for when the attributes are
                    // absent. The legend is attached only if the current layer already has a
                    // Style.
                    currentLayer?.style?.legend = WmsCapabilities.Capability.LegendUrl(AttributeUtils.getInt(atts, "width", 0), AttributeUtils.getInt(atts, "height", 0))
                    inLegendUrl = true
                }

                "Layer" -> {
                    // The first Layer becomes the root. Every deeper Layer, at whatever depth,
                    // gets the root as its parent and is added to the root's child list, so the
                    // tree has at most two levels. Example: Layer > Layer > Layer gives a root
                    // with two direct children.
                    currentLayer = when (layerDepth) {
                        0 -> WmsCapabilities.Capability.Layer().also {
                            rootLayer = it
                            capabilities.capability?.rootLayer = it
                        }

                        else -> WmsCapabilities.Capability.Layer().also {
                            it.parent = rootLayer
                            capabilities.capability?.rootLayer?.childLayers?.add(it)
                        }
                    }
                    // The depth is raised after the layer is created, so the when above sees the
                    // depth from before this layer.
                    layerDepth++
                }

                "Style" -> {
                    inStyle = true
                    // Each Style start replaces the layer's previous style, so only the last Style
                    // of a layer is kept.
                    currentLayer?.style = WmsCapabilities.Capability.Style()
                }

                "CRS", "SRS" -> {
                    collectingText = true
                    inSrs = true
                }

                "Name" -> {
                    collectingText = true
                    inName = true
                }

                "MinScaleDenominator", "MaxScaleDenominator" -> collectingText = true

                "ScaleHint" -> {
                    // Both attributes must be present. Values are stored one at a time, so with
                    // min="0" and max="x" ScaleHintMin is stored, parsing max throws, the error is
                    // logged, and neither ScaleHintMax nor the ScaleHint flag is set.
                    if (layerDepth > 0) {
                        val min = atts.getValue("min")
                        val max = atts.getValue("max")
                        if (min != null && max != null) {
                            try {
                                currentLayer?.putDouble("ScaleHintMin", min.trim().toDouble())
                                currentLayer?.putDouble("ScaleHintMax", max.trim().toDouble())
                                currentLayer?.putBoolean("ScaleHint", true)
                            } catch (e: NumberFormatException) {
                                AppLog.logErrorTagged(e)
                            }
                        }
                    }
                    inWmtException = true
                }

                "ServiceException" -> inServiceException = true

                "northBoundLatitude", "southBoundLatitude", "eastBoundLongitude", "westBoundLongitude" -> collectingText = true

                "EX_GeographicBoundingBox" -> inGeographicBox = true

                "BoundingBox" -> {
                    if (layerDepth > 0) {
                        // SRS is used when that attribute exists; otherwise CRS is read.
                        val crsString = if (atts.getIndex("SRS") != -1) atts.getValue("SRS") else atts.getValue("CRS")
                        val crs = WmsUtil.HELPERS.parseCrs(crsString)
                        val minx = atts.getValue("minx").toDouble()
                        val maxx = atts.getValue("maxx").toDouble()
                        val miny = atts.getValue("miny").toDouble()
                        val maxy = atts.getValue("maxy").toDouble()
                        currentLayer?.projection = GeoBounds(minx, maxy, maxx, miny, crs)
                    }
                }

                "LatLonBoundingBox" -> {
                    if (layerDepth > 0) {
                        val minx = atts.getValue("minx").toDouble()
                        val maxx = atts.getValue("maxx").toDouble()
                        val miny = atts.getValue("miny").toDouble()
                        val maxy = atts.getValue("maxy").toDouble()
                        // Same argument order as the EX_GeographicBoundingBox case (north, east,
                        // south, west), with y as latitude and x as longitude.
                        currentLayer?.bounds = BBox84(maxy, maxx, miny, minx)
                    }
                }

                "WMS_Capabilities" -> capabilities.baseUrl = atts.getValue("version")

                "Request" -> inRequest = true
                "Get" -> inGet = true
                "Post" -> inPost = true
                "GetMap" -> inGetMap = true
                "Format" -> {
                    collectingText = true
                    inFormat = true
                }

                "WMTException" -> inWmtException = true
                "WMT_MS_Capabilities" -> capabilities.baseUrl = atts.getValue("version")
            }

            // Reset text buffer for fresh collection
            if (collectingText) textBuffer.clear()
        }

        /**
         * Reads the buffered text and routes it using the same flags as startElement. Every branch
         * runs before collectingText is cleared at the bottom, so readText still sees this
         * element's text.
         */
        override fun endElement(uri: String, localName: String, qName: String) {
            when (localName) {
                "Service" -> inService = false

                "Title" -> {
                    // A Title goes to the service if inside Service, otherwise to the current
                    // style if inside Style, otherwise to the current layer. Titles outside both
                    // Service and any Layer are dropped.
                    val title = readText()
                    if (inService) {
                        capabilities.service?.title = title
                    } else if (layerDepth > 0) {
                        if (inStyle) {
                            currentLayer?.style?.title = title
                        } else {
                            currentLayer?.title = title
                        }
                    }
                    inTitle = false
                }

                "Abstract" -> {
                    val abstract = readText()
                    if (inService) {
                        capabilities.service?.abstractText = abstract
                    } else if (layerDepth > 0) {
                        currentLayer?.abstractText = abstract
                    }
                    inAbstract = false
                }

                "KeywordList" -> inKeywordList = false
                "Keyword" -> {
                    // Keywords outside both Service and any Layer are dropped.
                    if (inService) {
                        capabilities.service?.keywords?.add(readText())
                    } else if (layerDepth > 0) {
                        currentLayer?.keywords?.add(readText())
                    }
                    inKeyword = false
                }

                "OnlineResource" -> inOnlineResource = false
                "ContactElectronicMailAddress" -> {
                    if (inService) {
                        capabilities.service?.contactMail = readText()
                    }
                    inContactEmail = false
                }

                "Fees" -> {
                    if (inService) {
                        capabilities.service?.fees = readText()
                    }
                    inFees = false
                }

                "AccessConstraints" -> {
                    if (inService) {
                        capabilities.service?.accessConstraints = readText()
                    }
                    inAccessConstraints = false
                }

                "Capability" -> inCapability = false
                "Layer" -> {
                    // Inherit formats from parent
                    currentLayer?.parent?.let {
                        // Parent entries are appended after the child's own, with no removal of
                        // duplicates. Example: root lists EPSG:4326 and the child lists EPSG:3857
                        // and EPSG:4326, so the child ends with 3857, 4326, 4326.
                        currentLayer?.formats?.addAll(it.formats)
                    }
                    // Once this returns to zero, later layer-level elements such as Title and Name
                    // are ignored.
                    layerDepth--
                }

                "Name" -> {
                    val name = readText()
                    if (inService) {
                        capabilities.service?.name = name
                    } else if (layerDepth > 0) {
                        if (inStyle) {
                            currentLayer?.style?.name = name
                        } else {
                            currentLayer?.name = name
                        }
                    }
                    inName = false
                }

                "MinScaleDenominator" -> currentLayer?.putParsedDouble("MinScaleDenominator", readText())
                "MaxScaleDenominator" -> currentLayer?.putParsedDouble("MaxScaleDenominator", readText())

                "ServiceException" -> {
                    capabilities.mapHref = readText()
                    inServiceException = false
                }

                "WMTException" -> {
                    capabilities.mapHref = readText()
                    inWmtException = false
                }

                "northBoundLatitude" -> if (inGeographicBox) north = readText().toDouble()
                "southBoundLatitude" -> if (inGeographicBox) south = readText().toDouble()
                "eastBoundLongitude" -> if (inGeographicBox) east = readText().toDouble()
                "westBoundLongitude" -> if (inGeographicBox) west = readText().toDouble()

                "LegendURL" -> inLegendUrl = false
                "Style" -> inStyle = false

                "CRS", "SRS" -> {
                    if (layerDepth > 0) {
                        currentLayer?.formats?.add(readText())
                    }
                    inSrs = false
                }

                "EX_GeographicBoundingBox" -> {
                    // This overwrites any bounds set earlier by a LatLonBoundingBox and any
                    // projection set earlier by a BoundingBox, because both values are derived
                    // from this one box.
                    val box = BBox84(north, east, south, west)
                    currentLayer?.bounds = box
                    currentLayer?.projection = GeoBounds().setFromBBox(box)
                    inGeographicBox = false
                }

                "Request" -> inRequest = false
                "Get" -> inGet = false
                "Post" -> inPost = false
                "GetMap" -> inGetMap = false
                "Format" -> {
                    // Only formats under GetMap, or under a legend inside a Style, are kept.
                    // Format elements under other requests or elsewhere are read and discarded.
                    if (inGetMap) {
                        capabilities.capability?.mapFormats?.add(readText())
                    } else if (inStyle && inLegendUrl) {
                        currentLayer?.style?.legend?.format = readText()
                    }
                    inFormat = false
                }
            }
            // Cleared after every end tag, so once a nested child closes, the text that follows it
            // inside the parent is no longer collected.
            collectingText = false
        }
    }
}
