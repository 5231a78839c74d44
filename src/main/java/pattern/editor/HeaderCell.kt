package pattern.editor

import app.cells.CellBase
import app.ui4.DrawableView
import app.ui4.ScrollableContainer
import app.ui4.ViewDrawable

class HeaderCell(view: DrawableView) : CellBase(view) {

    /**
     * With 4 containers and h = 600: height 150, width 100, text 53.6.
     */
    override fun onSizeChanged(w: Float, h: Float) {
        width = h / ((parent as ViewDrawable)
            .parent as ScrollableContainer)
            .children.size / 1.5f
        height = h / ((parent as ViewDrawable)
            .parent as ScrollableContainer)
            .children.size
        invalidate()
        textSize = height / 2.8f
        textPaint.textSize = height / 2.8f
    }
}
