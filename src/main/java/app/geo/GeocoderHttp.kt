package app.geo

import app.util.NetUtils
import com.miberen.mapapp.UrlTemplates
import java.net.URLEncoder

/**
 * The online geocoders' requests: the URL as the service takes it, sent to the host the system property
 * [BASE_PROPERTY] names instead when it is set (scheme, host and port replaced); the answer's text, null when the
 * service can't be reached or answers with an error.
 */
internal object GeocoderHttp {

    const val BASE_PROPERTY = "mapapp.geocoder.base"

    fun encode(s: String): String = URLEncoder.encode(s.trim(), "UTF-8")

    fun fetch(url: String): String? =
        NetUtils().fetchText(UrlTemplates.withBase(url, BASE_PROPERTY) ?: url, 5000, 5000, "utf8").getResult()
}
