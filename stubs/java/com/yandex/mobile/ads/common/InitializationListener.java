// Stand-in for Yandex Mobile Ads' InitializationListener: told when MobileAds.initialize ends.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
