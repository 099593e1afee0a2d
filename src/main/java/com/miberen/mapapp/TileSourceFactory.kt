/*
 * Turns the layer description returned by the web API into a UnitFormatter. fromJson takes the
 * first entry of "result" and the first "ld" value. buildFromType then picks a plain URL, WMS or
 * WMTS builder from params.type. Each builder reads its URL from "tsUrl" and an extra URL suffix
 * through getSuffix, which may decode an encoded suffix using the ld value. Missing required
 * fields make the org.json getters throw JSONException, and unknown schemes or CRS codes throw
 * IllegalArgumentException.
 */
package com.miberen.mapapp

import app.util.AppLog
import app.util.JsonFieldReader
import app.util.optString
import app.util.optStringOrNull
import app.wms.TileSourceType
import app.wms.WmsCapabilitiesReader
import app.wms.WmsConfig
import app.wms.WmsTileSource
import app.wms.WmsTileSource2
import app.wms.WmsUtil
import java.io.File
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject
import app.wmts.WmtsCapabilitiesLoader
import app.wmts.WmtsTileConfig
import app.wmts.WmtsTileSource

object TileSourceFactory {

    /**
     * Type names are matched exactly and case-sensitively; any other type throws
     * IllegalArgumentException.
     */
    fun createSource(type: String, baseURL: String, suffix: String? = null): UnitFormatter {
        return when (type) {
            "google" -> UrlTileSource.GoogleTileSource(baseURL, suffix)
            "osm" -> UrlTileSource.OsmTileSource(baseURL, suffix)
            "tms" -> UrlTileSource.TmsTileSource(baseURL, suffix)
            "zyx" -> UrlTileSource.ZyxTileSource(baseURL, suffix)
            "bing" -> {
                val microsoftApiTm = false
                UrlTileSource.BingTileSource(baseURL, suffix, microsoftApiTm)
            }
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }

    fun fromJson(json: JSONObject, cacheDir: File): UnitFormatter? {

        // Throws JSONException if "result" is absent and ClassCastException if it is not an array;
        // an errorMessage entry is turned into an Exception carrying its text.
        val result = json["result"] as JSONArray

        if (json.has("errorMessage")) {
            throw Exception(json.getString("errorMessage"))
        }

        // Only the first result is used; an empty array makes getJSONObject throw JSONException.
        val source = result.getJSONObject(0)
        val ld = getFirstLd(json)

        return buildFromType(ld, source, cacheDir)
    }

    fun buildFromType(
        mapTileLicenseId: String?,
        result: JSONObject,
        cacheDir: File
    ): UnitFormatter? {
        // Without params the type is "ts"; an unknown type is logged and yields null rather than
        // an exception.
        val srcType = getSourceType(result)

        return when (srcType) {
            "ts" ->
                buildTileSource(mapTileLicenseId, result)
            "wms" -> buildWmsSource(mapTileLicenseId, result)
            "wmts" ->
                buildWmtsSource(mapTileLicenseId, result, cacheDir)
            else -> {
                AppLog.logDebug("Can not build an instance for type $srcType")
                null
            }
        }
    }

    /**
     * Creates a plain URL tile source; the URL scheme is taken from the "subtype" parameter, "osm" if not set.
     */
    private fun buildTileSource(
        mapTileLicenseId: String?,
        jsonObj: JSONObject
    ): UnitFormatter {
        val params =
            if (jsonObj.has("params")) jsonObj.getJSONObject("params") else null
        val mapUrlType =
            if (params != null && params.has("subtype")) params.getString("subtype") else "osm"
        // tsUrl is required; getString throws JSONException if it is absent.
        val baseURL = jsonObj.getString("tsUrl")
        val suffix = getSuffix(mapTileLicenseId, jsonObj)

        return createSource(mapUrlType, baseURL, suffix)
    }

    /**
     * @param mapTileLicenseId the license-id as loaded from the backend.
     * @param jsonObj the JSONObject that contains the map-content configuration parameters
     * @return a [WmsTileSource] instance, created from the give backend-data.
     */
    private fun buildWmsSource(mapTileLicenseId: String?, jsonObj: JSONObject): WmsTileSource {
        val baseURL = jsonObj.getString("tsUrl")
        val suffix = getSuffix(mapTileLicenseId, jsonObj)

        // Unlike plain tile sources, WMS needs params, and crsEPSG and imgFormat inside it are
        // required too.
        if (!jsonObj.has("params")) {
            throw IllegalStateException("Params needed to configure new wms tile url builder")
        }

        val params = jsonObj.getJSONObject("params")

        val switchSubType = params.optStringOrNull("subtype")
        val version = getWmsVersion(params)
        val crsEpsgTxt = params.getString("crsEPSG")
        val crsSRID = crsToSrid(crsEpsgTxt)
        val layers = params.optStringOrNull("layers")
        val imgFormat = params.getString("imgFormat")
        val transparent =
            JsonFieldReader.getBooleanOr(params, "transparent", false)
        val styles = params.optString("style", "")

        // A manual switch builds a per-zoom layer map from the layers string and uses WMS 1.1.1
        // whatever version was given.
        when (switchSubType) {
            "zldLayerSwitchManual" -> {
                if (layers == null) {
                    throw IllegalArgumentException("layers parameter must be given!")
                }
                layers.also {
                    val wmsConfig = WmsConfig(TileSourceType.V1_1_1, baseURL, crsSRID, it, imgFormat, styles)
                    wmsConfig.extraParams = suffix

                    val layersParsed = parseZoomLayers(it)

                    return WmsTileSource2.FACTORY.fromZoomsToLayers(wmsConfig, layersParsed)
                }
            }
            "zldLayerSwitchFromScaleDenom" -> {
                // Only version 1.3.0 uses the scale-denominator switch, which fetches the service
                // capabilities over the network; any other version falls through to the plain WMS
                // source below.
                if (version == "1.3.0") {
                    // in case we want to use a layer scale-denominator-switcher, we need the capabilities-information

                    val wmsCaps = WmsCapabilitiesReader()
                    val capsURL =
                        WmsUtil.HELPERS.buildCapabilitiesUrl(baseURL, "1.3.0")
                    val caps = wmsCaps.fetchCapabilities(capsURL)
                    val ni = WmsTileSource2.FACTORY.fromCapabilities(caps, crsSRID, imgFormat)
                    ni.styles = suffix
                    return ni
                }
            }
        }

        // Default path, also reached by an unknown subtype or by a scale-denominator switch with a
        // version other than 1.3.0.
        val wmsConfig = WmsConfig.FACTORY.create(
            version, baseURL, crsSRID, layers, imgFormat, styles
        )
        wmsConfig.transparent = transparent
        wmsConfig.extraParams = suffix
        return WmsTileSource(wmsConfig)
    }

    private fun buildWmtsSource(
        mapTileLicenseId: String?,
        jsonObj: JSONObject,
        cacheDir: File
    ): WmtsTileSource {
        val baseURL = jsonObj.getString("tsUrl")
        val suffix = getSuffix(mapTileLicenseId, jsonObj)
        val paramObj = jsonObj.getJSONObject("params")

        // "calcZoomLevels" derives the zoom levels for EPSG:3857, otherwise they come from the matrix ids
        val subType = paramObj.optStringOrNull("subtype")
        val objType = if (subType != null && subType == "calcZoomLevels") {
            WmtsCapabilitiesLoader.Options.Mode.CalcEPSG3857ZoomLevels
        } else {
            WmtsCapabilitiesLoader.Options.Mode.FromMatrixID
        }

        val options = WmtsCapabilitiesLoader.Options(objType)
        val ss = WmtsCapabilitiesLoader(options)
        // The tile matrix set is loaded from the service using the metadata file passed in by the
        // caller as cacheDir.
        val tsm = ss.loadTileMatrixSet(baseURL, cacheDir)

        val tileMatrixSetId = paramObj.optStringOrNull("tileMatrixSetId")
        val styles = paramObj.optStringOrNull("style")

        // tileMatrixSetId is required: when it is null, the !! throws NullPointerException.
        val info = WmtsTileConfig(tsm, tileMatrixSetId!!, "", styles)
        // Format and layer are overridden only when params contains them; otherwise the
        // WmtsTileConfig values stay.
        if (paramObj.has("imgFormat")) {
            info.format = paramObj.getString("imgFormat")
        }

        if (paramObj.has("layers")) {
            info.layerId = paramObj.getString("layers")
        }

        val tileInfo = WmtsTileSource(info)
        tileInfo.customParams = suffix

        return tileInfo
    }

    /**
     * Returns null when "ld" is missing or empty; only its first element is used.
     */
    private fun getFirstLd(jsonObj: JSONObject): String? {
        return if (jsonObj.has("ld")) {
            val ldArr = jsonObj.getJSONArray("ld")
            if (ldArr.length() > 0) {
                ldArr.getString(0)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Only a missing params object defaults to "ts"; a params object without "type" makes
     * getString throw JSONException.
     */
    private fun getSourceType(jsonObj: JSONObject): String {
        val type: String
        if (jsonObj.has("params")) {
            val params = jsonObj.getJSONObject("params")
            type = params.getString("type")
        } else {
            type = "ts"
        }
        return type
    }

    /**
     * Returns the suffix of the map URL, decoding the "suffixe" entry if no plain "suffix" is set.
     */
    private fun getSuffix(mapTileLicenseId: String?, jsonObj: JSONObject): String? {
        // A plain suffix takes precedence over the encoded one.
        val suffix = jsonObj.optStringOrNull("suffix")
        if (suffix == null) {
            val suffixEnc = jsonObj.optStringOrNull("suffixe")
            if (null != suffixEnc) {
                try {
                    // Decoding needs the license id; a null id makes the !! throw
                    // NullPointerException, which the DecodeException catch does not handle.
                    return KeyDecoder.decode(suffixEnc, mapTileLicenseId!!)
                } catch (e: KeyDecoder.DecodeException) {
                    // A decode failure is logged and the method falls through, returning null
                    // because the plain suffix is null on this path.
                    AppLog.logErrorTagged(e)
                }

            }
        }
        return suffix
    }

    /**
     * Maps the EPSG text to the SRID given to WMS configs. "4326" maps to the same value as
     * "432623857", the other codes map to their own number, and anything else throws.
     */
    private fun crsToSrid(crs: String): Int = when (crs) {
        "4326" -> 432623857
        "3857" -> 3857
        "102100" -> 102100
        "102113" -> 102113
        "900913" -> 900913
        "432623857" -> 432623857
        else -> throw IllegalArgumentException("unsupported crs: " + crs)
    }

    /**
     * @param params the params to read the version from.
     * @return the "version" property, "1.1.1" if it is not set.
     */
    private fun getWmsVersion(params: JSONObject): String {
        return if (params.has("version")) {
            params.getString("version")
        } else {
            "1.1.1"
        }
    }

    /**
     * Parses a comma separated list of entries like 'layer[minZoom-maxZoom]' or 'layer[zoom]'
     * into a map from zoom level to layer name.
     */
    private fun parseZoomLayers(numList: String): HashMap<Int, String> {
        val zoom2Layer = HashMap<Int, String>()

        // Example: "roads[0-5], labels[7]" assigns zooms 0 to 5 to roads and zoom 7 to labels;
        // trailing empty pieces are dropped.
        val groups = numList.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        groups.forEach {
            val txt = it.trim() // remove leading and trailing whitespace
            val idxStart = txt.indexOf('[')
            val idxEnd = txt.indexOf(']')
            // Entries without both brackets are skipped silently.
            if (idxStart == -1 || idxEnd == -1) {
                return@forEach
            }

            // The name is everything before '[' in the trimmed entry, so "roads [3]" gives the
            // name "roads " with its space.
            val layName = txt.substring(0, idxStart)
            val zLvl = txt.substring(idxStart + 1, idxEnd)

            if (zLvl.contains("-")) {
                // a range of zoom-levels for that layer
                val range =
                    zLvl.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // Bounds must parse as integers or toInt throws NumberFormatException. A reversed
                // range such as 5-3 sets nothing, and later entries overwrite earlier ones for the
                // same zoom.
                val cur = range[0].trim().toInt()
                val maxZLevel = range[1].trim().toInt()
                for (i in cur..maxZLevel) {
                    zoom2Layer[i] = layName
                }

            } else {
                // only one valid zoom-level is set
                zoom2Layer[Integer.parseInt(zLvl)] = layName
            }
        }

        return zoom2Layer
    }
}
