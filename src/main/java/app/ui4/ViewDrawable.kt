/*
 * Base for lightweight drawables hosted in a DrawableView: it keeps size, offsets, visibility and
 * parent, measures and draws through overridable hooks, and turns raw touch events into press
 * state, taps and long presses. measure() and draw() forward to onSizeChanged() and onDraw().
 * onTouchEvent() presses on down and adds up finger travel on move. On up it fires onTap when the
 * travel stayed under density. setPressed() is where a pending long-press job is cancelled and the
 * travel is reset.
 */
package app.ui4

import kotlinx.coroutines.Job
import helpers.CoroutineHelper
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import com.calnebex.core.CalnebexActivity
import kotlin.math.pow
import kotlin.math.sqrt

abstract class ViewDrawable(val view: DrawableView) : DrawableNode{

    var parent: DrawableNode? = null
    val context: Context
        get() = view.context
    val density: Float
        get() {
            // Stored in the companion, so every drawable shares the value from whichever context
            // asked first. The more specific activity type is checked before Activity so that its
            // own getDisplayMetrics() is used; on API R and later, real metrics are read.
            // Activities give densityDpi / DENSITY_DEFAULT × 10, e.g. 480 / 160 × 10 = 30; other
            // contexts use dpToPx(10f).
            if (cachedDensity == null) {
                val context = view.context
                cachedDensity = when (context) {
                    is CalnebexActivity -> context.getDisplayMetrics().densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 10f
                    is Activity -> {
                        val metrics = DisplayMetrics()
                        val display =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                context.display
                            else context.windowManager.defaultDisplay
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            display!!.getRealMetrics(metrics)
                        else
                            display!!.getMetrics(metrics)
                        metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 10f
                    }
                    else -> CalnebexActivity.dpToPx(10f)
                }
            }
            return cachedDensity!!
        }
    var onTap: ((self: ViewDrawable) -> Any?)? = null
    /**
     * Only a non-null value makes ACTION_DOWN schedule a LongPressTask.
     */
    var longPressCallback: ((self: ViewDrawable) -> Any?)? = null
    @JvmField
    public var pressed = false
    var lastX = 0f
    var lastY = 0f
    var travelDistance = 0f
    var pendingJob: Job? = null
    public var visibility = View.VISIBLE
    var width = 50f
    var height = 50f

    @JvmField
    var offsetX = -1f
    @JvmField
    var offsetY = -1f

    /**
     * -1 marks an unset offset: the value is then taken from the parent chain, and is 0 when no
     * ancestor has one. A real offset of exactly -1 is read as unset.
     */
    fun getOffsetX(): Float = if (offsetX == -1f) (parent as ViewDrawable?)?.getOffsetX() ?: 0f else offsetX
    fun getOffsetY(): Float = if (offsetY == -1f) (parent as ViewDrawable?)?.getOffsetY() ?: 0f else offsetY

    fun invalidate() {
        view.invalidate()
    }

    /** Layout hook of cells: measure() calls it with the available size. */
    open fun onSizeChanged(w: Float, h: Float) {}

    /** Drawing hook of cells: draw() calls it. */
    open fun onDraw(canvas: Canvas) {}

    override fun measure(width: Float, height: Float) = onSizeChanged(width, height)

    override fun draw(canvas: Canvas) = onDraw(canvas)

    open fun setPressed(pressed: Boolean) {
        // Acts only on a real change: the pending long-press job is cancelled and travel is reset,
        // so each press measures its own movement.
        if (this.pressed != pressed) {
            pendingJob?.cancel()
            pendingJob = null
            travelDistance = 0F
            this.pressed = pressed
        }
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                setPressed(true)
                // The long-press task is launched with a delay of 200 through CoroutineHelper; any
                // later press change cancels it through setPressed().
                if (longPressCallback != null) {
                    val job = CoroutineHelper.launchDelayed(view, LongPressTask(this), 200)
                    pendingJob?.cancel()
                    pendingJob = job
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (onTap != null && pressed) {
                    // ACTION_CANCEL never taps. With density 20, 12 of travel taps and 25 does
                    // not; the setPressed(false) after this block covers drawables without onTap.
                    if (travelDistance < density && event.action == MotionEvent.ACTION_UP)
                        onTap?.invoke(this)
                    setPressed(false)
                }
                setPressed(false)
            }
            MotionEvent.ACTION_MOVE -> {
                // The straight-line distance between successive events is added up, so (0,0) to
                // (3,4) adds 5, and moving back and forth still accumulates.
                val distance = sqrt(
                    ((event.x - lastX).pow(2) + (event.y - lastY).pow(2)))
                travelDistance += distance
                lastX = event.x
                lastY = event.y
            }
        }
    }

    companion object {
        /** Touch slop shared by all drawables, computed once from the first context. */
        @JvmField
        var cachedDensity: Float? = null
    }

}
