/*
 * Routes taps from several screens through one listener, where caseIndex decides how source and
 * target are cast and which branch runs, and any other index does nothing. Case 0 pushes the
 * effect selector's index into the shared Audio instance, notifies the effect listeners and
 * repaints the effects grid. Case 1 opens a rendered pack from a menu screen. Cases 2 and 3 set
 * the selected pattern from an editor's selector and then refresh that editor. The casts are
 * unchecked, so a source or target that does not match the index throws ClassCastException.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.Toast
import access.AccessCheck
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

class ClickHandler(
    private val caseIndex: Int,
    private val source: Any,
    private val target: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (caseIndex) {
            0 -> {
                val fxCompView = source as PanelViews
                val activity = target as MainActivity
                val effectsComp = fxCompView.effectSelector as SelectorLinearLayout
                val effectsPanel = fxCompView.effectsPanel as EffectsPanel

                // Show the notice once when effect 4 is selected without access
                if (effectsComp.selectIndex == 4 &&
                    !AccessCheck.isGranted(v!!.context) &&
                    !activity.effectToastShown
                ) {
                    // The notice is shown at most once while activity.effectToastShown stays true,
                    // because this handler sets the flag and never clears it. v must be non-null,
                    // or the v!! in the condition throws.
                    Toast.makeText(
                        v.context,
                        v.context.getString(R.string.no_api_key),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.effectToastShown = true
                }

                // The index is applied whether or not the notice was shown, so choosing effect 4
                // without access still switches the effect.
                Audio.instance.setEffectIndex(effectsComp.selectIndex)
                // Notify listeners of the effect change
                for (effectsRunnable in Audio.effectListeners) {
                    // Listeners run synchronously on the click thread, after setEffectIndex, so
                    // they read the new index.
                    effectsRunnable.run()
                }

                // lockEffect is read back from Audio rather than from the selector, so the panel
                // reflects the filter state after the change.
                effectsPanel.lockEffect = Audio.instance.getCurrentFilterState()
                effectsPanel.syncWithFilter()

                val binding = activity.binding
                // binding must be non-null here, or !! throws.
                val fxOut = binding!!.fxGrid

                val effectGrid = fxOut.backgrounds as GridLayout
                // The background grid and the label grid share the index i, so the label grid
                // needs at least as many children, in the same order. If it has fewer, getChildAt
                // returns null and the cast throws.
                for (i in 0 until effectGrid.childCount) {
                    val fxState = Audio.instance.getFxState(i)
                    val effectTitle = fxOut.labels as GridLayout
                    val effectTitleView = effectTitle.getChildAt(i) as AppFontTextView
                    val effectBackground = effectGrid.getChildAt(i)

                    effectTitleView.text = if (fxState) "FX ON" else "FX OFF"
                    // Alpha is on a 0–255 scale, so an active slot gets a faint tint. For example,
                    // slot 2 on gives "FX ON" and alpha 60, and slot 2 off gives "FX OFF" and
                    // alpha 0.
                    effectBackground.background.alpha = if (fxState) 60 else 0
                }
            }
            1 -> {
                val playerItem = source as RenderPlayerItem
                val downloadButton = target as Button
                val pack = playerItem.pack
                // Nothing happens without a pack or outside a MenuActivity. A missing project number
                // becomes 0.
                if (pack != null) {
                    if (downloadButton.context is MenuActivity) {
                        val activity = downloadButton.context as MenuActivity
                        val packValue = pack
                        // Passes the fixed arguments "projects" and "none". A project number of
                        // null is sent as 0L.
                        activity.launchPack(
                            packValue, "projects", "none",
                            projectNumber = playerItem.projectNumber ?: 0L
                        )
                    }
                }
            }
            2 -> {
                val holder = source as PatternEditorBinding
                val activity = target as PatternEditorSheet
                // The pattern is set before applyPatternColors, so the colours are computed for
                // the newly selected pattern.
                Audio.instance.setSelectedPattern(
                    holder.patternSelector.selectIndex
                )
                activity.applyPatternColors()
            }
            3 -> {
                val holder = source as PatternEditorViews
                val activity = target as VoiceEditorSheet
                // The pattern is set before refreshPattern, so the voice editor redraws for the
                // new selection.
                Audio.instance.setSelectedPattern(
                    holder.selectorLayout.selectIndex
                )
                activity.refreshPattern()
            }
        }
    }
}
