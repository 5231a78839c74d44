package app.packview

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Draws a label into a PackView box ([kind] 1: centred in the box; any other kind: at its start).
 * The paint's own alignment is kept; the x is chosen to match it.
 */
class TextRenderer(private val paint: Paint, private val label: String, private val kind: Int) : (Canvas, RectF) -> Unit {

    override fun invoke(canvas: Canvas, rect: RectF) {
        // The baseline is moved down by half the text's ascent+descent, so the text sits vertically centred.
        val y = rect.centerY() - (paint.ascent() + paint.descent()) / 2f
        val x = when {
            kind != 1 -> rect.left
            paint.textAlign == Paint.Align.CENTER -> rect.centerX()
            paint.textAlign == Paint.Align.RIGHT -> rect.centerX() + paint.measureText(label) / 2f
            else -> rect.centerX() - paint.measureText(label) / 2f
        }
        canvas.drawText(label, x, y, paint)
    }
}
