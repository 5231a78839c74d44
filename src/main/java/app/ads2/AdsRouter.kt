package app.ads2

import android.app.Activity
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.core.CalnebexActivity
import device.DeviceUtils

/**
 * Forwards every call to one provider. Index 0 is AdManager, and index 1 is AdsManager, used when
 * shouldUseYandex() returns true.
 */
object AdsRouter : AdProvider() {

    val providers: Array<AdProvider> = arrayOf(AdManager(), AdsManager())
    var checked = false
    var useYandex = false

    fun current(): AdProvider {
        return providers[if (shouldUseYandex()) 1 else 0]
    }

    // The check is cached once an activity is available
    @JvmStatic
    fun shouldUseYandex(): Boolean {
        // Until an activity instance exists, nothing is cached and false is returned, so early
        // calls go to provider 0. Once cached, the choice never changes.
        if (!this.checked) {
            val activity = CalnebexActivity.activeInstance
            if (activity != null) {
                this.useYandex = DeviceUtils.checkYandexAvailable(activity)
                this.checked = true
            }
        }
        return this.useYandex
    }

    fun showBannerMenu(activity: Activity) {
        this.load(AdType.BannerMenu, activity, null)
    }

    override fun getAd(adType: AdType): Ad {
        return current().getAd(adType)
    }

    /**
     * Initialises the current provider (with the given activity) unless it already is, then runs
     * onReady.
     */
    override fun loadAds(activity: Activity, onReady: () -> Unit) {
        if (!current().isInitialized()) {
            current().loadAds(
                activity,
                onReady
            )
        } else {
            onReady.invoke()
        }
    }

    override fun isInitialized(): Boolean {
        return current().isInitialized()
    }

    override fun load(adType: AdType, activity: Activity, onReady: ((Boolean) -> Unit)?) {
        // If the provider is not ready, it is initialized first and the request is carried on
        // afterwards.
        if (!current().isInitialized()) {
            this.loadAds(
                activity,
                { load(adType, activity, onReady) }
            )
        } else {
            current().load(
                adType,
                activity,
                onReady
            )
        }
    }

    override fun show(adType: AdType, activity: Activity, onComplete: (Boolean) -> Unit) {
        if (!current().isInitialized()) {
            this.loadAds(
                activity,
                { show(adType, activity, onComplete) }
            )
        } else {
            current().show(
                adType,
                activity,
                onComplete
            )
        }
    }

    /** This object; for callers written as AdsRouter.instance.show(...). */
    @JvmStatic
    val instance: AdsRouter
        get() = this

    fun showAd(adType: AdType, activity: Activity, onComplete: (Boolean) -> Unit) = show(adType, activity, onComplete)

    /** Premium users see no ads. */
    @JvmStatic
    fun isAdFree(): Boolean = w0_2.q()

    /** The ad network is ready, so ads can be shown without waiting for initialisation. */
    @JvmStatic
    fun canShowAds(): Boolean = isInitialized()

    /** The Yandex route does not ask for UMP (GDPR) consent. */
    @JvmStatic
    fun skipsConsent(): Boolean = shouldUseYandex()

    /** Back on the menu screen: resumes the menu banner and loads it if it has no ad yet. */
    @JvmStatic
    fun resume(activity: Activity) {
        val banner = getAd(AdType.BannerMenu) as AdBannerBase
        if (banner.hasView()) banner.resume()
        if (!banner.isLoaded()) showBannerMenu(activity)
    }
}
