package app.ads2

import android.app.Activity

/** An ad result: true when the ad loaded (load) or was shown / rewarded (show). */
typealias Callback = (Boolean) -> Unit

/**
 * One ad unit of a provider (one placement). The live unit id is used unless it is still a
 * placeholder ("YOUR_..." for AdMob, "R-M-XXXXXXX-..." for Yandex); then the test/demo unit is used.
 * loadCallback hears the result of the pending load, showCallback the result of the pending show;
 * each is replaced by the next caller and cleared once it has been answered.
 */
abstract class Ad(liveAdUnitId: String, val testAdUnitId: String) {
    val adUnitId: String =
        if (liveAdUnitId.startsWith("YOUR_") || liveAdUnitId.contains("XXXXXXX")) testAdUnitId else liveAdUnitId

    var loadCallback: Callback? = null
    var showCallback: Callback? = null

    abstract fun load(activity: Activity, onLoad: Callback?)

    abstract fun isLoaded(): Boolean

    fun attachLoadCallback(callback: Callback?) {
        loadCallback = callback
    }

    fun attachShowCallback(callback: Callback?) {
        showCallback = callback
    }
}
