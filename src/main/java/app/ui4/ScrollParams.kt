package app.ui4

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scroll state of one axis: offset in pixels (0 = start, [maxOffset] = end), lock, fling with friction,
 * spring-back when over-scrolled and snapping to the child size. Frames are driven by [callback].
 */
class ScrollParams(private val callback: ScrollCallback) {
    /** Whether touch scrolls this axis at all. */
    var enabled = true
    var isEnabled: Boolean
        get() = enabled
        @JvmName("setEnabledFlag") set(value) { enabled = value }

    /** Allows dragging past either end; the offset springs back on release. */
    var overScroll = true
    /** After a fling the offset comes to rest on a multiple of the child size. */
    var snapping = true
    /** A locked axis ignores drags and flings (offset and progress can still be set). */
    var isLocked = false
    /** The grid's step drag (a long-pressed cell) holds the axis: the same flag as [isLocked]. */
    var dragging: Boolean
        get() = isLocked
        set(value) { isLocked = value }

    var offset = 0f

    /** Touch history: filled with the DOWN position, last entry = previous touch position. */
    val positions = FloatArray(4)

    var settling = false
        private set
    /** True when the content is larger than the view. */
    var overflowing = false
        private set

    private var maxOffset = 0f
    private var step = 0f
    private var speed = 0f

    fun offset(): Float = offset

    /** Offset as a fraction 0..1 of the scrollable range. */
    var progress: Float
        get() = if (maxOffset > 0f) offset / maxOffset else 0f
        set(value) {
            offset = value * maxOffset
        }

    fun fraction(): Float = progress

    fun scrollToFraction(fraction: Float) {
        progress = fraction.coerceIn(0f, 1f)
        callback.start()
    }

    fun position(): Float = progress

    fun setPosition(position: Float) {
        progress = position.coerceIn(0f, 1f)
        callback.start()
    }

    /** Index of the child (one [step] wide) at the current offset. */
    fun iteration(): Int = if (step > 0f) (offset / step).roundToInt() else 0

    /** Sets the fling speed in pixels per frame; 0 stops the motion. */
    fun setSpeed(speed: Float) {
        this.speed = speed
        settling = speed != 0f
        if (settling) callback.start()
    }

    fun setBounds(contentSize: Float, viewSize: Float) {
        overflowing = contentSize > viewSize
    }

    /** [maxOffset] = content size minus view size; [step] = size of one child. */
    fun setLimits(maxOffset: Float, step: Float) {
        this.maxOffset = max(0f, maxOffset)
        this.step = step
    }

    /** Starts a fling with [start] pixels per frame (0 stops any fling and spring-back). */
    fun settle(start: Float) {
        if (!enabled || isLocked) {
            speed = 0f
            settling = false
            return
        }
        speed = start
        settling = start != 0f || offset < 0f || offset > maxOffset
        if (settling) callback.start()
    }

    /** A drag by [delta] pixels within 0..[limit]; past the ends it moves at half rate when over-scroll is on. */
    fun clampedMove(delta: Float, limit: Float, boundsDelta: Float) {
        positions[positions.size - 1] = boundsDelta
        if (!enabled || isLocked) return
        var next = offset + if (overScroll && (offset < 0f || offset > limit)) delta / 2f else delta
        if (!overScroll) next = next.coerceIn(0f, max(0f, limit))
        offset = next
    }

    /** Advances one animation frame; returns true while still moving. */
    fun tick(): Boolean {
        if (!settling) return false
        offset += speed
        speed *= 0.92f
        if (offset < 0f || offset > maxOffset) {
            val bound = if (offset < 0f) 0f else maxOffset
            if (!overScroll) {
                offset = bound
                speed = 0f
            } else {
                // Spring back towards the end that was passed
                speed *= 0.5f
                offset += (bound - offset) * 0.2f
                if (abs(bound - offset) < 0.5f) offset = bound
            }
        } else if (abs(speed) < 0.5f) {
            speed = 0f
            if (snapping && step > 0f) {
                val target = ((offset / step).roundToInt() * step).coerceIn(0f, maxOffset)
                offset += (target - offset) * 0.2f
                if (abs(target - offset) < 0.5f) offset = target
                settling = offset != target
                return settling
            }
        }
        settling = speed != 0f || offset < 0f || offset > maxOffset
        return settling
    }
}
