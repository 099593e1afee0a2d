package app.wms

import app.map.tile.TileBBoxHelper
import app.route.GeoBounds
import app.util.NetUtils
import com.miberen.mapapp.TileCoordinateConverter
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class WmsUtil {

    private val transformer = TileBBoxHelper()
    private val bbox = BBox84()


    private val coordFormat: DecimalFormat = DecimalFormat("##.#########", DecimalFormatSymbols(
        Locale.US))
    fun joinCoords(coords: DoubleArray, separator: String? = ","): String {
        val sb = StringBuilder()
        val count = coords.size
        coords.forEachIndexed { index, value ->
            sb.append(coordFormat.format(value))
            if (index < count - 1) {
                sb.append(separator)
            }
        }
        return sb.toString()
    }

    /**
     * Converts the given values (x, y) as part of a bounds to a [AGeoPoint].
     *
     * <p>Positive x values are to the east, positive y values are to the north.</p>
     *
     * @param x                 The x value in map units (meters).
     * @param y                 The y value in map units (meters).
     * @param pointToSet        The result is stored in a [AGeoPoint] that can be provided as 'pointToSet'.
     *                          If 'null', a new instance will be created.
     * @return A [AGeoPoint] that represents the position of the given values.
     */
    fun toLatLon(x: Double, y: Double, pointToSet: AGeoPoint?): AGeoPoint {
        val gp = pointToSet ?: AGeoPoint()

        gp.set((2 * Math.atan(Math.exp(y / 20037508.342789244 * 180 * Math.PI / 180))
                - Math.PI / 2) * 57.29577951308232, x / 20037508.342789244 * 180)

        return gp
    }


    /**
     * Creates a comma separated string of the values of the given bounds in the given axis order,
     * formatted by a [DecimalFormat].
     */
    fun toWmsBBox(projBBox: GeoBounds, axisOrder: AxisOrder): String {
        val bboxString: String
        when (axisOrder) {
            AxisOrder.XY -> {
                bboxString = joinCoords(doubleArrayOf(
                        projBBox.minX, projBBox.minY
                        , projBBox.maxX, projBBox.maxY))
            }
            AxisOrder.YX -> {
                bboxString = joinCoords(doubleArrayOf(
                        projBBox.minY, projBBox.minX
                        , projBBox.maxY, projBBox.maxX))
            } else -> {
                bboxString = joinCoords(doubleArrayOf(
                        projBBox.minX, projBBox.minY
                        , projBBox.maxX, projBBox.maxY))
            }
        }
        return bboxString
    }

    companion object HELPERS {

        private val geoUtil = TileCoordinateConverter()

        fun buildCapabilitiesUrl(baseUrl: String, version: String?): String {

            val CAPABILITIES_REQUEST = "REQUEST=GetCapabilities"
            val SERVICE = "SERVICE=WMS"
            val buf = StringBuilder()
            val base = baseUrl.lowercase(Locale.ROOT).trim()

            if (!base.startsWith("http://") && !base.startsWith("https://")) {
                buf.append("http://")
                buf.append(baseUrl)
            } else {
                buf.append(baseUrl)
            }
            if (!base.contains(SERVICE.lowercase(Locale.ROOT))) {
                NetUtils.appendQueryMarker(buf)
                buf.append(SERVICE)
            }
            if (!base.contains(CAPABILITIES_REQUEST.lowercase(Locale.ROOT))) {
                NetUtils.appendQueryMarker(buf)
                buf.append(CAPABILITIES_REQUEST)
            }

            if (!base.contains("version=")) {
                NetUtils.appendQueryMarker(buf)
                buf.append("VERSION=").append(version ?: "1.1.1")
            }

            return buf.toString()
        }

        fun parseCrs(wmsCRSTypeString: String): Int {
            val crsStr = wmsCRSTypeString.trim().lowercase(Locale.ROOT)

            return when {
                crsStr.contains("3857") -> 3857
                crsStr.contains("4326") -> 4326
                crsStr.contains(("900913")) -> 900913
                crsStr.contains("epsg:") -> {
                    val numStrOnly = crsStr.substring(5, crsStr.length)
                    //TODO check if valid
                    try {
                        numStrOnly.toInt()
                    } catch (e: NumberFormatException) {
                        -1
                    }
                }
                else -> -1
            }
        }

        fun getServiceTitle(capsInfo: WmsCapabilities): String? {
            val title = capsInfo.service?.title
            if (title?.isNotBlank() == true) {
                return title
            }

            val version = capsInfo.version
            if (version != null) {
                return stripQuery(version)
            }

            return null
        }

        /**
         * @return The file extension including the leading dot.
         */
        fun imageExtension(format: String?): String? {
            if (format == null)
                return null

            val tmpExt = format.trim().lowercase(Locale.ROOT)

            if (tmpExt.contains("png")) {
                return ".png"
            } else if (tmpExt.contains("jpg") || tmpExt.contains("jpeg")) {
                return ".jpg"
            }
            return null
        }

        /**
         * Builds a comma separated list of layer names out of the given children of a layer.
         */
        fun joinLayerNames(layers: List<WmsCapabilities.Capability.Layer>): String {
            val buf = StringBuilder()
            val nbrOfChildren = layers.size

            layers.forEachIndexed { index, layer ->
                layer.name?.let {
                    buf.append(it.trim())
                    if (index < nbrOfChildren - 1) {
                        buf.append(",")
                    }
                }
            }

            return buf.toString()
        }

        fun splitLayers(layers: String): Array<String?> {
            return layers.split(",").toTypedArray()
        }


        fun stripQuery(serviceUrl: String): String {
            val qmIndex = serviceUrl.indexOf('?')
            return if (qmIndex != -1) {
                serviceUrl.substring(0, qmIndex)
            } else {
                serviceUrl
            }
        }

    }
}
