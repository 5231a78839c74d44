/*
 * Hosts the bottom-sheet editor for a voice pattern. The init block looks up every required child
 * view, throws if one is absent, bundles them into binding and wires touch, click and play
 * callbacks, many through helper classes that call back into the companion functions. Recording
 * runs through voicePlayListener: it checks the audio permission, starts a take via Audio,
 * animates the record button tint and starts a repeating timer job. showRecordButton undoes that
 * state when the take ends. Two lazily built popups hold per-slot record controls and per-voice
 * speed bars, and selectedLayout decides which slot's button and text the record methods change.
 */
package com.calnebex.ralnovik.components.bottomSheet

import app.ui.ActivityRunnable
import com.calnebex.ralnovik.activities.MainActivity
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.datastore.preferences.protobuf.w0_2
import androidx.core.graphics.ColorUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.components.recycler.scroll.RecyclerScroll
import com.calnebex.ralnovik.components.slider.VolumeRect
import com.calnebex.ralnovik.data.Audio
import com.calnebex.core.components.font.AppFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import com.calnebex.ralnovik.ViewLookup
import app.popup.AnchoredPopup
import app.ralnovik.ui2.TutorialArrowView
import app.editor.BaseSheetLayout
import helpers.CoroutineHelper
import app.ralnovik.views.PatternEditorViews
import app.editor.VoiceCellClickListener
import app.editor.VoicePlayAction
import app.editor.VoicePatternStateUpdate
import app.editor.VoiceRecordAction
import app.editor.VoiceRowUpdate
import app.editor.VoiceSheetClickListener
import app.editor.VoiceSheetCoroutine
import app.editor.SoundSpeedSeekListener
import app.ralnovik.ui2.TimerTickRunnable
import com.calnebex.ralnovik.components.TimerTextView

/**
 * Bottom-sheet for editing a voice pattern.
 */
class VoiceEditorSheet(context: Context, set: AttributeSet?) : BaseSheetLayout(context, set) {

    /**
     * Assigning a new job cancels the previous one first, so only one timer runs at a time;
     * assigning null, as showRecordButton does, just cancels the running timer.
     */
    private var timerJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }
    /** The slot timer's count (VoiceTimerUpdate shows it, then adds 1000). */
    @JvmField var voiceTimerMillis: Int = 0
    /**
     * Slot layout of the current or last recording. The active getters below look up their views
     * by tag inside it, so they return null until a slot has been chosen.
     */
    private var selectedLayout: SelectorLinearLayout? = null

    /**
     * Assigned once in init, after every required view has been found.
     */
    val binding: PatternEditorViews

    /**
     * The [PatternRecycler] owned by this sheet.
     */
    private val cellsMap: PatternRecycler get() = binding.patternRecycler

    /**
     * Invoked with false when a recording starts and with true when pattern playback starts.
     */
    @JvmField var playButtonAction: (Boolean) -> Unit = { }
    var onPlusClick: () -> Unit = { }
    val onExpandRewarded: () -> Unit = { cellsMap.expand() }
    /**
     * Receives the selector's current index when the grid reports a click on an empty cell.
     */
    var onEmptyCellClicked: (Int) -> Unit = { }

    /**
     * Resolved once at construction. It is used as the scroller foreground, as the colour filter
     * of both buttons, and as the tint of a record button whose selector is off index 0.
     */
    private val highlightColor: Int = context.getColor(R.color.g1)
    private val tintFrom: Int = context.getColor(R.color.color_primary_dark)
    private val tintTo: Int = context.getColor(R.color.color_primary)

    /**
     * Runs from 0 to 1 in 300 ms and back again, without end, while a take is recording. Each
     * frame tints the active record button between tintFrom and tintTo, so a value of 0.5 gives
     * the halfway mix. Only showRecordButton cancels it.
     */
    private val recordAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 300L
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            val recordButton = activeRecordButton
            if (recordButton != null) {
                recordButton.imageTintList =
                    ColorStateList.valueOf(ColorBlender.blend(it.animatedValue as Float, tintFrom, tintTo))
            }
        }
    }

    /**
     * Record popup; each voice slot's record button starts or stops a recording for that slot.
     */
    private val popupWindowRecord: AnchoredPopup by lazy {
        // Built on first use. The slot index counts only SelectorLinearLayout children, so other
        // views in the container do not shift the numbering; showRecordOptions and
        // stopShowingRecord count the same way.
        AnchoredPopup(context, R.layout.popup_record).also { popup ->
            val slots = popup.contentView.findViewById<ViewGroup>(R.id.popup_container)!!
            var index = 0
            for (child in slots.children) {
                if (child is SelectorLinearLayout) {
                    // A fresh copy per iteration, so each listener keeps its own slot number
                    // rather than the final counter value.
                    val slotIndex = index
                    val record = child.findViewWithTag<View>("recordButton")
                    record.setOnClickListener(VoiceCellClickListener(this, slotIndex, child))
                    // The slot's timer text aborts the take at 30:00 as the record button's second press does.
                    child.findViewWithTag<TimerTextView>("recordText").abortAction = { record.performClick() }
                    val play = child.findViewWithTag<PlayableButton>("playButton")
                    play.playAction = VoiceRecordAction(this, slotIndex, play, child, play) as () -> Unit
                    index++
                }
            }
        }
    }
    /**
     * Built on first use, which happens when updateSpeedOptions runs or the speed popup is first
     * shown.
     */
    private val popupWindowSpeed: AnchoredPopup by lazy { AnchoredPopup(context, R.layout.popup_speed).also { joinSpeedBars(it) } }

    /** Each voice's speed bar, counted across the rows in layout order, sets that voice's speed. */
    private fun joinSpeedBars(popup: AnchoredPopup) {
        val rows = popup.contentView.findViewById<LinearLayout>(R.id.speed_layout)!!
        // One counter runs across every row, so two rows of two bars give the bars voices 0, 1, 2
        // and 3.
        var i = 0
        for (child in rows.children) {
            if (child is LinearLayout) {
                for (item in child.children) {
                    if (item is SeekBar) item.setOnSeekBarChangeListener(SoundSpeedSeekListener(item, i++, this, 1))
                }
            }
        }
    }

    /** Active slot's play button — the selected record layout's `playButton`. */
    private val activePlayButton: PlayableButton? get() = selectedLayout?.findViewWithTag("playButton")
    /**
     * Like activePlayButton, these are null while no slot is selected, so callers use safe calls.
     */
    private val activeRecordButton: ImageButton? get() = selectedLayout?.findViewWithTag("recordButton")
    private val activeRecordText: TextView? get() = selectedLayout?.findViewWithTag("recordText")

    /**
     * Any missing view throws a NullPointerException naming the resource, so a layout without a
     * required view fails at construction rather than on first use.
     */
    init {
        val root = layout
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val cellsRecycler = ViewLookup.find(R.id.cellsRecycler, root) as PatternRecycler? ?: missingView(R.id.cellsRecycler)
        val expandPattern = ViewLookup.find(R.id.expand_pattern, root) ?: missingView(R.id.expand_pattern)
        val selectorLayout = ViewLookup.find(R.id.selector_layout, root) as SelectorLinearLayout? ?: missingView(R.id.selector_layout)
        val playButton = ViewLookup.find(R.id.playButton, root) as PlayableButton? ?: missingView(R.id.playButton)
        val playLayout = ViewLookup.find(R.id.play_layout, root) as LinearLayout? ?: missingView(R.id.play_layout)
        val titleView = ViewLookup.find(R.id.titleView, root) as AppFontTextView? ?: missingView(R.id.titleView)
        val recordButton = ViewLookup.find(R.id.record_button, root) as ImageButton? ?: missingView(R.id.record_button)
        val recordLayout = ViewLookup.find(R.id.record_layout, root) as LinearLayout? ?: missingView(R.id.record_layout)
        // Checked for presence only; record_text, speed_button and speed_text are not kept in
        // binding.
        ViewLookup.find(R.id.record_text, root) as AppFontTextView? ?: missingView(R.id.record_text)
        val scroller = ViewLookup.find(R.id.scroller, root) as RecyclerScroll? ?: missingView(R.id.scroller)
        ViewLookup.find(R.id.speed_button, root) as ImageButton? ?: missingView(R.id.speed_button)
        val speedLayout = ViewLookup.find(R.id.speed_layout, root) as LinearLayout? ?: missingView(R.id.speed_layout)
        ViewLookup.find(R.id.speed_text, root) as AppFontTextView? ?: missingView(R.id.speed_text)
        val volumeRect = ViewLookup.find(R.id.volume_rect, root) as VolumeRect? ?: missingView(R.id.volume_rect)

        binding = PatternEditorViews(
            cellsRecycler, expandPattern, selectorLayout, playButton, playLayout,
            titleView, recordButton, recordLayout, scroller, speedLayout, volumeRect
        )

        // All three share changeDraggingState, so touches on the volume bar, the grid and the
        // scroller report dragging the same way.
        volumeRect.onTouchAction = changeDraggingState
        cellsRecycler.onTouchAction = changeDraggingState
        scroller.onTouchAction = changeDraggingState

        scroller.setForegroundColor(highlightColor)
        // The scroller reads the grid's own scroll params, so both work from one scroll state.
        scroller.scrollParams = cellsMap.scrollParams
        recordButton.setColorFilter(highlightColor)
        playButton.setColorFilter(highlightColor)
        // Reads the selector index at click time, not at setup.
        cellsMap.onEmptyCellClicked = { onEmptyCellClicked(binding.selectorLayout.selectIndex) }
        volumeRect.setMaxValue(200)
        // Toggles the selector: from index 0 it selects 1, and from any other index it selects 0.
        selectorLayout.setOnClickListener {
            setSelectorIndex(if (binding.selectorLayout.selectIndex == 0) 1 else 0)
        }
        recordLayout.setOnClickListener(VoiceSheetClickListener(this, 0))
        speedLayout.setOnClickListener(VoiceSheetClickListener(this, 1))
        // Lets a tap anywhere on the play row act as a press of the play button.
        playLayout.setOnClickListener { binding.playButton.performClick() }
        playButton.playAction = VoicePlayAction(this, binding, playButton, 0) as () -> Unit
        playButton.stopAction = VoicePlayAction(this, binding, playButton, 1) as () -> Unit

        // Both callback methods are empty; the behaviour is stored in bottomSheetBehavior.
        val behavior = BottomSheetBehavior.from(layout)
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        bottomSheetBehavior = behavior
    }

    /**
     * Starts a recording for the voice slot at [index], or stops the one in progress.
     */
    private fun voicePlayListener(index: Int, pos: View) {
        // Runs first, so other slots stop playing even when this press only stops a take.
        showRecordOptions(index)
        val audio = Audio
        audio.stopVoice()

        // A press while any take is recording stops it and returns, without selecting this slot.
        if (audio.isVoiceRecording()) {
            audio.stopVoiceRecord(false)
            return
        }
        // Playback is switched off and this slot becomes the selected layout before the permission
        // check, so both happen even when permission is then requested.
        setPlayState(false)
        selectedLayout = pos as SelectorLinearLayout
        // Without the permission it requests it and returns. Nothing here resumes the take
        // afterwards, so the user must press again once permission is granted.
        for (voiceRecordPermission in setOf("android.permission.RECORD_AUDIO")) {
            if (ContextCompat.checkSelfPermission(context, voiceRecordPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context as Activity, arrayOf("android.permission.RECORD_AUDIO"), 114)
                return
            }
        }
        // The end callback launches VoiceRowUpdate on the main dispatcher, so the row's view work
        // runs there whichever thread invokes the callback.
        val success = audio.startVoiceRecord(index) { CoroutineHelper.launch(this, Dispatchers.Main, VoiceRowUpdate(this, index, null)) }
        if (success) {
            playButtonAction.invoke(false)
            activeRecordButton?.setImageResource(R.drawable.ic_record)
            recordAnimator.start()
            activePlayButton?.visibility = View.GONE
            // The count restarts from zero for every new take.
            voiceTimerMillis = 0

            // Each second VoiceTimerUpdate shows the count and adds 1000 ms.
            val tick: suspend CoroutineScope.() -> Unit = { VoiceSheetCoroutine(this@VoiceEditorSheet) }
            // Assigning through the setter cancels any earlier timer before the new repeating job,
            // launched with 0 and 1000 ms, takes its place.
            timerJob = CoroutineHelper.launchRepeating(this, tick, Dispatchers.Main, 0L, 1000L)
        } else {
            // On failure the slot controls are restored at once through showRecordButton.
            Toast.makeText(context, context.getString(R.string.recording_error), Toast.LENGTH_SHORT).show()
            showRecordButton(index)
        }

        // Checked after either outcome. The toast appears only when the premium check is false and
        // Audio's patterns-touch state is true.
        if (!w0_2.q() && audio.getPatternsTouchState())
            Toast.makeText(context, context.getString(R.string.check_pl_version), Toast.LENGTH_SHORT).show()
    }

    /**
     * Reached through startPlaying. A non-empty active pattern starts playback and retitles the
     * sheet; an empty one unchecks the button instead.
     */
    private fun applyPatternControlsAction(button: PlayableButton) {
        val audio = Audio

        if (!audio.isActivePatternEmpty()) {
            val patternsTouchState = audio.getPatternsTouchState()
            playButtonAction.invoke(true)
            binding.titleView.text = button.resources.getString(R.string.iterate)

            // Only when the touch state is false is the pattern iteration taken from the grid's
            // scroll params.
            if (!patternsTouchState)
                audio.setActivePatternIteration(cellsMap.scrollParams.iteration().toFloat())
            return
        }
        button.animateChecked(false)
    }

    /**
     * Restores the record controls after a recording for [index] has ended.
     */
    fun showRecordButton(index: Int) {
        // Cancelling stops the tint loop at whatever colour it reached;
        // updateSelectButtonForSelectedLayoutState then sets the final tint.
        recordAnimator.cancel()
        activeRecordButton?.setImageResource(R.drawable.ic_microphone2)
        updateSelectButtonForSelectedLayoutState(activeRecordButton, selectedLayout)
        stopShowingRecord()
        // Setting null cancels the timer job through the setter.
        timerJob = null
        // A missing recording shows a toast. Otherwise, and only when the context is a
        // MainActivity, ActivityRunnable runs with the slot index and 0.
        if (!Audio.isVoiceRecordExists(index)) {
            Toast.makeText(context, context.getString(R.string.voice_not_recorded), Toast.LENGTH_SHORT).show()
        } else (context as? MainActivity)?.let { ActivityRunnable(it, index, 0).run() }
    }

    /**
     * Stops playback in every voice slot except the one at [index].
     */
    fun showRecordOptions(index: Int) {
        val container = popupWindowRecord.contentView.findViewById<ViewGroup>(R.id.popup_container)!!
        var slotIndex = 0
        for (child in container.children) {
            if (child is SelectorLinearLayout) {
                val playButton = child.findViewWithTag<PlayableButton>("playButton")
                // Only checked buttons are unchecked, and the slot at index is left alone.
                if (slotIndex != index && playButton.isChecked) playButton.animateChecked(false)
                slotIndex++
            }
        }
    }

    /**
     * Copies onPlusClick into the grid, so set that callback before calling this. The grid is told
     * to select 0 and 5, the same values as DEFAULT_INDEX and defaultGroup.
     */
    fun initialize() {
        val audio = Audio
        val selectedPatternState = audio.selectedPatternState
        binding.volumeRect.offset = audio.activePatternVolume
        binding.playButton.animateChecked(selectedPatternState)
        cellsMap.onPlusClick = onPlusClick
        // The plus cell is marked premium exactly when the premium check returns false.
        cellsMap.setPlusCellPremium(!DeviceChecks.isPremium())
        cellsMap.selectPattern(0, 5)
        binding.titleView.text = resources.getString(if (selectedPatternState) R.string.iterate else R.string.edit_pattern)
    }

    /** The record button is only usable while the slot's selector is on its first index. */
    fun updateSelectButtonForSelectedLayoutState(button: ImageButton?, layout: SelectorLinearLayout?) {
        // A null layout leaves the button unchanged. Selector index 0 gives a black, enabled,
        // clickable button; any other index gives a highlight-tinted button that is neither.
        if (layout != null) {
            button?.imageTintList = ColorStateList.valueOf(if (layout.selectIndex == 0) Color.BLACK else highlightColor)
            button?.isEnabled = layout.selectIndex == 0
            button?.isClickable = layout.selectIndex == 0
        }
    }

    /**
     * Applies the same rule as updateSelectButtonForSelectedLayoutState, but to a button that
     * cannot be null.
     */
    fun updateSelectButton(button: ImageButton, layout: SelectorLinearLayout?) {
        if (layout != null) {
            button.imageTintList = ColorStateList.valueOf(if (layout.selectIndex == 0) Color.BLACK else highlightColor)
            button.isEnabled = layout.selectIndex == 0
            button.isClickable = layout.selectIndex == 0
        }
    }

    /**
     * Resets every slot's play button and label according to whether a recording exists. For
     * example, slot 1 with no recording shows "REC B" and hides its play button.
     */
    fun stopShowingRecord() {
        val container = popupWindowRecord.contentView.findViewById<ViewGroup>(R.id.popup_container)!!
        var index = 0
        for (child in container.children) {
            // Each record slot in the pop-up has `playButton` and `recordText` controls found by tag.
            if (child is SelectorLinearLayout) {
                val recordText = child.findViewWithTag<TextView>("recordText")
                val recordPlayButton = child.findViewWithTag<PlayableButton>("playButton")
                applyRecordTextAndPlayState(index, recordPlayButton, recordText)
                index++
            }
        }
    }

    fun updatePremiumState() {
        cellsMap.setPlusCellPremium(!DeviceChecks.isPremium())
        updateSpeedOptions()
    }

    /** Dims every speed option but the first one unless premium is active. */
    fun updateSpeedOptions() {
        val group: ViewGroup = popupWindowSpeed.contentView.findViewById<LinearLayout>(R.id.speed_layout)!!
        var index = 0
        for (child in group.children) {
            if (child is LinearLayout) {
                // The first LinearLayout row stays fully opaque. Later rows get alpha 0.6 without
                // premium and 1.0 with it.
                if (index > 0) {
                    if (!DeviceChecks.isPremium()) {
                        child.alpha = 0.6f
                    } else {
                        child.alpha = 1.0f
                    }
                } else {
                    child.alpha = 1.0f
                }
                index++
            }
        }
    }

    fun setLongPressTipAction(action: (Int, Int) -> TutorialArrowView) {
        cellsMap.onLongPressTip = action
    }

    fun setLongPressedTipAction(action: (Int, Int) -> TutorialArrowView) {
        cellsMap.onLongPressedTip = action
    }

    /**
     * Launches the update on the main dispatcher, so it may run after this call returns.
     */
    fun setPlayState(state: Boolean) {
        CoroutineHelper.launch(this, Dispatchers.Main, VoicePatternStateUpdate(binding, state, this, null))
    }

    fun setSelectorIndex(index: Int) {
        // Does nothing when the index already matches. The write happens inside a coroutine, so it
        // can land after this call returns.
        if (binding.selectorLayout.selectIndex != index) {
            CoroutineHelper.launch(this) {
                binding.selectorLayout.selectIndex = index
            }
        }
    }

    fun setVoiceTimer(value: Int) {
        // value is in ms; the slot's TimerTextView tick shows mm:ss and aborts the take from minute 30.
        val recordText = activeRecordText
        // Worked example: 125000 ms gives minute 2 (125000 / 60000) and second 5 (125 % 60). The
        // minute value wraps at 60.
        if (recordText is TimerTextView) TimerTickRunnable(recordText, value / 60000 % 60, value / 1000 % 60).run()
    }

    companion object {
        /**
         * Same values that initialize passes to selectPattern.
         */
        const val DEFAULT_INDEX = 0
        const val defaultGroup = 5

        /** The joined click classes of the sheet (app/editor/Voice*) call back here. */
        @JvmStatic fun onVoiceCellClick(sheet: VoiceEditorSheet, index: Int, root: View) = sheet.voicePlayListener(index, root)
        @JvmStatic fun onPrimaryClick(sheet: VoiceEditorSheet, v: View) = sheet.popupWindowRecord.showAt(Gravity.END or Gravity.BOTTOM, v)
        @JvmStatic fun onSecondaryClick(sheet: VoiceEditorSheet, v: View) = sheet.popupWindowSpeed.showAt(Gravity.BOTTOM, v)
        @JvmStatic fun startPlaying(sheet: VoiceEditorSheet, binding: PatternEditorViews, button: PlayableButton) = sheet.applyPatternControlsAction(button)
        @JvmStatic fun cellsMapOf(sheet: VoiceEditorSheet): PatternRecycler = sheet.cellsMap

        @JvmStatic
        fun applyRecordTextAndPlayState(index: Int, playButton: PlayableButton, recordText: TextView) {
            if (Audio.isVoiceRecordExists(index)) {
                playButton.visibility = View.VISIBLE
                // A visible play button is also reset to unchecked, so a slot never shows as
                // playing after a refresh.
                if (playButton.isChecked) playButton.animateChecked(false)
                recordText.text = "ABCD"[index].toString()
                return
            }
            playButton.visibility = View.GONE
            recordText.text = "REC " + "ABCD"[index]
        }
    }

    /** Re-reads the voice slots and the grid (voice popup closed, settings changed). */
    fun refreshVoices() {
        stopShowingRecord()
        cellsMap.refresh()
    }

    /**
     * Alias of refreshVoices.
     */
    fun refreshVoice() = refreshVoices()

    /** VoiceRowUpdate: a take has ended (engine callback), the slot row is restored on the main thread. */
    fun updateVoiceRow(index: Int) = showRecordButton(index)

    /** VoiceRecordAction: the slot whose play button was pressed (stops playback elsewhere). */
    fun selectVoice(index: Int) = showRecordOptions(index)
    /**
     * Exposes selectedLayout, so outside code can change which slot the active getters and the
     * record methods use.
     */
    var activeSelector: SelectorLinearLayout?
        get() = selectedLayout
        set(value) { selectedLayout = value }

    /**
     * Redraws the pattern grid.
     */
    fun refreshPattern() = cellsMap.refresh()

    /** The voice sheet keeps its own colours: a new selection redraws the grid (VoicePatternSelectUpdate). */
    fun applyPatternColors() = refreshPattern()
}

/** Premium state of the voice sheet (the slot timer text is the slot's TimerTextView tick). */
private object DeviceChecks {
    /**
     * Returns the same check that voicePlayListener calls directly before its version toast.
     */
    fun isPremium(): Boolean = w0_2.q()
}

/**
 * Wraps ColorUtils.blendARGB with the fraction as the first argument, the form the record animator
 * uses.
 */
private object ColorBlender {
    /** fraction 0 gives from, 1 gives to. */
    fun blend(fraction: Float, from: Int, to: Int): Int = ColorUtils.blendARGB(from, to, fraction)
}
