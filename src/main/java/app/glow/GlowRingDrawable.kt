/*
 * Draws a rounded outline with a circular notch at one corner. The shape is filled with a glow
 * colour, stroked with a ring, and can also show a blurred halo. onBoundsChange rebuilds clipPath
 * from the bounds and position, and drops the cached halo bitmap. draw fills clipPath, adds the
 * halo when the shared animationsEnabled flag is on and the ring's RGB differs from the default,
 * then strokes the ring. The ringAlpha and fillAlpha setters and setColor change the paints'
 * colours between draws.
 */
package app.glow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import com.calnebex.ralnovik.R

class GlowRingDrawable(
    context: Context,
    val position: Int
) : Drawable() {

    /**
     * The value is stored as given. The paints receive it truncated and clamped to 0..255.
     */
    var ringAlpha = 0f
        set(value) { field = value; applyRingAlpha(value) }
    var fillAlpha = 0f
        set(value) { field = value; applyFillAlpha(value) }

    val defaultColor = context.getColor(R.color.colorBackgroundGlow)
    val glowColor = context.getColor(R.color.colorAccentGlow)

    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = defaultColor
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    /**
     * Copies ringPaint, so it starts with a 4f stroke and the default colour. The OUTER blur draws
     * only outside the stroked path.
     */
    private val glowPaint = Paint(ringPaint).apply {
        maskFilter = BlurMaskFilter(context.resources.getDimension(R.dimen.glowSize), BlurMaskFilter.Blur.OUTER)
    }

    private val cachePaint = Paint()

    val fillPaint = Paint().apply {
        color = glowColor
    }

    /**
     * Stays null until rendered and is cleared on every bounds change, so a bitmap of an old size
     * is never drawn.
     */
    private var cacheBitmap: Bitmap? = null

    private var color = defaultColor

    /** Ring colour; setting it is setColor (0 falls back to the default colour for the ring alpha). */
    var ringColor: Int
        get() = color
        set(value) = setColor(value)

    val clipPath = Path()
    private val leftCirclePath = Path()
    private val rightCirclePath = Path()
    private val roundRectPath = Path()

    private val cornerRadius = context.resources.getDimension(R.dimen.cornerRadius)

    // Pre-renders the blurred outline into a bitmap sized to the last bounds.
    private fun renderCache()
    {
        // With empty bounds nothing is rendered and the cache stays null, so draw retries on later
        // frames.
        if (!bounds.isEmpty) {
           cacheBitmap = Bitmap.createBitmap(
               bounds.width(), bounds.height(),
               Bitmap.Config.ARGB_8888
           )
            // clipPath spans 0..width and 0..height, which matches the bitmap origin and the 0,0
            // offset used in draw.
            val canvas = Canvas(cacheBitmap!!)
            canvas.drawPath(clipPath, glowPaint)
        }
    }

    private fun applyFillAlpha(alpha: Float)
    {
        // The fraction is dropped before combining, so 12.7 becomes 12; a fill below zero is none.
        fillPaint.color = ColorUtils.setAlphaComponent(glowColor, alpha.toInt().coerceIn(0, 255))
    }

    private fun applyRingAlpha(alpha: Float) {
        // A colour of 0 counts as unset. For example, alpha 128.6 with colour 0 applies alpha 128
        // to defaultColor.
        val color = if (this.color == 0) defaultColor else this.color
        val color2 = ColorUtils.setAlphaComponent(color, alpha.toInt().coerceIn(0, 255))
        ringPaint.color = color2
        glowPaint.color = color2
    }

    fun setColor(newColor: Int)
    {
        ringPaint.color = newColor
        // The halo alpha is fixed at 5 whatever newColor's alpha is, until applyRingAlpha replaces
        // it.
        glowPaint.color = ColorUtils.setAlphaComponent(newColor, 5)

        // Renders only when no bitmap exists yet. An existing bitmap is kept as it is.
        if (newColor != defaultColor && cacheBitmap == null && animationsEnabled)
            renderCache()

        color = newColor
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(clipPath, fillPaint)

        // Alpha is masked out, so the default colour at any alpha counts as default and shows no
        // halo.
        if (animationsEnabled && (color and 0x00FFFFFF) != (defaultColor and 0x00FFFFFF)) {
            if (cacheBitmap != null)
                // Without a bitmap, this frame renders one, and the halo first appears on the next
                // draw.
                canvas.drawBitmap(
                    cacheBitmap!!, 0f, 0f,
                    cachePaint
                )
            else
                renderCache()

        }
        canvas.drawPath(clipPath, ringPaint)

    }

    /**
     * Replaces any alpha set earlier through ringAlpha or fillAlpha.
     */
    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        ringPaint.alpha = alpha
        glowPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        ringPaint.colorFilter = colorFilter
        glowPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    // Outline: a rounded rect with a circle cut out at the corner chosen by position,
    // joined with a circle placed inside towards that same corner.
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        val width = bounds.width()
        val height = bounds.height()

        leftCirclePath.rewind()
        rightCirclePath.rewind()
        roundRectPath.rewind()
        clipPath.rewind()

        // Holds the full stroke width of 4. For width 200, the rect spans 4 to 196.
        val halfRing = ringPaint.strokeWidth
        val rwidth = width - halfRing
        val rheight = height - halfRing


        roundRectPath.addRoundRect(
            halfRing,
            halfRing,
            rwidth,
            rheight,
            cornerRadius, cornerRadius, Path.Direction.CW
        )

        // For width 200 the radius is 50. Position 0 cuts at the bottom-right corner (196,
        // rheight) and adds a circle centred at (146, height−54). Position 3 cuts at (4, 4) and
        // adds one at (54, 54).
        val clippingRadius: Float = width / 4f
        leftCirclePath.addCircle(
            if (position % 2 == 0) rwidth else halfRing,
            if (position < 2) rheight else halfRing,
            clippingRadius, Path.Direction.CW
        )

        rightCirclePath.addCircle(
            if (position % 2 != 0) halfRing + clippingRadius else width - clippingRadius - halfRing,
            if (position < 2) height - clippingRadius - halfRing else halfRing + clippingRadius,
            clippingRadius, Path.Direction.CW
        )

        // Order matters: the union copies the rect into the empty path, the difference cuts the
        // notch, and the last union adds the inner circle.
        clipPath.op(roundRectPath, Path.Op.UNION)
        clipPath.op(leftCirclePath, Path.Op.DIFFERENCE)
        clipPath.op(rightCirclePath, Path.Op.UNION)

        clipPath.close()

        // Only clipPath is kept; the helper paths are cleared for the next bounds change.
        roundRectPath.reset()
        leftCirclePath.reset()
        rightCirclePath.reset()
        cacheBitmap = null
    }

    companion object {
        /**
         * Shared by every instance and read in both setColor and draw.
         */
        var animationsEnabled = true
    }
}
