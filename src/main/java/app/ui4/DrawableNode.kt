package app.ui4

import android.graphics.Canvas
import android.view.MotionEvent

/** A node of the drawable tree hosted by a [DrawableView]: drawn, measured and touched by its parent. */
interface DrawableNode {
    fun draw(canvas: Canvas)

    /** Lays the node out for the given available size in pixels. */
    fun measure(width: Float, height: Float)

    fun onTouchEvent(event: MotionEvent)
}
