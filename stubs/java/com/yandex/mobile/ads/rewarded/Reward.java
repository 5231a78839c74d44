// Stand-in for Yandex Mobile Ads' Reward: the reward handed to RewardedAdEventListener.onRewarded.
package com.yandex.mobile.ads.rewarded;

public class Reward {
}
