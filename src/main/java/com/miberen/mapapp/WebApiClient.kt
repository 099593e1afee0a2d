package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.WayPoint
import app.route.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.R.integer as MiscResources
import com.miberen.mapapp.R.raw as ThemeResources
import com.miberen.mapapp.R.string as StringResources
import app.util.AppLog
import app.util.GeoUtils
import util.NetResponseParser
import app.util.NetworkUtils
import app.util.PolylineCodec
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * URLs, requests, encode/decode...
 */
object WebApiClient {

    private var endpoints: UrlTemplates? = null

    private var sslContext: SSLContext? = null

    private val routeEncoder: PolylineCodec by lazy { PolylineCodec() }
    private val responseParser: NetResponseParser by lazy { NetResponseParser() }

    /** Plain HTTP GETs with their own timeouts. */
    val httpClient: app.util.NetUtils by lazy { app.util.NetUtils() }

    /**
     * Runs an URL request and returns the result.
     *
     * @return the response's content or the error message, or null on a security related error.
     */
    internal fun fetchResult(ctx: Context, urlStr: String): ServiceResult? {
        var urlConn: HttpURLConnection? = null
        return try {
            urlConn = openConnection(ctx, urlStr)
            // For an error status, getInputStream throws an IOException, so HTTP errors also end
            // in the connection_error message below.
            val ins = urlConn.inputStream
            val reader = BufferedReader(InputStreamReader(ins))
            ServiceResult(content = reader.use { it.readText() })
        } catch (e: IOException) {
            // I/O failures give a message callers can show, while the security exceptions below
            // give null.
            ServiceResult(errorMessage = ctx.getString(StringResources.connection_error))
        } catch (e: CertificateException) {
            AppLog.e(e)
            null
        } catch (e: NoSuchAlgorithmException) {
            AppLog.e(e)
            null
        } catch (e: KeyStoreException) {
            AppLog.e(e)
            null
        } catch (e: KeyManagementException) {
            AppLog.e(e)
            null
        } finally {
            urlConn?.disconnect()
        }
    }

    internal fun getEndpoints(ctx: Context): UrlTemplates {
        // A stored value is returned at once; otherwise templates are built from the app_variant
        // resource and stored.
        endpoints?.let { return it }
        synchronized(this) {
            val templates = UrlTemplates(ctx.resources.getInteger(MiscResources.app_variant))
            endpoints = templates
            return templates
        }
    }

    /**
     * Opens a connection that only trusts the CA certificate bundled as raw resource.
     */
    @Throws(
        IOException::class, KeyManagementException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, CertificateException::class
    )
    private fun openTrustedConnection(ctx: Context, urlStr: String): HttpURLConnection {
        // The SSLContext is built on first use and kept in sslContext, so later calls reuse its
        // socket factory without reading the raw resource again.
        val sctx = if (sslContext == null) {
            val cf = CertificateFactory.getInstance("X.509")
            val caInput: InputStream = ctx.resources.openRawResource(ThemeResources.usertrust)
            val ca: X509Certificate = caInput.use {
                cf.generateCertificate(it)
            } as X509Certificate

            val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with nulls creates an empty keystore; setCertificateEntry throws
            // KeyStoreException on a keystore that was never loaded.
            keystore.load(null, null)
            // The store holds only this one entry, so a server whose chain does not lead to this
            // certificate fails the handshake with an IOException.
            keystore.setCertificateEntry("ca", ca)

            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keystore)

            SSLContext.getInstance("TLS").apply {
                init(null, tmf.trustManagers, null)
                sslContext = this
            }
        } else {
            sslContext
        }

        val url = URL(urlStr)
        val urlConn = url.openConnection() as HttpsURLConnection
        // The factory is set on this connection only; other connections keep the default factory.
        urlConn.sslSocketFactory = sctx!!.socketFactory

        return urlConn
    }

    private fun buildLocationUrl(ctx: Context, lat: String, lon: String): String {
        // lat and lon arrive already formatted and are appended as they are.
        return getEndpoints(ctx).buildUrl(0).let {
            "$it?lat=${lat}&lon=$lon"
        }
    }

    @Throws(
        IOException::class, KeyManagementException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, CertificateException::class
    )
    private fun openConnection(ctx: Context, urlStr: String): HttpURLConnection {
        return if (ctx.resources.getInteger(MiscResources.app_variant) == 3) {
            val url = URL(urlStr)
            url.openConnection() as HttpURLConnection
        } else {
            if (urlStr.startsWith("https://tc2")) {
                val url = URL(urlStr)
                url.openConnection() as HttpURLConnection
            } else {
                openTrustedConnection(ctx, urlStr)
            }
        }
    }

    /**
     * Sends the given route as encoded polyline to the interpolation service and
     * returns the service response.
     */
    fun interpolatePath(ctx: Context, route: List<GeoPoint>, dpe: Double): String? {
        return try {
            // Encoded polylines contain characters such as '?', '@' and '\\', so the string is
            // form-encoded before it goes into the body.
            val json = postRequest(
                ctx, "https://203.0.113.10:8443/example_web/json/InterpolatePath",
                "gpoly=${URLEncoder.encode(routeEncoder.encodePolyline(route), "UTF-8")}"
            )
            json
        } catch (e: Exception) {
            AppLog.e(e)
            null
        }
    }

    /**
     * Sends a POST request and returns the response body, or null if the request failed.
     *
     * @param contentTypeHeaderValue If not null, used for the Content-Type and Accept headers.
     */
    fun postRequest(
        ctx: Context, url: String, request: String,
        contentTypeHeaderValue: String? = null
    ): String? {
        var urlConn: HttpURLConnection? = null
        try {
            urlConn = openConnection(ctx, url)
            urlConn.requestMethod = "POST"
            urlConn.doInput = true
            urlConn.doOutput = true
            contentTypeHeaderValue?.let {
                urlConn.setRequestProperty("Content-Type", it)
                urlConn.setRequestProperty("Accept", it)
            }

            val outputStream = urlConn.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            // Closing the writer closes the request stream, which finishes the body before
            // responseCode is read.
            writer.use {
                it.write(request)
                it.flush()
            }

            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            return if (urlConn.responseCode == HttpURLConnection.HTTP_OK) {
                val ins = urlConn.inputStream
                BufferedReader(InputStreamReader(ins)).use { it.readText() }
            } else null

        } catch (e: Exception) {
            AppLog.e(e)
            return null
        } finally {
            urlConn?.disconnect()
        }
    }

    /**
     * Post a list of [GeoPoint] to the server.
     *
     * @param reportSimpleUsage If set to `true` then a min distance of 90 between the points is requested.
     * @return The server response or null in case of an error.
     */
    fun postPoints(ctx: Context, points: List<GeoPoint>, reportSimpleUsage: Boolean): String? {
        return try {
            val url = getEndpoints(ctx).buildUrl(12)
            // With 0.0, buildRequest2 leaves minDist out of the request entirely.
            val content = buildRequest2(points, if (reportSimpleUsage) 90.0 else 0.0)
            postRequest(ctx, url, content, "application/json")
        } catch (e: Exception) {
            AppLog.e(e)
            null
        }
    }

    /**
     * Post a list of [GeoPoint] to the route service.
     *
     * @param points The waypoints.
     * @return The service result as String or null if an error occurred.
     */
    fun postRoute(ctx: Context, points: List<GeoPoint>): String? {
        return try {
            val url = getEndpoints(ctx).buildUrl(1)
            // Variants below 3 send a form body "latLonCoords=[...]" without a Content-Type, and
            // the others send a JSON object as application/json.
            val isTcVariant12 = ctx.resources.getInteger(MiscResources.app_variant) < 3
            val request: String
            val json: String?
            if (isTcVariant12) {
                request = buildRequest(points)
                json = postRequest(ctx, url, request)
            } else {
                request = buildRequest2(points)
                json = postRequest(ctx, url, request, "application/json")
            }
            json
        } catch (e: Exception) {
            AppLog.e(e)
            null
        }
    }

    /**
     * Create a [String] instance formatted for the 'latLonCoords' parameter of
     * a HTTP POST request.
     *
     * @return A valid form encoded string.
     */
    @Throws(JSONException::class)
    fun buildRequest(points: List<GeoPoint>): String {
        val latLonArr = JSONArray()
        for (pt in points) {
            val ptArr = JSONArray()
            // Each point becomes [lat, lon] in that order. For example, two points give
            // "latLonCoords=[[48.1,11.5],[48.2,11.6]]".
            ptArr.put(0, pt.latitude)
            ptArr.put(1, pt.longitude)
            latLonArr.put(ptArr)
        }
        return "latLonCoords=${latLonArr.toString()}"
    }

    /**
     * Create a JSON [String] with the 'latLonCoords' of the given points for
     * a HTTP POST request.
     *
     * @param minDist The min distance required between each point, only added if greater than 0.
     * @param dpe Only added if greater than 0.
     */
    @Throws(JSONException::class)
    fun buildRequest2(points: List<GeoPoint>, minDist: Double = 0.0, dpe: Double = 0.0): String {
        val jsonReq = JSONObject()

        val latLonArr = JSONArray()
        for (pt in points) {
            val ptArr = JSONArray()
            ptArr.put(0, pt.latitude)
            ptArr.put(1, pt.longitude)
            latLonArr.put(ptArr)
        }
        jsonReq.put("latLonCoords", latLonArr)
        // Zero or negative values are left out. For example, minDist 90.0 and dpe 0.0 give
        // {"latLonCoords":[[lat,lon],...],"minDist":90.0} with no dpe key.
        if (minDist > 0.0) jsonReq.put("minDist", minDist)
        if (dpe > 0.0) jsonReq.put("dpe", dpe)

        return jsonReq.toString()
    }

    /**
     * Report the usage of the application to the server, if enabled.
     */
    fun reportUsage(ctx: Context, url: String, type: String) {
        if (!ctx.resources.getBoolean(AppResources.report_usage)) return

        val appName = ctx.applicationContext.packageName

        // This is fire-and-forget: the scope is not tied to any lifecycle and the result is
        // ignored. postRequest catches its own exceptions, so the coroutine cannot fail.
        CoroutineScope(Dispatchers.Default).launch {
            postRequest(ctx, url, "type=$type&app=$appName")
        }
    }

    /**
     * Runs a query on a separate thread and calls the given listeners later.
     */
    fun queryAsync(
        ctx: Context,
        urlStr: String,
        onResultListener: JsonCallback,
        onErrorListener: SignInListener
    ) {
        // The callbacks run on an IO worker thread, not the main thread, so UI work inside the
        // listeners must switch threads itself.
        CoroutineScope(Dispatchers.IO).launch {
            val result = fetchResult(ctx, urlStr)
            val content = result?.content
            if (content != null) {
                // A body that is not a JSON object is reported as a communication error with the
                // generic connection message.
                val json = try {
                    JSONObject(content)
                } catch (e: JSONException) {
                    AppLog.e(e)
                    null
                }
                if (json != null) {
                    onResultListener.onJsonReceived(json)
                } else {
                    onErrorListener.onSignInFailed(
                        SignInListener.SignInError.COMMUNICATION_ERROR,
                        ctx.getString(StringResources.connection_error)
                    )
                }
            } else {
                // A null result comes from a security exception in fetchResult, so the listener
                // gets a null message in that case.
                onErrorListener.onSignInFailed(SignInListener.SignInError.COMMUNICATION_ERROR, result?.errorMessage)
            }
        }
    }

    /**
     * A query to the 'location' endpoint.
     */
    fun queryByCoordinates(
        ctx: Context,
        lat: Double,
        lon: Double,
        onResultListener: JsonCallback,
        onErrorListener: SignInListener
    ) {
        queryAsync(ctx, buildCoordinateUrl(ctx, lat, lon), onResultListener, onErrorListener)
    }

    /**
     * A query to the 'location' endpoint.
     */
    fun queryByGeoPoint(
        ctx: Context,
        geoPoint: GeoPoint,
        onResultListener: JsonCallback,
        onErrorListener: SignInListener
    ) {
        queryByCoordinates(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }

    /**
     * Inner class to hold the raw service result.
     *
     * @property content The content of a successful result.
     * @property errorMessage Will not be null on error.
     */
    internal class ServiceResult(val content: String? = null, val errorMessage: String? = null)

    fun fetchString(ctx: Context, urlstr: String): String? {
        var urlConn: HttpURLConnection? = null
        return try {
            // Assigning urlConn inside with lets finally disconnect it. Every failure returns
            // null, so no error message reaches the caller, unlike fetchResult.
            with(openConnection(ctx, urlstr)) {
                urlConn = this
                val ins = inputStream
                val reader = BufferedReader(InputStreamReader(ins))
                reader.use {
                    it.readText()
                }
            }
        } catch (e: CertificateException) {
            AppLog.e(e)
            null
        } catch (e: NoSuchAlgorithmException) {
            AppLog.e(e)
            null
        } catch (e: KeyStoreException) {
            AppLog.e(e)
            null
        } catch (e: KeyManagementException) {
            AppLog.e(e)
            null
        } catch (e: Exception) {
            AppLog.e(e)
            null
        } finally {
            urlConn?.disconnect()
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun buildWayPointUrl(ctx: Context, wp: WayPoint): String {
        val location: GeoPoint = wp
        // URLEncoder turns spaces into '+'. For example, a name "Old Mill" gives
        // "<base>?name=Old+Mill&lat=...&lon=...".
        return StringBuilder(getEndpoints(ctx).buildUrl(3))
            .append("?name=")
            .append(URLEncoder.encode(wp.getName(), "utf-8"))
            .append("&lat=")
            .append(GeoUtils.formatPrecise(location.latitude))
            .append("&lon=")
            .append(GeoUtils.formatPrecise(location.longitude))
            .toString()
    }

    fun buildLayerQuery(ctx: Context, vararg layerIds: String): String {
        val query = StringBuilder(getEndpoints(ctx).buildUrl(5))
        // The first id gets '?' and the rest get '&'. Ids "a" and "b" give "<base>?ld=a&ld=b"; no
        // ids return the bare base URL. Ids are appended as given.
        layerIds.forEachIndexed { idx, layerId ->
            query.append(if (idx == 0) "?" else "&").append("ld=$layerId")
        }
        return query.toString()
    }

    /**
     * Returns the URL for coordinate lookups via the web service.
     *
     * @return the URL for coordinate lookups via the web service.
     */
    fun buildCoordinateUrl(ctx: Context, lat: Double, lon: Double): String {
        return buildLocationUrl(ctx, GeoUtils.formatPrecise(lat), GeoUtils.formatPrecise(lon))
    }

    fun getLookupUrl(ctx: Context): String {
        return getEndpoints(ctx).buildUrl(10)
    }

    fun getAltLookupUrl(ctx: Context): String {
        return getEndpoints(ctx).buildUrl(11)
    }

    /**
     * Checks if the device is currently connected with a network.
     *
     * @return `true` if the device has a network.
     */
    fun isNetworkAvailable(ctx: Context): Boolean {
        return NetworkUtils.isNetworkAvailable(ctx)
    }

    /**
     * Checks the given jsonObj for a valid result.
     *
     * @return `true` if a valid result was found.
     */
    @Throws(JSONException::class)
    fun hasValidResult(json: JSONObject?): Boolean {
        // A null object or a missing "result" key gives false. getJSONArray throws JSONException
        // if "result" is not an array.
        if (json == null || !json.has("result")) return false
        with(json.getJSONArray("result")) {
            // An empty array counts as valid. Only the first element is checked for
            // "errorMessage".
            if (this.length() > 0) {
                val result = getJSONObject(0)
                if (result != null && result.has("errorMessage")) {
                    return false
                }
            }
        }
        return true
    }
}
