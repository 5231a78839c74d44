// Stand-in for Google Mobile Ads' RewardedAd: load() hands a new ad to the load callback on the main
// looper; show() reports shown and impression, grants the reward (unless the test-only closeBeforeReward
// is set: the user closes the ad first), then reports dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private final ResponseInfo responseInfo = new ResponseInfo(RewardedAd.class.getName());
    private FullScreenContentCallback callback;
    private boolean shown;

    /** Test-only: the user closes the next shown ad before earning its reward. */
    public static boolean closeBeforeReward;

    private RewardedAd() {
    }

    /** Fails without an ad unit id, otherwise loads. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "No ad unit id set"));
            } else {
                loadCallback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** An ad shows once; the callback set at this call gets all events of the show. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback cb = callback;
        boolean again = shown;
        boolean early = closeBeforeReward;
        shown = true;
        closeBeforeReward = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (again) {
                if (cb != null) {
                    cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
                }
                return;
            }
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
            }
            if (rewardListener != null && !early) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            if (cb != null) {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
