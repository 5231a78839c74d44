// Stand-in for Yandex Mobile Ads' ImpressionData: passed with an impression event (carries nothing here).
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
