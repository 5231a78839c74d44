package unnamed

import android.widget.TextView
import com.calnebex.server.activities.NetworkActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * NetworkActivity's test call: shows the HTTP code, the address called and the time it took (or the failure), then
 * refreshes the list of addresses the server was reached at.
 */
class TestCallback : Callback<PromocodeResponse> {
    @JvmField var textView: TextView? = null
    @JvmField var startTime = 0L
    @JvmField var activity: NetworkActivity? = null

    override fun onResponse(call: Call<PromocodeResponse>, response: Response<PromocodeResponse>) =
        show("${response.code()} ${call.request().url}")

    override fun onFailure(call: Call<PromocodeResponse>, t: Throwable) =
        show("${call.request().url}: ${t.message}")

    private fun show(result: String) {
        val ms = System.currentTimeMillis() - startTime
        // Retrofit calls back on the main thread only on a device; posting makes it so everywhere
        activity?.runOnUiThread {
            textView?.text = "$result, $ms ms"
            (activity?.ipsRecycler?.adapter as? IpsAdapter)?.refresh()
        }
    }
}
