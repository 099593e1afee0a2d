package com.miberen.mapapp

import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.map.tile.Wgs84Projection
import android.content.Context
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * container for PROJ.4 definition strings and the transformations between WGS84 and
 * the supported EPSG projections.
 */
open class EpsgProjections protected constructor() {

    // cache for possible ESPG codes
    private val transformCache = HashMap<Int, CoordinateTransform>()

    //initialized and reused once
    private val srcCoord = ProjCoordinate()
    private val dstCoord = ProjCoordinate()

    /**
     * Any exception from proj4j is logged and turned into null. The WGS84 end is rebuilt on every
     * call.
     */
    private fun createTransform(cacheKey: Int, proj4Src: String, withCache: Boolean, reverse: Boolean): CoordinateTransform? {
        try {
            val transform: CoordinateTransform
            val crsWGS84 = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84")
            val crsSrc = createCrs(proj4Src)
            if (reverse)
                transform = transformFactory.createTransform(crsSrc, crsWGS84)
            else
                transform = transformFactory.createTransform(crsWGS84, crsSrc)

            if (withCache) {
                transformCache[cacheKey] = transform
            }

            return transform
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            return null
        }

    }

    private fun createCrs(proj4: String): CoordinateReferenceSystem {
        // A string with neither '+' nor '=' is taken as a CRS name and resolved by the factory.
        // Anything else is parsed as PROJ.4 parameters.
        return if (proj4.indexOf("+") < 0 && proj4.indexOf("=") < 0) {
            crsFactory.createFromName(proj4)
        } else {
            crsFactory.createFromParameters("Anon", proj4)
        }
    }

    /**
     * Get the CoordinateTransform from cache.
     *
     * @param pType The EPSG Identifier.
     * @return [CoordinateTransform]
     */
    private fun getCachedTransform(pType: Int, reverse: Boolean): CoordinateTransform? {
        // Forward and reverse transforms share one map, so the reverse key is negated to keep them
        // apart: EPSG 27700 is stored under 27700 going from WGS84 and under -27700 going back.
        val cacheKey = if (reverse) -pType else pType

        return if (transformCache.containsKey(cacheKey)) {
            transformCache[cacheKey]
        } else {
            val proj4String = getProj4String(pType)
            // An unknown code gives null here. A failed creation also gives null and is not
            // cached, so it is tried again on the next call.
            proj4String?.let { createTransform(cacheKey, it, true, reverse) }
        }
    }

    private fun getDatumName(datum: Int): String? {
        return when (datum) {
            // These IDs match the values returned by getDatumFromProj4. 0 stands for "no known
            // datum".
            27 -> "NAD27"
            83 -> "NAD83"
            84 -> "WGS84"
            0 -> null
            else -> null
        }
    }

    private fun getUnitsParam(proj4: String?): String? {
        return extractParam(proj4, "+units=")
    }

    private fun extractParam(proj4: String?, paramName: String?): String? {
        if (proj4 == null || paramName == null) return null
        val start = proj4.indexOf(paramName)
        if (start == -1) return null
        // The value runs to the next space or to the end of the string: "+units=m +no_defs" gives
        // "m". The first occurrence of the name wins.
        val end = proj4.indexOf(' ', start + paramName.length)
        return proj4.substring(start + paramName.length, if (end != -1) end else proj4.length)
    }

    fun getProjName(proj4: String?): String? {
        return extractParam(proj4, "+proj=")
    }

    // EPSG codes that are transformed through transformNative
    private fun isWgs84Datum(ptype: Int): Boolean {
        return ptype == 4267 || ptype == 27700
    }

    /**
     * Get the ID of the datum for the given EPSG identifier.
     *
     * @param pType The EPSG identifier.
     * @return The datum ID.
     */
    fun getDatumForEpsg(pType: Int): Int {
        val proj4 = getProj4String(pType) ?: return 0
        return getDatumFromProj4(proj4)
    }

    fun getDatumFromProj4(proj4String: String): Int {
        val pos = proj4String.indexOf("+datum=")
        if (pos == -1) return 0
        // The offset 7 is the length of "+datum=". For "+datum=NAD27 +no_defs" this reads "NAD27"
        // and returns 27. OSGB36 or a missing datum returns 0.
        val nextSpace = proj4String.indexOf(' ', pos + 1)

        val datumName = if (nextSpace == -1)
            proj4String.substring(pos + 7)
        else
            proj4String.substring(pos + 7, nextSpace)
        val datumNameStr = datumName.trim()
        return when {
            datumNameStr.equals("wgs84", ignoreCase = true) -> 84
            datumNameStr.equals("nad27", ignoreCase = true) -> 27
            datumNameStr.equals("nad83", ignoreCase = true) -> 83
            else -> 0
        }
    }

    /**
     * Get the name of the datum for the given EPSG identifier.
     *
     * @param pType The EPSG identifier.
     * @return The datum name.
     */
    fun getDatumNameForEpsg(pType: Int): String? {
        // A pType of 27, 83 or 84 is first read as a datum ID itself. Otherwise the datum is
        // looked up from the definition: 4267 gives "NAD27", and 27700 (OSGB36) gives null.
        return getDatumName(pType) ?: getDatumName(getDatumForEpsg(pType))
    }

    /**
     * Get the EPSG code as a String by its numeric value.
     *
     * @param pType The ESPG code numeric value.
     * @return The ESPG code as a String.
     */
    fun getEpsgCodeString(pType: Int): String? {
        // 100000 has a definition here but no EPSG code string, so it yields null.
        return if (pType == 100000) null else pType.toString()
    }

    /**
     * Get the display name for the given EPSG.
     *
     * @param ctx   The context to load the string resources.
     * @param ptype The EPSG identifier.
     * @return The display name.
     */
    fun getEpsgName(ctx: Context, ptype: Int): String {
        return when (ptype) {
            4267 -> "EPSG:4267" // NAD27
            4269 -> "EPSG:4269" // NAD83
            4283 -> "EPSG:4283"
            27700 -> "OS National Grid Reference"
            3857 -> "3857"
            28992 -> "Amersfoort / RD New"
            100000 -> ctx.getString(StringRes.epsg100000)
            4326 -> ctx.getString(StringRes.epsg4326)
            2180 -> ctx.getString(StringRes.epsg2180)
            2193 -> ctx.getString(StringRes.epsg2193)
            2263 -> ctx.getString(StringRes.epsg2263)
            3347 -> ctx.getString(StringRes.epsg3347)
            3348 -> ctx.getString(StringRes.epsg3348)
            32118 -> ctx.getString(StringRes.epsg32118)
            25830 -> ctx.getString(StringRes.epsg25830)
            25831 -> ctx.getString(StringRes.epsg25831)
            25832 -> ctx.getString(StringRes.epsg25832)
            25833 -> ctx.getString(StringRes.epsg25833)
            3006 -> ctx.getString(StringRes.epsg3006)
            3395 -> ctx.getString(StringRes.epsg3395)
            3978 -> ctx.getString(StringRes.epsg3978)
            else -> ctx.getString(StringRes.epsgOther)
        }
    }

    /**
     * Get the PROJ.4 definition string for the given EPSG ID.
     *
     * @param pType The EPSG identifier.
     * @return The matching PROJ.4 definition as a String or null for unknown IDs.
     */
    fun getProj4String(pType: Int): String? {
        return when (pType) {
            4267 -> "+proj=longlat +datum=NAD27 +no_defs" //NAD27
            4269 -> "+proj=longlat +datum=NAD83 +no_defs" //NAD83
            4283 -> "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs"
            27700 -> "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs"
            3857 -> "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"
            28992 -> "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +towgs84=565.417,50.3319,465.552,-0.398957,0.343988,-1.8774,4.0725 +units=m +no_defs" //Amersfoort / RD New
            100000 -> "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs" //Lambert Conical Conform + NAD83
            4326 -> "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
            2180 -> "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2193 -> "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2263 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs"
            3347 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3348 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs"
            32118 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3395 -> "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs"
            3978 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=49 +lon_0=-95 +x_0=0 +y_0=0 +datum=NAD83 +units=m +no_defs"
            25833 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25832 -> "+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25831 -> "+proj=utm +zone=31 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25830 -> "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            // 4647 has a definition and a fromEpsgCode entry, but getEpsgName shows it as
            // epsgOther.
            4647 -> "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            // This definition is the same as 25833.
            3006 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            else -> null
        }
    }

    /**
     * Get the proj4 units setting for the given EPSG ID.
     *
     * @param pType The EPSG identifier.
     * @return The units as a String or `null' for invalid EPSG IDs.
     */
    fun getUnitsForEpsg(pType: Int): String? {
        // Definitions that scale with +to_meter and have no +units=, such as 2263, return null
        // here, the same as unknown codes.
        return getUnitsParam(getProj4String(pType))
    }

    /**
     * Creates the transformation for the given EPSG identifier and keeps it in the cache
     * for when it's actually needed later.
     *
     * @param pType EPSG identifier of the destination projection.
     */
    fun preloadCrs(pType: Int) {
        // Only the forward direction is preloaded. The reverse transform is built on its first
        // cached use.
        getCachedTransform(pType, false)
    }


    /**
     * Check if the given CRS is Lat/Lon based.
     *
     * @param pType ESPG identifier of the destination projection.
     * @return `true` or `false`
     */

    fun isLatLon(pType: Int): Boolean {
        // An unknown code throws. Every definition here contains "+proj=", so the !! below holds
        // for known codes.
        val proj4String = getProj4String(pType)?.trim() ?: throw IllegalArgumentException("illegal pType!")
        val proj = getProjName(proj4String)!!
        return proj.equals("longlat", ignoreCase = true) || proj.equals("latlon", ignoreCase = true)
    }


    /**
     * Does the transformation of the coordinates between WGS84 and the given EPSG projection.
     *
     * @param pType    The EPSG Identifier.
     * @param x        The x.
     * @param y        The y.
     * @param reuse    The double array to reuse, receives the transformed x and y.
     * @param reverse  Transform from the EPSG projection into WGS84 instead of from WGS84.
     * @param cacheCRS Use the cached transformation or create a one-time one.
     *
     * @see .getProj4String
     * @see .getEpsgName
     */
    fun transform(
        pType: Int,
        x: Double,
        y: Double,
        reuse: DoubleArray,
        reverse: Boolean = false,
        cacheCRS: Boolean = false
    ) {
        // Only a subclass takes this path, because the base transformNative always throws. Only
        // 4267 and 27700 pass the isWgs84Datum check.
        if (isWgs84Datum(pType) && javaClass != EpsgProjections::class.java) {
            val datumSrc = 4326
            // Reverse swaps the ends: the source becomes the pType definition and the destination
            // becomes 4326.
            var proj4Src = if (reverse) getProj4String(pType) else getProj4String(datumSrc)
            var proj4Dst = if (reverse) getProj4String(datumSrc) else getProj4String(pType)
            transformNative(proj4Src, proj4Dst, x, y, reuse)
            return
        }

        // all else is handled by the pure Java implementation

        val transform: CoordinateTransform?
        if (cacheCRS) {
            // use cached transform
            transform = getCachedTransform(pType, reverse)
        } else {
            // calculate for one-time use
            val proj4 = getProj4String(pType)
            // On the one-time path an unknown code fails here with IllegalStateException, before
            // any transform is built.
            checkNotNull(proj4) { "No proj4 definition found for $pType" }
            // withCache is false, so this one-time transform is never stored and is rebuilt on
            // every uncached call.
            transform = createTransform(pType, proj4, false, reverse)
        }

        // srcCoord and dstCoord are shared by every call on this instance, and so is the HashMap
        // cache. Calls must not overlap across threads.
        srcCoord.x = x
        srcCoord.y = y

        // The !! turns a null transform into a NullPointerException. A null comes from an unknown
        // code on the cached path, or from a creation that failed and was logged.
        transform!!.transform(srcCoord, dstCoord)
        // reuse must hold at least two elements. Index 0 gets x and index 1 gets y.
        reuse[0] = dstCoord.x
        reuse[1] = dstCoord.y
    }

    /**
     * Transforms the coords with a native proj lib; not available in this implementation.
     *
     * @param srcProj4 The proj4 definition for the src cs.
     * @param dstProj4 The proj4 definition for the dst cs.
     * @param x        The x.
     * @param y        The y.
     * @param reuse    The double array to reuse.
     */
    protected open fun transformNative(srcProj4: String?, dstProj4: String?, x: Double, y: Double, reuse: DoubleArray) {
        throw IllegalStateException("native lib proj calls not available!")
    }

    companion object {

        /**
         * Singleton Pattern reference.
         */
        private val lazyInstance = lazy {
            createInstance()
        }

        /**
         * Kotlin's default lazy is synchronized, so the instance is created once, on the first
         * call.
         */
        fun getInstance(): EpsgProjections = lazyInstance.value
        /**
         * reuse the factories everywhere
         */
        private val transformFactory = CoordinateTransformFactory()
        /**
         * The factories live in the companion, so every instance shares them.
         */
        private val crsFactory = CRSFactory()

        /**
         * Translates an EPSG code given a string into an integer epsg code.
         *
         * @param epsgCode The EPSG code.
         * @return The integer epsg code or null if the code is not known.
         */
        fun fromEpsgCode(epsgCode: String): Int? = when (epsgCode) {
            "4326" -> 4326
            "4267" -> 4267
            "2180" -> 2180
            "2193" -> 2193
            "2263" -> 2263
            "28992" -> 28992 // Amersfoort / RD New
            "3395" -> 3395
            "3006" -> 3006
            "4269" -> 4269
            "4647" -> 4647
            "3347" -> 3347
            "3348" -> 3348
            "4283" -> 4283
            "32118" -> 32118
            "25830" -> 25830
            "25831" -> 25831
            "25832" -> 25832
            "25833" -> 25833
            else -> null
        }

        /**
         * check if the given epsg code is a projection based on a spherical mercator plane.
         *
         * @return 'true' or 'false'
         */
        fun isMercatorCode(epsg: Int): Boolean = when (epsg) {
            900913, 41001, 102113, 3857, 3785, 54004 -> true
            else -> false
        }

        /**
         * check if a tile projection for the given srid is built in.
         *
         * @return 'true' or 'false'
         */
        fun isKnownProjection(srid: Int): Boolean = findBySrid(srid) != null

        /**
         * Get the built-in tile projection for the given srid: spherical mercator codes
         * (incl. ESRI 102100) and WGS84.
         *
         * @return the [Projection] or null if there is none for this srid.
         */
        fun findBySrid(srid: Int): Projection? = when {
            // 102100 is not an isMercatorCode entry, yet it still maps to WebMercatorProjection
            // here.
            isMercatorCode(srid) || srid == 102100 -> WebMercatorProjection()
            srid == 4326 -> Wgs84Projection()
            else -> null
        }

        /**
         * Creates the instance of [EpsgProjections].
         *
         * @return [EpsgProjections]
         */
        private fun createInstance() = EpsgProjections()
    }
}
