/*
 * Draws one step cell of the pattern grid and animates it frame by frame. onDraw eases bounds
 * toward targetLeft, the tint level currentHeight toward targetHeight and width toward
 * targetWidth, and calls invalidate while anything still moves. The setters for held, tapping,
 * holding, selection and expansion only change targets, colours and the label. When width exceeds
 * one cell plus insets, six sub-step slots are drawn side by side; otherwise a single rounded cell
 * with step dots is drawn. onSizeChanged must run before drawing, and setColors before tinting,
 * since applyTint recolours from the colours it stores.
 */
package pattern.editor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.components.launchpad.ElapsedTimer
import androidx.core.graphics.ColorUtils
import app.ui4.DrawableView
import app.ui4.ScrollableContainer
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio
import kotlin.math.abs

class MapCell(view: DrawableView) : ViewDrawable(view) {

    /**
     * Outline rectangle in cell coordinates. onSizeChanged and setExpanded reset it, then onDraw
     * moves all four edges together toward targetLeft.
     */
    val bounds = RectF()

    @JvmField
    var expanded = false

    @JvmField
    var hasOtherSteps = false

    @JvmField
    var hasLeftInset = false

    @JvmField
    var hasRightInset = false

    var padding = 0f
    private var fullSize = 0f
    var cellSize = 0f
    var cornerRadius = 0f

    @JvmField
    var held = false

    /**
     * Target tint level, 0 to 50. onDraw steps currentHeight toward it, and applyTint lightens the
     * colours by the current level.
     */
    private var targetHeight = 0f
    var currentHeight = 0f
    /**
     * The bounds.left value that onDraw grows or shrinks the outline toward.
     */
    private var targetLeft = 0f

    @JvmField
    var tapping = false

    @JvmField
    var holding = false

    @JvmField
    var selectedIndex = -1

    @JvmField
    var leftInset = 0f

    @JvmField
    var rightInset = 0f

    /**
     * Width that onDraw eases toward; a value above cellSize plus both insets switches onDraw to
     * the six-slot layout.
     */
    var targetWidth = 0f

    /**
     * Last level applied by applyTint, so repeated calls with the same level skip recolouring.
     */
    private var lastValue = 0f

    /**
     * Text of the tap/hold/selection hint: setHolding sets HOLD, and setTapping and
     * setSelectedIndex set TAP.
     */
    private var label = "TAP"

    val fillPaint = Paint()
    val pressedPaint = Paint()
    val outlinePaint = Paint()
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One dot paint per sub-step. onStepTouched turns a dot white, and setHeld(false) returns all
     * of them to accentColor.
     */
    val stepPaints = arrayOf(Paint(), Paint(), Paint(), Paint(), Paint(), Paint())
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = w0_2.g(context.assets)
        textAlign = Paint.Align.CENTER
    }
    private val baseColor = context.getColor(R.color.screenEditorSequencerColorBackground)
    private var inactiveColor = 0
    private var activeColor = 0
    var accentColor = 0

    /**
     * Set by any animation step in onDraw, so the end of onDraw requests another frame.
     */
    private var needsRedraw = false

    init {
        fillPaint.color = baseColor
        strokePaint.style = Paint.Style.STROKE
    }

    /**
     * With the cell expanded, touching an on sub-step whitens its dot and holds the cell.
     * Otherwise the cell is held when any earlier sub-step is on, for example touching step 3 with
     * only step 1 on. A collapsed cell is always held.
     */
    fun onStepTouched(index: Int) {
        if (expanded) {
            if (stepStates[index]) {
                stepPaints[index].color = Color.WHITE
                if (!held) setHeld(true)
            }
            if (!held) {
                for (i in index - 1 downTo 0) {
                    if (stepStates[i]) {
                        setHeld(true)
                        break
                    }
                }
            }
        } else {
            setHeld(true)
        }
    }

    /**
     * Slot 0 is left out, so this stays false when only the first sub-step is on.
     */
    fun hasAnyStepExceptFirst(): Boolean =
        stepStates[1] || stepStates[2] || stepStates[3] || stepStates[4] || stepStates[5]

    fun setHolding(value: Boolean) {
        if (holding != value) {
            holding = value
            // applyTint jumps the colours straight to the new level while currentHeight still
            // animates there.
            targetHeight = if (value) 50f else 0f
            applyTint(targetHeight)
            label = "HOLD"
            invalidate()
        }
    }

    fun setSelectedIndex(newIndex: Int) {
        if (selectedIndex != newIndex) {
            selectedIndex = newIndex
            // There is no applyTint here, so the colours change only as onDraw moves
            // currentHeight.
            val target = if (newIndex > -1) 50f else 0f
            targetHeight = target
            // The selected slot's label is drawn in the base colour.
            textPaint.color = baseColor
            label = "TAP"
            invalidate()
        }
    }

    fun setExpanded(value: Boolean) {
        if (expanded != value) {
            // Expanding starts the tint at 25 and sets the outline only a quarter padding in from
            // the edges, wider than at rest. onDraw then shrinks it back to targetLeft, so the
            // cell appears to pop.
            if (value) {
                currentHeight = 25f
                bounds.set(
                    leftInset + padding / 4f,
                    padding / 4f,
                    width - rightInset - padding / 4f,
                    height - padding / 4f,
                )
            }
            expanded = value
            invalidate()
        }
    }

    fun setTapping(value: Boolean) {
        if (tapping != value) {
            tapping = value
            val target = if (value) 50f else 0f
            targetHeight = target
            applyTint(targetHeight)
            label = "TAP"
            invalidate()
        }
    }

    fun applyTint(value: Float) {
        // Level 50 blends each colour halfway to white. pressedPaint and outlinePaint follow the
        // tint only while no slot is selected.
        if (lastValue == value) return
        lastValue = value
        val v = value.toInt()
        fillPaint.color = GraphicsUtils.combineHash(baseColor, v)
        if (selectedIndex == -1){
            pressedPaint.color = GraphicsUtils.combineHash(activeColor, v)
            outlinePaint.color = GraphicsUtils.combineHash(inactiveColor, v)
        }
    }

    /**
     * pressedPaint and activeColor take background; outlinePaint and inactiveColor take inactive;
     * stroke, accent, text and dot paints take active. applyTint later tints from activeColor and
     * inactiveColor.
     */
    fun setColors(background: Int, active: Int, inactive: Int) {
        outlinePaint.color = inactive
        strokePaint.color = active
        accentColor = active
        textPaint.color = active
        stepPaints.forEach { it.color = active }
        pressedPaint.color = background
        inactiveColor = inactive
        activeColor = background
    }

    fun setHeld(value: Boolean) {
        if (held != value) {
            held = value
            // Held and expanded: targetLeft moves to half a padding, so onDraw grows the outline
            // by half a padding on every side, and the tint aims at 25.
            if (held && expanded) {
                targetLeft = leftInset + padding / 2f
                targetHeight = 25f
            } else {
                // A collapsed cell that is released shows the inactive colour, which the non-held
                // branch of onDraw then fades back to baseColor.
                if (!expanded) fillPaint.color = inactiveColor
                targetLeft = leftInset + padding
                targetHeight = 0f
                stepPaints.forEach { it.color = accentColor }
            }
        }
    }

    private val clock = ElapsedTimer()

    private var pulseProgress = 1f
    override fun onDraw(canvas: Canvas) {
        // Frame steps scale with the clock value: 16 gives alpha about 1.44, and anything not
        // between 0 and 110 gives 1.
        val delta = clock.elapsedMillis().toFloat()
        val alpha = if (delta > 0f && delta < 110f) delta / 11.1f else 1f
        // Edges move 0.5 * alpha per frame and stop once within that distance of the target, with
        // no snap, so bounds.left can rest slightly off targetLeft.
        if (bounds.left != targetLeft) {
            if (bounds.left >= targetLeft + 0.5f * alpha) {
                bounds.left -= 0.5f * alpha
                bounds.right += 0.5f * alpha
                bounds.top -= 0.5f * alpha
                bounds.bottom += 0.5f * alpha
                needsRedraw = true
            } else if (bounds.left <= targetLeft - 0.5f * alpha) {
                bounds.left += 0.5f * alpha
                bounds.right -= 0.5f * alpha
                bounds.top += 0.5f * alpha
                bounds.bottom -= 0.5f * alpha
                needsRedraw = true
            }
        }
        // The tint waits until the width animation is done. It rises 2 and falls 0.9 per unit of
        // alpha, slowed by 1.3 while a hint shows. At alpha 1 with a hint, 0 to 50 takes about 33
        // frames; within one step of the target it snaps there.
        if (currentHeight != targetHeight && width == targetWidth) {
            val scaled = if (tapping || holding || selectedIndex > -1) alpha / 1.3f
                         else alpha

            if (currentHeight <= targetHeight - (2f * scaled)) {
                currentHeight += (2f * scaled)
                applyTint(currentHeight)
            } else if (currentHeight >= (targetHeight + (0.9f * scaled))) {
                currentHeight -= (0.9f * scaled)
                applyTint(currentHeight)
            } else {
                currentHeight = targetHeight
                applyTint(targetHeight)
            }
            needsRedraw = true
        }
        // Wide layout: six slots, each cellSize - 2 * padding wide, laid out from leftInset +
        // padding and drawn under the outline.
        if (width > cellSize + leftInset + rightInset) {
            val paint = textPaint
            val pressed = stepPaints
            val pPaintRef = pressedPaint
            val fPaintRef = fillPaint
            val states = stepStates
            val strokeRef = strokePaint
            var left = leftInset + padding
            for (i in 0 until 6) {
                val right = left + cellSize - padding * 2f
                // A slot whose right edge passes bounds.right is pinned to end at bounds.right
                // with the same width, so while the cell opens the hidden slots pile up at the
                // right edge.
                val overflow = bounds.right - right
                val clampedRight = if (overflow < 0) bounds.right else right
                val clampedLeft = if (overflow < 0) clampedRight - cellSize + padding * 2f else left
                // Slots fill when their step is on or they are selected: a selected slot uses the
                // tinted fillPaint, an on slot uses pressedPaint.
                if (states[i] || selectedIndex == i) {
                    val paint = if (selectedIndex == i) fPaintRef else pPaintRef
                    // The first slot is rounded only on its left, since the square rect covers its
                    // right corners; the last is rounded only on its right; the rest are plain
                    // rectangles.
                    when (i) {
                        0 -> {
                            canvas.drawRoundRect(
                                clampedLeft,
                                padding,
                                clampedRight,
                                height - padding,
                                cornerRadius,
                                cornerRadius,
                                paint
                            )
                            canvas.drawRect(
                                clampedRight - cornerRadius,
                                padding,
                                clampedRight,
                                height - padding,
                                paint
                            )
                        }

                        5 -> {
                            canvas.drawRoundRect(
                                clampedLeft,
                                padding,
                                clampedRight,
                                height - padding,
                                cornerRadius,
                                cornerRadius,
                                paint
                            )
                            canvas.drawRect(
                                clampedLeft,
                                padding,
                                clampedLeft + cornerRadius,
                                height - padding,
                                paint,
                            )
                        }

                        else -> {
                            canvas.drawRect(
                                clampedLeft,
                                padding,
                                clampedRight,
                                height - padding,
                                paint,
                            )
                        }
                    }
                }
                // Dots and labels appear only for slots that start inside the outline. A centre
                // past width falls back to the slot's unclamped left.
                if (left + strokeRef.strokeWidth <= bounds.right) {
                    val centerX =
                        if ((clampedLeft + (cellSize - padding * 2f) / 2f) > width) left
                        else (clampedLeft + (cellSize - padding * 2f) / 2f)

                    val centerY = height / 2f

                    if (selectedIndex != i)
                        canvas.drawCircle(
                            centerX,
                            centerY,
                            cornerRadius / 4f,
                            pressed[i]
                        )
                    if (selectedIndex == i) {
                        // This paint is textPaint, because the slot paint chosen above is scoped
                        // to its if block. The baseline sits at five eighths of the height, 62.5
                        // for height 100.
                        canvas.drawText(
                            label,
                            centerX,
                            (((height / 4f) + height) / 2f),
                            paint,
                        )
                        // Each time the tint reaches its target, the target flips between 0 and
                        // 50, so a selected slot keeps pulsing while it stays selected.
                        if (currentHeight == targetHeight) {
                            targetHeight = if (targetHeight == 0f) 50f else 0f
                        }
                    }
                }
                left += cellSize - padding * 2f
            }
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokeRef)
        } else {
            if (expanded) {
                // A narrow expanded cell is filled with pressedPaint.
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, pressedPaint)
                if (hasOtherSteps) {
                    // Dots spread over the middle three fifths of the inner width, one per fifth.
                    // An inner width of 100 from leftInset 0 puts slots 0 to 5 at 20, 32, 44, 56,
                    // 68 and 80; only on steps are drawn.
                    var left = leftInset
                    val actualWidth = width - rightInset - left
                    left += actualWidth / 5f
                    val width = actualWidth - actualWidth / 5f * 2f
                    for (i in 0 until 6) {
                        if (!stepStates[i]) continue
                        canvas.drawCircle(
                            left + (width * i / 5f),
                            height / 2f,
                            cornerRadius / 4f,
                            stepPaints[i]
                        )
                    }
                }
                if (!held) {
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint)
                } else {
                    // A held outline is drawn white, and the accent colour is restored right after
                    // for later draws.
                    strokePaint.color = Color.WHITE
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint)
                    strokePaint.color = accentColor
                }
            } else {
                if (held) {
                    // outlinePaint keeps the default fill style, so a held collapsed cell is
                    // filled with it.
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, outlinePaint)
                } else {
                    // Fades the fill from the inactive colour back to the base colour
                    if (!tapping && !holding
                        && fillPaint.color != baseColor) {
                        // % binds to alpha / 30 only, so at alpha 1 progress drops about 0.033 per
                        // frame and the fade takes about 30 frames. Progress 1 gives inactiveColor
                        // and 0 gives baseColor.
                        pulseProgress -= alpha / 30f % 1f
                        if (pulseProgress <= 0.01f) {
                            fillPaint.color = baseColor
                            pulseProgress = 1f
                        } else {
                            fillPaint.color = ColorBlender.blendWith(
                                pulseProgress,
                                inactiveColor,
                                baseColor,
                            )
                            needsRedraw = true
                        }
                    }
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
                }
            }
            // The hint label is centred between the insets. As in the slot layout, the target
            // flips at each end, so the tint keeps pulsing while tapping or holding.
            if (holding || tapping) {
                canvas.drawText(
                    label,
                    (width + leftInset - rightInset) / 2f,
                    (((height / 4f) + height) / 2f),
                    textPaint,
                )
                if (currentHeight == targetHeight) {
                    targetHeight = if (targetHeight == 0f) 50f else 0f
                }
            }
        }

        if (width != targetWidth) {
            val delta = targetWidth - width
            // Width closes a tenth of the gap per unit of alpha and snaps within 2: width 100
            // toward 300 at alpha 1 becomes 120. The right inset is dropped when the target is the
            // wide layout.
            width = if (abs(delta) < 2f) targetWidth else (delta * alpha / 10f + width)
            invalidate()
            bounds.right = width - padding - if (
                targetWidth > cellSize + leftInset + rightInset)
                0f else
                rightInset
            needsRedraw = true
        }

        if (needsRedraw) {
            invalidate()
            needsRedraw = false
        }
    }

    override fun onSizeChanged(w: Float, h: Float) {
        // Sizes come from h and the child count n of the grandparent container; w is not read. h
        // 600 with n 4 gives fullSize 22.5, padding 11.25, cellSize 150 and stroke width 6.
        val columnCount =
            ((parent as ViewDrawable).parent as ScrollableContainer).children.size.toFloat()
        fullSize = h / (40f * columnCount / 6f)
        padding = fullSize / 2f
        cellSize = h / columnCount
        strokePaint.strokeWidth = cellSize / 25f
        cornerRadius = context.resources.getDimension(R.dimen.r16)
        // The left inset applies only when hasLeftInset is set alone, the right inset only when
        // both flags are set. The width grows by fullSize whenever hasLeftInset is set.
        leftInset = if (!hasRightInset && hasLeftInset) fullSize else 0f
        rightInset = if (hasRightInset && hasLeftInset) fullSize else 0f
        width =
            cellSize + (if (hasLeftInset) fullSize else 0f)
        height = cellSize
        invalidate()
        // Resets the outline to rest and targetWidth to the new width, which cancels any width
        // animation in progress.
        targetLeft = leftInset + padding
        bounds.set(
            targetLeft,
            padding,
            width - rightInset - padding,
            height - padding,
        )
        targetWidth = width
        textPaint.textSize = height / 3.5f
    }

    @JvmField
    var patternIndex = 0

    @JvmField
    var trackIndex = 0

    /**
     * On/off state of the six sub-steps, filled from the engine by setStep.
     */
    val stepStates = BooleanArray(6)

    @JvmField
    var previousIndex = -1

    fun setStep(index: Int, viewIndex: Int) {
        // The stored state is whatever Audio.setPadInternalState returns for this step.
        setSelectedIndex(-1)
        stepStates[index] =
            Audio.setPadInternalState(patternIndex, trackIndex, index)
        // For viewIndex 2 or 3: if the step just came on and previousIndex names another on step,
        // the engine is called again for that step, its result is stored and previousIndex is
        // cleared. Any failed check leaves it untouched.
        if (viewIndex in 2..<4) run {
            if (!stepStates[index]) return@run
            if (previousIndex < 0) return@run
            if (!stepStates[previousIndex]) return@run
            stepStates[previousIndex] =
                Audio.setPadInternalState(patternIndex, trackIndex, previousIndex)
            previousIndex = -1
        }
        hasOtherSteps = hasAnyStepExceptFirst()
    }

    // ---- forms PatternRecycler uses ----

    /** Extra tap callback of the recycler (the step toggle itself is onTap, PadTapHandler). */
    var onClick: () -> Unit = {}

    var isExpanded: Boolean
        get() = expanded
        /**
         * Named for the JVM so this setter does not clash with setExpanded(Boolean). It goes
         * through setExpanded, so the pop animation runs.
         */
        @JvmName("setExpandedState") set(value) = setExpanded(value)

    /** Label colour on a filled (expanded) cell, and the group colour otherwise. */
    val textPressedColor: Int get() = baseColor
    val strokeColor: Int get() = accentColor

    /** The six sub-step flags, as the engine reports them. */
    val padLockStates: BooleanArray get() = stepStates

    fun hasOtherSteps(): Boolean = hasAnyStepExceptFirst()

    val left: Float get() = getOffsetX()
    val top: Float get() = getOffsetY()

    /** The playhead column mark: on while the playhead is on this column. */
    fun setHighlighted(value: Boolean) = setHeld(value)

    // ---- forms SheetLambda (long press: open the six sub-step slots) uses ----

    /** Width the cell animates to. */
    var targetX: Float
        get() = targetWidth
        set(value) {
            // onDraw eases width toward this value on the following frames; refreshSize starts
            // them.
            targetWidth = value
        }

    /** The resting width the slots open from. */
    val startX: Float get() = width

    /** Height of the tint animation (0..50). */
    var animationStep: Float
        get() = currentHeight
        set(value) {
            // Writing it restarts the tint animation from the given level.
            currentHeight = value
        }

    /** Starts the width animation toward targetX. */
    fun refreshSize() = invalidate()

    /** Ends the tap/hold/sub-step selection hints. */
    fun resetState() {
        // Each setter does nothing when its flag already matches.
        setSelectedIndex(-1)
        setHolding(false)
        setTapping(false)
    }
}

/** Colour helpers of the cells: a tint lightens a colour by level 0..50 (0 leaves it as is). */
private object GraphicsUtils {
    /**
     * Level 50 blends halfway to white, and level 0 returns the colour unchanged.
     */
    fun combineHash(color: Int, level: Int): Int = ColorUtils.blendARGB(color, Color.WHITE, level / 100f)
}

/**
 * blendARGB weights its second colour by the ratio, so from goes second: fraction 0.25 gives a
 * quarter from and three quarters to.
 */
private object ColorBlender {
    /** fraction 1 gives from, 0 gives to. */
    fun blendWith(fraction: Float, from: Int, to: Int): Int = ColorUtils.blendARGB(to, from, fraction)
}
