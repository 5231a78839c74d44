// Stand-in for Yandex Mobile Ads' RewardedAd: show() reports shown and impression, grants the
// reward (unless the test-only closeBeforeReward is set: the user closes the ad first), then reports
// dismissed to its event listener on the main looper.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private RewardedAdEventListener listener;
    private boolean shown;

    /** Test-only: the user closes the next shown ad before earning its reward. */
    public static boolean closeBeforeReward;

    RewardedAd() {
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /** An ad shows once; the listener set at this call gets all events of the show. */
    public void show(Activity activity) {
        RewardedAdEventListener l = listener;
        boolean again = shown;
        boolean early = closeBeforeReward;
        shown = true;
        closeBeforeReward = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) {
                return;
            }
            if (again) {
                l.onAdFailedToShow(new AdError(1, "The ad has already been shown"));
                return;
            }
            l.onAdShown();
            l.onAdImpression(new ImpressionData());
            if (!early) {
                l.onRewarded(new Reward());
            }
            l.onAdDismissed();
        });
    }
}
