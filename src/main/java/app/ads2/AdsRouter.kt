package app.ads2

import android.app.Activity
import callbacks.BannerAd
import com.facebook.appevents.i_2
import com.calnebex.core.CalnebexActivity
import device.DeviceUtils

/**
 * Forwards every call to one provider. Index 0 is AdManager, and index 1 is AdsManager, used when
 * shouldUseYandex() returns true.
 */
object AdsRouter : i_2() {

    val providers: Array<i_2> = arrayOf(AdManager(), AdsManager())
    var checked = false
    var useYandex = false

    fun current(): i_2 {
        return providers[if (shouldUseYandex()) 1 else 0]
    }

    // The check is cached once an activity is available
    fun shouldUseYandex(): Boolean {
        // Until an activity instance exists, nothing is cached and false is returned, so early
        // calls go to provider 0. Once cached, the choice never changes.
        if (!this.checked) {
            val activity = CalnebexActivity.instance
            if (activity != null) {
                this.useYandex = DeviceUtils.checkYandexAvailable(activity)
                this.checked = true
            }
        }
        return this.useYandex
    }

    fun showBannerMenu(activity: Activity) {
        this.p(AdType.BannerMenu, activity, null)
    }

    override fun j(adType: AdType): Ad {
        return current().j(adType)
    }

    /**
     * Needs CalnebexActivity.instance to be non-null whenever initialization is still pending. The
     * activity argument is not used for it.
     */
    override fun l(activity: Activity, onReady: () -> Unit) {
        val callback = BannerAd(1, onReady)
        if (!current().n()) {
            current().l(
                CalnebexActivity.instance!!,
                callback
            )
        } else {
            onReady.invoke()
        }
    }

    override fun n(): Boolean {
        return current().n()
    }

    override fun p(adType: AdType, activity: Activity, onReady: ((Boolean) -> Unit)?) {
        // If the provider is not ready, it is initialized first and InitThenRun carries the
        // request on afterwards.
        if (!current().n()) {
            this.l(
                activity,
                InitThenRun(adType, activity, onReady, 1)
            )
        } else {
            current().p(
                adType,
                activity,
                ProviderCallback(onReady, 1)
            )
        }
    }

    override fun u(adType: AdType, activity: Activity, onComplete: (Boolean) -> Unit) {
        if (!current().n()) {
            this.l(
                activity,
                InitThenRun(adType, activity, onComplete, 0)
            )
        } else {
            current().u(
                adType,
                activity,
                ProviderCallback(onComplete, 0)
            )
        }
    }
}
