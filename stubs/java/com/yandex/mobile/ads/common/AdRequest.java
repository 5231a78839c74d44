// Stand-in for Yandex Mobile Ads' AdRequest: an (empty) banner request built by AdRequest.Builder.
package com.yandex.mobile.ads.common;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
