/*
 * Handles taps on the main screen's controls, with the constructor's id choosing the action: 0
 * toggles the effects panel, 1 handles leaving the screen, 2 toggles pro mode, 3 stops recording,
 * and any other value starts recording. The effects toggle changes the root frame's layout weight
 * through PanelSlideAnimation or PanelCollapseAnimation. It also switches off GlowRingDrawable and
 * PatternView flags that the collapse animation switches back on when it ends. Recording start and
 * stop drive Audio and the record timer and share one temporary file,
 * filesDir/MainActivity.TMP_RECORD, which stop passes to SaveAudioFileActivity when it holds over
 * 1000 bytes.
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.content.Intent
import android.graphics.Point
import android.os.Environment
import android.os.StatFs
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import androidx.gridlayout.widget.GridLayout
import app.ads2.AdType
import app.ads2.AdsRouter
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialArrowView
import app.ralnovik.views.MainBinding
import app.billing.AppPrefs
import app.glow.GlowRingDrawable
import app.pack.AdStatus
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import com.calnebex.ralnovik.data.Audio
import com.calnebex.core.CalnebexActivity
import kotlinx.coroutines.Dispatchers
import java.io.File

@Suppress("NAME_SHADOWING")
class MainControlClickListener(
    val activity: MainActivity,
    val binding: MainBinding,
    val id: Int
) : View.OnClickListener {
    /**
     * Takes the first two arguments in the other order and delegates to the primary constructor
     * unchanged.
     */
    constructor(binding: MainBinding, activity: MainActivity, id: Int) : this(activity, binding, id)

    override fun onClick(v: View) {
        val a = activity
        val context = activity.applicationContext
        val analytics = AnalyticsLogger

        when (id) {
            0 -> { // Effects / Fx Toggle
                val panels = binding.panels
                val button = binding.fxButton
                val grids = binding.grids
                val frame = grids.allowedDeferred as GridLayout
                val grid1 = grids.allowedSets as GridLayout
                val layout = panels.effects as RelativeLayout
                val grid2 = grids.allowedProviders as GridLayout

                // True when the effects panel is already shown, which sends the tap down the
                // collapse branch below; false takes the open branch.
                val isOpening = layout.visibility == View.VISIBLE
                val maxHeight = a.binding.mainContainer.measuredHeight

                // Weight the root frame gives up when the panel opens, larger when the banner has
                // a height; restWeight is what remains of the total of 10.
                val minWeight = if (a.banner.height > 0)
                    2.55f
                else
                    2.1f

                val restWeight = 10.0f - minWeight
                val params0 = a.rootFrame.layoutParams as LinearLayout.LayoutParams
                val totalWeight = params0.weight

                // Predicts the root frame's height after it shrinks to restWeight and derives the
                // space left below it for the panel. Example: a frame 1000 px tall at weight 10
                // with a visible banner gives 1000 × 7.45 / 10 = 745; with maxHeight 2000, top 100
                // and banner 150, the panel height is 2000 − 100 − 745 − 150 = 1005.
                val rootHeight = a.rootFrame.height * restWeight / totalWeight
                val topOffset = (maxHeight - a.rootFrame.top - rootHeight - a.banner.height).toInt()

                // The height is set only on the opening path and only when it differs, so the
                // panel is sized before it becomes visible and its layout params are not
                // reassigned needlessly.
                if (!isOpening) {
                    if (layout.height != topOffset) {
                        val layoutParams = layout.layoutParams
                        layoutParams.height = topOffset
                        layout.layoutParams = layoutParams
                    }
                }

                if (isOpening) {
                    if (a.isTutorial) analytics.trackEvent(context, AnalyticsEvent.tutorial_fx_close)
                    else analytics.trackEvent(context, AnalyticsEvent.app_fx_close)

                    // Closing: the banner background becomes transparent (0), the allowedDeferred
                    // grid replaces the other two, and the first close is recorded once in
                    // AppPrefs.
                    a.banner.setBackgroundColor(0)
                    button.isSelected = false

                    grid1.visibility = View.GONE
                    frame.visibility = View.VISIBLE
                    grid2.visibility = View.GONE

                    if (!AppPrefs.effectsPanelClosed.value) {
                        AppPrefs.effectsPanelClosed.value = true
                    }

                    // Two animations run together for 300 ms: PanelCollapseAnimation grows the
                    // root frame's weight back to 10 while the panel's y slides to maxHeight. The
                    // panel is set GONE only in the end action, so it stays visible while it
                    // moves.
                    val animation = PanelCollapseAnimation(a, minWeight)
                    animation.duration = 300
                    layout.startAnimation(animation)
                    layout.animate()
                        .y(maxHeight.toFloat())
                        .setDuration(300)
                        .withEndAction { layout.visibility = View.GONE }
                        .start()
                } else {
                    if (a.isTutorial) analytics.trackEvent(context, AnalyticsEvent.tutorial_fx_open)
                    else analytics.trackEvent(context, AnalyticsEvent.app_fx_open)

                    // Opening: the banner takes the accent colour and the two grids replace
                    // allowedDeferred.
                    a.banner.setBackgroundColor(a.getColor(R.color.colorAccent))
                    button.isSelected = true

                    frame.visibility = View.GONE
                    grid1.visibility = View.VISIBLE
                    grid2.visibility = View.VISIBLE

                    // Ring glow animation and ring bitmaps are turned off while the panel is open;
                    // PanelCollapseAnimation switches both back on at its final frame.
                    GlowRingDrawable.animationsEnabled = false
                    PatternView.useRingBitmap = false

                    if (!AppPrefs.effectsPanelOpened.value) {
                        AppPrefs.effectsPanelOpened.value = true
                    }

                    // The panel must be VISIBLE before PanelSlideAnimation starts, since that
                    // animation sets its y below the shrinking root frame on each frame.
                    layout.visibility = View.VISIBLE

                    val animation = PanelSlideAnimation(a, minWeight, layout)
                    animation.setDuration(300)
                    layout.startAnimation(animation)

                    a.binding.playbackPanel.refresh()
                    a.binding.patternOverlay.refresh()
                }
            }

            1 -> { // Back / Exit
                // During the tutorial the screen closes without an ad if fewer than 80 000 ms (80
                // s) have passed since the tutorial started. Each early exit clears
                // MainActivity.isStarted before calling finish.
                val sinceTutorialStart = System.currentTimeMillis() - a.tutorialStartTime
                if (a.isTutorial && sinceTutorialStart < 80000L) {
                    MainActivity.isStarted = false
                    a.finish()
                    return
                }

                // A true result from w0_2.q() also closes the screen at once.
                if (w0_2.q()) {
                    MainActivity.isStarted = false
                    a.finish()
                    return
                }

                // A bought pack with no reward recorded for its name closes without an ad; a
                // bought pack that has the reward falls through to the ad checks.
                if (a.pack.paidState.value == AdStatus.BOUGHT) {
                    if (!AppPrefs.hasReward(a.applicationContext, a.pack.name)) {
                        MainActivity.isStarted = false
                        a.finish()
                        return
                    }
                }

                // The exit ad needs both conditions: the review was already shown or fewer than 3
                // packs have been opened, and more than 60 000 ms have passed since lastShowTime.
                // Example: with lastShowTime 45 s ago the timeout fails, and the activity simply
                // finishes.
                val reviewShown = AppPrefs.reviewShown.value || AppPrefs.openedPacks.value.size < 3
                val sinceLastAd = System.currentTimeMillis() - AppPrefs.lastShowTime.value
                val openTimeout = 60000L < sinceLastAd

                // Audio is stopped and shut down before the ad, and a centred ProgressBar is added
                // to tutorialFrame. FinishActivityCoroutine is passed to w0_2.d with 6000 ms, and
                // MainActivityCallback with code 4 receives the ad result.
                if (reviewShown && openTimeout) {
                    Audio.stopVoiceRecord(true)
                    Audio.shutdown()
                    val progressBar = ProgressBar(a)
                    val lp = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.gravity = Gravity.CENTER
                    progressBar.layoutParams = lp
                    binding.tutorialFrame.addView(progressBar)
                    w0_2.d(a, FinishActivityCoroutine(a, null), 6000L)
                    // The !! throws if CalnebexActivity.activeInstance is null.
                    AdsRouter.showAd(
                        AdType.ExitMainActivity,
                        CalnebexActivity.activeInstance!!,
                        { MainActivityCallback(4, a).invoke(it) }
                    )
                    // Returns before the finish below, so on this path this method does not finish
                    // the activity itself.
                    return
                }
                MainActivity.isStarted = false
                a.finish()
            }

            2 -> { // Pro-Mode Toggle
                // The button's selected state is the source of truth: pro mode, analytics, the
                // button and the badge all take its inverse.
                val isActive = binding.proButton.isSelected

                Audio.setProMode(!isActive)
                if (!isActive) {
                    analytics.trackEvent(context, AnalyticsEvent.pro_enabled)
                } else {
                    analytics.trackEvent(context, AnalyticsEvent.pro_disabled)
                }

                binding.proButton.setSelected(!isActive)
                binding.proBadge.setSelected(!isActive)

                // The pro tip appears only the first time pro mode is turned on; proTipShown
                // blocks it afterwards.
                if (!isActive && !AppPrefs.proTipShown.value) {
                    val pair = IntArray(2)
                    val btn = a.binding.button
                    btn.getLocationInWindow(pair)
                    val tutorialFrame = a.binding.tutorialFrame
                    // The bubble points at binding.button, with x at its horizontal centre and y
                    // two button heights below its top in window coordinates. Example: a button at
                    // (100, 500) sized 80×60 gives (140, 620).
                    val pos = Point(
                        (pair[0] + btn.width / 2f).toInt(),
                        (pair[1] + btn.height * 2f).toInt()
                    )
                    val bubble = TutorialArrowView(tutorialFrame.context)
                    bubble.pivot = Side.BOTTOM
                    bubble.position = pos
                    bubble.setPadding(20, 20, 20, 20)
                    bubble.setText(R.string.tt_pro_mode)
                    // The bubble is shown for 4000 ms with disposable set false, and a
                    // PadBlinkCoroutine is passed to w0_2.v with the main dispatcher.
                    tutorialFrame.showBubble(bubble, 4000L)
                    bubble.disposable = false
                    w0_2.v(a, Dispatchers.Main) { PadBlinkCoroutine(a) }
                    AppPrefs.proTipShown.value = true
                }
            }

            3 -> { // Record Stop
                // Does nothing unless Audio reports an active recording.
                if (Audio.getRecordState()) {
                    val stopRecordIcon = binding.stopRecordIcon
                    val recordTimerTV = binding.recordTimer
                    stopRecordIcon.visibility = View.INVISIBLE
                    binding.recordIcon.visibility = View.VISIBLE
                    binding.recordButton.animateChecked(false)
                    Audio.stopSaving()
                    Audio.resumeSaving()
                    // The elapsed seconds are read before stopTimer(true) is called and are later
                    // passed to SaveAudioFileActivity as the duration extra.
                    val recordSeconds = recordTimerTV.recordSeconds
                    recordTimerTV.stopTimer(true)
                    // Clears the activity's job, the same slot PauseResumeAction fills with its
                    // fade job when pausing.
                    a.setJob(null)
                    if (a.isTutorial) {
                        analytics.trackEvent(context, AnalyticsEvent.tutorial_record_stop)
                    } else {
                        analytics.trackEvent(context, AnalyticsEvent.app_record_stop)
                    }
                    val file = File(a.filesDir, MainActivity.TMP_RECORD)
                    val len = file.length()
                    // Files over 1000 bytes count as a recording and open SaveAudioFileActivity
                    // with the pack and duration. Anything at or below 1000 bytes, including a
                    // missing file whose length is 0, shows a toast and is deleted.
                    if (len > 1000L) {
                        a.startActivity(
                            Intent(a, SaveAudioFileActivity::class.java)
                                .putExtra("pack", a.packForSave())
                                .putExtra("duration", recordSeconds)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else {
                        Toast.makeText(
                            a.applicationContext,
                            a.getString(R.string.message_file_not_record),
                            Toast.LENGTH_SHORT
                        ).show()
                        file.delete()
                    }
                }
            }

            else -> { // Record Start
                // Recording needs more than 10 MB free on external storage, where availableBytes /
                // 1 048 576 gives MB. For example, 15 728 640 bytes is 15.0 MB and passes, while
                // 10 485 760 bytes is exactly 10.0 and fails. This branch runs for every id other
                // than 0 to 3.
                val stat = StatFs(Environment.getExternalStorageDirectory().path)
                val availableSpaceMb = stat.availableBytes.toFloat() / 1048576f
                val enoughSpace = availableSpaceMb > 10.0f

                if (enoughSpace) {
                    // A tap while a recording is already running does nothing.
                    if (!Audio.getRecordState()) {
                        val tmpPath = File(a.filesDir, MainActivity.TMP_RECORD).absolutePath
                        // The recording goes to the same filesDir/TMP_RECORD file that the stop
                        // branch measures and hands on.
                        val ok = Audio.startSaving(tmpPath)
                        if (ok) {
                            binding.stopRecordIcon.visibility = View.VISIBLE
                            binding.recordIcon.visibility = View.INVISIBLE
                            // On success the stop icon replaces the record icon, the pause button
                            // is set to its paused state without animation and the timer starts.
                            // On failure a toast is shown and music_record_error is logged.
                            binding.pauseButton.animateState(paused = true, animate = false)
                            binding.recordTimer.startTimer()
                            if (a.isTutorial) {
                                analytics.trackEvent(context, AnalyticsEvent.tutorial_record_start)
                            } else {
                                analytics.trackEvent(context, AnalyticsEvent.app_record_start)
                            }
                        } else {
                            Toast.makeText(
                                a,
                                a.getString(R.string.mesage_voice_record_not_started),
                                Toast.LENGTH_SHORT
                            ).show()
                            analytics.trackEvent(context, AnalyticsEvent.music_record_error)
                        }
                    }
                } else {
                    Toast.makeText(
                        a,
                        a.getString(R.string.message_file_not_start_record),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
