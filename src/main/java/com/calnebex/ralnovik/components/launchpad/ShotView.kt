/*
 * Pad variant for one-shot sounds. On top of the base pad drawing it shows a horizontal track and,
 * while a shot plays, a white progress line whose length follows the elapsed share of the sound's
 * duration from Audio. A click on an inactive pad with an empty pattern and an existing sound
 * plays a shot instead of toggling the pad; otherwise the base PadView click applies. onPlayPad
 * posts playShot to the view's message queue. playShot also stretches the ripple fade to the
 * sound's length.
 */
package com.calnebex.ralnovik.components.launchpad

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio

@SuppressLint("ViewConstructor")
class ShotView(context: Context, attrs: AttributeSet?) : PadView(context, attrs) {

    private val shotPaint = Paint().apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
    }

    private val trackPaint = Paint().apply {
        color = context.getColor(R.color.pad_stroke_color)
        strokeCap = Paint.Cap.ROUND
    }
    private var shotStartTime: Long = 0L
    private var soundDurationMillis: Int = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The track spans the middle 40% of the width at height / 1.6, the same height the hint is
        // centred on.
        val startX = width * 0.3f
        val endX = width * 0.7f
        val centerY = height / 1.6f
        canvas.drawLine(startX, centerY, endX, centerY, trackPaint)

        // Progress line while the shot sound is playing
        if (shotStartTime > 0) {
            val elapsed = System.currentTimeMillis() - shotStartTime
            if (elapsed < soundDurationMillis) {
                // With an 800 ms sound and 200 ms elapsed, progress is 0.25 and the line ends at
                // 0.3w + 0.4w * 0.25 = 0.4w.
                val progress = elapsed.toFloat() / soundDurationMillis
                val shotEndX = startX + (endX - startX) * progress

                canvas.drawLine(startX, centerY, shotEndX, centerY, shotPaint)
                // Redraws every frame until the sound's duration has passed; then shotStartTime is
                // cleared and the line disappears.
                invalidate()
            } else {
                shotStartTime = 0L
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        trackPaint.strokeWidth = height / 20f
        shotPaint.strokeWidth = height / 32f

        // Moves the hint two text heights below the track line.
        hintOffset = 2f
    }

    private fun playShot(view: ShotView) {
        view.shotStartTime = System.currentTimeMillis()

        val audio = Audio
        view.soundDurationMillis = audio.getSoundDurationMillis(view.group, view.index)

        // The ripple fades over the same time the sound plays.
        view.rippleFadeDuration = view.soundDurationMillis.toLong()

        super.onPlayPad()

        if (audio.isPatternEmpty(view.globalIndex)) {
            view.resetBackground()
        }
        view.invalidate()
    }

    override fun performClick(): Boolean {
        if (_tutorialTap)
            setTutorialState(false, true)

        Audio.run {
            // Active pads, pads with a pattern, and slots without a sound all fall back to normal
            // pad toggling.
            if (active || !isPatternEmpty(globalIndex) || !isSoundExists(group, index)) {
                super.performClick()
            } else {
                playShot(globalIndex)
            }
        }
        postInvalidate()
        return true
    }

    override fun onPlayPad() {
        post { playShot(this) }
    }
}
