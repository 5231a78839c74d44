/*
 * Draws a live audio waveform inside a translucent rounded frame, and calls invalidate at the end
 * of onDraw so it redraws every frame. Setup waits for the first onDraw, when width and height are
 * known. It sizes the smoothing buffer, tells Audio how many points to keep (one per two pixels)
 * and builds the frame paths. Each frame then reads Audio's points and peak, scales them to the
 * view height and eases each point towards its new height.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio

class SoundDiagramView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Set once the first onDraw has done the size-based setup; later draws reuse those sizes.
     */
    private var pathsReady = false
    private var sampleCount = 0
    /**
     * Y of the previous segment's end, carried from point to point and across frames.
     */
    private var lastY = 0f
    private val diagramPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val diagramPath = Path()
    private val backgroundPath = Path()
    private val strokePath = Path()

    private lateinit var previousHeights: FloatArray
    private val padding = 4f

    init {
        setWillNotDraw(false)

        diagramPaint.apply {
            color = context.getColor(R.color.Diagram)
        }

        backgroundPaint.apply {
            color = context.getColor(R.color.PadBackground)
            alpha = 80
        }

        strokePaint.apply {
            color = context.getColor(R.color.PadStroke)
            style = Paint.Style.STROKE
            strokeWidth = 4f
            alpha = 80
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (!pathsReady) {
            diagramPaint.apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
            }

            previousHeights = FloatArray(
                /* size = */ width
            )
            val pathEffect = CornerPathEffect(
                /* radius = */ 15f
            )
            diagramPaint.pathEffect = pathEffect

            // One point per two pixels: a view 400 px wide gives 200 points.
            sampleCount = (width / 2)

            Audio.initVisualizationQueue(
                /* size = */ sampleCount
            )

            val radius = (height) / 6f

            strokePath.addRoundRect(
                padding, padding, width - padding, height - padding,
                radius, radius,
                Path.Direction.CW
            )

            backgroundPath.addRoundRect(
                padding, padding, width - padding, height - padding,
                radius, radius,
                Path.Direction.CW
            )
            backgroundPath.op(strokePath, Path.Op.INTERSECT)

            pathsReady = true
        }

        val maxPCM = Audio.getMaxPCM()

        diagramPath.rewind()

        if (sampleCount > 0) {
            for (i in 0 until sampleCount) {
                // Dividing by at least half the height keeps quiet audio small. With height 200
                // and peak 50 the divisor is 100, so a point of 50 gives 0.5 and rawY = 100 + 99 ×
                // 0.5 = 149.5.
                val normalizedY: Float = if (maxPCM == 0) 0f else {
                    Audio.getDiagramPoint(i).toFloat() / if (maxPCM < height / 2) height / 2 else maxPCM
                }
                val rawY = height / 2 + (height - 2) / 2f * normalizedY
                // Move each point only part of the way towards its new height
                val currentY = if (previousHeights[i] == 0f) 1f else previousHeights[i] + (rawY - previousHeights[i]) * 0.3f

                val targetX = (width * (i)).toFloat() / sampleCount
                val nextX = (width * (i + 1)).toFloat() / sampleCount

                // Only segments lying wholly between the left and right padding are added, which
                // keeps the line off the frame's side edges.
                if (targetX > padding && nextX < width - padding) {
                    diagramPath.moveTo(targetX, lastY)
                    diagramPath.lineTo(nextX, currentY)
                }

                lastY = currentY
                previousHeights[i] = currentY
            }
        }

        canvas?.drawPath(backgroundPath, backgroundPaint)
        canvas?.drawPath(strokePath, strokePaint)
        canvas?.drawPath(diagramPath, diagramPaint)

        // Requests the next frame at once, so the view keeps animating while it is shown.
        invalidate()
    }

    /**
     * Declares no overlapping layers, so the framework need not use an offscreen buffer when
     * applying alpha.
     */
    override fun hasOverlappingRendering(): Boolean = false

}
