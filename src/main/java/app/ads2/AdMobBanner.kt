/*
 * Holds one AdMob AdView, which getAdView creates hidden on first use and keeps until destroy.
 * load registers the callback and sends at most one ad request until the requested flag is
 * cleared. The SDK's events go to an AdMobBannerListener that holds both this banner and the view.
 * destroy detaches and destroys the view, clears both callbacks and resets the flags, so the next
 * getAdView builds a new view.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.calnebex.ralnovik.ext.RalnoVikActivity

class AdMobBanner(adUnitId: String, testAdUnitId: String) :
    AdBannerBase(adUnitId, testAdUnitId) {
    var adView: AdView? = null

    /**
     * Guards against a second loadAd while a request is outstanding. It is cleared only by destroy
     * or when a new view is created.
     */
    var requested = false
    var loaded = false

    override fun load(activity: Activity, onLoad: ((Boolean) -> Unit)?) {
        // A banner that has already loaded answers at once.
        if (this.loaded) {
            onLoad?.invoke(true)
        } else {
            getAdView(activity)
            attachLoadCallback(onLoad)

            if (!this.requested) {
                this.requested = true
                this.loaded = false
                // getAdView two lines above has already set adView, so the non-null assertion
                // holds here.
                this.adView!!.loadAd(AdRequest.Builder().build())
            }
        }
    }

    override fun destroy() {
        Log.d("AdMobAds_Banner", "Destroy")
        this.adView?.let {
            // The view is taken out of its parent layout before it is destroyed, so no destroyed
            // view stays on screen.
            if (it.parent != null) {
                val vg = it.parent as ViewGroup
                vg.removeView(it)
            }

            it.destroy()
            it.visibility = View.GONE
        }
        this.loadCallback = null
        this.showCallback = null

        this.loaded = false
        this.adView = null
        this.requested = false
    }

    override fun resume() {
        this.adView?.resume()
    }

    override fun isLoaded(): Boolean {
        return this.loaded
    }

    override fun hasView(): Boolean {
        return this.adView != null
    }

    override fun getView(activity: RalnoVikActivity): View {
        return getAdView(activity)
    }

    override fun updateSize(context: Context, maxWidth: Int, height: Int) {
        // Only the first call with no size set applies one. Later calls with a different maxWidth
        // leave the size unchanged.
        if (this.getAdView(context).adSize == null) {
            getAdView(context).setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    maxWidth
                )
            )
        }
    }

    fun getAdView(context: Context): AdView {
        if (this.adView == null) {
            this.adView = AdView(context)
            this.adView!!.setVisibility(View.GONE)
            this.adView!!.setAdUnitId(this.adUnitId)
            this.adView!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            this.adView!!.setAdListener(AdMobBannerListener(this, this.adView!!))
            // A freshly created view has never been asked for an ad, so the next load must send a
            // request.
            this.requested = false
        }
        return this.adView!!
    }
}
