// Stand-in for Google Mobile Ads' AdListener: banner load events from AdView.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
