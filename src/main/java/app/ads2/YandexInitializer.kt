package app.ads2

import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds

/** Initialises the Yandex Mobile Ads SDK (run on the UI thread), marks the manager ready, then runs onReady. */
class YandexInitializer(val context: Context, val manager: AdsManager, val onReady: () -> Unit) :
    Runnable, InitializationListener {
    override fun run() {
        MobileAds.initialize(context, this)
    }

    override fun onInitializationCompleted() {
        Log.d("YandexAds", "Yandex Mobile Ads was initialized.")
        manager.enabled = true
        onReady()
    }
}
