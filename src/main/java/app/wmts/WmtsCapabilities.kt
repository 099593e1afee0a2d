/*
 * Holds the parsed content of a WMTS capabilities document as plain mutable objects: layers, tile
 * matrix sets, per-encoding URL strings and service metadata, all filled in from outside. The
 * three lookups are linear scans that return the first match, so list order decides when entries
 * share an id. Layers point to tile matrix sets by id through tileMatrixSetIds, which is how a
 * tile matrix set id leads back to a layer. The service provider classes build a multi-line text
 * out of name, site and address in their toString methods.
 */
package app.wmts

import app.route.DoublePoint
import app.route.GeoBounds
import app.util.appendIfNotBlank
import app.util.appendValue
import com.miberen.mapapp.model.BBox84

/**
 * Holds the WMTS relevant data of a capabilities document.
 */
class WmtsCapabilities {

    var title: String? = null

    // service URL, used as fallback for KVP tile requests
    var serviceUrl: String? = null

    val layers = ArrayList<Layer>()
    val tileMatrixSets = ArrayList<TileMatrixSet>()

    /**
     * Maps an encoding type to a URL string; WmtsTileSource takes the KVP entry as the prefix for
     * KVP tile requests.
     */
    val themes = HashMap<EncodingType, String>()
    /**
     * WmtsTileConfig adopts the encoding from this list only when it holds exactly one entry.
     */
    val encodings = ArrayList<EncodingType>()

    val serviceIdentification = ServiceIdentification()
    val serviceProvider = ServiceProvider()

    /**
     * Returns null when no identifier matches, and also when the list is empty.
     */
    fun findLayer(layerId: String): Layer? {
        for (layer in layers) {
            if (layer.identifier == layerId) return layer
        }

        return null
    }

    /**
     * Unlike findLayer, an empty list throws IllegalStateException instead of returning null;
     * otherwise the first layer that lists the id wins.
     */
    fun findLayerByTileMatrixSetId(tileMatrixSetId: String): Layer? {
        if (layers.isEmpty()) throw IllegalStateException("Layers list is empty.")

        for (layer in layers) {
            if (layer.tileMatrixSetIds.contains(tileMatrixSetId)) return layer
        }
        return null
    }

    /**
     * A null identifier returns null before the scan.
     */
    fun findTileMatrixSet(identifier: String?) : TileMatrixSet? {
        if (identifier == null) return null
        for (ts in tileMatrixSets) {
            if (identifier == ts.identifier) return ts
        }
        return null
    }

    class TemplateParam(val owsId: String, var defaultValue: String? = null, var value: String? = null) {
        /**
         * True only when both defaultValue and value are non-null and non-blank.
         */
        fun isValid(): Boolean {
            return !(defaultValue.isNullOrBlank() || value.isNullOrBlank())
        }
    }

    enum class EncodingType {
        REST,
        KVP
    }

    class Layer {
        var identifier: String? = null
        var title: String? = null
        var boundingBox: BBox84? = null // always in WGS84
        var style: String? = null
        val tileMatrixSetIds = ArrayList<String>()
        val resourceUrls = ArrayList<ResourceUrl>()
        var tileMatrixSetLink: TileMatrixSetLink? = null
        /**
         * WmtsTileSource replaces each "{owsId}" placeholder in REST URLs with the matching
         * param's value.
         */
        val dimensions = HashMap<String, TemplateParam>()

    }

    class Reference {
        var href: String? = null
        var title: String? = null
    }

    class ResourceUrl {
        var format: String? = null
        var resourceType: String? = null
        var template: String? = null
    }

    /**
     * Data of the ows:ServiceIdentification element.
     */
    class ServiceIdentification {
        var serviceType: String? = null
        var title: String? = null
        var abstractText: String? = null
        var accessConstraints: String? = null
    }

    /**
     * Data of the ows:ServiceProvider element.
     */
    class ServiceProvider {
        var providerName: String? = null
        var providerSite: String? = null
        val contact = ContactInfo()

        class ContactInfo {

            val phone = Phone()
            val address = Address()

            class Address {
                var houseNumber: String? = null
                var street: String? = null
                var postalCode: String? = null
                var city: String? = null

                // Street and house number come first, then the postal code; the city goes on a new
                // line only if something precedes it, so the text never starts with a newline.
                override fun toString(): String {
                    val stringBuilder = StringBuilder()

                    stringBuilder.appendValue(street)
                    stringBuilder.appendIfNotBlank(houseNumber, " ")

                    stringBuilder.appendValue(postalCode)

                    // A local copy of the mutable property lets the null check smart-cast it for
                    // append.
                    val city = city
                    if (!city.isNullOrBlank()) {
                        if (stringBuilder.isNotEmpty()) {
                            stringBuilder.append("\n")
                        }
                        stringBuilder.append(city)
                    }
                    return stringBuilder.toString()
                }

            }

            class Phone {

            }

            // Only the address contributes; Phone has no fields, so an empty address gives an
            // empty string.
            override fun toString(): String {
                val stringBuilder = StringBuilder()

                if (address.toString().isNotBlank()) {
                    stringBuilder.append(address.toString())
                }

                return stringBuilder.toString()
            }


        }

        /**
         * The contact text is added with "\n" as separator, and only when it is non-blank.
         */
        override fun toString(): String {
            val stringBuilder = StringBuilder()

            stringBuilder.appendValue(providerName)
            stringBuilder.appendValue(providerSite)

            contact.toString().let {
                if (it.isNotBlank()) {
                    stringBuilder.appendIfNotBlank(it, "\n")
                }
            }

            return stringBuilder.toString()
        }

    }

    /**
     * Data of a TileMatrixSetLink element.
     */
    class TileMatrixSetLink {
        var tileMatrixSetId: String? = null
        var reference: Reference? = null
    }

    /**
     * Data of a TileMatrix element.
     */
    class TileMatrix {
        var identifier: String? = null
        var scaleDenominator: Double = 0.0
        /**
         * WmtsTileSource uses this value both as the key of its matrix map and as the zoom level
         * in projection calls.
         */
        var tileHeight = 0
        val topLeftCorner: DoublePoint = DoublePoint(0.0, 0.0) //map CRS coordinate
        var tileWidth = 0
        var minTileCol = 0
        var maxTileRow = 0
        var maxTileCol = 0

        /**
         * Falls back to an empty string when identifier is null.
         */
        override fun toString(): String = identifier ?: ""
    }

    /**
     * Data of a TileMatrixSet element.
     */
    class TileMatrixSet {
        var identifier: String? = null
        var title: String? = null
        var crs: GeoBounds? = null
        val tileMatrices = ArrayList<TileMatrix>()
        /**
         * Both bounds default to 0; formatRange rejects zoom values outside minZoom..maxZoom.
         */
        var minZoom: Int = 0
        var maxZoom: Int = 0

        override fun toString(): String = "$identifier ($title)"
    }
}
