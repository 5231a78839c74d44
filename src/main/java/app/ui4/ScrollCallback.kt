package app.ui4

/**
 * Animation frame of one scroll axis of [container] (axis 0 = vertical, 1 = horizontal): advances the
 * scroller by one frame, redraws, and posts itself again while the scroller keeps moving.
 */
class ScrollCallback(private val container: ScrollableContainer, private val axis: Int) : Runnable {
    private var posted = false

    private val scroller: ScrollParams
        get() = if (axis == 0) container.verticalScroller else container.horizontalScroller

    /** Starts the frame loop unless it is already running. */
    fun start() {
        if (!posted) {
            posted = true
            container.view.postOnAnimation(this)
        }
    }

    override fun run() {
        posted = false
        val moving = scroller.tick()
        container.invalidate()
        if (moving) start()
    }
}
