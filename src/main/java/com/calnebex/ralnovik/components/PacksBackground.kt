/*
 * Draws pack covers as rounded tiles in rows tilted by 45 degrees, optionally clipped to a rounded
 * rectangle and optionally scrolling. onSizeChanged picks the tile size, row count and number of
 * tile slots. onDraw fills empty slots from PackLoader's packs and then its purchased packs, draws
 * the grid, and then either polls until every cover has loaded or, when animated, advances k and
 * redraws every frame. The slot bitmaps and matrices live in the companion, so every instance
 * shares them, and they are sized by the first view that gets a nonzero tile size.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.Pack
import coroutines.CoroutineHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import app.pack.cache.PackLoader
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

open class PacksBackground : View {
    private val angle = 45f
    private val columns = 5
    private var rows = 5
    private var cropped = true
    // Horizontal offset of the tile rows, advanced while animated
    var k = 795f
    private var tileSize = 0
    private var tileCount = 0
    private var animationJob: Job? = null
    var radius = 0f

    var roundCrop: Path? = null

    private var animated = false

    /**
     * Invalidating starts the frame loop, since onDraw keeps invalidating while animated is true.
     */
    fun setAnimated(value: Boolean) {
        animated = value
        if (value) invalidate()
    }

    fun setCropped(value: Boolean) {
        cropped = value
    }

    companion object {
        /**
         * Slot i holds the tile for the i-th pack in the combined list; it stays null until that
         * cover has loaded.
         */
        private var packBitmaps: Array<Bitmap?>? = null
        private var packMatrices: Array<Matrix?>? = null
    }

    constructor(context: Context) : super(context) {
        foreground = getContext().getDrawable(R.drawable.player_track_play_ripple)
        isFocusable = true
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            val typed = getContext().obtainStyledAttributes(attrs, R.styleable.PackCoverImageView, 0, 0)
            // Index 1 of the styled attributes is cropped and index 0 is animated.
            cropped = typed.getBoolean(1, true)
            setAnimated(typed.getBoolean(0, false))
            typed.recycle()
        }
        foreground = getContext().getDrawable(R.drawable.player_track_play_ripple)
        isFocusable = true
        isClickable = true
    }

    // Renders the pack cover as a rounded tile; returns false while the cover is still loading
    fun loadPackBitmap(index: Int, pack: Pack): Boolean {
        // Returns true when the slots are not allocated yet or this slot is already filled, so
        // those cases never trigger polling.
        val cachedBitmap = packBitmaps ?: return true
        if (cachedBitmap[index] != null) return true
        if (pack.cover.bitmapRef.get() != null && pack.isBitmapCached) {
            val originalBitmap = pack.cover.bitmapRef.get()
            val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            val rect = Rect(0, 0, tileSize, tileSize)
            // Draws an opaque rounded mask with radius tileSize / 5 (40 for 200 px tiles); the
            // SRC_IN paint then keeps cover pixels only inside it.
            canvas.drawRoundRect(0f, 0f, tileSize.toFloat(), tileSize.toFloat(), tileSize / 5f, tileSize / 5f, paint)
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap!!, tileSize, tileSize, true)
            canvas.drawBitmap(scaledBitmap, rect, rect, paint)
            // Frees only the intermediate copy; the scaler may return the original when the sizes
            // already match.
            if (scaledBitmap !== originalBitmap) scaledBitmap.recycle()
            cachedBitmap[index] = bitmap
            return true
        } else {
            pack.getBitmapAsync(w0_2.h())
            return false
        }
    }

    public override fun onDraw(canvas: Canvas) {
        roundCrop?.let { if (cropped) canvas.clipPath(it) }
        super.onDraw(canvas)

        var loaded = true
        var index = 0

        for (pack in PackLoader.packs) {
            if (index >= tileCount) break
            if (!loadPackBitmap(index, pack)) loaded = false
            index++
        }

        for (pack in PackLoader.purchasedPacks) {
            if (index >= tileCount) break
            if (!loadPackBitmap(index, pack)) loaded = false
            index++
        }

        if (packBitmaps != null && packMatrices != null) {
            // Tiles cycle through the slots by modulo, so when there are fewer slots than rows ×
            // columns the covers repeat.
            for (i in 0 until rows * columns) {
                val bitmapIndex = i % packBitmaps!!.size
                val matrixIndex = i % packMatrices!!.size
                if (packBitmaps!![bitmapIndex] == null) continue
                packMatrices!![matrixIndex]?.let { matrix ->
                    with(matrix) {
                        reset()
                        // The preTranslate and preScale below take effect before this rotation, so
                        // tiles are laid out in an unrotated grid that is then turned as a whole.
                        postRotate(-angle)
                        val bitmap = packBitmaps!![bitmapIndex]!!
                        val rowWidth = bitmap.width * columns
                        val row = i / columns
                        // Even rows move forward, odd rows move backward
                        val x = ((i % columns) * bitmap.width + (if (row % 2 == 0) k else -(k % rowWidth) + rowWidth)) % rowWidth + bitmap.width * row
                        val y = row * bitmap.height
                        preTranslate(x - (columns - 1) * bitmap.width, y.toFloat())
                        // Shrinking to 95% leaves a gap between neighbouring tiles.
                        preScale(.95f, .95f)
                        canvas.drawBitmap(bitmap, this, null)
                    }
                }
            }
        }

        if (!loaded) {
            // Only one job runs at a time. It calls postInvalidate because it runs on
            // Dispatchers.IO, and each redraw retries the loads. It is not started while animated,
            // because frames already redraw.
            if (animationJob == null && !animated) animationJob = CoroutineHelper.launchRepeating(
                this, { postInvalidate() }, Dispatchers.IO, 2000, 2000
            )
        } else {
            // Polling stops once every slot has loaded.
            animationJob?.cancel()
            animationJob = null
        }
        if (animated) {
            // Each frame moves the rows by 0.35 px, and the modulo in x wraps them around.
            k += 0.35f
            this@PacksBackground.invalidate()
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (cropped) {
            if (roundCrop == null) roundCrop = Path()
            radius = h / 8f
            roundCrop?.let {
                with(it) {
                    reset()
                    addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), radius, radius, Path.Direction.CW)
                    close()
                }
            }
        }
        // One fifth of the width, at most 220 px.
        tileSize = (w / 5).let { if (it > 220) 220 else it }
        if (tileSize == 0) {
            // With no tiles, slots are neither filled nor allocated.
            tileCount = 0
            super.onSizeChanged(w, h, oldw, oldh)
            return
        }
        val rad = angle * Math.PI / 180f
        val diagonalLength = h / cos(rad)
        val x = w - sin(rad) * diagonalLength
        // At 45 degrees this is ceil(((w − h)·cos45° + h·√2) / tileSize): w 1000, h 400 and tile
        // 200 give 990 / 200, so 5 rows.
        rows = ceil((cos(rad) * x + diagonalLength) / tileSize).toInt()
        // The number of tiles that fit across the width times columns, e.g. 5 × 5 = 25.
        tileCount = (w / tileSize) * columns

        if (packBitmaps == null) {
            val totalPacks = PackLoader.packs.size + PackLoader.purchasedPacks.size
            // Never allocates more slots than there are packs to fill them, unless no packs are
            // listed yet.
            if (totalPacks in 1 until tileCount) tileCount = totalPacks
            packBitmaps = arrayOfNulls(tileCount)
            packMatrices = arrayOfNulls(tileCount)
            for (i in packBitmaps!!.indices) packMatrices!![i] = Matrix()
        }
        // Another view may have allocated the shared arrays smaller than this view needs.
        if (tileCount > packBitmaps!!.size) tileCount = packBitmaps!!.size
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
