/*
 * Receives AdMob's initialization-complete event. It logs the event to Logcat and to the first
 * analytics tracker, and logs each adapter's description and latency. It then marks the AdManager
 * as initialized and runs the waiting onReady callback.
 */
package app.ads2

import analytics.AnalyticsLogger
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import text.StringUtils

class AdMobInitListener(
    val context: Context,
    val manager: AdManager,
    val onReady: () -> Unit
) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        Log.d("AdMobAds", "AdMob was initialized.")
        Log.i("Analytics_Events", StringUtils.normalize("AdMob was initialized"))
        // Only the tracker at index 0 receives this event.
        AnalyticsLogger.trackers[0].logEvent(context, "AdMob was initialized")

        val statusMap = initializationStatus.getAdapterStatusMap()
        for (adapter in statusMap.keys) {
            val status = statusMap[adapter]
            // Adapters whose status entry is null are skipped and not logged.
            if (status != null) {
                Log.d(
                    "AdMobAds",
                    String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapter,
                        status.getDescription(),
                        status.getLatency()
                    )
                )
            }
        }
        // The flag is set before onReady runs, so a retried load or show that checks
        // isInitialized() sees true and does not start initialization again.
        manager.initialized = true
        onReady.invoke()
    }
}
