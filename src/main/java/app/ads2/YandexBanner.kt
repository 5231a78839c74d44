/*
 * Holds one Yandex BannerAdView, which getAdView creates hidden on first use and which
 * YandexBannerListener updates. load stores the callback and sends a request whenever none is in
 * flight. The listener clears loading on success and on failure. updateSize computes an inline
 * size on every call and applies it. destroy removes the listener and the view and resets both
 * flags, but it leaves the stored callbacks in place.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest

class YandexBanner(adUnitId: String, testAdUnitId: String) :
    AdBannerBase(adUnitId, testAdUnitId) {
    var bannerView: BannerAdView? = null
    var loaded = false

    var loading = false

    override fun load(activity: Activity, onLoad: ((Boolean) -> Unit)?) {
        getAdView(activity)
        attachLoadCallback(onLoad)

        // Only loading guards the request, and there is no check for an already loaded banner.
        // After the listener clears loading, each later call sends a new request and sets loaded
        // back to false until that request answers.
        if (!this.loading) {
            this.loading = true
            this.loaded = false
            this.bannerView!!.loadAd(AdRequest.Builder().build())
        }
    }

    override fun destroy() {
        Log.d("YandexAds_Banner", "Destroy")
        if (this.bannerView != null) {
            if (this.bannerView!!.parent != null) {
                val vg = this.bannerView!!.parent as ViewGroup
                vg.removeView(this.bannerView)
            }
            // The listener is detached before the view is destroyed, so no further events reach
            // this banner's fields.
            this.bannerView!!.setBannerAdEventListener(null)
            this.bannerView!!.destroy()
            this.bannerView!!.visibility = View.GONE
        }
        this.loaded = false
        this.bannerView = null
        this.loading = false
    }

    /**
     * Does nothing for Yandex banners, although AdsRouter.resume still calls it when a view
     * exists.
     */
    override fun resume() {
    }

    override fun isLoaded(): Boolean {
        return this.loaded
    }

    override fun hasView(): Boolean {
        return this.bannerView != null
    }

    override fun getView(activity: RalnoVikActivity): View {
        return getAdView(activity)
    }

    override fun updateSize(context: Context, pxWidth: Int, uppPxHeight: Int) {
        // The size is computed from the given width and height limits. Unlike AdMobBanner, it is
        // set again on every call.
        val adSize: BannerAdSize = BannerAdSize.inlineSize(context, pxWidth, uppPxHeight)
        val adWidthPixels: Int = adSize.getWidth()
        val adHeightPixels: Int = adSize.getHeight()
        // This value is for logging only. Height is divided by densityDpi/160; for example, 150 px
        // at 480 dpi gives 150 / 3 = 50 dp.
        val adHeightDpi: Float = adSize.getHeight().toFloat() / (context.resources
            .getDisplayMetrics().densityDpi.toFloat() / 160).toFloat()
        Log.d(
            "YandexAds_Banner",
            "Size " + adWidthPixels + " " + adHeightPixels + " " + adHeightDpi + "dp"
        )

        this.getAdView(context).setAdSize(adSize)
    }

    fun getAdView(context: Context): BannerAdView {
        if (this.bannerView == null) {
            this.bannerView = BannerAdView(context)
            this.bannerView!!.visibility = View.GONE
            this.bannerView!!.setAdUnitId(this.adUnitId)
            this.bannerView!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            this.bannerView!!.setBannerAdEventListener(YandexBannerListener(this.bannerView!!, this))
            // A new view has no request in flight yet, so the next load is free to send one.
            this.loading = false
        }
        return this.bannerView!!
    }
}
