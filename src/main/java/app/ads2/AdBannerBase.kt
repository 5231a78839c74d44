package app.ads2

import android.app.Activity
import android.content.Context
import android.view.View
import com.calnebex.ralnovik.ext.RalnoVikActivity

/** A banner unit (AdMobBanner, YandexBanner): one view that the screen places and sizes. */
abstract class AdBannerBase(adUnitId: String, testAdUnitId: String) : Ad(adUnitId, testAdUnitId) {
    /** Detaches and destroys the view; the next load builds a new one. */
    abstract fun destroy()

    abstract fun resume()

    /** True while a banner view exists (it is placed on screen). */
    abstract fun hasView(): Boolean

    abstract fun getView(activity: RalnoVikActivity): View

    /** True while the banner view exists and shows a loaded ad. */
    fun isShown(): Boolean = hasView() && isLoaded()

    /** Sets the banner size from the width and maximal height (dp) the screen gives it. */
    abstract fun updateSize(context: Context, width: Int, height: Int)

    /** Sizes the banner, then loads it. */
    fun load(activity: Activity, width: Int, height: Int) {
        updateSize(activity, width, height)
        load(activity, null)
    }
}
