/*
 * Fetches a WMTS GetCapabilities document, keeps a copy in a cache file, and turns the XML into a
 * WmtsCapabilities object with a streaming SAX handler. loadTileMatrixSet builds the request URL,
 * fetches the text, writes it to the cache and falls back to the cached text when the fetch throws
 * an IOException; parse then runs CapabilitiesHandler and post-processes every tile matrix set.
 * The handler tracks the stack of open element names and the objects currently being built,
 * filling them from element text when end tags arrive. After parsing, the Options mode decides the
 * zoom level stored in each tile matrix's tileHeight, from which each set's min and max zoom are
 * taken.
 */
package app.wmts

import app.route.GeoBounds
import app.util.AppLog
import app.util.NetUtils
import com.miberen.mapapp.model.BBox84
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.SAXParserFactory

/**
 * Loads and parses the capabilities document of a WMTS service into [WmtsCapabilities].
 *
 * The document is cached in a file; the cached copy is used if the service can not be reached.
 */
class WmtsCapabilitiesLoader(private val options: Options) {

    /**
     * @property mode how the zoom level of a tile matrix is determined.
     */
    class Options(val mode: Mode) {
        /**
         * Read only in parse, after the SAX pass, to fill the zoom level of every tile matrix.
         */
        enum class Mode {
            /** Zoom levels are computed from the scale denominators (EPSG:3857 tile pyramid). */
            CalcEPSG3857ZoomLevels,

            /** The zoom level is the (last) number of the tile matrix identifier. */
            FromMatrixID
        }
    }

    /**
     * Fetches the capabilities from [url] (GetCapabilities parameters are added if missing) and parses them.
     *
     * @param cacheFile the file the capabilities document is cached in.
     */
    @Throws(IOException::class)
    fun loadTileMatrixSet(url: String, cacheFile: File): WmtsCapabilities {
        // A successful fetch overwrites the cache file before the text is parsed, so the cache
        // holds the last text the server returned.
        val xml = try {
            fetch(buildCapabilitiesUrl(url)).also { text ->
                cacheFile.parentFile?.mkdirs()
                cacheFile.writeText(text)
            }
        } catch (e: IOException) {
            // Without a cached copy the network error is rethrown unchanged; with one, the error
            // is only logged and the stale document is parsed instead, so the returned object
            // looks the same either way.
            if (!cacheFile.isFile) throw e
            AppLog.logErrorTagged(e)
            cacheFile.readText()
        }
        return parse(xml)
    }

    private fun buildCapabilitiesUrl(url: String): String {
        // A URL that already has a Request parameter is used as given; otherwise Service and
        // Request are appended, each after the separator NetUtils.appendQueryMarker adds.
        if (NetUtils.hasQueryParam(url, "Request")) return url
        val sb = StringBuilder(url)
        NetUtils.appendQueryMarker(sb)
        sb.append("Service=WMTS")
        NetUtils.appendQueryMarker(sb)
        sb.append("Request=GetCapabilities")
        return sb.toString()
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any status other than 200 becomes an IOException, which loadTileMatrixSet treats
            // like a network failure and answers from the cache.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            // readText decodes the body as UTF-8, the default of Kotlin's bufferedReader, whatever
            // charset the response declares.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun parse(xml: String): WmtsCapabilities {
        val fac = SAXParserFactory.newInstance()
        // The handler switches on localName, which a SAX parser only fills when namespace-aware,
        // so prefixed names such as ows:Title would otherwise match nothing.
        fac.isNamespaceAware = true
        fac.isValidating = false
        val handler = CapabilitiesHandler()
        fac.newSAXParser().parse(InputSource(StringReader(xml)), handler)

        val caps = handler.capabilities
        // With CalcEPSG3857ZoomLevels the zoom comes from the scale denominator and tile width;
        // with FromMatrixID the trailing digits of the identifier are used, e.g. "EPSG:3857:12"
        // gives 12, and an identifier without trailing digits falls back to the matrix's position
        // in the set.
        caps.tileMatrixSets.forEach { tms ->
            tms.tileMatrices.forEachIndexed { idx, tm ->
                // the zoom level of a tile matrix is kept in "tileHeight" (see WmtsTileSource, ScaleUtils)
                tm.tileHeight = when (options.mode) {
                    Options.Mode.CalcEPSG3857ZoomLevels -> ScaleUtils.getZoomLevel(tm.scaleDenominator, tm.tileWidth)
                    Options.Mode.FromMatrixID -> zoomFromId(tm.identifier) ?: idx
                }
            }
            // A set with no matrices keeps its default min and max zoom; otherwise the first two
            // entries of the range become min and max.
            if (tms.tileMatrices.isNotEmpty()) {
                val range = ScaleUtils.getTileMatrixRange(tms)
                tms.minZoom = range[0]
                tms.maxZoom = range[1]
            }
        }
        return caps
    }

    private fun zoomFromId(id: String?): Int? {
        if (id == null) return null
        // Only digits at the very end of the trimmed identifier count: "L05" gives 5, while "12a"
        // gives null, and so does a number too large for Int.
        return Regex("(\\d+)$").find(id.trim())?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Builds one WmtsCapabilities as SAX events arrive. Each state field points at the object
     * currently open; it is created in startElement, filled by its children in endElement, and
     * added to capabilities and cleared when its own end tag arrives, so the handler depends on
     * the document's nesting.
     */
    private class CapabilitiesHandler : DefaultHandler() {

        val capabilities = WmtsCapabilities()

        private val path = ArrayList<String>()
        /**
         * Cleared at every start and end tag, so in endElement it holds only the text that
         * followed the last child's tag.
         */
        private val text = StringBuilder()

        private var layer: WmtsCapabilities.Layer? = null
        private var tileMatrixSet: WmtsCapabilities.TileMatrixSet? = null
        private var tileMatrix: WmtsCapabilities.TileMatrix? = null
        private var dimension: WmtsCapabilities.TemplateParam? = null
        private var dimensionId: String? = null
        private var operation: String? = null
        private var getHref: String? = null
        private var lowerCorner: DoubleArray? = null
        private var upperCorner: DoubleArray? = null

        // External entities and DTDs are never fetched
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))

        /**
         * The enclosing element: in startElement the new name is already pushed, and in endElement
         * the closing name is popped only at the end, so in both the second-to-last entry is the
         * parent.
         */
        private fun parent(): String? = if (path.size >= 2) path[path.size - 2] else null

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one text node in several chunks, so chunks are appended rather than
            // assigned.
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
            path.add(localName)
            text.setLength(0)
            when (localName) {
                "Layer" -> if (parent() == "Contents") layer = WmtsCapabilities.Layer()
                "TileMatrixSet" -> if (parent() == "Contents") tileMatrixSet = WmtsCapabilities.TileMatrixSet()
                "TileMatrix" -> if (tileMatrixSet != null) tileMatrix = WmtsCapabilities.TileMatrix()
                "TileMatrixSetLink" -> layer?.tileMatrixSetLink = WmtsCapabilities.TileMatrixSetLink()
                "Dimension" -> if (layer != null) {
                    // Identifier and value are reset for each Dimension; the TemplateParam itself
                    // is only created once its Identifier ends.
                    dimension = null
                    dimensionId = null
                }
                "WGS84BoundingBox" -> {
                    // Corners are reset per box so a corner from an earlier box is never combined
                    // with a later one.
                    lowerCorner = null
                    upperCorner = null
                }
                "ResourceURL" -> layer?.resourceUrls?.add(WmtsCapabilities.ResourceUrl().apply {
                    // Attributes missing from the element are stored as null.
                    format = atts.getValue("format")
                    resourceType = atts.getValue("resourceType")
                    template = atts.getValue("template")
                })
                "Operation" -> {
                    // The operation name stays set until its end tag, so nested Get and
                    // AllowedValues elements know which operation they belong to.
                    operation = atts.getValue("name")
                    getHref = null
                }
                "Get" -> if (operation == "GetTile" && getHref == null) getHref = href(atts)
                "ProviderSite" -> capabilities.serviceProvider.providerSite = href(atts)
            }
        }

        /**
         * The namespaced xlink:href is looked up first, then the literal prefixed name.
         */
        private fun href(atts: Attributes): String? =
            atts.getValue("http://www.w3.org/1999/xlink", "href") ?: atts.getValue("xlink:href")

        override fun endElement(uri: String, localName: String, qName: String) {
            // Text is trimmed before use, and the parent is read before the element is popped.
            val value = text.toString().trim()
            val parent = parent()
            when (localName) {
                "Title" -> when {
                    // The service title is also copied to capabilities.title; titles under any
                    // other parent than the three checked are ignored.
                    parent == "ServiceIdentification" -> {
                        capabilities.serviceIdentification.title = value
                        capabilities.title = value
                    }
                    parent == "Layer" -> layer?.title = value
                    parent == "TileMatrixSet" -> tileMatrixSet?.title = value
                }
                "Abstract" -> if (parent == "ServiceIdentification") capabilities.serviceIdentification.abstractText = value
                "ServiceType" -> capabilities.serviceIdentification.serviceType = value
                "AccessConstraints" -> capabilities.serviceIdentification.accessConstraints = value
                "ProviderName" -> capabilities.serviceProvider.providerName = value
                "DeliveryPoint" -> capabilities.serviceProvider.contact.address.street = value
                "City" -> capabilities.serviceProvider.contact.address.city = value
                "PostalCode" -> capabilities.serviceProvider.contact.address.postalCode = value
                "Identifier" -> when (parent) {
                    "Layer" -> layer?.identifier = value
                    "Style" -> if (layer?.style == null) layer?.style = value
                    "TileMatrixSet" -> tileMatrixSet?.identifier = value
                    "TileMatrix" -> tileMatrix?.identifier = value
                    "Dimension" -> {
                        // A Default or Value that comes before the Identifier finds no dimension
                        // yet and is dropped.
                        dimensionId = value
                        dimension = WmtsCapabilities.TemplateParam(value)
                    }
                }
                "Default" -> if (parent == "Dimension") dimension?.defaultValue = value
                "Value" -> when (parent) {
                    "Dimension" -> if (dimension?.value == null) dimension?.value = value
                    "AllowedValues" -> if (operation == "GetTile") {
                        // Matching ignores case, so "KVP", "RESTful" and "REST" are accepted;
                        // addEncoding skips duplicates and other values are ignored.
                        when (value.uppercase()) {
                            "KVP" -> addEncoding(WmtsCapabilities.EncodingType.KVP)
                            "RESTFUL", "REST" -> addEncoding(WmtsCapabilities.EncodingType.REST)
                        }
                    }
                }
                "Dimension" -> {
                    val d = dimension
                    val id = dimensionId
                    if (d != null && id != null) {
                        // A dimension with no explicit Value takes its Default; a later dimension
                        // with the same identifier replaces the earlier one in the map.
                        if (d.value == null) d.value = d.defaultValue
                        layer?.dimensions?.put(id, d)
                    }
                    dimension = null
                }
                "LowerCorner" -> if (parent == "WGS84BoundingBox") lowerCorner = parseCoords(value)
                "UpperCorner" -> if (parent == "WGS84BoundingBox") upperCorner = parseCoords(value)
                "WGS84BoundingBox" -> {
                    val lc = lowerCorner
                    val uc = upperCorner
                    // Corners are "lon lat" pairs, so index 1 is latitude: lower "5 45" and upper
                    // "10 50" give BBox84(50, 10, 45, 5).
                    if (lc != null && uc != null) layer?.boundingBox = BBox84(uc[1], uc[0], lc[1], lc[0])
                }
                "TileMatrixSet" -> when (parent) {
                    "TileMatrixSetLink" -> {
                        // Every linked set id is collected, while tileMatrixSetLink keeps only the
                        // id of the last link, as a new link object is made at each
                        // TileMatrixSetLink start.
                        layer?.tileMatrixSetIds?.add(value)
                        layer?.tileMatrixSetLink?.tileMatrixSetId = value
                    }
                    "Contents" -> {
                        // Only a set directly under Contents is completed here; a TileMatrixSet
                        // under another parent is neither created nor added.
                        tileMatrixSet?.let { capabilities.tileMatrixSets.add(it) }
                        tileMatrixSet = null
                    }
                }
                "SupportedCRS" -> tileMatrixSet?.crs = GeoBounds().apply { srid = ScaleUtils.parseCrsCode(value) }
                "ScaleDenominator" -> tileMatrix?.scaleDenominator = value.toDoubleOrNull() ?: 0.0
                "TopLeftCorner" -> parseCoords(value)?.let { c -> tileMatrix?.topLeftCorner?.let { it.x = c[0]; it.y = c[1] } }
                "TileWidth" -> tileMatrix?.tileWidth = value.toIntOrNull() ?: 256
                "MatrixWidth" -> tileMatrix?.maxTileCol = (value.toIntOrNull() ?: 1) - 1
                "MatrixHeight" -> tileMatrix?.maxTileRow = (value.toIntOrNull() ?: 1) - 1
                "TileMatrix" -> {
                    val tm = tileMatrix
                    // A matrix is kept only while a set is open; it is cleared either way so the
                    // next one starts fresh.
                    if (tm != null) tileMatrixSet?.tileMatrices?.add(tm)
                    tileMatrix = null
                }
                "Layer" -> if (parent == "Contents") {
                    // The layer is added only when its end tag sits directly under Contents,
                    // matching where startElement created it.
                    layer?.let { capabilities.layers.add(it) }
                    layer = null
                }
                "Operation" -> {
                    if (operation == "GetTile") {
                        getHref?.let { href ->
                            // the KVP parameters are appended directly to this URL
                            val sb = StringBuilder(href)
                            // The GetTile href with a query separator appended becomes both the
                            // service URL and the KVP template.
                            NetUtils.appendQueryMarker(sb)
                            val it = sb.toString()
                            capabilities.serviceUrl = it
                            capabilities.themes[WmtsCapabilities.EncodingType.KVP] = it
                        }
                    }
                    operation = null
                }
            }
            // Popping after the switch keeps parent() correct for the element just handled.
            path.removeAt(path.size - 1)
            text.setLength(0)
        }

        private fun addEncoding(type: WmtsCapabilities.EncodingType) {
            if (!capabilities.encodings.contains(type)) capabilities.encodings.add(type)
        }

        private fun parseCoords(value: String): DoubleArray? {
            // Non-numeric parts are dropped and the first two numbers kept: "7.5 46.1 0" gives
            // [7.5, 46.1], while fewer than two numbers give null.
            val parts = value.split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
            return if (parts.size >= 2) doubleArrayOf(parts[0], parts[1]) else null
        }
    }
}
