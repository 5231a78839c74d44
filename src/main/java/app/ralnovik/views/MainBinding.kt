package app.ralnovik.views

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.components.effects.EffectsPanel
import com.calnebex.ralnovik.components.launchpad.PadView

/**
 * Views of the main (launchpad) screen, res/layout/activity_main.xml.
 */
class MainBinding private constructor(val root: FrameLayout) {

    /** The dimming layer over the screen; its button closes it. */
    class Overlay(val root: FrameLayout)

    val mainContainer: LinearLayout = find(R.id.main_container)

    // top bar
    val backButton: ImageView = find(R.id.main_back)
    val proButton: TextView = find(R.id.main_pro)
    val proBadge: TextView = find(R.id.main_pro_badge)
    val bpmMinus: TextView = find(R.id.main_bpm_minus)
    val bpmText: TextView = find(R.id.main_bpm)
    val bpmPlus: TextView = find(R.id.main_bpm_plus)
    val fxButton: TextView = find(R.id.main_fx)

    // groups, play and editor
    val groupSelector: LinearLayout = find(R.id.main_groups)
    val playLabel: TextView = find(R.id.main_play)
    val actionButton: TextView = find(R.id.main_edit)
    val voiceButton: TextView = find(R.id.main_voice)

    // pads: rows of four, global index = row * 4 + column
    val rootFrame: LinearLayout = find(R.id.main_pads)
    val pads: List<PadView> = (0 until rootFrame.childCount).flatMap { row ->
        val line = rootFrame.getChildAt(row) as LinearLayout
        (0 until line.childCount).map { line.getChildAt(it) as PadView }
    }.sortedBy { it.globalIndex }

    // effects
    val effects: RelativeLayout = find(R.id.main_effects)
    val effectsPanel: EffectsPanel = find(R.id.main_effects_panel)
    val fxSelector: LinearLayout = find(R.id.main_fx_selector)
    val fxLock: TextView = find(R.id.main_fx_lock)

    // recording
    val recordButton: FrameLayout = find(R.id.main_record)
    val recordIcon: ImageView = find(R.id.main_record_icon)
    val stopRecordIcon: ImageView = find(R.id.main_stop_record_icon)
    val pauseButton: TextView = find(R.id.main_pause)
    val recordTimer: TextView = find(R.id.main_record_timer)

    val banner: FrameLayout = find(R.id.main_banner)

    // sheets: first edits a pattern, second records voices
    val firstSheet: PatternEditorSheet = find(R.id.main_pattern_sheet)
    val secondSheet: VoiceEditorSheet = find(R.id.main_voice_sheet)

    val overlay = Overlay(find(R.id.main_overlay))
    val overlayButton: TextView = find(R.id.main_overlay_button)

    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!

    companion object {
        @JvmStatic
        fun bind(root: View): MainBinding = MainBinding(root as FrameLayout)
    }
}
