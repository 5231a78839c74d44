/*
 * Android View that hosts one DrawableNode and passes it the view's drawing, size changes and
 * touch events. With no node set, it draws nothing extra and falls back to View's own touch
 * handling.
 */
package app.ui4

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

abstract class DrawableView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var mDrawable: DrawableNode? = null

    fun getDrawable(): DrawableNode? = mDrawable

    /** Kotlin property form of getDrawable()/setDrawable(). */
    var drawable: DrawableNode?
        @JvmName("drawableNode") get() = mDrawable
        /**
         * JvmName gives the property accessors JVM names that do not clash with the explicit
         * getDrawable() and setDrawable() methods.
         */
        @JvmName("drawableNode") set(value) { mDrawable = value }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mDrawable?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mDrawable?.measure(w.toFloat(), h.toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mDrawable != null) {
            mDrawable!!.onTouchEvent(event)
            // Returning true claims the gesture, so the view keeps receiving the move and up
            // events that follow.
            true
        } else super.onTouchEvent(event)
    }

    fun setDrawable(drawable: DrawableNode?) {
        mDrawable = drawable
    }
}
