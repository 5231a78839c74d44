// Stand-in for Yandex Mobile Ads' AdError: why a full-screen ad failed to show (code + description).
package com.yandex.mobile.ads.common;

public class AdError {
    private final int code;
    private final String description;

    public AdError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", description=" + description + "}";
    }
}
