package com.calnebex.ralnovik.activities

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.content.Intent
import android.os.Bundle
import android.os.StatFs
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import androidx.lifecycle.lifecycleScope
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ralnovik.views.MainBinding
import app.ui.BackPressedCallback
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.data.Audio
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The launchpad screen of an opened pack: a grid of pads (groups 0-3 patterns, group 4 shots,
 * group 5 voices) played by the native engine, play/stop of the page, BPM, effects panel, pro mode,
 * recording to filesDir/tmp.mp3 (then SaveAudioFileActivity) and the pattern/voice editor sheets.
 * LoadingActivity opens the pack in the engine before starting it.
 */
class MainActivity : RalnoVikPackActivity() {

    companion object {
        /** Set when the screen was left with the exit ad shown or pending. */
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
    }

    lateinit var binding: MainBinding
    lateinit var pack: Pack

    /** The effect-4 access notice is shown once per screen (app.ui.ClickHandler). */
    var effectToastShown = false
    var tutorialShown = false
    var tutorialStartTime = 0L

    private var job: Job? = null
    private var timerJob: Job? = null
    private var recordSeconds = 0
    private var recordPaused = false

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
    }

    // ---- pads, groups, play/stop ----

    fun getPad(index: Int): PadView = binding.pads[index]

    fun padsView(): View = binding.rootFrame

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
        for (group in 0 until binding.groupSelector.childCount) {
            binding.groupSelector.getChildAt(group).setOnClickListener {
                // A group tab selects the group's first pattern (what EDIT then opens).
                Audio.setSelectedGroup(group)
                Audio.setSelectedPattern(group * 4)
                selectGroupTab(group)
            }
        }
        selectGroupTab(Audio.getSelectedGroup())
        binding.playLabel.setOnClickListener {
            if (binding.playLabel.isSelected) stopAll() else playPage()
        }
    }

    private fun updatePlayLabel() {
        val playing = binding.pads.indices.any { isPadActive(it) }
        binding.playLabel.setText(if (playing) R.string.tt_stop else R.string.tt_play)
        binding.playLabel.isSelected = playing
    }

    private fun selectGroupTab(group: Int) {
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

    /** Starts the first non-empty pattern of each of the four pattern groups. */
    private fun playPage() {
        for (group in 0 until 4) {
            for (i in group * 4 until group * 4 + 4) {
                if (!Audio.isPatternEmpty(i)) {
                    if (!isPadActive(i)) getPad(i).performClick()
                    break
                }
            }
        }
        if (!Audio.isActivePageEmpty()) {
            binding.playLabel.setText(R.string.tt_stop)
            binding.playLabel.isSelected = true
            AnalyticsLogger.trackEvent(
                applicationContext,
                if (isTutorial) AnalyticsEvent.tutorial_play_button_start else AnalyticsEvent.app_play_button_start
            )
        }
    }

    /** Stops every playing pad. */
    private fun stopAll() {
        binding.playLabel.setText(R.string.tt_play)
        binding.playLabel.isSelected = false
        for (i in binding.pads.indices) {
            if (isPadActive(i)) getPad(i).performClick()
        }
        AnalyticsLogger.trackEvent(
            applicationContext,
            if (isTutorial) AnalyticsEvent.tutorial_play_button_stop else AnalyticsEvent.app_play_button_stop
        )
    }

    // ---- top bar: back, BPM, FX, pro mode ----

    private fun setupTopBar() {
        binding.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.bpmMinus.setOnClickListener { updateBpm(Audio.getBPMTime() - 1) }
        binding.bpmPlus.setOnClickListener { updateBpm(Audio.getBPMTime() + 1) }
        binding.fxButton.setOnClickListener { toggleEffects() }
        // Effect type tabs (the last child is the hold toggle).
        for (i in 0 until binding.fxSelector.childCount - 1) {
            binding.fxSelector.getChildAt(i).setOnClickListener { selectEffect(i) }
        }
        binding.fxLock.setOnClickListener {
            binding.effectsPanel.lockEffect = !binding.effectsPanel.lockEffect
            binding.fxLock.isSelected = binding.effectsPanel.lockEffect
        }
        selectEffect(0)
        binding.proButton.isSelected = Audio.isProMode()
        binding.proBadge.isSelected = Audio.isProMode()
        binding.proButton.setOnClickListener { toggleProMode() }
        binding.overlayButton.setOnClickListener { binding.overlay.root.visibility = View.GONE }
    }

    private fun updateBpm(bpm: Int) {
        val value = bpm.coerceIn(MIN_BPM, MAX_BPM)
        if (value != Audio.getBPMTime()) Audio.setBpmTimeAndNotify(value)
        binding.bpmText.text = getString(R.string.main_bpm_format, value)
    }

    private fun toggleEffects() {
        val open = binding.effects.visibility != View.VISIBLE
        binding.effects.visibility = if (open) View.VISIBLE else View.GONE
        binding.fxButton.isSelected = open
        Audio.setEffectsState(open)
        // The knob follows the engine's filter once the panel has its size.
        if (open) binding.effectsPanel.post { binding.effectsPanel.syncWithFilter() }
        val event = when {
            isTutorial && open -> AnalyticsEvent.tutorial_fx_open
            isTutorial -> AnalyticsEvent.tutorial_fx_close
            open -> AnalyticsEvent.app_fx_open
            else -> AnalyticsEvent.app_fx_close
        }
        AnalyticsLogger.trackEvent(applicationContext, event)
        if (open && !AppPrefs.effectsPanelOpened.value) AppPrefs.effectsPanelOpened.value = true
        if (!open && !AppPrefs.effectsPanelClosed.value) AppPrefs.effectsPanelClosed.value = true
    }

    /** Picks the effect the XY pad drives, and tells the effect listeners. */
    private fun selectEffect(index: Int) {
        Audio.setEffectIndex(index)
        for (i in 0 until binding.fxSelector.childCount - 1) {
            binding.fxSelector.getChildAt(i).isSelected = i == index
        }
        for (listener in Audio.effectListeners) listener.run()
    }

    private fun toggleProMode() {
        val enable = !binding.proButton.isSelected
        Audio.setProMode(enable)
        binding.proButton.isSelected = enable
        binding.proBadge.isSelected = enable
        AnalyticsLogger.trackEvent(
            applicationContext,
            if (enable) AnalyticsEvent.pro_enabled else AnalyticsEvent.pro_disabled
        )
        if (enable && !AppPrefs.proTipShown.value) {
            Toast.makeText(this, R.string.tt_pro_mode, Toast.LENGTH_LONG).show()
            AppPrefs.proTipShown.value = true
        }
    }

    // ---- recording ----

    private fun setupRecording() {
        binding.recordButton.setOnClickListener {
            if (Audio.getRecordState()) stopRecording() else startRecording()
        }
        binding.pauseButton.setOnClickListener { if (recordPaused) resumeRecording() else pauseRecording() }
        showRecordState(false)
    }

    private fun showRecordState(recording: Boolean) {
        binding.stopRecordIcon.visibility = if (recording) View.VISIBLE else View.INVISIBLE
        binding.recordIcon.visibility = if (recording) View.INVISIBLE else View.VISIBLE
        binding.pauseButton.visibility = if (recording) View.VISIBLE else View.GONE
        binding.recordTimer.visibility = if (recording) View.VISIBLE else View.GONE
    }

    /** Records the mix to filesDir/tmp.mp3 when more than 10 MB are free. */
    private fun startRecording() {
        val freeMb = StatFs(filesDir.path).availableBytes / 1048576f
        if (freeMb <= 10f) {
            Toast.makeText(this, R.string.message_file_not_start_record, Toast.LENGTH_SHORT).show()
            return
        }
        if (Audio.getRecordState()) return
        if (Audio.startSaving(File(filesDir, TMP_RECORD).absolutePath)) {
            recordSeconds = 0
            recordPaused = false
            binding.pauseButton.setText(R.string.main_pause)
            showRecordState(true)
            startTimer()
            AnalyticsLogger.trackEvent(
                applicationContext,
                if (isTutorial) AnalyticsEvent.tutorial_record_start else AnalyticsEvent.app_record_start
            )
        } else {
            Toast.makeText(this, R.string.mesage_voice_record_not_started, Toast.LENGTH_SHORT).show()
            AnalyticsLogger.trackEvent(applicationContext, AnalyticsEvent.music_record_error)
        }
    }

    /** Ends the recording; a file over 1000 bytes goes to SaveAudioFileActivity, else it is dropped. */
    private fun stopRecording() {
        if (!Audio.getRecordState()) return
        showRecordState(false)
        // The engine's count of recorded seconds (the timer may lag behind it).
        recordSeconds = maxOf(recordSeconds, Audio.getRecordOffset().toInt())
        Audio.stopSaving()
        stopTimer()
        setJob(null)
        recordPaused = false
        AnalyticsLogger.trackEvent(
            applicationContext,
            if (isTutorial) AnalyticsEvent.tutorial_record_stop else AnalyticsEvent.app_record_stop
        )
        val file = File(filesDir, TMP_RECORD)
        if (file.length() > 1000L) {
            startActivity(
                Intent(this, SaveAudioFileActivity::class.java)
                    .putExtra("pack", packForSave())
                    .putExtra("duration", recordSeconds)
            )
        } else {
            Toast.makeText(applicationContext, R.string.message_file_not_record, Toast.LENGTH_SHORT).show()
            file.delete()
        }
    }

    private fun pauseRecording() {
        AnalyticsLogger.trackEvent(
            applicationContext,
            if (isTutorial) AnalyticsEvent.tutorial_pause_button_click else AnalyticsEvent.app_pause_button_click
        )
        recordPaused = true
        Audio.pauseSaving()
        stopTimer()
        binding.pauseButton.setText(R.string.main_resume)
        // The paused timer blinks until recording resumes.
        setJob(lifecycleScope.launch {
            while (isActive) {
                delay(500L)
                binding.recordTimer.alpha = if (binding.recordTimer.alpha < 1f) 1f else 0.3f
            }
        })
    }

    private fun resumeRecording() {
        recordPaused = false
        setJob(null)
        binding.recordTimer.alpha = 1f
        binding.pauseButton.setText(R.string.main_pause)
        Audio.resumeSaving()
        startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel()
        showSeconds(binding.recordTimer, recordSeconds)
        timerJob = lifecycleScope.launch {
            while (isActive) {
                delay(1000L)
                recordSeconds++
                showSeconds(binding.recordTimer, recordSeconds)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun showSeconds(view: TextView, seconds: Int) {
        view.text = getString(R.string.main_timer_format, seconds / 60, seconds % 60)
    }

    /** The pack name SaveAudioFileActivity files the recording under. */
    fun packForSave(): String = pack.name

    // ---- editor sheets ----

    private fun setupSheets() {
        binding.actionButton.setOnClickListener {
            if (Audio.getSelectedGroup() == 5) openVoiceEditor() else openPatternEditor()
        }
        binding.voiceButton.setOnClickListener { openVoiceEditor() }
        // The editors' play buttons switch the edited pattern's pad.
        val playSelected: (Boolean) -> Unit = { play ->
            val index = Audio.getSelectedPattern()
            if (index in binding.pads.indices && isPadActive(index) != play) getPad(index).performClick()
        }
        binding.firstSheet.playButtonAction = playSelected
        binding.secondSheet.playButtonAction = playSelected
        // The 32 extra steps need premium; without it the plus cell is locked.
        binding.firstSheet.onPlusClick = {
            if (w0_2.q()) binding.firstSheet.cellsMap.toggleDefaultLength()
            else Toast.makeText(this, R.string.main_expand_premium, Toast.LENGTH_SHORT).show()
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
        sheet.updateColors()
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
        binding.firstSheet.collapseSheet()
        sheet.expand()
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
     * tutorial, or within 60 s of the last ad; before the review or 3 opened packs it is skipped.
     */
    override fun finish() {
        if (!isFinishing && ::binding.isInitialized) {
            openedFromMain = true
            val earlyTutorial = isTutorial && System.currentTimeMillis() - tutorialStartTime < 80000L
            val reviewShown = AppPrefs.reviewShown.value || AppPrefs.openedPacks.value.size < 3
            val timeout = System.currentTimeMillis() - AppPrefs.lastShowTime.value > 60000L
            exitAdPending = !w0_2.q() && !earlyTutorial && reviewShown && timeout
            isStarted = exitAdPending
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing && ::binding.isInitialized) {
            stopTimer()
            setJob(null)
            if (Audio.getRecordState()) {
                Audio.stopSaving()
                File(filesDir, TMP_RECORD).delete()
            }
            Audio.stopVoiceRecord(true)
            Audio.shutdown()
        }
    }
}
