/*
 * Lays out child drawables in one row or column, draws them shifted by the two scrollers' offsets,
 * and routes touches both to drag the content and to the child under the finger. measure() places
 * each non-gone child along the orientation and sizes the container from its children. draw()
 * walks the children in the same order to translate the canvas, then passes content and viewport
 * sizes to the scrollers. onTouchEvent() moves or settles the scrollers, hit-tests the children in
 * that order and forwards a local copy of the event. isScrolling, which touch handling sets,
 * decides whether draw() may change the scroll limits.
 */
package app.ui4

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

class ScrollableContainer (view: DrawableView) : ViewDrawable(view) {

    /**
     * Adding through this list sets each child's parent to this container; getOffsetX() and
     * getOffsetY() fall back to the parent when a child has no offset of its own.
     */
    val children: DrawableList = DrawableList(this)
    val canScrollX get() = horizontalScroller.enabled
    val canScrollY get() = verticalScroller.enabled
    /**
     * Only measure() reads this: when set, the size comes from the last child times the child
     * count instead of summing the children.
     */
    var reversed = false
    var orientation = Orientation.VERTICAL
    var lastTouchX = 0f
    var lastTouchY = 0f
    /**
     * Horizontal and vertical scrolling are enabled independently; canScrollX and canScrollY read
     * each scroller's enabled flag.
     */
    val verticalScroller = ScrollParams(ScrollCallback(this, 0))
    val horizontalScroller = ScrollParams(ScrollCallback(this, 1))
    /**
     * onTouchEvent() overwrites this on every event, so it is true only from an ACTION_MOVE until
     * the next event that is not a move.
     */
    var isScrolling = false
    /**
     * Tracked pointer; -1 while no gesture is in progress.
     */
    var pointerId = -1
    /** Accepted for the callers; the size always follows the children (see measure()). */
    var autoSize = true
    /** When true, children are clipped to the container's own width and height. */
    var clipChildren = true

    /** Re-measures the children, e.g. after some were added or removed. */
    override fun onSizeChanged(w: Float, h: Float) {
        measure(w, h)
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // Starting at minus the scroll offsets moves the content against the scroll. ox and oy
        // then add up every child's advance, so the translate after the loop brings the canvas
        // back to the origin. Example: vertical, offset 30, heights 100 and 50: the children are
        // drawn at y -30 and 70, and oy ends at 120.
        var ox = -horizontalScroller.offset
        var oy = -verticalScroller.offset
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        canvas.save()
        // Clips to the container's measured size, not to the canvas size.
        if (clipChildren) canvas.clipRect(0f, 0f, this.width, this.height)
        canvas.translate(ox, oy)
        children.forEach {
            it as ViewDrawable
            if (it.visibility == View.VISIBLE)
                it.draw(canvas)
            // Gone children take no space; invisible ones still do
            if (it.visibility != View.GONE) {
                when(orientation) {
                    Orientation.HORIZONTAL -> {
                        ox += it.width
                        canvas.translate(it.width, 0f)
                    }
                    Orientation.VERTICAL -> {
                        oy += it.height
                        canvas.translate(0f, it.height)
                    }
                }
            }
        }
        canvas.translate(-ox, -oy)
        canvas.restore()
        // Bounds take the content size plus the view's padding, and the view's own size; this runs
        // on every frame, whether or not a drag is active.
        if (canScrollX) {
            horizontalScroller.setBounds(
                this.width + view.paddingStart + view.paddingEnd,
                view.width.toFloat()
            )
        }
        if (canScrollY) {
            verticalScroller.setBounds(
                this.height + view.paddingTop + view.paddingBottom,
                view.height.toFloat()
            )
        }
        // Limits are recomputed only while not dragging, so a drag keeps the limits it started
        // with. It is skipped while there are no children.
        if (!isScrolling && children.size > 0) {
            // Limits are the overflow and the first child's extent. Example: content height 1200,
            // vertical padding 20 and view height 600 give 620, paired with a first child 100
            // high.
            if (canScrollX) {
                horizontalScroller.setLimits(
                    this.width + view.paddingStart + view.paddingEnd - view.width,
                    (children[0] as ViewDrawable).width
                )
            }
            if (canScrollY) {
                verticalScroller.setLimits(
                    this.height + view.paddingTop + view.paddingBottom - view.height,
                    (children[0] as ViewDrawable).height
                )
            }
        }
    }

    override fun measure(width: Float, height: Float) {
        // Every child, gone ones included, is measured with the container's available size before
        // gone children are skipped. Visible and invisible children get consecutive offsets along
        // the orientation: vertical heights 40 and 60 get offsetY 0 and 40.
        var x = 0f
        var y = 0f
        children.forEach {
            it.measure(width, height)
            if ((it as ViewDrawable).visibility == View.GONE) return@forEach
            if (orientation == Orientation.HORIZONTAL) {
                (it as ViewDrawable).offsetX = x
                x += it.width
            } else {
                (it as ViewDrawable).offsetY = y
                y += (it as ViewDrawable).height
            }
        }
        this.width = 0f
        this.height = 0f
        // Reversed sizing uses only the last child and counts every child, gone ones included: in
        // vertical mode, three children with a last child 60 high give height 180.
        if (reversed && children.size > 0) {
            if (orientation == Orientation.HORIZONTAL) {
                this.width += (children.last() as ViewDrawable).width * children.size
                this.height = (children.last() as ViewDrawable).height
            }
            if (orientation == Orientation.VERTICAL) {
                this.width = (children.last() as ViewDrawable).width
                this.height += (children.last() as ViewDrawable).height * children.size
            }
        }
        else {
            // Non-reversed: sum along the orientation and maximum across it, skipping gone
            // children. Vertical children 100×40 and 80×60 give 100×100; no children leaves 0×0.
            children.forEach {
                it as ViewDrawable
                if (it.visibility == View.GONE) return@forEach
                if (orientation == Orientation.HORIZONTAL) {
                    this.width += it.width
                    this.height = max(this.height, it.height)
                }
                if (orientation == Orientation.VERTICAL) {
                    this.width = max(this.width, it.width)
                    this.height += it.height
                }
            }
        }
    }

    override fun setPressed(pressed: Boolean) {
        // Releasing the container first releases every child, so no child stays pressed after the
        // gesture; pressing the container does not press its children.
        if (this.pressed != pressed && !pressed)
            children.forEach { (it as ViewDrawable).setPressed(false) }
        super.setPressed(pressed)
    }

    override fun onTouchEvent(event: MotionEvent) {
        var ox = -horizontalScroller.offset
        var oy = -verticalScroller.offset
        // The first event of a gesture stores the first pointer's ID. That value is then passed to
        // getX() and getY() as a pointer index, so it drops to 0 when it is not below
        // pointerCount.
        if (pointerId == -1) pointerId = event.getPointerId(0)
        if (pointerId >= event.pointerCount) pointerId = 0
        val x = event.getX(pointerId)
        val y = event.getY(pointerId)
        // Clearing on the final ACTION_UP lets the next gesture pick up a pointer again; x and y
        // for this event have already been read.
        if (event.action == MotionEvent.ACTION_UP && event.pointerCount <= 1)
            pointerId = -1
        isScrolling = event.action == MotionEvent.ACTION_MOVE
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (canScrollX) {
                    // Filling the history with the down coordinate gives ACTION_UP a reference
                    // point in positions.first().
                    horizontalScroller.positions.fill(x)
                    horizontalScroller.settle(0f)
                }
                if (canScrollY) {
                    verticalScroller.positions.fill(y)
                    verticalScroller.settle(0f)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Drags only when the content is at least as large as the view. delta is the
                // previous coordinate minus the current one, so lastTouchY 400 and y 380 give 20,
                // with limit height minus view height, e.g. 1000 - 600 = 400.
                if (canScrollX && (width >= view.width))
                    horizontalScroller.clampedMove(
                        delta = lastTouchX - x,
                        limit = width - view.width,
                        boundsDelta = lastTouchX)
                if (canScrollY && (height >= view.height))
                    verticalScroller.clampedMove(
                        delta = lastTouchY - y,
                        limit = height - view.height,
                        boundsDelta = lastTouchY)
            }
            MotionEvent.ACTION_UP -> {
                // Settling starts at half the distance from the history's first position to the
                // lift point (500 and 300 give 100), and only when the scroller reports overflow
                // and is not already settling.
                if (canScrollX &&
                    horizontalScroller.overflowing &&
                    !horizontalScroller.settling) {
                    horizontalScroller.settle(
                        start = (horizontalScroller.positions.first() - x) / 2f
                    )
                }
                if (canScrollY &&
                    verticalScroller.overflowing &&
                    !verticalScroller.settling) {
                    verticalScroller.settle(
                        start = (verticalScroller.positions.first() - y) / 2f
                    )
                }
            }
        }
        // Hit-testing walks the children in layout order, starting from minus the scroll offsets,
        // as draw() does. Gone children are released and take no space; invisible ones are
        // released but still move the origin on.
        children.forEach {
            it as ViewDrawable
            if (it.visibility == View.GONE)
                it.setPressed(false)
            else {
                // w and h are the child's far edges in view coordinates; with the near-edge tests
                // below, the point must lie strictly inside the child. Example: vertical, no
                // offset, heights 100 and 100, y 150: the first child fails h > y and is released,
                // and the second gets the event with local y 50.
                val w = it.width + ox
                val h = it.height + oy
                val boundsX = (w > x)
                val boundsY = (h > y)
                if (boundsX && boundsY && it.visibility == View.VISIBLE) {
                    val left = (ox < x)
                    val top = (oy < y)
                    if (left && top) {
                        // Uses the container's own travelDistance as it stood before this event;
                        // once the drag has gone past density, the child is released instead of
                        // receiving the event.
                        if (travelDistance < density) {
                            // The copy holds only times, action, local coordinates and meta state,
                            // so the child sees a single-pointer event; it is recycled right after
                            // delivery.
                            val new = MotionEvent.obtain(
                                event.downTime,
                                event.eventTime,
                                event.action,
                                x - ox,
                                y - oy,
                                event.metaState)
                            it.onTouchEvent(new)
                            new.recycle()
                        } else
                            it.setPressed(false)
                    }
                    else
                        it.setPressed(false)
                }
                else
                    it.setPressed(false)
                if (orientation == Orientation.HORIZONTAL) ox += it.width
                if (orientation == Orientation.VERTICAL) oy += it.height
            }
        }
        invalidate()
        lastTouchX = x
        lastTouchY = y
        // The container's own press, tap, long-press and travel tracking runs last, after the
        // children have been handled and lastTouchX/Y saved.
        super.onTouchEvent(event)
    }

}
