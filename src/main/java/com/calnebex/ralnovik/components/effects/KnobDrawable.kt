/*
 * Draws the knob as a filled circle whose diameter equals the bounds' height. While locked is
 * true, it first draws a lazily created oval stroke ring behind the circle. onBoundsChange sizes
 * that ring to twice the knob, centred on the bounds, so the ring reaches past the drawable's own
 * bounds. Alpha and colour filter change only the knob paint, never the ring.
 */
package com.calnebex.ralnovik.components.effects

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.calnebex.ralnovik.R

/**
 * The FX pad knob: a filled circle in its bounds, and around it an indicator ring twice its size
 * that is shown while the effect is locked on.
 */
class KnobDrawable(context: Context) : Drawable() {

    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.knob_color)
    }

    var locked = false
        set(value) {
            field = value
            invalidateSelf()
        }

    val indicator: Lazy<Drawable?> = lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(
                context.resources.getDimensionPixelSize(R.dimen.knob_indicator_stroke),
                context.getColor(R.color.knob_color)
            )
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val size = bounds.height()
        // The half-side is the full height. For bounds (0,0,100,100) the ring gets
        // (-50,-50,150,150): a ring 200 across around a knob 100 across. Reading indicator.value
        // here creates the ring on the first bounds change.
        indicator.value?.setBounds(
            bounds.centerX() - size, bounds.centerY() - size,
            bounds.centerX() + size, bounds.centerY() + size
        )
    }

    override fun draw(canvas: Canvas) {
        // The ring goes first, so the circle drawn after it covers the ring's inner area.
        if (locked) indicator.value?.draw(canvas)
        canvas.drawCircle(
            bounds.exactCenterX(), bounds.exactCenterY(), bounds.height() / 2f, knobPaint
        )
    }

    override fun setAlpha(alpha: Int) {
        knobPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        knobPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
