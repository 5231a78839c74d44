package app.ui

import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.gridlayout.widget.GridLayout
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.components.RenderPlayerItem
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.components.effects.EffectsPanel
import com.calnebex.ralnovik.data.Audio
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.core.components.font.AppFontTextView
import databinding.PatternEditorBinding
import app.ralnovik.views.PatternEditorViews
import panels.PanelViews

/**
 * Shared click listener. caseIndex decides what source and target must be, and a mismatched pair
 * fails the casts.
 */
class ClickHandler(
    private val caseIndex: Int,
    private val source: Any,
    private val target: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (caseIndex) {
            1 -> {
                val playerItem = source as RenderPlayerItem
                val downloadButton = target as Button
                val pack = playerItem.pack
                // Nothing happens without a pack or outside a MenuActivity. A missing duration
                // becomes 0.
                if (pack != null) {
                    if (downloadButton.context is MenuActivity) {
                        val activity = downloadButton.context as MenuActivity
                        val packValue = pack
                        activity.launchPack(
                            packValue, "projects", "none",
                            projectNumber = playerItem.duration ?: 0L
                        )
                    }
                }
            }
            2 -> {
                val holder = source as PatternEditorBinding
                val activity = target as PatternEditorSheet
                // Sets the shared selected pattern before the sheet redraws.
                Audio.instance.setSelectedPattern(
                    holder.patternSelector.selectIndex
                )
                activity.applyPatternColors()
            }
            3 -> {
                val holder = source as PatternEditorViews
                val activity = target as VoiceEditorSheet
                Audio.instance.setSelectedPattern(
                    holder.selectorLayout.selectIndex
                )
                activity.refreshPattern()
            }
        }
    }
}
