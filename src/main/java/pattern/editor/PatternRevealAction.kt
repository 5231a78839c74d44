package pattern.editor

import app.billing.AppPrefs
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import kotlinx.coroutines.CoroutineScope

/**
 * Runs 300 ms after the first long press on a step cell (SheetLambda case 1): while the user has
 * not edited sub-steps yet and the cell is still the dragged one, it marks the first sub-step slot
 * with the "TAP" hint and shows the long-pressed tip.
 */
class PatternRevealAction(
    private val recycler: PatternRecycler,
    private val cell: MapCell
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (AppPrefs.padEdited.get() || recycler.draggedCell !== cell) return
        cell.setSelectedIndex(0)
        if (recycler.tipPopup == null) recycler.showTipForCell(cell, recycler.onLongPressedTip)
    }
}
