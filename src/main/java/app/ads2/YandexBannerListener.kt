/*
 * Receives a Yandex banner's events for its owning YandexBanner. On a successful load it shows the
 * view, sets the owner's flags and answers the stored load callback once. On failure it sets both
 * flags to false and answers false. The click, leave, return and impression events are ignored.
 */
package app.ads2

import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class YandexBannerListener(
    val bannerView: BannerAdView,
    val owner: YandexBanner
) :
    BannerAdEventListener {

    /**
     * The view is made visible before the callback runs; the callback is answered once.
     */
    override fun onAdLoaded() {
        this.bannerView.visibility = View.VISIBLE
        this.owner.loaded = true
        this.owner.loading = false
        this.owner.loadCallback?.invoke(true)
        this.owner.loadCallback = null
    }

    /**
     * The view is not hidden here. It keeps whatever visibility it had before the failure.
     */
    override fun onAdFailedToLoad(error: AdRequestError) {
        this.owner.loading = false
        this.owner.loaded = false
        this.owner.loadCallback?.invoke(false)
        this.owner.loadCallback = null
    }

    /**
     * Clicks, leaving and returning to the app, and impressions change no state and call no
     * callback.
     */
    override fun onAdClicked() {
    }

    override fun onLeftApplication() {
    }

    override fun onReturnedToApplication() {
    }

    override fun onImpression(data: ImpressionData?) {
    }
}
