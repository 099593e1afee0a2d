/*
 * Fetches a URL on the IO dispatcher and routes the outcome. A parsed JSON object without an
 * errorMessage key goes to the callback. A server error message, unparsable text, a result error
 * or a null result goes to the receiver's onSignInFailed with SignInError.OTHER. A result with
 * neither content nor an error message triggers no call.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.toErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.JsonCallback as CallbackType
import com.miberen.mapapp.SignInListener as ErrorListener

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
        WebApiClient.fetchResult(
            ctx, url
        )
    }
    if (result != null) {
        val json = result.content
        val errorMessage = result.errorMessage

        if (json != null) {
            try {
                val restData = JSONObject(json)
                // A well-formed object that carries an errorMessage key is treated as a failure,
                // so the callback never sees it.
                if (restData.has("errorMessage")) {
                    this@responseHandler.onSignInFailed(
                        ErrorListener.SignInError.OTHER,
                        restData.getString("errorMessage")
                    )
                } else {
                    cb.onJsonReceived(restData)
                }
            } catch (e1: JSONException) {
                // Text that is not a JSON object is reported with the exception's message instead
                // of reaching the callback.
                onSignInFailed(
                    ErrorListener.SignInError.OTHER,
                    e1.toErrorMessage()
                )
            }
        } else if (errorMessage != null) {
            // Reached only when content is null. If errorMessage is also null, neither listener is
            // called.
            onSignInFailed(
                ErrorListener.SignInError.OTHER,
                errorMessage
            )
        }
    } else {
        // No result at all is reported with the generic request_failed string.
        onSignInFailed(
            ErrorListener.SignInError.OTHER,
            ctx.getString(R.string.request_failed)
        )
    }
}
