/*
 * A radio button that paints its own icon, centred, and, when it has text, a label under the icon
 * that fades in as the button becomes checked. The init block reads the tint colour, the showLabel
 * flag and the android:src resource, and passes the resource through setButtonDrawable, which
 * applies the tint. Each onDraw moves checkProgress 0.15 toward 1 or 0 and calls invalidate while
 * it is between them. That progress sets the icon's alpha, its vertical position and the label's
 * alpha. The icon size is read from the drawable's intrinsic size the first time it is asked for,
 * then kept.
 */
package com.calnebex.ralnovik.components.radio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.RadioButton
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.R

open class NavigationButton(context: Context, attrs: AttributeSet?) :
    RadioButton(context, attrs) {
    /**
     * The icon onDraw paints; init clears the platform radio drawable so only this one shows.
     */
    private var buttonDrawable: Drawable? = null
    /**
     * Tint colour; null or 0 leaves the icon untinted.
     */
    open var color: Int? = null
    /**
     * Icon size in pixels; while null, buttonWidthPx/buttonHeightPx fill it from the drawable.
     */
    var buttonWidth: Int? = null
    var buttonHeight: Int? = null
    /**
     * Animation state, from 0 when unchecked to 1 when checked.
     */
    private var checkProgress = 0f
    private val textBounds = Rect()
    /**
     * When true, the label is drawn even at progress 0.
     */
    private var showLabel = false
    var paint: Paint? = null
    /**
     * Creates the anti-aliased paint with the typeface from w0_2.g on first access and reuses it
     * afterwards.
     */
    val drawablePaint: Paint
        get() {
            if (paint == null) {
                paint = Paint(Paint.ANTI_ALIAS_FLAG)
                RalnoVik.appContext
                paint!!.typeface = w0_2.g(context.assets)
            }
            return paint as Paint
        }

    init {
        super.setButtonDrawable(null)
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.NavigationButton, 0, 0)
            // Attributes are read by their index in the NavigationButton styleable.
            color = typedArray.getColor(0, 0)
            showLabel = typedArray.getBoolean(1, false)
            // A zero color means "not set" and falls back to white text
            drawablePaint.setColor(
                if (color != 0) color!! else Color.WHITE
            )
            typedArray.recycle()
            // The raw android:src resource id is 0 when the attribute is absent, which
            // setButtonDrawable(Int) turns into no icon.
            val resId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android",
                "src", 0
            )
            setButtonDrawable(resId)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Without an icon nothing is drawn, not even the label.
        if (buttonDrawable == null) return
        buttonDrawable!!.state = drawableState
        // With text, the divisor grows from 2 to 4 as progress rises, lifting the icon to make
        // room for the label; e.g. height 100, icon 40: progress 0 gives 30 (centred), progress 1
        // gives 15.
        val yPos =
            ((height - buttonHeightPx()).toFloat() / (2f + if (text != null) 2f * checkProgress else 0f)).toInt()
        val xPos = (width - buttonWidthPx()) / 2
        buttonDrawable!!.setBounds(
            xPos,
            yPos,
            xPos + buttonWidthPx(),
            yPos + buttonHeightPx()
        )
        // The button whose text matches the settings string is always opaque. The others go from
        // alpha 55 at progress 0 to 255 at 1.
        buttonDrawable!!.alpha =
            if (text != null && text == context.resources.getString(R.string.settings))
                255
            else (55f + 200 * checkProgress).toInt()
        buttonDrawable!!.draw(canvas)
        if (text != null) {
            // Fades the label in or out step by step while the checked state changes
            checkProgress = if (isChecked) kotlin.math.min(
                checkProgress + 0.15f,
                1f
            ) else kotlin.math.max(checkProgress - 0.15f, 0f)
            if (checkProgress > 0f || showLabel) {
                // The text size is half the icon width. The measured bounds centre the text across
                // the view and put it 1.5 text heights below the icon's bottom.
                drawablePaint.textSize = buttonWidthPx() / 2f
                drawablePaint.alpha = (55 + 200 * checkProgress).toInt()
                drawablePaint.getTextBounds(
                    text.toString(),
                    0,
                    text.length,
                    textBounds
                )
                canvas.drawText(
                    text.toString(), (width - textBounds.width()) / 2f,
                    (yPos + buttonHeightPx()) + textBounds.height() * 1.5f,
                    drawablePaint
                )
            }
            // A redraw is requested only mid-animation, so a settled button stops redrawing.
            if (checkProgress > 0f && checkProgress < 1f) invalidate()
        }
    }

    override fun setButtonDrawable(resId: Int) {
        // A resource id of 0 clears the icon instead of loading a drawable.
        setButtonDrawable(if (resId != 0) context.getDrawable(resId) else null)
    }

    override fun setButtonDrawable(drawable: Drawable?) {
        buttonDrawable = drawable
        // SRC_IN keeps the drawable's shape and alpha but paints it entirely in the tint.
        if (color != null && color != 0)
            buttonDrawable?.setColorFilter(
                color!!,
                PorterDuff.Mode.SRC_IN
            )
    }

    fun buttonHeightPx(): Int {
        // Once cached, the size stays the same even if setButtonDrawable later sets a different
        // icon; with no drawable the result is 0.
        if (buttonHeight == null) {
            if (buttonDrawable != null)
                buttonHeight = buttonDrawable!!.intrinsicHeight
        }
        return buttonHeight ?: 0
    }

    fun buttonWidthPx(): Int {
        if (buttonWidth == null) {
            if (buttonDrawable != null)
                buttonWidth = buttonDrawable!!.intrinsicWidth
        }
        return buttonWidth ?: 0
    }
}
