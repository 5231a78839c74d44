/*
 * The result comes back through callbacks: onResult gets the body text on a successful response
 * with a body, and onError gets a Throwable in the other cases except cancellation.
 */
package app.audio

import android.content.Context
import app.server.ApiHolder
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches the pack list (PackBase.json) from the server.
 */
interface RequestState {

    // onResult gets the JSON text, onError the Throwable (HTTP errors included)
    suspend fun requestPackList(context: Context, api: ApiHolder?, onResult: (Any?) -> Any?, onError: (Any?) -> Any?) {
        if (api == null) {
            onError(IllegalStateException("no server session"))
            return
        }
        try {
            val response = api.service.loadPackList()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val text = body.use { it.string() }
                onResult(text)
            } else {
                // The unused error body is closed so its connection is released.
                response.errorBody()?.close()
                onError(java.io.IOException("pack list: HTTP " + response.code()))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }
}
