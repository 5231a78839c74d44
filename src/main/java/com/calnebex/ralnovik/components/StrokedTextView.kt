/*
 * Outlines text by drawing it twice: first as a thick, half-transparent stroke in strokeColor,
 * then as a normal fill in the original colors on top.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.calnebex.ralnovik.R
import com.calnebex.core.components.FontTextView

class StrokedTextView(context: Context, attrs: AttributeSet?) : FontTextView(context, attrs) {

    var strokeColor = context.getColor(R.color.Primary)

    override fun onDraw(canvas: Canvas) {
        val textColors = this.textColors
        val paint = this.paint

        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.alpha = 130

        super.setTextColor(strokeColor)

        // Stroke width scales with the view width, so a 200 px view gets a 20 px outline.
        paint.strokeWidth = width / 10.0f
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL

        super.setTextColor(textColors)
        super.onDraw(canvas)
    }
}
