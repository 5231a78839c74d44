/*
 * Shows a blurred, darkened, centre-cropped copy of a pack's cover behind this layout's children,
 * clipped to rounded corners. Assigning pack feeds any bitmap already held into updateBlur and, if
 * the cover is not cached, registers a listener and requests an async load. updateBlur shrinks and
 * blurs the cover, and updateMatrix, rerun from onSizeChanged, fits that bitmap to the view.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.datastore.preferences.protobuf.w0_2
import app.ralnovik.ui2.ArtworkLoadCallback
import com.calnebex.ralnovik.data.Algorithms
import com.calnebex.ralnovik.ext.Pack

class BlurPackImageFrameLayout : FrameLayout {
    private lateinit var roundCrop: Path
    private var blurredBitmap: Bitmap? = null
    private val bitmapMatrix = Matrix()
    private val packListener = ArtworkLoadCallback(this, 0)

    var pack: Pack? = null
        set(value) {
            // Skipping equal packs keeps the listener from being added twice.
            if (value == field) return

            // Detaches from the old cover so its later loads no longer reach this view.
            field?.cover?.listeners?.remove(packListener)

            field = value
            updateBlur(value?.cover?.bitmapRef?.get())
            // The cover is only watched and loaded when a non-null pack is assigned.
            if (field?.isBitmapCached == false) {
                field!!.cover.listeners.add(packListener)
                field!!.getBitmapAsync(w0_2.h())
            }
            postInvalidate()
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)
    }

    fun updateBlur(bitmap: Bitmap?) {
        bitmap ?: return

        // Covers of 8 px or less on a side are ignored and the previous blurred bitmap stays.
        if (bitmap.width <= 8 || bitmap.height <= 8) return
        // Shrinking by 8 first makes the blur cheaper, e.g. 800×600 becomes 100×75.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 8, bitmap.height / 8, false)
        blurredBitmap = Bitmap.createBitmap(scaledBitmap.width, scaledBitmap.height, Bitmap.Config.RGB_565)
        blurredBitmap?.let {
            Algorithms.blur(scaledBitmap, it, 4)
        }
        updateMatrix()
        postInvalidate()
    }

    fun updateMatrix() {
        val blurredBitmap = blurredBitmap ?: return
        // Scaling the longest view side to the shortest bitmap side makes the bitmap cover the
        // view; a 400×200 view and a 100×75 bitmap give scale 5.33, a 533×400 image shifted by
        // −66.7 and −100 to centre it.
        val scale = maxOf(width, height).toFloat() / minOf(blurredBitmap.width, blurredBitmap.height)
        with(bitmapMatrix) {
            reset()
            preScale(scale, scale)
            postTranslate(
                -(blurredBitmap.width * scale - this@BlurPackImageFrameLayout.width) / 2,
                -(blurredBitmap.height * scale - this@BlurPackImageFrameLayout.height) / 2
            )
        }
    }

    public override fun onDraw(canvas: Canvas) {
        // roundCrop is lateinit, so onSizeChanged must run before the first draw.
        canvas.clipPath(roundCrop)
        blurredBitmap?.let {
            canvas.drawBitmap(it, bitmapMatrix, blurPaint)
        }
        // Dims whatever was drawn so far with translucent black.
        canvas.drawColor(0x40000000)
        super.onDraw(canvas)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
        val cornerRadius: Float = maxOf(w, h) / 16f
        // Radius is a sixteenth of the long side, capped at half the short side: 1600×50 gives
        // 100, capped to 25.
        val validCornerRadius = if (cornerRadius > minOf(w, h) / 2f) minOf(w, h) / 2f else cornerRadius
        roundCrop = Path()
        roundCrop.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), validCornerRadius, validCornerRadius, Path.Direction.CW)
        roundCrop.close()
    }

    companion object {
        /**
         * Shared by all instances; bitmap filtering smooths the large upscale.
         */
        private val blurPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    }
}
