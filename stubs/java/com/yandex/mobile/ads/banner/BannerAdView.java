// Stand-in for Yandex Mobile Ads' BannerAdView: a plain grey banner view labelled "Ad". loadAd
// reports onAdLoaded to its BannerAdEventListener on the main looper.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout {
    private String adUnitId;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        setMinimumHeight(adSize.getHeight());
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Fails without an ad unit id, otherwise loads; the listener hears on the main looper. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener l = listener;
            if (destroyed || l == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                l.onAdFailedToLoad(new AdRequestError(1, "No ad unit id set"));
            } else {
                l.onAdLoaded();
            }
        });
    }

    /** After destroy, pending loads report nothing. */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
