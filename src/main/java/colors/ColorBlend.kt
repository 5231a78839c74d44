package colors

import androidx.core.graphics.ColorUtils

/** Colour mix for the tutorial dots: fraction 0 gives [from], 1 gives [to]. */
object ColorBlend {
    @JvmStatic
    fun blend(fraction: Float, from: Int, to: Int): Int = ColorUtils.blendARGB(from, to, fraction)
}
