package unnamed

import device.DeviceUtils

/**
 * Asks the server about promo code [code] (run on a background thread) and hands the answer, or the failure, to
 * [callback] on the main thread.
 */
class PromocodeJob(private val code: Long, private val callback: ApplyCallback) : Runnable {
    override fun run() {
        val activity = callback.activity
        var answer: PromocodeResponse? = null
        var error: String? = null
        try {
            val response = activity.appState.api
                .loadPromocode(DeviceUtils.getDeviceName(activity), code.toString()).execute()
            answer = response.body()
            if (answer == null) error = "HTTP ${response.code()}"
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
        activity.runOnUiThread { callback.onResult(answer, error) }
    }
}
