/*
 * Draws a speech-bubble shape with an arrow on one side behind centred text, and places the view
 * so the arrow tip sits on an anchor point. Setting view, pivot or position recomputes the anchor
 * and rebuilds the path. Size changes also rebuild the path. Each rebuild translates the view so
 * that its pivot lands on position. With clamping on, the arrow slides along its side until the
 * bubble body stays inside the parent, or inside the screen when there is no parent view. Padding
 * is stored with the inset added and read back with it removed. dispose fades and shrinks the
 * bubble toward the arrow, then runs onDisposeAction, which by default removes the view from its
 * parent.
 */
package app.ralnovik.ui2

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.content.res.Resources
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.calnebex.ralnovik.R
import com.calnebex.core.components.font.AppFontTextView
import app.pack.FontUtils
import app.pack.ChangeListener
import com.calnebex.core.CalnebexActivity

/**
 * A null context throws at construction because of the `!!`.
 */
class TutorialArrowView(context: Context?) : AppFontTextView(context!!) {
    /**
     * Gap between the view bounds and the bubble body; the arrow tip reaches arrowWidth beyond the
     * body edge.
     */
    private var inset = 0f
    private var cornerRadius = 0f
    private var arrowWidth = 0f
    private var shadowPaint: Paint? = null
    /**
     * Rebuilds pathBubble for the current size, pivot and fraction, and sets pivotX/pivotY and the
     * translation from them. When clamp is true it may call itself once per overflow with clamp
     * false, so the recursion is at most one level deep.
     */
    private fun updatePath(clamp: Boolean) {
        val path: Path
        // Shift of the arrow along its side, relative to the side's length
        val offset = when (pivot) {
            // fraction is relative to the side's length: fraction 0.1 on a 200 px wide bubble
            // shifts a top or bottom arrow 20 px right of centre.
            Side.LEFT, Side.RIGHT -> fraction * height
            Side.BOTTOM, Side.TOP -> fraction * width
            else -> 0f
        }
        when (pivot) {
            Side.BOTTOM -> {
                path = Path().apply {
                    // Starts at the arrow's right base, goes to the tip arrowWidth below the body
                    // edge, back to the left base, then around the body's corners.
                    moveTo(width / 2f + arrowWidth / 2f + offset, height - inset)
                    lineTo(width / 2f + offset, height - (inset - arrowWidth))
                    lineTo(width / 2f - arrowWidth / 2f + offset, height - inset)
                    lineTo(inset, height - inset)
                    lineTo(inset, inset)
                    lineTo(width - inset, inset)
                    lineTo(width - inset, height - inset)
                }
                pivotX = width / 2f + offset
                // The pivot lies cornerRadius beyond the drawn tip, and it is also the point the
                // dispose animation scales around.
                pivotY = height - (inset - arrowWidth - cornerRadius)
            }
            Side.TOP -> {
                path = Path().apply {
                    moveTo(width / 2f - arrowWidth / 2f + offset, inset)
                    lineTo(width / 2f + offset, inset - arrowWidth)
                    lineTo(width / 2f + arrowWidth / 2f + offset, inset)
                    lineTo(width - inset, inset)
                    lineTo(width - inset, height - inset)
                    lineTo(inset, height - inset)
                    lineTo(inset, inset)
                }
                pivotX = width / 2f + offset
                pivotY = inset - arrowWidth - cornerRadius
            }
            Side.LEFT -> {
                path = Path().apply {
                    moveTo(inset, height / 2f + arrowWidth / 2f + offset)
                    lineTo(inset - arrowWidth, height / 2f + offset)
                    lineTo(inset, height / 2f - arrowWidth / 2f + offset)
                    lineTo(inset, inset)
                    lineTo(width - inset, inset)
                    lineTo(width - inset, height - inset)
                    lineTo(inset, height - inset)
                }
                pivotX = inset - arrowWidth - cornerRadius
                pivotY = height / 2f + offset
            }
            Side.RIGHT -> {
                path = Path().apply {
                    moveTo(width - inset, height / 2f - arrowWidth / 2f + offset)
                    lineTo(width - inset + arrowWidth, height / 2f + offset)
                    lineTo(width - inset, height / 2f + arrowWidth / 2f + offset)
                    lineTo(width - inset, height - inset)
                    lineTo(inset, height - inset)
                    lineTo(inset, inset)
                    lineTo(width - inset, inset)
                }
                pivotX = width - (inset - arrowWidth - cornerRadius)
                pivotY = height / 2f + offset
            }
            else -> {
                path = Path().apply {
                    moveTo(inset, height - inset)
                    lineTo(inset, inset)
                    lineTo(width - inset, inset)
                    lineTo(width - inset, height - inset)
                }
                pivotX = width / 2f
                pivotY = height / 2f
            }
        }
        path.apply {
            // close() joins the last corner back to the arrow's starting base, which completes the
            // outline.
            fillType = Path.FillType.EVEN_ODD
            close()
        }
        pathBubble = path
        // Moves the view so its pivot sits on position, truncated to whole pixels.
        translationX = (position.x - pivotX).toInt().toFloat()
        translationY = (position.y - pivotY).toInt().toFloat()
        if (clamp) {
            // Keep the bubble inside the parent by moving the arrow along its side
            when (pivot) {
                Side.LEFT, Side.RIGHT -> {
                    // Worked example, inset 4 and height 100: translationY −30 gives −30 + 2.8 =
                    // −27.2, so fraction drops by 0.272. That moves the pivot up 27.2 px, the new
                    // translationY is −2.8, and the body top lands exactly at 0.
                    if (translationY + inset * SCALE_FACTOR < 0) {
                        fraction += (translationY + inset * SCALE_FACTOR) / height
                        updatePath(false)
                    }
                    // Compares against the parent's height, or the screen height when the parent
                    // is not a View. The excess is added to fraction, which pushes the arrow down
                    // the side.
                    if (translationY + height - inset * SCALE_FACTOR > (if (parent is View) (parent as View).height else AppUtils.getScreenSize().height)) {
                        fraction += (translationY + height - inset * SCALE_FACTOR - if (parent is View) (parent as View).height else AppUtils.getScreenSize().height) / height
                        updatePath(false)
                    }
                }
                Side.TOP, Side.BOTTOM -> {
                    // Same correction on the horizontal axis. fraction is only ever added to, so
                    // shifts persist into later updates.
                    if (translationX + inset * SCALE_FACTOR < 0) {
                        fraction += (translationX + inset * SCALE_FACTOR) / width
                        updatePath(false)
                    }
                    if (translationX + width - inset * SCALE_FACTOR > (if (parent is View) (parent as View).width else AppUtils.getScreenSize().width)) {
                        fraction += (translationX + width - inset * SCALE_FACTOR - if (parent is View) (parent as View).width else AppUtils.getScreenSize().width) / width
                        updatePath(false)
                    }
                }
                else -> {}
            }
        }
        invalidate()
    }

    /**
     * Anchors to the given view, then rebuilds the path with clamping.
     */
    var view: View? = null
        set(value) {
            field = value
            updateAnchor()
            updatePath(true)
        }

    /**
     * Turns the view's on-screen location into an anchor point a little inside the view, on the
     * side the arrow points from. For example, a LEFT arrow over a view at x 100 with width 200
     * anchors at x 240. It writes into position directly, bypassing position's setter, so callers
     * follow it with updatePath.
     */
    private fun updateAnchor() {
        view?.also { view ->
            IntArray(2).apply {
                view.getLocationOnScreen(this)
            }.also { location ->
                position.apply {
                    x = (location[0] + view.width * when (pivot) {
                        Side.LEFT -> 0.7f
                        Side.RIGHT -> 0.3f
                        else -> 0.5f
                    }).toInt()
                    y = (location[1] + view.height * when (pivot) {
                        Side.BOTTOM -> 0.3f
                        Side.TOP -> 0.7f
                        else -> 0.5f
                    }).toInt()
                }
            }
        }
    }

    /**
     * Setting a new point rebuilds the path; a later change of view or pivot overwrites it from
     * the anchor view.
     */
    var position: Point = Point(0, 0)
        set(value) {
            field = value
            updatePath(true)
        }

    /**
     * The anchor offsets and the path shape both depend on the side, so both are recomputed.
     */
    var pivot: Side = Side.NONE
        set(value) {
            field = value
            updateAnchor()
            updatePath(true)
        }

    private var fraction = 0f

    private var pathBubble: Path? = null
    private var pathBubbleFill: Paint? = null

    /**
     * These getters undo the inset that setPadding adds: with inset 4, setPadding(10, …) stores 14
     * and getPaddingLeft returns 10.
     */
    override fun getPaddingLeft(): Int {
        return super.getPaddingLeft() - inset.toInt()
    }

    override fun getPaddingTop(): Int {
        return super.getPaddingTop() - inset.toInt()
    }

    override fun getPaddingRight(): Int {
        return super.getPaddingRight() - inset.toInt()
    }

    override fun getPaddingBottom(): Int {
        return super.getPaddingBottom() - inset.toInt()
    }

    override fun getPaddingEnd(): Int {
        return super.getPaddingEnd() - inset.toInt()
    }

    override fun getPaddingStart(): Int {
        return super.getPaddingStart() - inset.toInt()
    }

    /**
     * Draws the blurred shadow first, then the fill over it, then the text on top through super.
     */
    override fun onDraw(canvas: Canvas) {
        pathBubble?.let {
            // Both paints are assigned in init, so the `!!` holds once the view is constructed.
            canvas.drawPath(it, shadowPaint!!)
            canvas.drawPath(it, pathBubbleFill!!)
        }
        super.onDraw(canvas)
    }

    /**
     * The path geometry depends on width and height, so any size change rebuilds it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath(true)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(
            left + inset.toInt(),
            top + inset.toInt(),
            right + inset.toInt(),
            bottom + inset.toInt()
        )
    }

    var disposable = true

    /** The tutorial scripts' name for [disposable] (TutorialStartAction, TutorialStepAction2). */
    var isDisposable: Boolean
        /**
         * The JvmName annotations are needed because this property's default setter name would
         * clash on the JVM with disposable's setDisposable.
         */
        @JvmName("isDisposableAlias") get() = disposable
        @JvmName("setDisposableAlias") set(value) { disposable = value }

    /**
     * The animateDispose flag keeps repeated calls from restarting the animation, and nothing
     * happens while the view is detached. Scaling to SCALE_FACTOR happens around the pivot, which
     * is the arrow tip.
     */
    fun dispose() {
        if (!animateDispose && parent != null) {
            animateDispose = true
            animate().alpha(0f).scaleX(SCALE_FACTOR).scaleY(SCALE_FACTOR).setDuration(600).withEndAction(onDisposeAction).start()
        }
    }

    var animateDispose = false

    /**
     * Runs after the dispose animation and detaches the bubble from its ViewGroup parent.
     */
    var onDisposeAction: ChangeListener = ChangeListener().apply {
        add { (parent as? ViewGroup)?.removeView(this@TutorialArrowView) }
    }

    /** The scale a bubble shrinks to when disposed, and grows from when shown. */
    val scaleFactor: Float
        get() = SCALE_FACTOR

    /** Bounds used when the bubble has no parent view: the current activity's usable screen. */
    private object AppUtils {
        /**
         * Uses the active activity's screen size if there is one, otherwise the system display
         * metrics.
         */
        fun getScreenSize(): Size = CalnebexActivity.activeInstance?.getScreenSize()
            ?: Resources.getSystem().displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
    }

    companion object {
        private const val SCALE_FACTOR = 0.7f
    }

    init {
        FontUtils.applyDefaultFont(this)

        inset = resources.getDimension(R.dimen.dp2)
        cornerRadius = resources.getDimension(R.dimen.dp4)
        arrowWidth = resources.getDimension(R.dimen.dp18)

        val color = context!!.getColor(R.color.color1)

        pathBubbleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            pathEffect = CornerPathEffect(cornerRadius)
            this.color = color
        }

        shadowPaint = Paint().apply {
            // The shadow blur radius is half the inset.
            maskFilter = BlurMaskFilter(inset / 2, BlurMaskFilter.Blur.NORMAL)
            this.color = color
        }

        setTextColor(Color.BLACK)
        // Re-applies the raw padding through the overriding setPadding, so the inset is added once
        // at construction.
        setPadding(super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), super.getPaddingBottom())
        gravity = Gravity.CENTER
        textAlignment = TEXT_ALIGNMENT_CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp14))
        // BlurMaskFilter needs a software layer, because it is not drawn on hardware-accelerated
        // canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
    }
}
