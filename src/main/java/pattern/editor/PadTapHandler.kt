/*
 * Runs as a cell's tap callback and does nothing while the recycler shows a highlight. When the
 * selected group is 5 or more and has no sound for touchKind, it reports an empty cell. Otherwise
 * it toggles the cell's expansion, reports the touch to Audio, refreshes the pads and may vibrate.
 */
package pattern.editor

import app.billing.AppPrefs
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.data.Audio

class PadTapHandler(
    private val recycler: PatternRecycler,
    private val stepIndex: Int,
    private val cell: MapCell,
    private val touchKind: Int,
) : (ViewDrawable) -> Unit {
    override fun invoke(drawable: ViewDrawable) {
        if (recycler.isHighlightVisible()) {
            return
        }
        val group = recycler.selectedGroup
        val cellBase = stepIndex
        if (group >= 5 && !Audio.isSoundExists(
                group,
                touchKind,
            )
        ) {
            recycler.onEmptyCellClicked.invoke()
        } else {
            cell.setExpanded(!cell.expanded)
            Audio.setPadTouched(cellBase, touchKind)
            recycler.refreshPadStates()
            if (AppPrefs.vibrationEnabled.get()) {
                recycler.performHapticFeedback(3)
            }
            // Each tip shown lowers initialZoom, so the long-press tip appears only while
            // initialZoom stays above zero and neither preference is set.
            if (cell.expanded &&
                recycler.initialZoom > 0 &&
                !AppPrefs.padLongPressed.get() &&
                !AppPrefs.tutorialRun.get()
            ) {
                recycler.showTipForCell(cell, recycler.onLongPressTip)
                cell.setHolding(true)
                recycler.initialZoom--
            }
        }
    }
}
