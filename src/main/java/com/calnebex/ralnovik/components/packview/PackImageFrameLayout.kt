/*
 * Draws a pack's cover bitmap as a rounded square inside a FrameLayout, with a translucent
 * placeholder while no bitmap is available. Assigning pack moves a bitmap listener from the old
 * pack's lock to the new one and starts a preload when the new pack has no cached bitmap.
 * onSizeChanged sets the square size, the scale matrix, the corner radius and the clip path, and
 * onDraw needs that path. onMeasure makes the view square when one dimension is wrap_content, and
 * setDefaultLayoutParams picks a size from the screen width and the parent's grid.
 */
package com.calnebex.ralnovik.components.packview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.core.view.setMargins
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.packview.BitmapCallback
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.CalnebexActivity

open class PackImageFrameLayout
constructor(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    lateinit var roundCrop: Path

    var image: Bitmap? = null
    var size: Int = 0
    private val marginPx = CalnebexActivity.dpToPx(12f).toInt()
    private var gravity = Gravity.TOP or Gravity.START
    var pack: Pack? = null
        set(value) {
            // Assigning the same pack again does nothing, so no listener is added twice.
            if (field != value) {
                val previous = field
                val listener = changeListener

                if (previous != null) previous.lock.listeners.remove(listener)

                field = value
                image = value?.lock?.value?.get()
                image?.apply {
                    // Scales the bitmap each way to fill size × size; for example, a 512 px image
                    // in a 256 px view gives a scale of 0.5.
                    matrixImage.setScale(size.toFloat() / width.toFloat(), size.toFloat() / height.toFloat())
                }
                // Only packs without a cached bitmap get the listener and a preload; a null pack
                // simply shows the placeholder.
                if (value == null || value.hasCachedBitmap()) {
                } else {
                    value.lock.listeners.add(listener)
                    val appContext = RalnoVik.appContext
                    value.startPreload(appContext)
                }
                postInvalidate()
            }
        }
    var constRadius = true
    val matrixImage: Matrix = Matrix()
    var radius = 0f
    private val changeListener = BitmapCallback(this, 0)

    companion object {
        private val bitmapPaint = Paint()
    }

    init {
        setWillNotDraw(false)
        if (attrs != null) {
            val styledAttributes = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.PackImageFrameLayout, 0, 0
            )
            // A missing radius attribute gives -1, which leaves constRadius false, so the radius
            // then follows the view size.
            radius = styledAttributes.getDimension(1, -1f)
            setGravity(styledAttributes.getInt(0, -0x1))

            constRadius = radius >= 0f
            styledAttributes.recycle()
        }
    }

    open fun getGravity(): Int {
        return gravity
    }

    override fun onDraw(canvas: Canvas) {
        // Positions the square image inside the view according to the gravity
        val offsetY = when (getGravity() and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> (height - size) / 2
            Gravity.BOTTOM -> height - size
            else -> 0
        }
        val offsetX = when (getGravity() and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> (width - size) / 2
            Gravity.END -> width - size
            else -> 0
        }
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())
        // roundCrop is lateinit and is set in onSizeChanged, so drawing needs a layout pass first.
        canvas.clipPath(roundCrop)

        if (pack == null || image == null) {
            canvas.drawColor(0x22FFFFFF)
        } else {
            canvas.drawBitmap(image!!, matrixImage, bitmapPaint)
        }
        // Undoes the translation so that super.onDraw draws at the view's own origin.
        canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When one side is wrap_content, the other side's spec is used for both, so the view comes
        // out square.
        if (layoutParams.width == LayoutParams.WRAP_CONTENT &&
            layoutParams.height == LayoutParams.WRAP_CONTENT) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec)
        } else if (layoutParams.height == LayoutParams.WRAP_CONTENT) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        size = minOf(w, h)

        val pk = pack

        matrixImage.apply {
            if (pk == null || image == null)
                // preScale multiplies onto the current matrix, unlike the setScale branch, which
                // replaces it.
                preScale(size / 384f, size / 384f)
            else setScale(size.toFloat() / image!!.width, size.toFloat() / image!!.height)
        }

        if (!constRadius) {
            // Size 320 gives a corner radius of 20.
            radius = size / 16f
        }

        roundCrop = Path().apply {
            addRoundRect(0f, 0f, size.toFloat(), size.toFloat(), radius, radius, Path.Direction.CW)
            close()
        }
    }

    fun setDefaultLayoutParams(parent: ViewParent?) {
        // On a 1080 px screen with a vertical grid of 3 spans and 36 px margins, this gives 360 -
        // 72 = 288; elsewhere it gives min(360, 384) = 360.
        val mWidth = if (parent is RecyclerView) {
            if (parent.layoutManager is GridLayoutManager && (parent.layoutManager as GridLayoutManager).orientation == RecyclerView.VERTICAL) {
                (parent.layoutManager as GridLayoutManager).let {
                    screenWidth / it.spanCount -
                    marginPx * 2
                }
            } else minOf(screenWidth / 3, 384)
        } else minOf(screenWidth / 3, 384)
        size = mWidth
        layoutParams = (LayoutParams(size, size)).apply {
            setMargins(marginPx)
        }
    }

    // Fills in START or TOP when the horizontal or vertical part of the gravity is missing, so
    // onDraw always finds both parts.
    open fun setGravity(gravity: Int) {
        var newGravity = gravity
        if ((newGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            newGravity = newGravity or Gravity.START
        }
        if ((newGravity and Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            newGravity = newGravity or Gravity.TOP
        }
        if (newGravity != this.gravity) {
            invalidate()
        }
        this.gravity = newGravity
        invalidate()
    }

    /** The usable screen width of the current activity (the whole display before one is shown). */
    private val screenWidth: Int
        get() = CalnebexActivity.activeInstance?.getScreenSize()?.width ?: resources.displayMetrics.widthPixels
}
