/*
 * Draws a draggable knob on a panel and turns touch positions into effect parameters for Audio.
 * Touch down turns the effect on. Each down or move clamps the finger so the knob stays inside the
 * panel, moves the knob there and sends the position as fractions of width and height. Up or
 * cancel turns the effect off unless lockEffect is set. syncWithFilter works the other way,
 * placing the knob from the filter values Audio reports. Knob bounds get their real size only in
 * onSizeChanged, so positioning relies on layout having run.
 */
package com.calnebex.ralnovik.components.effects

import android.graphics.Point

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio
import app.billing.AppPrefs

class EffectsPanel(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val knob: KnobDrawable

    /**
     * While the panel is pressed the setter leaves the effect state alone; the touch handler reads
     * lockEffect on up or cancel and decides then.
     */
    var lockEffect: Boolean = false
        set(value) {
            field = value
            if (!isPressed) Audio.setEffectEnabled(field)
            knob.locked = value

            invalidate()
        }
    init {
        knob = KnobDrawable(context)

        val background = BackgroundDrawable().apply {
            fillPaint.color = context.getColor(R.color.pad_fill_color)
            strokePaint.color = context.getColor(R.color.bg_stroke_color)
        }

        setBackground(background)
    }

    private fun setCirclePosition(point: Point) {
        var x = point.x
        var y = point.y
        knob.bounds.apply {
            // Only the knob's height is used, so the knob stays square and centred on the point
            // whatever its width.
            val w = height()
            val ww = w / 2
            set(x - ww, y - ww, x - ww + w, y - ww + w)
        }
        (knob.indicator.value as Drawable?)?.run {
            val w = bounds.height()
            val ww = w / 2

            bounds.set(
                x - ww,
                y - ww,
                x + ww,
                y + ww
            )
        }
    }

    /**
     * Scales the 0..1 filter values back to pixels, the inverse of what onTouchEvent sends.
     */
    fun syncWithFilter() {
        val audio = Audio
        setCirclePosition(Point(
            (audio.getCurrentFilterX() * width).toInt(),
            (audio.getCurrentFilterY() * height).toInt()
        ))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        knob.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The knob side is one sixth of the panel height, e.g. a 600 px high panel gives a 100 px
        // knob centred in the panel.
        val size = height / 6

        val left = (width - size) / 2
        val top = (height - size) / 2

        knob.bounds = Rect(left, top, left + size, top + size)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            // The first drag is recorded in preferences once; later events skip the write because
            // the value is already true.
            val circleDragged = AppPrefs.effectsCircleDragged

            if (!circleDragged.value)
                circleDragged.value = true


            if (event.actionMasked == MotionEvent.ACTION_DOWN)
                Audio.setEffectEnabled(true)

            // On a 600x600 panel with a 100 px knob this gives 55.5, so x and y are held within
            // 55.5..544.5 and the sent fractions stay within about 0.09..0.91.
            val knobRadius = knob.bounds.height() / 1.8f

            // Keep the knob fully inside the panel
            var x = event.x
            x = if (x > width - knobRadius) width -  knobRadius else if (x < knobRadius) knobRadius else x
            var y = event.y
            y = if (y > height - knobRadius) height - knobRadius else if (y < knobRadius) knobRadius else y


            setCirclePosition(Point(x.toInt(), y.toInt()))
            Audio.setEffectParameter(x / width, y / height)

            invalidate()
        } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Up or cancel turns the effect off unless it is locked.
            if (!lockEffect)
                Audio.setEffectEnabled(false)
        }

        super.onTouchEvent(event)

        // Always consumes the event so the panel keeps receiving the rest of the gesture.
        return true
    }

}
