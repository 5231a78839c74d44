package app.pack

object ColorBlender {
    /** HSL helper: one RGB channel (0..1) for hue t (wrapped into 0..1). */
    @JvmStatic
    fun hueToRgb(p: Float, q: Float, t: Float): Float {
        var h = t
        if (h < 0f) h += 1f
        if (h > 1f) h -= 1f
        return when {
            h < 1f / 6 -> p + (q - p) * 6f * h
            h < 1f / 2 -> q
            h < 2f / 3 -> p + (q - p) * (2f / 3 - h) * 6f
            else -> p
        }
    }
}
