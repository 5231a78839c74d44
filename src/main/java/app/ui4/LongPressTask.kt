package app.ui4

/** Runs the drawable's long-press callback; launched 200 ms after a press and cancelled by a press change. */
class LongPressTask(private val drawable: ViewDrawable) : Runnable {
    override fun run() {
        if (drawable.pressed) {
            drawable.longPressCallback?.invoke(drawable)
        }
    }
}
