package com.calnebex.ralnovik.activities

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.datastore.preferences.protobuf.w0_2
import app.ads2.AdBannerBase
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ralnovik.ui2.HighlightTutorialStep
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialArrowView
import app.ralnovik.ui2.TutorialStepFrame
import app.ralnovik.views.MainBinding
import app.ui.BackPressedCallback
import app.ui.ClickHandler
import app.ui.EnableBindingClickCoroutine
import app.ui.MainSettingsCoroutine
import app.ui.RefreshMainCoroutine
import app.ui.MainActivityCallback
import app.ui.MainControlClickListener
import app.ui.PauseResumeAction
import app.ui.PlayStopAction
import app.ui.delayTutorial
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.ui.TutorialPointFunction
import app.ui.TutorialStartAction
import app.ui.TutorialStepAction
import app.ui.TutorialStepAction2
import app.ui.TutorialTouchBlocker
import app.ui.SheetStepAction
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import tutorial.TutorialScreen
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.data.Audio
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import helpers.CoroutineHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import panels.PanelViews

/**
 * The launchpad screen of an opened pack: a grid of pads (groups 0-3 patterns, group 4 shots,
 * group 5 voices) played by the native engine, play/stop of the page, BPM, effects panel, pro mode,
 * recording to filesDir/tmp.mp3 (then SaveAudioFileActivity) and the pattern/voice editor sheets.
 * LoadingActivity opens the pack in the engine before starting it. The controls run through the
 * app/ui glue: MainControlClickListener (FX panel 0, back 1, pro mode 2, record stop 3, record
 * start 4), PlayStopAction, PauseResumeAction and MainActivityCallback.
 */
class MainActivity : RalnoVikPackActivity() {

    companion object {
        /** Set when the exit ad was shown on leaving (MainActivityCallback 4). */
        @JvmStatic
        var isStarted = false

        /** Set when the user leaves this screen; MenuActivity reads and clears it. */
        @JvmStatic
        var openedFromMain = false

        /** The exit ad is owed; MenuActivity shows it on its next resume. */
        @JvmStatic
        var exitAdPending = false

        const val TMP_RECORD = "tmp.mp3"
        const val MIN_BPM = 40
        const val MAX_BPM = 240

        @JvmStatic
        fun showTip(activity: MainActivity) = activity.showTip()
    }

    lateinit var binding: MainBinding
    lateinit var pack: Pack

    /** The effect-4 access notice is shown once per screen (app.ui.ClickHandler). */
    var effectToastShown = false
    /** The header-tab hint is shown once per screen (clicklisteners.ClickHandler 2). */
    var tutorialShown = false
    var tutorialStartTime = 0L

    /** The empty-pattern tip, once per pad (app.ui.ActivityRunnable clears an entry). */
    @JvmField
    val emptyTipShown = BooleanArray(24)

    /** The tutorial's highlighted view, moved with the sheets (MainActivityCallback 0). */
    var highlightView: View? = null

    private var job: Job? = null

    /** Replaces the running helper job (fades, timers), cancelling the previous one. */
    fun setJob(newJob: Job?) {
        job?.cancel()
        job = newJob
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RalnoVikPackActivity finishes when the "pack" extra is missing.
        if (isFinishing) return
        pack = PackCatalog.findPack(packName)

        setContentView(R.layout.activity_main)
        binding = MainBinding.bind(findViewById<View>(R.id.main_root)!!)
        isStarted = false
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this, 1))

        if (isTutorial) {
            tutorialStartTime = System.currentTimeMillis()
            AnalyticsLogger.trackEvent(applicationContext, AnalyticsEvent.app_tutorial_started)
        }
        setupPads()
        setupTopBar()
        setupRecording()
        setupSheets()
        updateBpm(Audio.getBPMTime())
        // The banner view is one for the app: taken from a screen that still holds it.
        if (!w0_2.q()) mainBanner.getView(this).let { (it.parent as? ViewGroup)?.removeView(it); binding.banner.addView(it) }
        // The FX button takes taps once its tip has had its turn, after the layout pass that placed it.
        binding.clickTarget.isClickable = false
        CoroutineHelper.whenLaidOut(binding.clickTarget) { w0_2.v(this, Dispatchers.Main) { EnableBindingClickCoroutine(this@MainActivity) } }
        // The tutorial's step script, once the frame has its size (TutorialStep sizes its paints by it).
        if (isTutorial) CoroutineHelper.whenLaidOut(binding.tutorialFrame) { startTutorial() }
    }

    // ---- pads, groups, play/stop ----

    fun getPad(index: Int): PadView = binding.pads[index]

    fun padsView(): View = binding.rootFrame

    /** The pads' frame, whose weight the FX panel animations change. */
    val rootFrame get() = binding.rootFrame

    val banner: View get() = binding.banner

    /** The bottom banner, sized for this screen (TutorialStepAction 21). */
    private val mainBanner by lazy { TutorialStepAction(this, 21).invoke() as AdBannerBase }

    fun bottomBar(): View = binding.bottomBar

    private fun setupPads() {
        for (pad in binding.pads) {
            // Runs from PadView.performClick before the pad toggles: the pad becomes the selection.
            pad.setOnClickListener {
                Audio.setSelectedGroup(pad.group)
                Audio.setSelectedPattern(pad.globalIndex)
                selectGroupTab(pad.group)
                // After the toggle: PLAY/STOP follows whether anything plays.
                pad.post { updatePlayLabel() }
            }
        }
        val headerHint = clicklisteners.ClickHandler(this, 2)
        for (group in 0 until binding.groupSelector.childCount) {
            binding.groupSelector.getChildAt(group).setOnClickListener {
                // A group tab selects the group's first pattern (what EDIT then opens).
                Audio.setSelectedGroup(group)
                Audio.setSelectedPattern(group * 4)
                selectGroupTab(group)
                headerHint.onClick(it)
            }
        }
        selectGroupTab(Audio.getSelectedGroup())
        val play = binding.buttonPlay
        play.playAction = PlayStopAction(this, binding, play)
        play.stopAction = PlayStopAction(binding, play, this)
        binding.playLabel.setOnClickListener { play.toggle() }
    }

    /** After a pad tap, the play button and its label follow whether anything plays. */
    private fun updatePlayLabel() {
        val playing = binding.pads.indices.any { isPadActive(it) }
        binding.playLabel.setText(if (playing) R.string.tt_stop else R.string.tt_play)
        binding.playLabel.isSelected = playing
        binding.buttonPlay.animateChecked(playing)
    }

    private fun selectGroupTab(group: Int) {
        binding.groupSelector.selectIndex = group
        for (i in 0 until binding.groupSelector.childCount) {
            binding.groupSelector.getChildAt(i).isSelected = i == group
        }
    }

    /** Clicks the pads of a group so that they are on (activate) or off. */
    fun clickGroupPads(group: Int, activate: Boolean) {
        for (i in group * 4 until group * 4 + 4) {
            val pad = getPad(i)
            if (isPadActive(i) != activate) pad.performClick()
        }
    }

    private fun isPadActive(index: Int): Boolean = Audio.getPatternTouchState(index)

    // ---- top bar: back, BPM, FX, pro mode ----

    private fun setupTopBar() {
        binding.backButton.setOnClickListener(MainControlClickListener(this, binding, 1))
        binding.bpmMinus.setOnClickListener { updateBpm(Audio.getBPMTime() - 1) }
        binding.bpmPlus.setOnClickListener { updateBpm(Audio.getBPMTime() + 1) }
        binding.fxButton.setOnClickListener(MainControlClickListener(this, binding, 0))
        // The effect tabs pick the effect the XY pad drives; the lock holds it on.
        val fxPanel = PanelViews(binding.fxSelector, binding.effectsPanel)
        val fxTabs = ClickHandler(0, fxPanel, this)
        binding.fxSelector.setOnClickListener(fxTabs)
        binding.fxLock.setOnClickListener(clicklisteners.ClickHandler(fxPanel, 1))
        fxTabs.onClick(binding.fxSelector)
        binding.proButton.isSelected = Audio.isProMode()
        binding.proBadge.isSelected = Audio.isProMode()
        binding.proButton.setOnClickListener(MainControlClickListener(this, binding, 2))
        binding.overlayButton.setOnClickListener { binding.overlay.root.visibility = View.GONE }
    }

    private fun updateBpm(bpm: Int) {
        val value = bpm.coerceIn(MIN_BPM, MAX_BPM)
        if (value != Audio.getBPMTime()) Audio.setBpmTimeAndNotify(value)
        binding.bpmText.text = getString(R.string.main_bpm_format, value)
    }

    /** The effects tip, once (until the tutorial is run again): a bubble under the FX button. */
    fun showTip() {
        if (isTutorial || AppPrefs.effectsPanelTipShown.value) return
        AppPrefs.effectsPanelTipShown.value = true
        val at = IntArray(2).also { binding.fxButton.getLocationInWindow(it) }
        val under = Point(at[0] + binding.fxButton.width / 2, at[1] + binding.fxButton.height)
        TutorialFrameLayout.showHint(binding.tutorialFrame, getString(R.string.main_fx_tip), under, Side.TOP)
    }

    /** The point under header tab [index], where hints on the header point. */
    fun tutorialAnchor(index: Int): Point {
        val tab = getButtonImage(index)
        val at = IntArray(2).also { tab.getLocationInWindow(it) }
        return Point(at[0] + tab.width / 2, at[1] + tab.height)
    }

    override fun onResume() {
        super.onResume()
        // A catalogue short of packs is loaded again, as the menu does.
        if ((PackCatalog.payload as Map<*, *>).size < 15) w0_2.v(this, Dispatchers.IO, MainSettingsCoroutine(this, null))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) w0_2.v(this, Dispatchers.Main, RefreshMainCoroutine(this, null))
    }

    // ---- recording ----

    private fun setupRecording() {
        binding.recordIcon.setOnClickListener(MainControlClickListener(this, binding, 4))
        binding.stopRecordIcon.setOnClickListener(MainControlClickListener(this, binding, 3))
        // At the 30-minute cap the timer (TimerTickRunnable) aborts: the recording stops as with stop.
        binding.recordTimer.abortAction = { MainControlClickListener(this, binding, 3).onClick(binding.stopRecordIcon) }
        binding.pauseButton.setOnClickListener {
            if (Audio.getRecordState()) {
                if (binding.pauseButton.isPaused) PauseResumeAction(binding, this).invoke()
                else PauseResumeAction(this, binding).invoke()
            }
        }
    }

    /** The pack name SaveAudioFileActivity files the recording under. */
    fun packForSave(): String = pack.name

    // ---- editor sheets ----

    private fun setupSheets() {
        // Each layout of the bottom bar puts the sheets on top of it and fits the open FX panel.
        binding.bottomBar.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            MainActivityCallback(0, this).invoke(v)
        }
        // The sheets are laid out after the bar: they are placed again once they have their height.
        CoroutineHelper.whenLaidOut(binding.secondSheet) { MainActivityCallback(0, this).invoke(binding.bottomBar) }
        binding.actionButton.setOnClickListener {
            if (Audio.getSelectedGroup() == 5) openVoiceEditor() else openPatternEditor()
        }
        binding.voiceButton.setOnClickListener { openVoiceEditor() }
        // The editors' play buttons: true plays the selected pattern's pad, false stops its group.
        val playSelected: (Boolean) -> Unit = { play -> MainActivityCallback(2, this).invoke(play) }
        binding.firstSheet.playButtonAction = playSelected
        binding.secondSheet.playButtonAction = playSelected
        // The 32 extra steps come after a rewarded ad (AdLoadingActivity; premium skips the ad).
        binding.firstSheet.onPlusClick = {
            expandAd.launch(
                Intent(this, AdLoadingActivity::class.java)
                    .putExtra("pack", pack.name)
                    .putExtra("pattern", Audio.getSelectedPattern())
            )
        }
        binding.secondSheet.onPlusClick = binding.firstSheet.onPlusClick
    }

    /** AdLoadingActivity's answer: RESULT_OK (rewarded or premium) extends the open sheet's grid by 32 steps. */
    private val expandAd = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            if (Audio.getSelectedGroup() == 5) binding.secondSheet.onExpandRewarded() else binding.firstSheet.onExpandRewarded()
        }
    }

    /** Opens the pattern editor on the selected pattern (the last pad touched). */
    private fun openPatternEditor() {
        val sheet = binding.firstSheet
        val index = Audio.getSelectedPattern().coerceIn(0, 19)
        val group = index / 4
        Audio.setSelectedGroup(group)
        Audio.setSelectedPattern(index)
        sheet.packName = pack.name
        val views = sheet.binding
        // Group 4 (shots) has its own grid.
        views.fxRecycler.visibility = if (group == 4) View.VISIBLE else View.GONE
        views.patternRecycler.visibility = if (group == 4) View.GONE else View.VISIBLE
        views.recyclerScroll.scrollParams = sheet.cellsMap.scrollParams
        views.patternGroup.setSelectIndex(index % 4)
        sheet.cellsMap.setPlusCellPremium(w0_2.q())
        sheet.applyPatternColors()
        sheet.updateSpeed()
        sheet.setPlayState(isPadActive(index))
        binding.secondSheet.collapseSheet()
        sheet.expand()
    }

    private fun openVoiceEditor() {
        val sheet = binding.secondSheet
        Audio.setSelectedGroup(5)
        Audio.setSelectedPattern(20)
        sheet.initialize()
        sheet.stopShowingRecord()
        sheet.updatePremiumState()
        binding.firstSheet.collapseSheet()
        sheet.expand()
    }

    // ---- tutorial: the step script of each level (app/ui TutorialStartAction, TutorialStepAction, ...) ----

    /** The bubble a later step of the script removes. */
    var sessionTracker: TutorialArrowView? = null

    /** The between-level popup last shown. */
    var tutorialPopup: TutorialScreen? = null

    /** Tablet/landscape layout (TutorialStepAction 20): the banner is flatter. */
    val isTablet: Boolean by lazy { TutorialStepAction(this, 20).invoke() as Boolean }

    /** A group tab: the script's bubbles point under it. */
    fun getButtonImage(index: Int): View = binding.groupSelector.getChildAt(index)

    /** TutorialTouchBlocker goes on once the pattern editor is open. */
    fun canProceed(): Boolean =
        binding.firstSheet.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED

    /**
     * Sets the current level's steps on the tutorial frame (again for each level: TutorialStepAction 26).
     * A frame step runs its action once drawn; a highlight waits for a tap on its view, a touch
     * blocker for the editor to open, a cell hint for a tap or hold on its cell.
     */
    @Suppress("UNCHECKED_CAST")
    fun startTutorial() {
        val frame = binding.tutorialFrame
        val sheet = binding.firstSheet
        val run = { action: () -> Any? -> TutorialStepFrame(frame, action) }
        val levelEnd = {
            AnalyticsLogger.logTutorialLevel(AppPrefs.tutorialLevel.value, applicationContext)
            continueTutorial()
        }
        val endLevel = run(levelEnd)
        sheet.setLongPressTipAction(TutorialPointFunction(0, this) as (Int, Int) -> TutorialArrowView)
        sheet.setLongPressedTipAction(TutorialPointFunction(2, this) as (Int, Int) -> TutorialArrowView)
        frame.setSteps(when (AppPrefs.tutorialLevel.value) {
            // Pads 4 and 8: a bubble, the countdown ring, the pad tapped on TAP!.
            0 -> listOf(
                run(TutorialStartAction(this, frame, 1)), HighlightTutorialStep(frame, getPad(4)),
                run(TutorialStepAction(this, 3)),
                run(TutorialStartAction(this, frame, 5)), HighlightTutorialStep(frame, getPad(8)),
                run(TutorialStepAction(this, 3)), endLevel)
            // The pattern editor: EDIT opens it, a cell is tapped.
            1 -> listOf(
                run(TutorialStepAction2(this, binding, sheet, frame, 0)), TutorialTouchBlocker(0L, this, true, frame),
                run(TutorialStepAction(this, 4)), run(TutorialStepAction2(this, binding, sheet, frame, 2)),
                PatternEditorSheet.createCellHint(sheet, frame, 0, 0, 200),
                run(SheetStepAction(sheet, this, 1)), run(TutorialStepAction2(this, binding, sheet, frame, 1)))
            // The editor again: a cell held (its tips from TutorialPointFunction).
            2 -> listOf(
                run(TutorialStepAction2(this, binding, sheet, frame, 3)), TutorialTouchBlocker(0L, this, true, frame),
                run(TutorialStepAction(this, 4)), PatternEditorSheet.createCellHint(sheet, frame, 0, 0, 32),
                run(TutorialStepAction2(this, binding, sheet, frame, 4)))
            // Effects, then recording.
            3 -> listOf(
                run(TutorialStartAction(this, frame, 2)), HighlightTutorialStep(frame, binding.optionsButton),
                run(TutorialStepAction(this, 14)),
                run(TutorialStartAction(this, frame, 3)), HighlightTutorialStep(frame, binding.toolButton),
                run(TutorialStepAction(this, 22)), run(TutorialStartAction(this, frame, 6)),
                // The level ends after a while of listening (DelayedTutorialCoroutine).
                run { lifecycleScope.launch { delayTutorial()(this); levelEnd() } })
            // All pads open; the group tabs.
            else -> listOf(
                run(TutorialStepAction(this, 19)),
                run(TutorialStartAction(this, frame, 0)), HighlightTutorialStep(frame, getButtonImage(0)),
                run(TutorialStepAction(this, 1)),
                run(TutorialStartAction(this, frame, 7)), HighlightTutorialStep(frame, getButtonImage(2)),
                run(TutorialStepAction(this, 1)), endLevel)
        })
    }

    /**
     * A level's end: the between-level popup. Next counts the level up and starts the next level's
     * steps, or ends the tutorial after the last (TutorialStepAction 26); skip ends it (27).
     */
    fun continueTutorial() {
        if (isFinishing) return
        // The next level starts with the editor and the FX panel closed (its script opens them again).
        binding.firstSheet.collapseSheet()
        if (binding.effects.visibility == View.VISIBLE) binding.fxButton.performClick()
        val level = AppPrefs.tutorialLevel.value
        tutorialPopup = TutorialScreen(
            this, if (level == 0) 2 else 3, minOf(100, (level + 1) * 20),
            TutorialStepAction(this, 26), TutorialStepAction(this, 27),
        ).also { it.showAt(Gravity.CENTER, binding.tutorialFrame) }
    }

    // ---- leaving ----

    /** Back during the tutorial: it is marked done and the screen closes. */
    fun skipTutorial() {
        AnalyticsLogger.trackEvent(applicationContext, AnalyticsEvent.app_tutorial_skipped)
        AppPrefs.tutorialRun.value = false
        isTutorial = false
        finish()
    }

    /**
     * Leaving for the menu. The exit ad is owed (shown by MenuActivity) unless premium, early in the
     * tutorial, or within 60 s of the last ad; it is skipped once 3 packs are opened while the
     * review has not been shown.
     */
    override fun finish() {
        if (!isFinishing && ::binding.isInitialized) {
            openedFromMain = true
            val earlyTutorial = isTutorial && System.currentTimeMillis() - tutorialStartTime < 80000L
            val reviewShown = AppPrefs.reviewShown.value || AppPrefs.openedPacks.value.size < 3
            val timeout = System.currentTimeMillis() - AppPrefs.lastShowTime.value > 60000L
            // Owed to the menu unless the back button already showed it (MainControlClickListener 1).
            exitAdPending = !isStarted && !w0_2.q() && !earlyTutorial && reviewShown && timeout
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing && ::binding.isInitialized) {
            binding.recordTimer.stopTimer(true)
            setJob(null)
            if (binding.banner.childCount > 0) mainBanner.destroy()
            if (Audio.getRecordState()) {
                Audio.stopSaving()
                File(filesDir, TMP_RECORD).delete()
            }
            Audio.stopVoiceRecord(true)
            Audio.shutdown()
        }
    }
}
