/*
 * Performs one tutorial action on the main screen, chosen by kind, and returns its result through
 * the Function0 interface. Most branches either dispose the activity's session tracker or start a
 * pulse on one pad, then report a numbered tutorial step to the first analytics sink and return
 * Unit. A few return something else: kind 20 gives a Boolean from resources, 21 the banner, and 23
 * either Unit or what RewardDialog.show returns. Kinds 24 to 27 drive buttons, the reward dialog
 * or tutorial start and skip, and any kind outside 0 to 27 falls to the last branch.
 */
package app.ui

import android.util.Log
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.components.launchpad.ShotView
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import com.calnebex.ralnovik.data.Audio
import app.ads2.AdType
import app.ads2.AdBannerBase
import com.calnebex.core.CalnebexActivity
import app.billing.AppPrefs
import dialogs.RewardDialog
import app.ads2.AdsRouter
import com.calnebex.ralnovik.R
import text.StringUtils

/**
 * Runs the tutorial action selected by [kind] on the main screen and reports
 * the reached tutorial step to the analytics sinks.
 */
class TutorialStepAction(val activity: MainActivity, val kind: Int) : Function0<Any?> {
    /**
     * Every reporting branch below sends through this one sinks reference.
     */
    override fun invoke(): Any? {
        val sinks = AnalyticsLogger.sinks
        // The when is the return value, so each branch's last expression is what the caller
        // receives; a caller that needs a result must pass a kind whose branch produces one.
        return when (kind) {
            0 -> {
                // Pads 0, 8, 12 and 14 are cast to PatternView and pad 20 to ShotView; the cast
                // throws ClassCastException if getPad returns another view type at that index.
                val view: PadView = activity.getPad(0) as PatternView
                PadView.startPulse(view)
                // Kinds 0, 5 and 11 pass false as the second argument and kinds 7 and 9 pass true;
                // each pulse branch reports step 10.
                view.setTutorialState(true, false)
                val applicationContext = activity.applicationContext
                // Here the event is the tutorial_step string joined to "10" by an underscore; the
                // logged copy is normalized while the sink receives the string as built.
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                // Only the first entry of AnalyticsLogger.sinks receives the event, here and in
                // every other reporting branch.
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            1 -> {
                // Kinds 1, 3, 14 and 22 dispose the tracker and also clear the field; the other
                // disposing branches leave the disposed object in sessionTracker.
                activity.sessionTracker?.dispose()
                activity.sessionTracker = null
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 3.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                // The start time is stamped after the event is sent; kinds 1, 2, 6, 14 and 15 do
                // this, with 1 and 14 reporting step 3 and the others step 13.
                activity.tutorialStartTime = System.currentTimeMillis()
                Unit
            }
            2 -> {
                // Kinds 2, 6 and 15 are identical: dispose the tracker, report step 13, then stamp
                // the start time.
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.tutorialStartTime = System.currentTimeMillis()
                Unit
            }
            3 -> {
                val applicationContext = activity.applicationContext
                // Unlike most branches, kind 3 reports step 9 before it disposes and clears the
                // tracker; kind 22 keeps the same order for step 5.
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 9.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.sessionTracker?.dispose()
                activity.sessionTracker = null
                Unit
            }
            4 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 8.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            5 -> {
                val view: PadView = activity.getPad(8) as PatternView
                PadView.startPulse(view)
                view.setTutorialState(true, false)
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            6 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.tutorialStartTime = System.currentTimeMillis()
                Unit
            }
            7 -> {
                val view: PadView = activity.getPad(12) as PatternView
                PadView.startPulse(view)
                view.setTutorialState(true, true)
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            8 -> {
                // Kinds 8, 10, 12, 16 and 18 only dispose the tracker and report step 13, leaving
                // the start time unchanged.
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            9 -> {
                val view: PadView = activity.getPad(14) as PatternView
                PadView.startPulse(view)
                view.setTutorialState(true, true)
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            10 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            11 -> {
                val view: PadView = activity.getPad(20) as ShotView
                PadView.startPulse(view)
                view.setTutorialState(true, false)
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            12 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            13 -> {
                activity.sessionTracker?.dispose()
                // Kind 13 stops the action and option buttons from taking clicks, then reports
                // step 8 as kinds 4 and 17 do.
                activity.binding.actionButton.isClickable = false
                activity.binding.optionButton.isClickable = false
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 8.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            14 -> {
                activity.sessionTracker?.dispose()
                activity.sessionTracker = null
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 3.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.tutorialStartTime = System.currentTimeMillis()
                Unit
            }
            15 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.tutorialStartTime = System.currentTimeMillis()
                Unit
            }
            16 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            17 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 8.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            18 -> {
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 13.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            19 -> {
                // Unlock every pad of the 6 x 4 board and clear the tutorial hints
                for (row in 0 until 6) {
                    for (column in 0 until 4) {
                        // Pads are numbered row by row, so row * 4 + column covers 0 to 23; for
                        // example row 5, column 3 gives pad 23, the last one.
                        val view = activity.getPad(row * 4 + column)
                        view.isClickable = true
                        view.setHint(null)
                    }
                }
                val applicationContext = activity.applicationContext
                // Finishing the unlock reports step 1.
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 1.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
            20 -> {
                // Returns the Boolean read from R.bool.is_landscape instead of Unit, so the
                // resource qualifiers decide the answer.
                activity.resources.getBoolean(R.bool.is_landscape)
            }
            21 -> {
                // The cast to AdBannerBase throws ClassCastException if AdsRouter holds another
                // type for BannerMain.
                val banner = AdsRouter.getAd(AdType.BannerMain) as AdBannerBase
                // Banner width is 90% of the screen width, in dp
                val width = (CalnebexActivity.activeInstance!!.screenSize.width * 0.9f /
                        (CalnebexActivity.activeInstance!!.displayMetrics.densityDpi.toFloat() / 160)).toInt()
                // The height is width / 8 on tablets and width / 6 otherwise. For example, 1080 px
                // at densityDpi 480 gives 324 dp wide and 54 dp high on a phone. The "!!" throws
                // if CalnebexActivity.activeInstance is null.
                banner.load(activity, width, (width / if (activity.isTablet) 8.0f else 6.0f).toInt())
                // The banner, after load has been called on it, is returned to the caller.
                banner
            }
            22 -> {
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 5.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                activity.sessionTracker?.dispose()
                activity.sessionTracker = null
                Unit
            }
            23 -> {
                var result: Any? = Unit
                // Four outcomes: when w0_2.q() is true, group 5 fires the extra panel's
                // onExpandRewarded and other groups the main panel's; when it is false, group 5
                // shows RewardDialog and returns its result, while other groups still fire the
                // main panel's callback.
                if (androidx.datastore.preferences.protobuf.w0_2.q()) {
                    if (Audio.instance.selectedGroup == 5) {
                        activity.binding.extraExpandPanel.onExpandRewarded.invoke()
                    } else {
                        activity.binding.expandPanel.onExpandRewarded.invoke()
                    }
                } else if (Audio.instance.selectedGroup == 5) {
                    // Only this path changes result from Unit, so the caller sees
                    // RewardDialog.show's return value just for group 5 when w0_2.q() is false.
                    result = RewardDialog.show(activity, true)
                } else {
                    activity.binding.expandPanel.onExpandRewarded.invoke()
                }
                result
            }
            24 -> {
                // callOnClick runs the action button's click listener directly.
                activity.binding.actionButton.callOnClick()
                Unit
            }
            25 -> {
                RewardDialog.show(activity, true)
                Unit
            }
            26 -> {
                // Below tutorial level 5 the tutorial starts; at 5 or above, for example level 5
                // itself, the tutorial is skipped and the play button is clicked.
                if (AppPrefs.tutorialLevel.get() < 5) {
                    activity.startTutorial()
                } else {
                    activity.skipTutorial()
                    activity.binding.buttonPlay.performClick()
                }
                Unit
            }
            27 -> {
                // Kind 27 only skips the tutorial, with no play click and no analytics event.
                activity.skipTutorial()
                Unit
            }
            else -> {
                // Any kind not matched above, including negatives and values over 27, disposes the
                // tracker without clearing it and reports step 8, as kinds 4 and 17 do.
                activity.sessionTracker?.dispose()
                val applicationContext = activity.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 8.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
                Unit
            }
        }
    }
}
