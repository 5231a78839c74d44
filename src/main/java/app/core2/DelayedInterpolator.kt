package app.core2

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * A spring: overshoots the end value and settles on it with damped swings. [factor] is the swing period as a
 * fraction of the animation (smaller = more, quicker swings); 0.2 - 0.3 give a light bounce. f(0) ~ 0, f(1) ~ 1.
 */
class DelayedInterpolator(private val factor: Double) : Interpolator {
    override fun getInterpolation(input: Float): Float =
        (2.0.pow(-10.0 * input) * sin((input - factor / 4) * (2 * PI) / factor) + 1).toFloat()
}
