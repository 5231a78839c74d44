/*
 * One click listener serves many buttons, and its action code chooses what a tap does. The options
 * are resetting consent, opening an external page, showing a toast or the reward dialog, opening
 * settings, or restarting the tutorial with the default pack. Any unlisted code opens the search
 * screen. Every branch works from the tapped view's context, so starting a screen depends on what
 * that context is.
 */
package ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.billing.AppPrefs
import app.billing.ConsentManager
import app.billing.PackCatalog
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.SearchActivity
import com.calnebex.ralnovik.activities.SettingsActivity
import dialogs.RewardDialog
import device.DeviceUtils

/**
 * The action is fixed when the listener is built, so one instance gives one behaviour. Codes
 * outside 1 to 12, including 0 and negatives, fall through to the search-screen branch.
 */
class ButtonClickListener(val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val analyticsLogger = AnalyticsLogger
        when (action) {

            // The ?. call makes the tap do nothing while consentInformation is null.
            1 -> ConsentManager.consentInformation?.reset()

            2 -> {
                // The steps run in order: open the page, log the banner event, then store the
                // click flag.
                DeviceUtils.openUrl(
                    view.context,
                    "https://play.google.com/store/apps/details?id=com.example.app"
                )
                analyticsLogger.trackEvent(view.context, AnalyticsEvent.easybeat_banner_click)
                AppPrefs.easybeatClicked.set(true)
            }

            3 -> {
                // The click is logged before the w0_2.q() check, so it counts in both cases. When
                // q() is true a toast is shown instead of the reward dialog.
                analyticsLogger.trackEvent(view.context, AnalyticsEvent.ad_banner_clicked)
                if (w0_2.q()) {
                    Toast.makeText(view.context, "Premium is active", Toast.LENGTH_SHORT).show()
                } else {
                    RewardDialog.show(view.context, true)
                }
            }

            // The page-opening actions 4, 5, 9, 10 and 11 log nothing and change no preferences.
            4 -> {
                DeviceUtils.openUrl(
                    view.context,
                    "https://www.youtube.com/@examplechannel/featured"
                )
            }

            5 -> {
                DeviceUtils.openUrl(
                    view.context,
                    "https://www.tiktok.com/@example_account"
                )
            }

            // Same as action 3.
            6 -> {
                analyticsLogger.trackEvent(view.context, AnalyticsEvent.ad_banner_clicked)
                if (w0_2.q()) {
                    Toast.makeText(view.context, "Premium is active", Toast.LENGTH_SHORT).show()
                } else {
                    RewardDialog.show(view.context, true)
                }
            }

            7 -> {
                view.context.startActivity(Intent(view.context, SettingsActivity::class.java))
            }

            8 -> {
                // Resets tutorial progress to level 0 and turns the tutorial on. It also clears
                // every effects-panel tip flag, so those guided steps show again.
                AppPrefs.tutorialLevel.set(0)
                AppPrefs.tutorialRun.set(true)
                AppPrefs.effectsPanelTipShown.set(false)
                AppPrefs.effectsHoldPressed.set(false)
                AppPrefs.effectsCircleDragged.set(false)
                AppPrefs.effectsGroupClicked.set(false)
                AppPrefs.effectsPanelOpened.set(false)
                AppPrefs.effectsPanelClosed.set(false)
                val pack = PackCatalog.defaultPack
                // If the default pack's base file already exists on disk, the tutorial goes
                // straight to loading; otherwise it goes to the download screen first. Both
                // screens receive the pack name and isTutorial=true.
                val target = if (pack.baseFile.resolve(view.context).exists())
                    LoadingActivity::class.java
                else
                    DownloadPack::class.java
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition into whichever screen was
                // chosen.
                view.context.startActivity(
                    Intent(view.context, target)
                        .putExtra("pack", pack.name)
                        .putExtra("isTutorial", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                )
            }

            9 -> {
                DeviceUtils.openUrl(
                    view.context,
                    "https://play.google.com/store/apps/dev?id=0000000000000000000"
                )
            }

            10 -> {
                DeviceUtils.openUrl(
                    view.context,
                    "https://vk.com/exampleapp"
                )
            }

            11 -> {
                DeviceUtils.openUrl(
                    view.context,
                    "https://www.instagram.com/example_official/"
                )
            }

            12 -> {
                analyticsLogger.trackEvent(view.context, AnalyticsEvent.ad_banner_clicked)
                if (w0_2.q()) {
                    Toast.makeText(view.context, "Premium is active", Toast.LENGTH_SHORT).show()
                } else {
                    RewardDialog.show(view.context, true)
                }
            }

            else -> {
                val context = view.context
                // The search screen opens with the page extra set to 1.
                val intent = Intent(context, SearchActivity::class.java).putExtra("page", 1)
                // From API 33 the fade is passed as ActivityOptions at start. On older versions
                // the activity starts plainly and overridePendingTransition is called afterwards.
                // That call runs only when the context is an Activity, so the fade is skipped
                // otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.startActivity(
                        intent,
                        ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
                    )
                } else {
                    context.startActivity(intent)
                    (context as? Activity)?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }
    }
}
