/*
 * Builds the pattern editor bottom sheet. It binds its views by id, wires touch, click and play
 * handlers to them, and recolors the grid, volume slider, play controls and settings and speed
 * popups to match the page and group that Audio reports as selected. Audio.selectedGroup also
 * decides which of two grids is live: group 4 uses the FX grid, and every other group uses the
 * pattern grid. Methods read the selection at call time, so the selection must change before
 * applyPatternColors, updateSpeed or refreshPattern is called. The pack, colour tables and popups
 * are built lazily on first use, and a sheet callback clears drag state when the sheet is hidden.
 */
package com.calnebex.ralnovik.components.bottomSheet

import actions.EmptyAction
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.datastore.preferences.protobuf.w0_2

import clicklisteners.ClickHandler as ClickAction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.SettingSeekBar
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.components.recycler.scroll.RecyclerScroll
import com.calnebex.ralnovik.components.slider.VolumeRect
import com.calnebex.ralnovik.data.Audio
import com.calnebex.ralnovik.data.NetMemory
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontTextView
import helpers.CoroutineHelper
import databinding.PatternEditorBinding
import app.editor.BaseSheetLayout
import app.editor.PatternPlayAction
import app.editor.PatternSelectUpdate

import app.editor.PatternSheetClickListener
import app.editor.PatternSheetSupplier
import app.editor.PatternStateUpdate
import app.editor.SheetLambda
import app.editor.SoundSpeedSeekListener
import pattern.editor.TutorialCellHint
import callbacks.DispatchLambda
import app.ui.ClickHandler
import app.popup.AnchoredPopup
import app.ralnovik.ui2.TutorialArrowView
import com.calnebex.ralnovik.ViewLookup

/**
 * Property initializers and init blocks run top to bottom. So binding is assigned before the lazy
 * fields are declared, and the second init block can use both binding and the base class's layout.
 */
class PatternEditorSheet(
    context: Context,
    attrs: AttributeSet?
) : BaseSheetLayout(context, attrs) {

    var tutorial = false

    val binding: PatternEditorBinding

    init {
        val root = layout
        root as LinearLayout
        // Looks up the bound views; the id of the first missing one ends up in the exception.
        var missingId = 2131362042
        // Each lookup returns null from run as soon as a view is absent, leaving missingId on the
        // id that failed.
        val found: PatternEditorBinding? = run {
            val handle = ViewLookup.find(2131362042, root) as View? ?: return@run null
            missingId = 2131362105
            val fxRecycler = ViewLookup.find(2131362105, root) as PatternRecycler? ?: return@run null
            missingId = 2131362351
            val patternRecycler = ViewLookup.find(2131362351, root) as PatternRecycler? ?: return@run null
            missingId = 2131362352
            val patternGroup = ViewLookup.find(2131362352, root) as SelectorLinearLayout? ?: return@run null
            missingId = 2131362360
            val playButton = ViewLookup.find(2131362360, root) as PlayableButton? ?: return@run null
            missingId = 2131362361
            val playLayout = ViewLookup.find(2131362361, root) as LinearLayout? ?: return@run null
            missingId = 2131362362
            val playText = ViewLookup.find(2131362362, root) as AppFontTextView? ?: return@run null
            missingId = 2131362398
            val recyclerScroll = ViewLookup.find(2131362398, root) as RecyclerScroll? ?: return@run null
            missingId = 2131362454
            val settingsIcon = ViewLookup.find(2131362454, root) as ImageButton? ?: return@run null
            missingId = 2131362455
            val settingsButton = ViewLookup.find(2131362455, root) as LinearLayout? ?: return@run null
            missingId = 2131362456
            val settingsText = ViewLookup.find(2131362456, root) as AppFontTextView? ?: return@run null
            missingId = 2131362616
            val volume = ViewLookup.find(2131362616, root) as VolumeRect? ?: return@run null
            PatternEditorBinding(
                handle,
                fxRecycler,
                patternRecycler,
                patternGroup,
                playButton,
                playLayout,
                playText,
                recyclerScroll,
                settingsIcon,
                settingsButton,
                settingsText,
                volume
            )
        }
        // A missing view surfaces here as a NullPointerException whose message carries the
        // resource name of the first absent id, not as a later failed cast.
        binding = found
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    /**
     * Starts as a no-op; removePattern calls it with false before clearing the grid.
     */
    var playButtonAction: (Boolean) -> Unit = { }

    var packName = "Secret"

    // Pack, colours and popups are created on first use.
    private val packLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 4))

    private val patternColorsLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 5))

    private val padColorsLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 6))

    /**
     * Indexed by Audio.selectedGroup in applyPatternColors, so valid groups are 0 to 4, with 4
     * naming the FX track.
     */
    private val trackNames = arrayOf("Beat", "Bass", "Lead", "Synth", "FX")

    private val popupPatternSpeedLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 7))

    private val popupShotSpeedLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 0))

    private val popupPatternSettingsLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 1))

    private val popupShotSettingsLazy: Lazy<Any?> = lazy(PatternSheetSupplier(this, 2))

    var onPlusClick: () -> Unit = EmptyAction(14)

    val onExpandRewarded: () -> Any? = PatternSheetSupplier(this, 3)

    init {
        // All four touch-driven views report to the same changeDraggingState handler, so a drag in
        // any of them goes through one place.
        binding.fxRecycler.onTouchAction = changeDraggingState
        binding.patternRecycler.onTouchAction = changeDraggingState
        binding.volume.onTouchAction = changeDraggingState
        binding.recyclerScroll.onTouchAction = changeDraggingState
        // Sets the volume slider's maximum to 200.
        binding.volume.setMaxValue(200)

        binding.patternGroup.setOnClickListener(
            ClickHandler(
                2,
                binding,
                this
            )
        )

        binding.settingsButton.setOnClickListener(
            ClickAction(
                this,
                11
            )
        )

        binding.playLayout.setOnClickListener(
            ClickAction(
                binding,
                12
            )
        )

        // The button gets separate start and stop actions, which share the sheet and binding and
        // differ only by the selector 0 or 1.
        binding.playButton.apply {
            playAction = (
                PatternPlayAction(
                    this@PatternEditorSheet,
                    binding,
                    this,
                    0
                )
            )
            stopAction = (
                PatternPlayAction(
                    this@PatternEditorSheet,
                    binding,
                    this,
                    1
                )
            )
        }

        // BottomSheetBehavior.from throws IllegalArgumentException unless layout's layout params
        // carry a BottomSheetBehavior, so the sheet must sit in a CoordinatorLayout with that
        // behavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(layout)
        val callback = SheetCallback(this)

        bottomSheetBehavior.addBottomSheetCallback(callback)

        this.bottomSheetBehavior = bottomSheetBehavior
    }

    private val pack: Pack
        get() = packLazy.value as Pack

    private val padColors: IntArray
        get() = padColorsLazy.value as IntArray

    private val patternColors: IntArray
        get() = patternColorsLazy.value as IntArray

    private val popupPatternSettings: AnchoredPopup
        get() = popupPatternSettingsLazy.value as AnchoredPopup

    private val popupPatternSpeed: AnchoredPopup
        get() = popupPatternSpeedLazy.value as AnchoredPopup

    private val popupShotSettings: AnchoredPopup
        get() = popupShotSettingsLazy.value as AnchoredPopup

    private val popupShotSpeed: AnchoredPopup
        get() = popupShotSpeedLazy.value as AnchoredPopup

    /**
     * Resolved on every access, so code that keeps the result across a group change may act on the
     * grid that is no longer shown.
     */
    val cellsMap: PatternRecycler
        get() = if (Audio.selectedGroup == 4) {
            binding.fxRecycler
        } else {
            binding.patternRecycler
        }

    /**
     * Recolors only the pattern speed popup. The title gets the colour, and each row LinearLayout
     * is assumed to hold a label at child 0 and a SettingSeekBar at child 1, whose thumb is
     * tinted.
     */
    private fun setSpeedColor(color: Int) {
        val linear = popupPatternSpeed.contentView.findViewById<LinearLayout>(R.id.setting_linear)!!

        linear.findViewById<TextView>(R.id.speed_title)!!.setTextColor(color)

        for (child in linear.children) {
            if (child is LinearLayout) {
                (child.getChildAt(0) as TextView).setTextColor(color)
                (child.getChildAt(1) as SettingSeekBar).thumbTintList = ColorStateList.valueOf(color)
            }
        }
    }

    /**
     * Playback is stopped first, then the grid is cleared, the active pattern is removed from
     * Audio, and the grid is redrawn from the updated state before the project is saved.
     */
    fun removePattern() {
        playButtonAction(false)
        cellsMap.clear()
        Audio.removeActivePattern()
        cellsMap.refresh()
        NetMemory.INSTANCE.saveProject()
    }

    /**
     * Builds one of the settings popups. The linear, reset and ghost rows are looked up with
     * nullable finds, so a layout lacking a row simply skips its listener, and each row's listener
     * gets selector 0, 1 or 2.
     */
    fun createSettingsPopup(layoutId: Int): AnchoredPopup {
        val popup = AnchoredPopup(context, layoutId, 2131231310)

        val linear = popup.contentView.findViewById<LinearLayout>(R.id.setting_linear)
        val reset = popup.contentView.findViewById<LinearLayout>(R.id.setting_reset)
        val ghost = popup.contentView.findViewById<LinearLayout>(R.id.setting_ghost)

        linear?.setOnClickListener(
            PatternSheetClickListener(
                this,
                popup,
                0
            )
        )
        reset?.setOnClickListener(
            PatternSheetClickListener(
                this,
                popup,
                1
            )
        )
        ghost?.setOnClickListener(
            PatternSheetClickListener(
                this,
                popup,
                2
            )
        )

        return popup
    }

    /**
     * Seek bars are numbered in layout order across all row LinearLayouts and given that number as
     * their speed index. updateSpeed numbers rows instead of bars, so the two agree only while
     * each row holds exactly one SeekBar.
     */
    fun createSpeedPopup(layoutId: Int): AnchoredPopup {
        val popup = AnchoredPopup(context, layoutId, 2131231310)

        val linear = popup.contentView.findViewById<LinearLayout>(R.id.setting_linear)!!
        var i = 0

        for (child in linear.children) {
            if (child is LinearLayout) {
                for (item in child.children) {
                    if (item is SeekBar) {
                        item.setOnSeekBarChangeListener(
                            SoundSpeedSeekListener(
                                item,
                                i,
                                this,
                                0
                            )
                        )
                        i++
                    }
                }
            }
        }

        popup.onShow = null
        // The popup's dismiss hook wraps the sheet's dispatch lambda with selector 18.
        popup.onDismiss = SheetLambda(6, popup, DispatchLambda(this, 18))
        return popup
    }

    /**
     * Does nothing while selectedGroup is below 0. Otherwise the colour tables are indexed by
     * selectedPage * 4 + selectedGroup: page 1 and group 2 give index 6, so both tables must cover
     * every page and group combination.
     */
    fun applyPatternColors() {
        // Takes the pattern within the group: selectedPattern 6 gives 2.
        val pattern = Audio.selectedPattern % 4
        val selectedPage = Audio.selectedPage
        val selectedGroup = Audio.selectedGroup
        if (selectedGroup > -1) {
            val selectedPatternState = Audio.selectedPatternState
            val colors = patternColors
            val colorIndex = selectedPage * 4 + selectedGroup
            val patternColor = colors[colorIndex]
            val padColor = padColors[colorIndex]

            binding.patternGroup.setColor(patternColor)
            cellsMap.setPattern(pattern, selectedGroup)
            // Reassigned on each call because the live grid can switch between the two grids.
            cellsMap.onPlusClick = onPlusClick

            binding.volume.apply {
                setBackgroundColor(padColor)
                setStrokeColor(patternColor)
                setTextColor(patternColor)
                offset = Audio.activePatternVolume
            }
            binding.recyclerScroll.setForegroundColor(patternColor)

            for (child in binding.patternGroup.children) {
                if (child is TextView) {
                    // Each label must contain a space. "Beat 3" splits into "Beat" and "3", and
                    // with group 1 it becomes "Bass 3"; a label with no space makes parts[1]
                    // throw.
                    val parts = child.text.split(" ")
                    child.text = trackNames[selectedGroup] + " " + parts[1]
                }
            }

            binding.settingsText.setTextColor(patternColor)
            binding.settingsIcon.setColorFilter(patternColor)

            // Only the enabled state is listed, so every ripple below uses the pattern colour when
            // enabled.
            val colorList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(patternColor))

            // All three settings rows are recolored the same way, and they use !! here, so the
            // pattern settings layout must contain all three rows.
            val linear = popupPatternSettings.contentView.findViewById<LinearLayout>(R.id.setting_linear)!!
            val linearIcon = linear.getChildAt(0) as View
            (linear.getChildAt(1) as TextView).setTextColor(patternColor)
            (linearIcon.background as Drawable).setColorFilter(PorterDuffColorFilter(patternColor, PorterDuff.Mode.SRC_ATOP))
            (linear.background as RippleDrawable).setColor(colorList)

            val reset = popupPatternSettings.contentView.findViewById<LinearLayout>(R.id.setting_reset)!!
            val resetIcon = reset.getChildAt(0) as View
            (reset.getChildAt(1) as TextView).setTextColor(patternColor)
            (resetIcon.background as Drawable).setColorFilter(PorterDuffColorFilter(patternColor, PorterDuff.Mode.SRC_ATOP))
            (reset.background as RippleDrawable).setColor(colorList)

            val ghost = popupPatternSettings.contentView.findViewById<LinearLayout>(R.id.setting_ghost)!!
            val ghostIcon = ghost.getChildAt(0) as View
            (ghost.getChildAt(1) as TextView).setTextColor(patternColor)
            (ghostIcon.background as Drawable).setColorFilter(PorterDuffColorFilter(patternColor, PorterDuff.Mode.SRC_ATOP))
            (ghost.background as RippleDrawable).setColor(colorList)

            (binding.settingsButton.background as RippleDrawable).setColor(colorList)

            // The shots group skips this, because setSpeedColor only touches the pattern speed
            // popup.
            if (selectedGroup < 4) {
                setSpeedColor(patternColor)
            }

            binding.playButton.apply {
                setColorFilter(patternColor)
                animateChecked(selectedPatternState)
            }

            binding.playText.apply {
                setTextColor(patternColor)
                // One of two string resources is chosen by whether the selected pattern is
                // playing.
                text = resources.getString(if (selectedPatternState) 2131952089 else 2131952007)
            }

            binding.recyclerScroll.patternActive = selectedPatternState
        }
    }

    /**
     * Uses the shots speed popup for group 4, and the pattern popup otherwise.
     */
    fun updateSpeed() {
        val popup = if (Audio.selectedGroup == 4) popupShotSpeed else popupPatternSpeed
        val linear = popup.contentView.findViewById<LinearLayout>(R.id.setting_linear)!!
        var i = 0

        for (child in linear.children) {
            if (child is LinearLayout) {
                if (i > 1) {
                    // Rows after the first two are set to 0.6 alpha when w0_2.q() returns false,
                    // and to full alpha when it returns true.
                    if (!w0_2.q()) {
                        child.alpha = 0.6f
                    } else {
                        child.alpha = 1.0f
                    }
                } else {
                    child.alpha = 1.0f
                }

                val seekBar = child.getChildAt(1) as SettingSeekBar
                val soundSpeed = Audio.getSoundSpeed(i)
                // Maps speed onto the bar, for example with max 100 and half 50. Speed 0.25 gives
                // 0, 0.625 gives (0.375 * 50 / 0.75) = 25, 1 gives 50, 1.5 gives 75 and 2 gives
                // 100.
                val half = seekBar.max / 2
                // Speeds 0.25..1 fill the lower half of the bar, 1..2 the upper half.
                val progress = if (soundSpeed <= 1.0f) {
                    (soundSpeed - 0.25f) * half / 0.75f
                } else {
                    (soundSpeed - 1.0f) * half / 1.0f + half
                }
                // Fractions are truncated toward zero.
                seekBar.progress = progress.toInt()
                i++
            }
        }
    }

    fun setLongPressTipAction(action: (Int, Int) -> TutorialArrowView) {
        // Both grids get the same action, so the tip works whichever grid cellsMap selects.
        binding.patternRecycler.onLongPressTip = action
        binding.fxRecycler.onLongPressTip = action
    }

    fun setLongPressedTipAction(action: (Int, Int) -> TutorialArrowView) {
        binding.patternRecycler.onLongPressedTip = action
        binding.fxRecycler.onLongPressedTip = action
    }

    fun setPlayState(state: Boolean) {
        // The update runs as a coroutine started through CoroutineHelper, so the new state may be
        // applied after this call returns.
        CoroutineHelper.launch(
            this,
            block = PatternStateUpdate(binding, state, this, null)
        )
    }

    fun setSelectorIndex(patternIndex: Int) {
        // Skips launching an update when the selector already shows the index.
        if (binding.patternGroup.selectIndex != patternIndex) {
            CoroutineHelper.launch(
                this,
                block = PatternSelectUpdate(this, patternIndex, null)
            )
        }
    }

    companion object {
        /** The four pattern groups (Beat, Bass, Lead, Synth); group 4 is the shots (FX). */
        const val defaultGroup = 4

        @JvmStatic
        fun showSettingsPopup(editor: PatternEditorSheet, button: View?) {
            // Any group of 4 or above uses the shots popup. The button is required, and a null
            // button throws before any popup is shown.
            if (Audio.selectedGroup >= 4) {
                editor.popupShotSettings.show(
                    Gravity.BOTTOM,
                    button!!
                )
                return
            }
            editor.popupPatternSettings.show(
                Gravity.BOTTOM,
                button!!
            )
        }

        @JvmStatic
        fun showSpeedPopup(
            editor: PatternEditorSheet,
            popup: AnchoredPopup
        ) {
            val binding = editor.binding
            // The speed popup is anchored to the settings button, and the popup passed in is
            // dismissed after it opens.
            if (Audio.selectedGroup == 4) {
                editor.popupShotSpeed.show(
                    Gravity.BOTTOM,
                    binding.settingsButton
                )
                popup.dismiss()
                return
            }
            editor.popupPatternSpeed.show(
                Gravity.BOTTOM,
                binding.settingsButton
            )
            popup.dismiss()
        }

        @JvmStatic
        fun loadPatternMidi(
            editor: PatternEditorSheet,
            popup: AnchoredPopup,
            it: View
        ) {
            // The project is only changed when the pack's MIDI file exists. It is then loaded into
            // the selected pattern, saved and redrawn, and the popup closes either way.
            val midiFile = editor.pack.midFileProvider.getFile(it.context)
            if (midiFile.exists()) {
                val selectedPattern = Audio.selectedPattern
                val path = editor.pack.midFileProvider.getFile(it.context).absolutePath
                NetMemory.INSTANCE.loadPatternMIDI(path, selectedPattern)
                NetMemory.INSTANCE.saveProject()
                editor.cellsMap.refresh()
            }
            popup.dismiss()
        }

        // Bits 8..128 of flags pick the hint options.
        @JvmStatic
        fun createCellHint(
            editor: PatternEditorSheet,
            frame: TutorialFrameLayout,
            step: Int,
            index: Int,
            flags: Int
        ): TutorialCellHint {
            // With flags 40 (8 + 32): invert is false, centered is true, secondOffset is true,
            // active is true and horizontal is 3. The hint is always attached to the pattern grid,
            // never the FX grid.
            val invert = (flags and 8) == 0
            val centered = (flags and 16) == 0
            val secondOffset = (flags and 32) != 0
            val active = (flags and 64) == 0
            val horizontal = if ((flags and 128) == 0) 3 else 0
            return TutorialCellHint(
                frame,
                editor.binding.patternRecycler,
                index,
                step,
                invert,
                secondOffset,
                active,
                horizontal,
                centered
            )
        }
    }

    /** Redraws the grid from the engine (after the settings popup closed). */
    fun refreshPattern() {
        // Redraw comes before recoloring so that applyPatternColors works on the refreshed grid.
        cellsMap.refresh()
        applyPatternColors()
    }

    /** Leaving the sheet (hidden) ends the step-drag mode and its tip. */
    private class SheetCallback(val sheet: PatternEditorSheet) : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Acts on the grid for the current group. The tip is disposed and then cleared, so
                // a later hide finds null and does not dispose it twice.
                sheet.cellsMap.stopDragging()
                sheet.cellsMap.tipPopup?.dispose()
                sheet.cellsMap.tipPopup = null
            }
        }

        /**
         * Required by the callback type; sliding needs no handling.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
