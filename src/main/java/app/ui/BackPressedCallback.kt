package app.ui

import android.util.Log
import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.ext.RalnoVikActivity
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent

/**
 * One callback class covers several screens, and type picks the behaviour: 0 for a pack download,
 * 1 for the main screen, 2 for the premium screen. The activity field
 * holds the matching object, and each branch casts it back.
 */
class BackPressedCallback : OnBackPressedCallback {
    val type: Int
    val activity: Any

    /** Activity callbacks start enabled. */
    constructor(activity: RalnoVikActivity, type: Int) : super(true) {
        this.type = type
        this.activity = activity
    }

    override fun handleOnBackPressed() {
        when (type) {
            0 -> {
                val pack = activity as DownloadPack
                // The screen is marked destroyed and its download cancelled before finishing.
                // Nulling downloadJob leaves nothing to cancel on a repeated press.
                pack.destroyed = true
                pack.downloadJob?.cancel(null)
                pack.downloadJob = null
                pack.finish()
            }

            1 -> {
                val mainActivity = activity as MainActivity
                // 3 is the expanded state of a bottom sheet
                if (mainActivity.isTutorial) {
                    mainActivity.skipTutorial()
                } else if (mainActivity.binding.overlay.root.visibility == View.VISIBLE) {
                    mainActivity.binding.overlayButton.callOnClick()
                } else if (mainActivity.binding.firstSheet.bottomSheetBehavior.state == 3) {
                    mainActivity.binding.firstSheet.collapse()
                } else if (mainActivity.binding.secondSheet.bottomSheetBehavior.state == 3) {
                    mainActivity.binding.secondSheet.collapse()
                } else {
                    mainActivity.finish()
                }
            }

            2 -> {
                val premiumActivity = activity as PremiumActivity
                // This logs the same close events as the premium close button, so back and close
                // report alike.
                if (premiumActivity.premiumOffered) {
                    AnalyticsLogger.logEvent(
                        premiumActivity.applicationContext,
                        AnalyticsEvent.premium_close_tutorial
                    )
                } else {
                    AnalyticsLogger.logEvent(premiumActivity.applicationContext, AnalyticsEvent.premium_close)
                }
                premiumActivity.finish()
            }

        }
    }
}
