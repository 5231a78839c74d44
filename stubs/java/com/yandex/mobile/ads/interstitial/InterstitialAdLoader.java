// Stand-in for Yandex Mobile Ads' InterstitialAdLoader: loadAd hands a new InterstitialAd to the
// load listener on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /** Fails without an ad unit id, otherwise loads. */
    public void loadAd(AdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdLoadListener l = listener;
            if (l == null) {
                return;
            }
            String id = configuration.getAdUnitId();
            if (id == null || id.isEmpty()) {
                l.onAdFailedToLoad(new AdRequestError(1, "No ad unit id set"));
            } else {
                l.onAdLoaded(new InterstitialAd());
            }
        });
    }
}
