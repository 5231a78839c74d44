package app.ralnovik.ui2

import android.graphics.Color
import android.graphics.Paint
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.components.SettingSeekBar

/**
 * Lazy values for [SettingSeekBar] drawing.
 *
 * 0: text paint using the typeface from assets, 1: progress background color,
 * 2: progress paint, else: round-capped paint in the thumb color.
 */
class SettingSeekBarPaintFactory(
    private val bar: SettingSeekBar, private val kind: Int
) : () -> Any? {
    /**
     * Without a thumb tint, kind 0 and the else branch keep Paint's default colour. Kind 1 falls
     * back to black.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> Paint().also { it.typeface = w0_2.g(bar.context.assets); if (bar.thumbTintList != null) it.color = bar.thumbTintList!!.defaultColor }
        1 -> bar.progressBackgroundTintList?.defaultColor ?: Color.BLACK
        2 -> SettingSeekBar.createProgressPaint(bar)
        else -> Paint().also { it.strokeCap = Paint.Cap.ROUND; if (bar.thumbTintList != null) it.color = bar.thumbTintList!!.defaultColor }
    }
}
