/*
 * Draws one centred row label. Its size comes from the height passed to onSizeChanged and the
 * child count of the grandparent scroll container, and setStrokeColor recolours the text.
 */
package pattern.editor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.datastore.preferences.protobuf.w0_2
import app.ui4.DrawableView
import app.ui4.ScrollableContainer
import app.ui4.ViewDrawable

class HeaderCell(view: DrawableView) : ViewDrawable(view) {

    /** Row label ("1".."6" or "A".."D"). */
    var text: String = ""
    var textSize = 0f
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = w0_2.g(context.assets)
        textAlign = Paint.Align.CENTER
    }

    /** The group colour of the label. */
    var strokeColor: Int = Color.WHITE
        private set

    fun setStrokeColor(color: Int) {
        strokeColor = color
        textPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // drawText takes a baseline and ascent is negative, so subtracting half of descent plus
        // ascent centres the glyphs. With ascent -20 and descent 5, the baseline sits 7.5 below
        // the middle.
        canvas.drawText(text, width / 2f, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }

    override fun onSizeChanged(w: Float, h: Float) {
        // The width is two thirds of the height: h 600 with 4 children gives height 150, width 100
        // and text size about 53.6.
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
