/*
 * Routes the agreement screen's buttons by action code. Codes 0 and 1 open the privacy and terms
 * pages. Code 2 accepts the policies and starts the tutorial pack. Any other code skips the
 * tutorial and goes to the menu.
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.content.Intent
import android.view.View
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MenuActivity
import app.billing.AppPrefs
import device.DeviceUtils

class AgreementClickListener(private val activity: AgreementActivity, private val action: Int) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        val analytics = AnalyticsLogger.instance
        when (action) {
            0 -> {
                DeviceUtils.openUrl(activity, "https://vendor.example/privacy.html")
            }
            1 -> {
                DeviceUtils.openUrl(activity, "https://vendor.example/terms.html")
            }
            2 -> {
                analytics.trackEvent(
                    activity.applicationContext,
                    AnalyticsEvent.app_accepted_policies
                )
                // Acceptance is recorded as the current epoch time in milliseconds, stored as the
                // first-run time.
                AppPrefs.firstRunTime.value = System.currentTimeMillis()
                val pack = activity.pack
                // If the pack's base file already exists on disk, the download screen is skipped
                // and LoadingActivity opens directly; otherwise DownloadPack fetches the pack
                // first. Both screens get the pack name and the tutorial flag.
                val targetActivity =
                    if (pack.baseFile.resolve(activity).exists()) LoadingActivity::class.java else DownloadPack::class.java
                activity.startActivity(
                    Intent(activity, targetActivity)
                        .putExtra("pack", pack.name)
                        .putExtra("isTutorial", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                )
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                // Marks that this screen has handed off to the next one; unlike the skip path, the
                // activity is not finished here.
                activity.navigated = true
            }
            else -> {
                analytics.trackEvent(activity.applicationContext, AnalyticsEvent.pre_tutorial_skip)
                activity.startActivity(Intent(activity, MenuActivity::class.java))
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                // The skip path turns tutorialRun off before finishing, so the tutorial is
                // recorded as not running.
                AppPrefs.tutorialRun.value = false
                activity.finish()
            }
        }
    }
}
