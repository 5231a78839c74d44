/*
 * Draws the FX pad background as a rounded rectangle: draw fills it with fillPaint, then outlines
 * it with strokePaint. The two public paints are state that callers may recolour, and setAlpha and
 * setColorFilter apply to both paints alike.
 */
package com.calnebex.ralnovik.components.effects

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** The FX pad background: a rounded rectangle filled with fillPaint and outlined with strokePaint. */
class BackgroundDrawable : Drawable() {

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        // Half the stroke width is inset on each side so that the outline stays inside the bounds.
        val inset = strokePaint.strokeWidth / 2f
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // The corner radius follows the height: bounds 123 px tall lose 1.5 px each side, giving a
        // 120 px rect and 10 px corners.
        val radius = rect.height() / 12f
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        canvas.drawRoundRect(rect, radius, radius, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
