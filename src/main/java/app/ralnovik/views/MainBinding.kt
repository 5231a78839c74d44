package app.ralnovik.views

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.TimerTextView
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.components.effects.EffectsPanel
import com.calnebex.ralnovik.components.launchpad.PadView

/**
 * Views of the main (launchpad) screen, res/layout/activity_main.xml. Several views go by more
 * than one name: the names MainActivity uses and the names the app/ui glue uses
 * (MainControlClickListener, MainActivityCallback, ...).
 */
class MainBinding private constructor(val root: FrameLayout) {

    /** The dimming layer over the screen; its button closes it. */
    class Overlay(val root: FrameLayout)

    /** The FX panel (MainControlClickListener: `panels.effects`). */
    class Panels(val effects: View)

    /** `effectsBar.container`: the FX panel (MainActivityCallback 0). */
    class EffectsBar(val container: View)

    /**
     * The grids of the groups row: the group tabs (shown while the FX panel is closed) and the
     * FX state backgrounds and labels (shown while it is open).
     */
    class Grids(val allowedDeferred: View, val allowedSets: View, val allowedProviders: View)

    /** FX state grid: one background and one label per effect. */
    class FxGrid(val backgrounds: View, val labels: View)

    val mainContainer: LinearLayout = find(R.id.main_container)
    val contentLayout: LinearLayout get() = mainContainer

    /** The root is the tutorial frame: bubbles and highlights are drawn over the screen. */
    val tutorialFrame: TutorialFrameLayout = root as TutorialFrameLayout
    val tutorialLayout: TutorialFrameLayout get() = tutorialFrame

    // top bar
    val backButton: ImageView = find(R.id.main_back)
    val proButton: TextView = find(R.id.main_pro)
    val proBadge: TextView = find(R.id.main_pro_badge)
    /** The pro tip's anchor. */
    val button: View get() = proButton
    val bpmMinus: TextView = find(R.id.main_bpm_minus)
    val bpmText: TextView = find(R.id.main_bpm)
    val bpmPlus: TextView = find(R.id.main_bpm_plus)
    val fxButton: TextView = find(R.id.main_fx)

    // groups row
    val groupSelector: SelectorLinearLayout = find(R.id.main_group_tabs)
    val grids = Grids(find(R.id.main_groups), find(R.id.main_fx_backgrounds), find(R.id.main_fx_labels))

    /** The header: the group tabs (clicklisteners.ClickHandler 2 hints on the selected one). */
    class Header(val selector: View)
    val header = Header(groupSelector)
    val tutorial: TutorialFrameLayout get() = tutorialFrame
    val fxGrid = FxGrid(grids.allowedSets, grids.allowedProviders)

    // pads: rows of four, global index = row * 4 + column
    val rootFrame: LinearLayout = find(R.id.main_pads)
    val pads: List<PadView> = (0 until rootFrame.childCount).flatMap { row ->
        val line = rootFrame.getChildAt(row) as LinearLayout
        (0 until line.childCount).map { line.getChildAt(it) as PadView }
    }.sortedBy { it.globalIndex }

    // effects
    val effects: RelativeLayout = find(R.id.main_effects)
    val panels = Panels(effects)
    val effectsBar = EffectsBar(effects)
    val effectsPanel: EffectsPanel = find(R.id.main_effects_panel)
    val fxSelector: SelectorLinearLayout = find(R.id.main_fx_selector)
    val fxLock: TextView = find(R.id.main_fx_lock)

    // bottom bar: recording, editors, play
    val bottomBar: LinearLayout = find(R.id.main_bottom_bar)
    val recordButton: PlayableButton = find(R.id.main_record)
    val recordIcon: ImageView = find(R.id.main_record_icon)
    val stopRecordIcon: ImageView = find(R.id.main_stop_record_icon)
    val pauseButton: PauseButton = find(R.id.main_pause)
    val recordTimer: TimerTextView = find(R.id.main_record_timer)
    val actionButton: TextView = find(R.id.main_edit)
    val voiceButton: TextView = find(R.id.main_voice)
    val buttonPlay: PlayableButton = find(R.id.main_play_button)
    val playLabel: TextView = find(R.id.main_play)

    val banner: FrameLayout = find(R.id.main_banner)

    // sheets: first edits a pattern, second records voices
    val firstSheet: PatternEditorSheet = find(R.id.main_pattern_sheet)
    val secondSheet: VoiceEditorSheet = find(R.id.main_voice_sheet)
    val bottomSheet: PatternEditorSheet get() = firstSheet
    val sidePanel: VoiceEditorSheet get() = secondSheet
    /** The pattern sheet's grids, refreshed when the FX panel opens. */
    val playbackPanel get() = firstSheet.binding.patternRecycler
    val patternOverlay get() = firstSheet.binding.fxRecycler

    val overlay = Overlay(find(R.id.main_overlay))
    val overlayButton: TextView = find(R.id.main_overlay_button)

    // The tutorial script's names (app/ui TutorialStartAction, TutorialStepAction, TutorialStepAction2).
    /** The FX button (the script's "options" bubble). */
    val optionsButton: View get() = fxButton
    /** The FX button, which takes taps once its tip has been shown (EnableBindingClickCoroutine). */
    val clickTarget: View get() = fxButton
    /** Record (the script's "tool" bubble). */
    val toolButton: View get() = recordIcon
    /** The voice editor's button, locked and unlocked with EDIT. */
    val secondaryActionButton: View get() = voiceButton
    val optionButton: View get() = voiceButton

    /** The bottom bar as the editors' control panel: EDIT, and the pattern sheet's handle. */
    class ControlPanel(val root: View, val binding: Buttons) {
        class Buttons(val editorButton: View, val sheetButton: View)
        val width get() = root.width
        val height get() = root.height
    }
    val controlPanel get() = ControlPanel(bottomBar, ControlPanel.Buttons(actionButton, firstSheet.binding.handle))
    /** Bubbles over the control panel are placed from its top left. */
    val panelAnchor: View get() = bottomBar
    /** The sheets whose 32 extra steps a reward adds (TutorialStepAction 23). */
    val expandPanel get() = firstSheet
    val extraExpandPanel get() = secondSheet

    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!

    companion object {
        @JvmStatic
        fun bind(root: View): MainBinding = MainBinding(root as FrameLayout)
    }
}
