/*
 * Turns a LinearLayout into a segmented selector whose children are equal-sized slots. The
 * selected child is scaled to full size and given the selected text color, and the others are
 * shrunk to 0.85 and given the unselected color. onDraw draws a rounded highlight behind the
 * selection and eases its position toward selectIndex frame by frame. Touches pick a slot from
 * position, and every addView variant restyles the children whose indices it may have shifted.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.calnebex.ralnovik.R
import util.dpToPx
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SelectorLinearLayout : LinearLayout {
    /**
     * Runs in place of selecting when the touched child is disabled. It fires once for each touch
     * event on that slot, so a down, any moves and an up can each trigger it.
     */
    var premiumAction: () -> Unit = {}
    /**
     * Setting an equal value does nothing. An out-of-range index is still stored but animates no
     * child, and its highlight is drawn outside the slots.
     */
    var selectIndex = defaultIndex
        set(index) {
            if (field == index) return

            val childCount = getChildCount()
            val current = field
            if (current >= 0 && current < childCount) {
                val child = getChildAt(current)
                child.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start()
                applyTextColor(unselectedTextColor, child)
            }
            if (index >= 0 && index < getChildCount()) {
                val child = getChildAt(index)
                child.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                applyTextColor(selectedTextColor, child)
            }
            field = index

            // The redraw starts the highlight's slide toward the new index.
            invalidate()
        }
    /**
     * Holds the highlight's fill color. The initializer writes the field directly without running
     * this setter, so fillPaint keeps the progress_fill color from the constructor until this is
     * set.
     */
    private var _backgroundColor = Color.WHITE
        set(value) {
            field = value
            fillPaint.setColor(value)
            postInvalidate()
        }
    /**
     * Exposes the highlight fill color, not the view's background.
     */
    var color: Int
        get() = _backgroundColor
        set(value) {
            _backgroundColor = value
        }
    var selectedTextColor: Int
    var unselectedTextColor: Int
    /**
     * When false, applyTextColor does nothing and onDraw skips the highlight entirely.
     */
    var changeTextColor = true

    private var cornerRadius = 0F
    private var insetTop = 0F
    private var insetBottom = 0F
    private var insetLeft = 0F
    private var insetRight = 0F

    private val fillPaint: Paint

    /**
     * Fractional slot position of the highlight, which trails selectIndex while it animates.
     */
    private var animatedIndex = 0F

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        unselectedTextColor = Color.GRAY
        selectedTextColor = context.getColor(R.color.background)

        cornerRadius = 12f.dpToPx()
        insetTop = 5f.dpToPx()
        insetBottom = 5f.dpToPx()
        insetLeft = 10f.dpToPx()
        insetRight = 10f.dpToPx()

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(R.color.progress_fill)
        }

        // ViewGroups skip onDraw by default; without this the highlight would never be drawn.
        setWillNotDraw(false)
        isClickable = true

        if (attrs != null) {
            val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectorLinearLayout, 0, 0)
            // Children do not exist yet at this point, so the setter animates nothing; each child
            // is styled later as it is added.
            selectIndex = typedArray.getInteger(R.styleable.SelectorLinearLayout_selectIndex, defaultIndex)
            // Unlike the inset attributes, this one falls back to 12 px rather than the 12 dp set
            // above.
            cornerRadius = typedArray.getDimension(R.styleable.SelectorLinearLayout_cornerRadius, 12f)
            insetLeft = typedArray.getDimension(R.styleable.SelectorLinearLayout_insetLeft, insetLeft)
            insetRight = typedArray.getDimension(R.styleable.SelectorLinearLayout_insetRight, insetRight)
            insetTop = typedArray.getDimension(R.styleable.SelectorLinearLayout_insetTop, insetTop)
            insetBottom = typedArray.getDimension(R.styleable.SelectorLinearLayout_insetBottom, insetBottom)

            _backgroundColor = typedArray.getColor(R.styleable.SelectorLinearLayout_color, Color.WHITE)

            selectedTextColor = typedArray.getColor(R.styleable.SelectorLinearLayout_selectedTextColor, selectedTextColor)
            unselectedTextColor = typedArray.getColor(
                R.styleable.SelectorLinearLayout_unselectedTextColor,
                unselectedTextColor
            )
            changeTextColor = typedArray.getBoolean(R.styleable.SelectorLinearLayout_changeTextColor, true)

            // Starts the highlight on the selected slot so that it does not slide in on the first
            // draw.
            animatedIndex = selectIndex.toFloat()

            typedArray.recycle()
        }
    }

    /**
     * Walks into groups recursively. A TextView with a background is left alone entirely, and
     * views that are neither groups nor TextViews are untouched.
     */
    fun applyTextColor(color: Int, view: View) {
        if (!changeTextColor) return

        if (view is ViewGroup) {
            val viewGroup = view
            for (child in viewGroup.children) {
                applyTextColor(color, child)
            }
        } else if (view is TextView) {
            val background = view.background
            if (background != null) {
                return
            }

            val textView = view
            val drawables = textView.compoundDrawables

            for (drawable in drawables) {
                if (drawable == null) continue
                // SRC_ATOP keeps each icon's shape and alpha but replaces its colors with the
                // given one.
                drawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
            }

            textView.setTextColor(color)
        }
    }

    /**
     * An appended child always lands at the last index, so only that child needs styling.
     */
    override fun addView(child: View?) {
        super.addView(child)

        val childIndex = getChildCount() - 1
        animateItem(childIndex)
    }

    /**
     * Inserting shifts every later child, so all children from index to the end are restyled.
     */
    override fun addViewInLayout(child: View?, index: Int, params: ViewGroup.LayoutParams?): Boolean {
        val res = super.addViewInLayout(child, index, params)

        for (i in index..<getChildCount()) {
            animateItem(i)
        }

        return res
    }

    /**
     * Ignores indices outside the current children.
     */
    fun animateItem(index: Int) {
        if (index < 0 || index >= getChildCount()) return

        val child = getChildAt(index)

        if (selectIndex == index) {
            child.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            applyTextColor(selectedTextColor, child)
        } else {
            child.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start()
            applyTextColor(unselectedTextColor, child)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The parent's onDraw runs before its children are drawn, so the highlight appears beneath
        // them.
        super.onDraw(canvas)

        // Each frame moves the highlight 40% of the remaining distance: going from 0 to 2, it
        // passes 0.8, 1.28 and 1.568. Once it is within 0.01 it snaps onto the slot and stops
        // invalidating.
        val diff = abs(animatedIndex - selectIndex)
        if (diff > 0.01) {
            animatedIndex += (selectIndex - animatedIndex) / 2.5f
            invalidate()
        } else {
            animatedIndex = selectIndex.toFloat()
        }

        if (!changeTextColor) return

        val paint = fillPaint

        // The highlight spans one slot minus the insets, with each edge clamped inside the view.
        // With width 300, three children, index 1 and insets of 10, it runs from 110 to 190.
        if (getOrientation() == HORIZONTAL) {
            val initialLeft = width.toFloat() - insetLeft

            val startTarget = insetLeft

            val startLiner = (width * animatedIndex) / getChildCount() + insetLeft

            val startX = max(startTarget, startLiner)
            val start = min(initialLeft, startX)

            val finalRight = width - insetRight

            val endLinier = (width * (animatedIndex + 1)) / getChildCount() - insetRight

            val endOne = min(finalRight, endLinier)

            val endTarget = insetRight

            val end = max(endTarget, endOne)

            canvas.drawRoundRect(
                start,
                insetTop,
                end,
                height - insetBottom,
                cornerRadius,
                cornerRadius,
                paint
            )
        } else {
            val initialTop = height.toFloat() - insetTop

            val startTarget = insetTop

            val startLiner = (height * animatedIndex) / getChildCount() + insetTop

            val startX = max(startTarget, startLiner)
            val start = min(initialTop, startX)

            // The highlight's right edge is the view width minus insetRight, so in this
            // orientation it spans the full width.
            val finalBottom = width - insetRight

            val endLinier = height - insetBottom

            val endOne = (height * (animatedIndex + 1)) / getChildCount() - insetBottom

            val endTarget = insetBottom

            val endProto = min(endLinier, endOne)
            // The bottom edge is clamped to between insetBottom and height minus insetBottom,
            // matching the clamping of the top edge.
            val end = max(endTarget, endProto)


            canvas.drawRoundRect(
                insetLeft,
                start,
                finalBottom,
                end,
                cornerRadius,
                cornerRadius,
                paint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val prev = selectIndex

        // The slot width uses integer division and the result is clamped to valid indices. With
        // width 300 and three children, x = 250 gives 250 / 100 = 2.5, which becomes slot 2.
        val it =
            min(
                max(
                    0,
                    if (getOrientation() == HORIZONTAL) (event.getX() / (width / getChildCount())).toInt()
                    else (event.getY() / (height / getChildCount())).toInt()
                ),
                getChildCount() - 1
            )

        if (getChildAt(it).isEnabled) {
            // Runs on every event of the gesture, so dragging moves the selection across slots.
            selectIndex = it
        } else {
            premiumAction.invoke()
        }

        // Clicks fire only when the selection actually changed.
        if (prev != selectIndex) performClick()

        // Consumes every touch event so that moves and the up event keep arriving.
        return true
    }

    /**
     * Also sets the highlight fill to the same color.
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        _backgroundColor = color
    }

    override fun addView(child: View?, index: Int) {
        super.addView(child, index)
        // An index of -1 means append, so this loop restyles every child and animateItem skips -1.
        for (i in index..<getChildCount()) {
            animateItem(i)
        }
    }

    override fun addViewInLayout(
        child: View?,
        index: Int,
        params: ViewGroup.LayoutParams?,
        preventRequestLayout: Boolean
    ): Boolean {
        // Restyles from the insertion point onward for the same reason as the three-argument
        // overload.
        val res = super.addViewInLayout(child, index, params, preventRequestLayout)

        for (i in index..<getChildCount()) {
            animateItem(i)
        }

        return res
    }

    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        super.addView(child, params)

        val childIndex = getChildCount() - 1
        animateItem(childIndex)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        for (i in index..<getChildCount()) {
            animateItem(i)
        }
    }

    /**
     * Appends like the one-argument addView, so only the last child is restyled.
     */
    override fun addView(child: View?, width: Int, height: Int) {
        super.addView(child, width, height)

        val childIndex = getChildCount() - 1
        animateItem(childIndex)
    }

    companion object {
        private const val defaultIndex = 0
    }
}
