package com.miberen.mapapp

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends a request with the given url, type and app as parameters,
 * giving up after one second.
 */
suspend fun delayedRequest(ctx: Context, url: String, type: String, app: String) {
    // The whole request, including building the URL, is capped at 1000 ms. On timeout the block
    // returns null, and nothing is reported either way.
    withTimeoutOrNull(1000) {
        val sb = StringBuilder(
            WebApiClient.getEndpoints(
                ctx
            ).buildUrl(8)
        )
        sb.append("url=$url&type=$type&app=${app}")

        WebApiClient.httpClient.fetchText(
            sb.toString(),
            // wait not more than 1 second, ignore result in any case
            1000,
            1000
        )
    }
}
