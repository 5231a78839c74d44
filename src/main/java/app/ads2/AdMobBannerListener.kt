package app.ads2

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/** Load result of an AdMob banner: shows the view and reports to the banner's load callback. */
class AdMobBannerListener(val owner: AdMobBanner, val adView: AdView) : AdListener() {
    override fun onAdLoaded() {
        adView.visibility = View.VISIBLE
        owner.loaded = true
        owner.loadCallback?.invoke(true)
        owner.loadCallback = null
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Log.d("AdMobAds_Banner", "Failed to load: " + error.message)
        // The next load() issues a new request.
        owner.requested = false
        owner.loaded = false
        owner.loadCallback?.invoke(false)
        owner.loadCallback = null
    }
}
