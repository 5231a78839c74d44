/*
 * Draws one pack as a rounded square tile: the cover scaled to the tile, status labels in the
 * corners and a play or stop control in the lower-left corner. A tap in that corner starts or
 * stops the preview in PackPreviewPlayer, and any other click opens the pack in a way chosen by
 * its paid state. Setting `pack` moves the listeners from the old pack to the new one and asks for
 * a redraw. onSizeChanged derives the size, corner radius, clip path, scan-line matrix and text
 * sizes, and onDraw needs it to have run first because `roundCrop` is only assigned there. The
 * companion's paints and scan-line bitmap are shared by every instance.
 */
package com.calnebex.ralnovik.components.packview

import analytics.Placement
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.datastore.preferences.protobuf.w0_2
import app.packview.PackDrawer
import app.packview.PackPreviewCoroutine
import app.packview.PreviewDurationLogger
import app.packview.PackDrawableSupplier
import app.packview.BitmapCallback
import app.audio.PackPreviewPlayer
import app.billing.AppPrefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.PaidPack
import com.calnebex.ralnovik.data.Algorithms
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.CalnebexActivity
import com.calnebex.ralnovik.RalnoVik
import app.billing.PackCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.pack.AdStatus.AD
import app.pack.AdStatus.BOUGHT
import app.pack.AdStatus.FREE
import app.pack.AdStatus.PAID
import app.packview.TextRenderer
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

@SuppressLint("AppCompatCustomView")
class PackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs) {

    companion object {

        /**
         * Shared by all tiles: decoded once by scanLineCache on first use and then reused.
         */
        private var scanLineBitmap: Bitmap? = null

        private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

        /**
         * Black at alpha 180 of 255: the translucent backdrop behind icons and behind labels drawn
         * with flag 0x10.
         */
        private val dimPaint: Paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                alpha = 180
            }

        /**
         * Shared by every tile, so each onSizeChanged overwrites its width (size/64) for all
         * views.
         */
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#faad16")
            style = Paint.Style.STROKE
        }

        /**
         * Places the drawable in an iconSize-by-iconSize box at the given gravity, always on a
         * dimmed rounded backdrop.
         */
        private fun drawIcon(
            view: PackView,
            canvas: Canvas,
            drawable: Drawable,
            gravity: Int,
            iconSize: Float,
        ) = view.drawInGravity(canvas, PackDrawer(drawable, 1), gravity, iconSize, iconSize, dimPaint)

        // flags 0x10: draw on the dimmed background, 0x20: keep the box fitted to the text instead of squared
        private fun drawLabel(
            view: PackView,
            canvas: Canvas,
            label: String,
            gravity: Int,
            textPaint: Paint,
            backgroundPaint: Paint? = null,
            flags: Int = 0
        ) {

            // Flag 0x10 replaces any backgroundPaint passed in with dimPaint. For example, 0x30
            // sets both bits and gives a dimmed, text-fitted box, while 32 (0x20) keeps the
            // caller's paint in a fitted box.
            val backgroundPaint = if (flags and 0x10 != 0) dimPaint else backgroundPaint
            val square = flags and 0x20 == 0

            val textRect = Rect()
            textPaint.getTextBounds(label, 0, label.length, textRect)
            // getTextBounds gives the ink bounds of the glyphs. Squaring turns, for example, a
            // 20x30 "$" into a 30x30 box, so short labels get even badges.
            if (square) {
                val maxDim = max(textRect.width(), textRect.height())
                textRect.set(0, 0, maxDim, maxDim)
            }

            // The box grows by 5*padding on each axis and drawInGravity insets it by size/80 on
            // each side. For a 320px tile, padding is 4: the box is text+20 and the text area is
            // text+12.
            val padding = view.size.toFloat() / 80f


            view.drawInGravity(
                canvas,
                TextRenderer(
                    textPaint,
                    label,
                    1
                ),
                gravity,
                textRect.width().toFloat() + padding * 5,
                textRect.height().toFloat() + padding * 5,
                backgroundPaint
            )
        }
    }

    /**
     * Decodes R.drawable.line as ALPHA_8, one alpha byte per pixel, into the shared companion
     * field. If decoding returns null, the next read tries again, and the `!!` callers throw.
     */
    private val scanLineCache: Bitmap?
        get() {
            if (scanLineBitmap == null) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ALPHA_8
                scanLineBitmap = BitmapFactory.decodeResource(resources, R.drawable.line, options)
            }
            return scanLineBitmap
        }

    /**
     * 10dp in pixels, used both as the margin on every side and in the grid cell size in
     * setDefaultLayoutParams.
     */
    private val padding = CalnebexActivity.dpToPx(10f).toInt()

    /**
     * size/20, set in onSizeChanged. It serves as the corner radius of the clip and badges and as
     * the tutorial outline width.
     */
    var radius: Float = 0f
    /**
     * Side of the square content in pixels: min(w, h) from onSizeChanged, or the value chosen in
     * setDefaultLayoutParams.
     */
    var size: Int = 0
    var coverBitmap: Bitmap? = null
    /**
     * Scratch RGB_565 copy the size of the cover that receives the glitched frame. It is created
     * on the first animated frame and dropped as soon as a frame draws without animation.
     */
    private var glitchBitmap: Bitmap? = null
    private lateinit var roundCrop: Path
    /**
     * Maps the cover bitmap onto the tile. It is set only in onSizeChanged.
     */
    val coverMatrix = Matrix()
    /**
     * Rewarded ads already watched for this pack, read from AppPrefs for packs that are neither
     * FREE nor BOUGHT and shown as "n/max AD".
     */
    var adCount = 0
    /**
     * In tutorial mode onDraw skips all labels and icons, performClick does nothing of its own,
     * and the cover animates whenever this pack is the one the player holds, even if it is not
     * playing.
     */
    var isTutorial = false
    private val newLabelPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(android.R.color.holo_red_light) }
    private val selectPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.beat_machine_accent) }
    /**
     * Copy of selectPaint's colour as a stroke. Its width is set to radius in onSizeChanged.
     */
    private val outlinePaint = Paint(selectPaint).apply { style = Paint.Style.STROKE }
    /**
     * When true, onDraw stops after the paid-state labels, so the featured and play/stop icons are
     * not drawn.
     */
    var rollable = false
    private var isFeatured = false

    init {
        // Clearing the Button background leaves only what onDraw paints.
        if (isClickable) isLongClickable = true
        background = null
    }

    /**
     * Registered on pack.lock while the pack has no cached bitmap, and removed in the pack setter
     * and on detach.
     */
    private val packListener = BitmapCallback(this, 1)

    /**
     * Both callbacks only request a redraw. postInvalidate can be called off the UI thread.
     */
    private val downloadListener = { _: Any? -> postInvalidate() }

    private val purchaseListener = { _: Any? -> postInvalidate() }

    /**
     * Lays out a width-by-height box inset size/20 from the tile edges at the given gravity. It
     * fills the box as a rounded rect when a background is given, then hands the rect, shrunk by
     * size/80 on each side, to the drawable.
     */
    private fun drawInGravity(
        canvas: Canvas,
        drawable: (Canvas, RectF) -> Any?,
        gravity: Int,
        width: Float,
        height: Float,
        background: Paint?
    ) {

        var resolvedGravity = gravity
        // With no horizontal bits the box goes to the start and with no vertical bits to the top,
        // so Gravity.BOTTOM alone lands in the lower-left corner.
        if (resolvedGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK == 0)
            resolvedGravity = resolvedGravity or Gravity.START
        if (resolvedGravity and Gravity.VERTICAL_GRAVITY_MASK == 0)
            resolvedGravity = resolvedGravity or Gravity.TOP


        var startX = 0f
        var startY = 0f

        when (resolvedGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP ->
                startY = size / 20f

            Gravity.CENTER_VERTICAL ->
                startY = (size - height) / 2

            Gravity.BOTTOM ->
                startY =
                    size - height - size / 20f
        }

        // The mask keeps only the absolute bits, so START is handled by the LEFT case and END by
        // the RIGHT case.
        when (resolvedGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT, Gravity.START ->
                startX = size / 20f

            Gravity.CENTER_HORIZONTAL ->
                startX = (size - width) / 2

            // Worked example: size 320 and a 53.3px icon at BOTTOM|END give startX = startY = 320
            // - 53.3 - 16 = 250.7.
            Gravity.RIGHT, Gravity.END ->
                startX = size - width - size / 20f
        }

        val rectF = RectF(startX, startY, startX + width, startY + height)

        if (background != null) canvas.drawRoundRect(
            rectF,
            radius,
            radius,
            background
        )

        rectF.inset(size / 20f / 4, size / 20f / 4)

        drawable(canvas, rectF)
    }

    /**
     * Removes this view's callbacks from the pack's state holders. The purchase listener is
     * removed only when the state is PAID or BOUGHT, matching the condition under which the setter
     * adds it. The pack stays assigned, and setting the same pack again returns early, so
     * reattaching does not register anything.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pack?.let {
            val source = it.paidState
            it.lock.listeners.remove(packListener)
            source.listeners.remove(downloadListener)
            val type = source.value
            if (type == PAID || type == BOUGHT) it.billing().productState.listeners.remove(
                purchaseListener
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Clips everything, including the tutorial outline, to the rounded square built in
        // onSizeChanged.
        canvas.clipPath(roundCrop)

        val iconSize = size / 6f

        canvas.run {

            // With no pack the tile is a faint white fill (alpha 0x22) and nothing else.
            if (pack == null) {
                drawColor(0x22FFFFFF)
                return
            }

            // A local copy gives a stable non-null value for the rest of the frame.
            val coverBitmap = coverBitmap

            if (coverBitmap != null) {
                val downloadScreen = PackPreviewPlayer
                val isDownloading =
                    if (downloadScreen.isPlaying()
                        || isTutorial
                    ) {
                        val downloadPackId = downloadScreen.playingPackId
                        // The cover animates only if this pack is the one PackPreviewPlayer holds,
                        // and only while it plays or in tutorial mode.
                        if (downloadPackId != null && downloadPackId == pack!!.name)
                            true
                        else
                            false
                    } else
                        false

                val paint = bitmapPaint
                val matrix = coverMatrix

                // Each animated frame glitches the cover into the scratch bitmap, draws it, and
                // moves the scan line down one pixel. After scanStep frames it shifts the line
                // back by scanStep, so the offset always equals scanY. With scanStep 6, frame 7
                // makes scanY 7 and then 1.
                if (isDownloading) {
                    if (glitchBitmap == null)
                        glitchBitmap = Bitmap.createBitmap(coverBitmap.width, coverBitmap.height, Bitmap.Config.RGB_565)
                    Algorithms.canvasGlitch(coverBitmap, glitchBitmap!!)
                    drawBitmap(glitchBitmap!!, matrix, paint)
                    scanMatrix.postTranslate(0f, 1f)
                    if (++scanY > scanStep) {
                        scanMatrix.postTranslate(0f, -scanStep.toFloat())
                        scanY -= scanStep
                    }
                    drawBitmap(scanLineCache!!, scanMatrix, null)

                    // The stroke is centred on the clip path, so only its inner half shows. The
                    // filled rounded rect starts at 4/5 of the size and runs past the edge, so
                    // only its top-left corner appears, as a badge in the lower-right corner.
                    if (isTutorial) {
                        drawPath(roundCrop, outlinePaint)
                        drawRoundRect(
                            size.toFloat() * 4 / 5,
                            size.toFloat() * 4 / 5, size.toFloat() + radius,
                            size.toFloat() + radius,
                            radius,
                            radius,
                            selectPaint
                        )
                        selectIcon.draw(canvas)
                    }


                    // Asking for another frame from inside onDraw keeps the animation going for as
                    // long as the pack stays the playing one. It stops on the first frame that
                    // takes the else branch.
                    invalidate()
                } else {
                    drawBitmap(coverBitmap, matrix, paint)
                    // Dropping the scratch bitmap means the next animation allocates a fresh one.
                    if (glitchBitmap != null) glitchBitmap = null
                }
            } else {
                drawColor(0x22FFFFFF)
            }

            if (!isTutorial) {

                if (pack!!.date != null) {
                    // 8 days is 691,200,000 ms. The badge uses flag 32 (0x20): a text-fitted box
                    // on the red paint, placed at top-left because no vertical gravity is given.
                    if (System.currentTimeMillis() - pack!!.date!!.getTime() < 8 * 24 * 60 * 60 * 1000L) {
                        drawLabel(
                            this@PackView,
                            canvas,
                            "New",
                            Gravity.START,
                            centerTextPaint,
                            newLabelPaint,
                            32
                        )
                    }
                }

                // Corner labels for the paid state are drawn only when w0_2.q() is false.
                if (!w0_2.q()) {

                    when (pack!!.paidState.value) {
                        AD -> drawLabel(
                            this@PackView,
                            canvas,
                            "AD",
                            Gravity.END,
                            yellowPaint,
                            flags = 0x30
                        )
                        // Flag 0x10 alone gives a dimmed box squared to the taller side of "$".
                        BOUGHT -> drawLabel(
                            this@PackView,
                            canvas,
                            "$",
                            Gravity.END,
                            greenPaint,
                            flags = 0x10
                        )
                        // A PAID pack shows its formatted price in the lower-right corner once the
                        // offer details are known, and always shows its ad progress at top-right.
                        // For example, adCount 2 with maxRewardCount 3 gives "2/3 AD", and adCount
                        // 0 gives "3 AD".
                        PAID -> {
                            if (pack!!.billing().productState.details?.oneTimePurchaseOfferDetails != null) {
                                drawLabel(
                                    this@PackView,
                                    canvas,
                                    pack!!.billing().productState.details?.oneTimePurchaseOfferDetails?.formattedPrice
                                        ?: "???",
                                    Gravity.BOTTOM.or(Gravity.END),
                                    priceTextPaint,
                                    flags = 0x30
                                )
                            }
                            drawLabel(
                                this@PackView,
                                canvas,
                                "${if (adCount > 0) "$adCount/" else ""}${PaidPack.maxRewardCount} AD",
                                Gravity.END,
                                yellowPaint,
                                flags = 0x30
                            )
                        }
                        else -> Unit
                    }
                }

                if (rollable) return

                // The featured icon shares the lower-right corner with the price label, so for
                // PAID packs it is drawn only while no price is known.
                if (isFeatured) {
                    if (pack!!.paidState.value == PAID) {
                        if (pack!!.billing().productState.details?.oneTimePurchaseOfferDetails == null)
                            drawIcon(this@PackView, canvas, downloadIcon, Gravity.BOTTOM or Gravity.END, iconSize)
                    } else
                        drawIcon(this@PackView, canvas, downloadIcon, Gravity.BOTTOM or Gravity.END, iconSize)
                }

                // These icons go to the lower-left corner, which is the tap area in onTouchEvent.
                // Stop shows while this pack plays. PackDrawer(this, 0) shows while the player
                // holds this pack without playing it. Any other case shows play.
                val downloadState = PackPreviewPlayer
                val downloadPackId = downloadState.playingPackId
                if (downloadPackId != null && downloadPackId == pack!!.name) {
                    if (downloadState.isPlaying()) {
                        drawIcon(this@PackView, canvas, stopIcon, Gravity.BOTTOM, iconSize)
                    } else {
                        drawInGravity(canvas, PackDrawer(this@PackView, 0), Gravity.BOTTOM, iconSize, iconSize, dimPaint)
                    }
                } else {
                    drawIcon(this@PackView, canvas, playIcon, Gravity.BOTTOM, iconSize)
                }
            }
        }
    }

    /**
     * When one side is WRAP_CONTENT, the other side's spec is used for both, so the view comes out
     * square. When both are, the incoming specs are passed through, and with neither the result of
     * super stands.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        } else if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(heightMeasureSpec, heightMeasureSpec)
        } else if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthMeasureSpec, widthMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The square side is the shorter dimension. Every size-derived value below follows from
        // it.
        size = min(w, h)

        val currentPack = pack
        val scaleMatrix = coverMatrix
        val currentBitmap = coverBitmap
        // With a pack and a cover, the matrix stretches the cover to exactly size by size, scaling
        // each axis on its own. Otherwise preScale multiplies the current matrix by size/384, for
        // example 0.5 at 192px, without resetting it.
        if (currentPack != null && currentBitmap != null) scaleMatrix.setScale(
            size.toFloat() / currentBitmap.width,
            size.toFloat() / currentBitmap.height
        )
        else scaleMatrix.preScale(
            size / 384f,
            size / 384f
        )

        // For example, a 320px tile gets a 16px corner radius and a 16px outline stroke.
        radius = size / 20f
        outlinePaint.strokeWidth = radius
        roundCrop = Path().run {
            addRoundRect(0f, 0f, size.toFloat(), size.toFloat(), radius, radius, Path.Direction.CW)
            close()
            this
        }
        // scanStep is size / (H/8 - 1) in integer division, where H is the line bitmap's height,
        // so H must be at least 16 or the division by zero throws. With H 400 and size 320 that is
        // 320/49 = 6.
        scanY = 0
        scanStep = size / (scanLineCache!!.height / 8 - 1)
        // The vertical scale makes the line bitmap size*(H/8)/(H/8-1) tall, one band taller than
        // the tile, for example 326.5px for 320. It starts shifted up by scanStep and slides down
        // one pixel per frame, so the tile stays covered as the animation loops.
        scanMatrix.run {
            reset()
            setScale(
                size.toFloat() / scanLineCache!!.width,
                size.toFloat() / (scanLineCache!!.height / 8 - 1) * (scanLineCache!!.height / 8) / scanLineCache!!.height
            )
            postTranslate(0f, -scanStep.toFloat())
        }

        // Text and strokes scale with the tile. At 320px the centre text is 26.7px, the other
        // labels 22.9px, the dash segments 41.9px on and off, and the scan stroke 6.7px.
        centerTextPaint.textSize = size / 12f
        priceTextPaint.textSize = size / 14f
        yellowPaint.textSize = size / 14f
        greenPaint.textSize = size / 14f
        strokePaint.strokeWidth = size / 64f
        scanPaint.run {
            pathEffect = DashPathEffect(
                floatArrayOf(PI.toFloat() * size / 24, PI.toFloat() * size / 24),
                0f
            )
            strokeWidth = size / 48f
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The lower-left third of the tile, where the play/stop icon sits, is a separate button.
        // Every event in it returns true without reaching super, so a click or long click never
        // fires from that corner.
        if (event.x < size / 3f && event.y > height - size / 3f) {
            if (event.action == MotionEvent.ACTION_UP) {
                pack?.let {
                    val downloader = PackPreviewPlayer
                    val playingId = downloader.playingPackId
                    // Tapping the pack that the player holds stops it, whether or not it is
                    // playing. Otherwise any other preview is stopped first, a
                    // PreviewDurationLogger holding the start time is scheduled on stopEvent, and
                    // the preview coroutine is launched on the IO dispatcher.
                    if (playingId != null && playingId == it.name) downloader.stop()
                    else {
                        downloader.stop()
                        downloader.stopEvent.schedule(PreviewDurationLogger(System.currentTimeMillis(), this@PackView))
                        PackPreviewPlayer.job = GlobalScope.launch(Dispatchers.IO) {
                            // The pack is read again when the coroutine runs, so nothing starts if
                            // it was cleared in the meantime.
                            pack?.let { PackPreviewCoroutine(this@PackView)(this) }
                        }
                    }
                    // The redraw swaps the play and stop icons.
                    this@PackView.invalidate()
                }
            }
            return true
        }
        // Outside the corner, super handles click and long-click detection, and the event is still
        // reported as consumed.
        super.onTouchEvent(event)
        return true
    }

    /**
     * The view opens the pack itself only outside tutorial mode, with a pack set, no click
     * listener attached and the view clickable. super.performClick runs in every case.
     */
    override fun performClick(): Boolean {
        if (!isTutorial) {
            pack?.let {
                if (!hasOnClickListeners() && isClickable) {
                    val activity = context

                    // The context must be a RalnoVikActivity, or the cast throws
                    // ClassCastException.
                    val type = activity as RalnoVikActivity


                    // Without a placement, "none" is sent, and a non-fatal exception naming the
                    // activity class and the pack is recorded.
                    val placement = if (activity is Placement) {
                        activity.placementName()
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Exception("${activity.javaClass.name} Activity is not a Analytics.Placement for ${it.name}"))
                        "none"
                    }


                    val source = it.paidState

                    // When w0_2.q() is true, every pack opens directly, tagged "free" for FREE
                    // packs and "subscription" for all others. When it is false, AD and PAID open
                    // their own activities with identical extras, and BOUGHT and FREE open
                    // directly.
                    if (w0_2.q()) when (source.value) {
                        FREE -> type.launchPack(it, placement, "free", false)
                        else -> type.launchPack(it, placement, "subscription", false)

                    } else when (source.value) {

                        AD -> type.startActivity(
                            Intent(type, AdPack::class.java)
                                .putExtra("pack", it.name)
                                .putExtra("isTutorial", false)
                                .putExtra("open_placement", placement)
                                .putExtra("open_currency", "none")
                                .putExtra("isGift", false)
                                .putExtra("projectNumber", 0L)
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        )

                        PAID -> type.startActivity(
                            Intent(type, PaidPack::class.java)
                                .putExtra("pack", it.name)
                                .putExtra("isTutorial", false)
                                .putExtra("open_placement", placement)
                                .putExtra("open_currency", "none")
                                .putExtra("isGift", false)
                                .putExtra(
                                    "projectNumber", 0L
                                )
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        )

                        BOUGHT -> type.launchPack(
                            it,
                            placement,
                            "shop_purchase",
                            false
                        )

                        FREE -> type.launchPack(it, placement, "free", false)
                    }
                }
            }
        }
        return super.performClick()
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * In a vertical grid the tile fills its column less both margins: a 1080px screen with 3 spans
     * and 26px padding gives 360 - 52 = 308. In any other parent it is a third of the screen,
     * capped at 384: 360 on a 1080px screen and 384 on a 1440px one.
     */
    fun setDefaultLayoutParams(parent: ViewParent?) {
        size = if (parent is RecyclerView) if (parent.layoutManager is GridLayoutManager) {
            if ((parent.layoutManager as GridLayoutManager).orientation == RecyclerView.VERTICAL) {
                val gridLayoutManager = (parent.layoutManager as GridLayoutManager?)!!
                screenWidth / gridLayoutManager.spanCount - padding * 2
            } else min(screenWidth / 3, 384)
        } else min(screenWidth / 3, 384)
        else min(screenWidth / 3, 384)

        val layoutParams = FrameLayout.LayoutParams(
            size,
            size
        )
        layoutParams.setMargins(padding, padding, padding, padding)
        setLayoutParams(layoutParams)
    }

    var pack: Pack? = null
        set(pack) {
            // An equal pack returns at once, so listeners are neither doubled nor dropped.
            if (field == pack) return

            val oldPack = field
            val purchState = purchaseListener
            val downloadState = downloadListener
            val packchangedListener = packListener

            // Unregisters from the old pack with the same conditions used when registering, so
            // that stale packs do not keep redrawing this view.
            if (oldPack != null) {
                val source = oldPack.paidState
                oldPack.lock.listeners.remove(packchangedListener)
                source.listeners.remove(downloadState)
                val type = source.value
                if (type == PAID || type == BOUGHT) oldPack.billing().productState.listeners.remove(
                    purchState
                )
            }

            field = pack

            if (pack != null) {
                val cover = pack.lock
                val packId = pack.name
                val source = pack.paidState
                val type = source.value
                // Ad count and paid-state changes are tracked for every state except FREE and
                // BOUGHT, the ones that show ad progress or can change to another state.
                if (type != FREE && type != BOUGHT) {
                    adCount = AppPrefs.getAdsNumber(context, packId)
                    source.listeners.add(downloadState)
                }
                val sourceType = source.value
                // The purchase listener is needed only while product details are missing. It
                // redraws the tile once they arrive, so the price label can appear.
                if ((sourceType == PAID || sourceType == BOUGHT) && pack.billing().productState.details == null) {
                    pack.billing().productState.listeners.add(purchState)
                }
                val context = RalnoVik.appContext
                // The cover may still be null here. If the pack has no cached bitmap, packListener
                // is registered on the lock state and a preload starts with the application
                // context.
                coverBitmap = cover.value.get()
                if (!pack.hasCachedBitmap()) {
                    cover.listeners.add(packchangedListener)
                    pack.startPreload(context)
                }
                isFeatured =
                    isFeaturedPack(packId)
                // Featured packs that are not loaded are preloaded on the IO dispatcher, except in
                // tutorial mode.
                if (!isTutorial && isFeatured && !pack.isLoaded) {
                    GlobalScope.launch(Dispatchers.IO) {
                        pack.startPreload(context)
                    }
                }
            }
            postInvalidate()
        }

    /**
     * Frames since the scan line last wrapped, from 0 to scanStep. It is reset in onSizeChanged.
     */
    private var scanY = 0
    private var scanStep = 0
    var animProgress = 0f

    /**
     * Each icon is created by PackDrawableSupplier with its own index (0 play, 1 select, 2 stop, 3
     * download) the first time a frame draws it.
     */
    private val playIconLazy = lazy(PackDrawableSupplier(this, 0))

    private val selectIconLazy = lazy(PackDrawableSupplier(this, 1))

    private val stopIconLazy = lazy(PackDrawableSupplier(this, 2))

    private val downloadIconLazy = lazy(PackDrawableSupplier(this, 3))

    private val playIcon: Drawable
        get() = playIconLazy.value as Drawable

    private val selectIcon: Drawable
        get() = selectIconLazy.value as Drawable

    private val stopIcon: Drawable
        get() = stopIconLazy.value as Drawable

    private val downloadIcon: Drawable
        get() = downloadIconLazy.value as Drawable

    private val scanMatrix = Matrix()

    val scanPaint = Paint(Paint.ANTI_ALIAS_FLAG).run {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        this
    }

    /**
     * The label paints share the typeface from w0_2.g and centre their text. Their sizes are set
     * in onSizeChanged.
     */
    private val centerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).run {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = w0_2.g(context.assets)
        this
    }

    private val priceTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).run {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = w0_2.g(context.assets)
        this
    }

    val yellowPaint = Paint(Paint.ANTI_ALIAS_FLAG).run {
        color = Color.parseColor("#faad16")
        typeface = w0_2.g(context.assets)
        textAlign = Paint.Align.CENTER
        this
    }

    val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).run {
        color = Color.parseColor("#9acc9a")
        typeface = w0_2.g(context.assets)
        textAlign = Paint.Align.CENTER
        this
    }

    /** The usable screen width of the current activity (the whole display before one is shown). */
    private val screenWidth: Int
        get() = CalnebexActivity.activeInstance?.getScreenSize()?.width ?: resources.displayMetrics.widthPixels

    /** A pack is featured while the catalogue lists it under one of the featured styles. */
    private fun isFeaturedPack(name: String): Boolean {
        // The pack counts as featured when either the literal "Featured" queue or the localised
        // featured-styles queue lists it. A missing queue or a null pending list counts as not
        // featured.
        val queues = PackCatalog.packSet.scope
        return queues["Featured"]?.pending?.contains(name) == true ||
            queues[context.getString(R.string.featured_styles)]?.pending?.contains(name) == true
    }
}
