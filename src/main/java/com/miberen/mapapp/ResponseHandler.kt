package com.miberen.mapapp

import android.content.Context
import app.util.toErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Request a certain URL using the web API client and forward
 * the results to the caller.
 */
suspend fun ErrorListener.responseHandler(
    cb: CallbackType,
    ctx: Context,
    url: String,
) {
    val result = withContext(Dispatchers.IO) {
        WebApiClient.fetchResultFor(
            ctx, url
        )
    }
    if (result != null) {
        val json = result.content
        val errorMessage = result.errorMessage

        if (json != null) {
            try {
                val restData = JSONObject(json)
                if (restData.has("errorMessage")) {
                    this@responseHandler.onError(
                        ErrorListener.ErrorType.OTHER,
                        restData.getString("errorMessage")
                    )
                } else {
                    cb.onJsonReceived(restData)
                }
            } catch (e1: JSONException) {
                onError(
                    ErrorListener.ErrorType.OTHER,
                    e1.toErrorMessage()
                )
            }
        } else if (errorMessage != null) {
            onError(
                ErrorListener.ErrorType.OTHER,
                errorMessage
            )
        }
    } else {
        onError(
            ErrorListener.ErrorType.OTHER,
            ctx.getString(R.string.request_failed)
        )
    }
}
