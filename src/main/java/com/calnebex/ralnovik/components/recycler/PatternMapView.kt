/*
 * Renders a grid of four rows, each a label followed by 32 step pads, for the sound group selected
 * in Audio, and scrolls it horizontally to follow playback. The init block builds a root Recycler
 * holding four horizontal row Recyclers. refreshPads restyles every cell from the current group,
 * page and recorded-pad state. onDraw measures once, updates step focus, title and border flags,
 * drives auto-scroll through the root's horizontal velocity, then draws and invalidates itself.
 * measureAction and hideTitleAction are dereferenced with !!, so both must be set before the first
 * draw.
 */
package com.calnebex.ralnovik.components.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import callbacks.OffsetListener
import cells.LabelElement
import cells.PadElement
import cells.PadPosition
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.AppState
import com.calnebex.ralnovik.data.Audio
import core.Element
import core.ElementView
import core.Orientation
import core.Recycler
import hints.HintOverlayView
import hints.PatternMapObserver
import tasks.ViewTask
import theme.ThemeColors
import utils.FrameTimer
import utils.ScreenUtils

class PatternMapView(context: Context, attr: AttributeSet?) : ElementView(context, attr) {

    companion object {
        const val DEFAULT_PAGE = 0
    }

    private val playbackTimer: FrameTimer
    private var gridStartX = 0f
    private var topPadding = 0f
    /**
     * Four primary colors are followed by four secondary colors; refreshPads picks index
     * selectedGroup + page * 4, so group 2 on page 1 gives index 6.
     */
    private val groupColorIds = intArrayOf(
        R.color.BeatSound, R.color.BassSound, R.color.LeadSound, R.color.SyntSound,
        R.color.BeatSecondarySound, R.color.BassSecondarySound, R.color.LeadSecondarySound, R.color.SyntSecondarySound
    )
    /**
     * Indexed by selectedGroup, so a selected group is expected to fall in 0..3.
     */
    private val groupNames: Array<String> = arrayOf("Beat", "Bass", "Lead", "Synt")
    /**
     * The value -1 means no group; refreshPads and onDraw then skip all pad work.
     */
    private var selectedGroup = -1
    private var activePadColor = -1
    /**
     * These three flags make each callback fire once per state change instead of on every frame.
     */
    private var borderLeftReached = false
    private var borderRightReached = false
    private var titleHidden = false
    private var measureAction: OffsetListener? = null
    private var hideTitleAction: OffsetListener? = null
    private var borderRightAction: OffsetListener? = null
    private var borderLeftAction: OffsetListener? = null
    private val createMelodyHint: String
    private val scrollHint: String
    private var accentPaint: Paint? = null
    private var labelPaint: Paint? = null
    /**
     * Set in init after the fourth row is added; onDraw reads cell sizes once the view has a size
     * and then clears it.
     */
    private var needsMeasure = false
    /**
     * Divisor for the pull back toward offset 0 when playback reaches the last step.
     */
    private var scrollStep = 0f
    /**
     * Velocity accumulated frame by frame in onDraw; refreshPads resets it to 0.
     */
    private var scrollOffset = 0f

    /**
     * Cached on the first hint draw and never refreshed, so later moves of the view are not
     * reflected.
     */
    private var windowLocation: IntArray? = null

    private var scrollScale = 0f
    private var stopPadsAction: Runnable? = null
    private var onTouchAction: Runnable? = null
    /**
     * Width of one pad, which the hint also uses as its height, treating pads as squares.
     */
    private var columnWidth = 0f

    // Hint step that dims everything except one pad and waits for a tap on that pad
    fun createPadHandler(overlay: HintOverlayView, strokePaint: Paint, row: Int, step: Int): HintOverlayView.Hint {
        return object : HintOverlayView.Hint {
            private var pad: Element? = null
            private var path: Path? = null
            private var padX = 0f
            private var padY = 0f
            override fun draw(canvas: Canvas) {
                // Paints are created lazily on the first draw and stored on the view, so later
                // hints reuse them.
                if (labelPaint == null) {
                    labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = resources.getColor(R.color.White)
                        textSize = ScreenUtils.displaySize().x / 19f
                        typeface = Typeface.createFromAsset(overlay.context.assets, "fonts/app-font.ttf")
                        strokeWidth = ScreenUtils.displaySize().x / 20f
                        textAlign = Paint.Align.CENTER
                    }
                }
                if (accentPaint == null) {
                    accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = resources.getColor(R.color.Primary)
                        strokeCap = Paint.Cap.ROUND
                        style = Paint.Style.STROKE
                        strokeWidth = ScreenUtils.displaySize().x / 38f
                        alpha = 130
                        textSize = ScreenUtils.displaySize().x / 19f
                        typeface = Typeface.createFromAsset(overlay.context.assets, "fonts/app-font.ttf")
                        textAlign = Paint.Align.CENTER
                    }
                }
                if (windowLocation == null) {
                    windowLocation = IntArray(2).also {
                        this@PatternMapView.getLocationInWindow(
                            it
                        )
                    }
                }
                // Index 0 of a row is its label, so pads start at step + 1. padX adds the scroll
                // offset, which is negative when scrolled. For example, window x 0, gridStartX
                // 150, step 3, columnWidth 100 and offset -200 give 250. Both coordinates are
                // computed only once.
                if (pad == null) {
                    pad = ((this@PatternMapView.drawable as Recycler).children[row] as Recycler)
                        .children[step + 1]
                    padX = (windowLocation!![0] + gridStartX + step * columnWidth) + (this@PatternMapView.drawable as Recycler)
                        .horizontalScroll
                        .offset()
                    padY = windowLocation!![1] + (topPadding / 2 + (columnWidth + topPadding / 2) * row)
                }
                val cornerRadius = columnWidth / 6f
                if (path == null) {
                    path = Path().apply {
                        addRoundRect(
                            padX, padY, padX + columnWidth, padY + columnWidth,
                            cornerRadius, cornerRadius, Path.Direction.CW
                        )
                    }
                }
                // The DIFFERENCE clip dims everything outside the rounded pad, and only the outer
                // half of the stroke shows. The text is drawn twice: first with the thick,
                // semi-transparent accent outline, then with the white fill on top.
                path?.let {
                    canvas.clipPath(it, Region.Op.DIFFERENCE)
                    canvas.drawColor(resources.getColor(R.color.AlphaBlackIcon))
                    canvas.drawPath(it, strokePaint)
                    canvas.drawText(
                        createMelodyHint,
                        canvas.width / 2f,
                        canvas.height * 3.0f / 5,
                        accentPaint!!,
                    )
                    canvas.drawText(
                        createMelodyHint,
                        canvas.width / 2f,
                        canvas.height * 3.0f / 5,
                        labelPaint!!,
                    )
                }
            }

            /**
             * Uses the first pointer and the same window-based rectangle as draw, with edges
             * excluded. Returning true consumes every event, including those outside the pad.
             */
            override fun onTouch(event: MotionEvent): Boolean {
                val x = event.getX(0)
                val y = event.getY(0)
                if (pad != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
                    if (x > padX && x < padX + columnWidth && y > padY && y < padY + columnWidth) {
                        // Forwards the tap to the real pad, then advances the overlay to its next
                        // step.
                        pad!!.click()
                        overlay.step++
                        overlay.post(ViewTask(overlay, 5))
                    }
                }
                return true
            }
        }
    }

    fun refreshPads() {
        scrollOffset = 0f
        // Clears scroll velocity and the timer's last time before reading the new selection.
        playbackTimer.lastTime = -1.0
        selectedGroup = Audio.getSelectedGroup()
        // With no group selected, nothing is restyled and no redraw is requested.
        if (selectedGroup != -1) {
            activePadColor = ThemeColors.getColor(
                context, groupColorIds[(selectedGroup +
                        Audio.getSelectedPage() * 4)]
            )
            var row = 0
            var column: Int
            for (recyclerRow in (drawable as Recycler).children) {
                column = 0
                for (view in (recyclerRow as Recycler).children) {
                    // Column 0 is the row label, for example "Bass C" for group 1, row 2; its text
                    // bounds are measured with bgPaint.
                    if (column == 0) {
                        (view as LabelElement).apply {
                            bgPaint.color = activePadColor
                            text =
                                groupNames[selectedGroup] + " " + "ABCD"[row]
                            bgPaint.getTextBounds(text, 0, text.length, bounds)
                        }
                    } else {
                        // For example, row 2, group 1 and page 1 give 2 + 8 + 4 = 14. That value
                        // and the step index column - 1 are passed as bytes to look up the
                        // recorded state.
                        val padIndex = row + selectedGroup * 8 +
                                Audio.getSelectedPage() * 4
                        (view as PadElement).apply {
                            bgPaint.color = activePadColor
                            bgPaint.alpha = 150
                            strokePaint.color = activePadColor
                            fillPaint.color = activePadColor
                            fillPaint.alpha = 50
                            isRecorded = Audio.getPadRecordState(padIndex.toByte(), (column - 1).toByte())
                            setCurrentPattern()
                        }
                    }
                    column++
                }
                row++
            }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // One-time layout: column sizes come from the first row's label and first pad. Height is
        // set to 4/9 of the width, so a width of 900 gives 400, and reassigning layoutParams
        // requests a relayout.
        if (needsMeasure && width > 0 && height > 0) {
            val keyColumn = ((drawable as Recycler)
                .children[0] as Recycler).children[0] as LabelElement
            val timeColumn = ((drawable as Recycler)
                .children[0] as Recycler).children[1] as PadElement
            columnWidth = timeColumn.width
            gridStartX = keyColumn.width
            topPadding = timeColumn.margin!!.toFloat()
            layoutParams.height = width * 4 / 9
            layoutParams = layoutParams
            measureAction!!.call(layoutParams.height)
            needsMeasure = false
        }
        // The title hides once content scrolls left past a sixth of the width (a threshold of -150
        // at width 900) and shows again when it comes back.
        if ((drawable as Recycler).horizontalScroll.offset() <= -width / 6f && !titleHidden) {
            hideTitleAction!!.call(true)
            titleHidden = true
        } else if ((drawable as Recycler).horizontalScroll.offset() > -width / 6f && titleHidden) {
            hideTitleAction!!.call(false)
            titleHidden = false
        }
        // When no group is selected, nothing below runs, including super.onDraw and invalidate, so
        // the redraw loop stops.
        if (Audio.getSelectedGroup() != -1 && selectedGroup != -1) {
            var stepIndex = 0
            var column: Int
            for (recyclerRow in (drawable as Recycler).children) {
                column = 0
                for (view in (recyclerRow as Recycler).children) {
                    if (column != 0) {
                        // A step is focused when the audio offset wraps onto it; for example,
                        // offset 37 with a pattern time of 32 gives 5, which focuses column 6.
                        // Focus shows only while the selected group state is true.
                        val isStepFocused = Audio.getOffset() % Audio.getPatternTime() == column - 1
                        (view as PadElement).focus =
                            if (Audio.getSelectedGroupState()) isStepFocused else false
                        if (isStepFocused && Audio.getSelectedGroupState()) {
                            stepIndex = column - 1
                        }
                    }
                    column++
                }
            }
            // Border callbacks receive false on reaching an edge and true on leaving it. The left
            // edge counts within 1 px; the right edge is gridStartX plus 23.5 columns.
            val scrollX = -(drawable as Recycler).horizontalScroll.offset()
            if (scrollX <= 1 && !borderLeftReached) {
                borderLeftAction?.call(false)
                borderLeftReached = true
            } else if (scrollX > 1 && borderLeftReached) {
                borderLeftAction?.call(true)
                borderLeftReached = false
            }
            if (scrollX >= gridStartX + columnWidth * 23.5f && !borderRightReached) {
                borderRightAction?.call(false)
                borderRightReached = true
            } else if (scrollX < gridStartX + columnWidth * 23.5f && borderRightReached) {
                borderRightAction?.call(true)
                borderRightReached = false
            }
            // Follow the playing step, scaled by the time of the last frame
            if (Audio.getSelectedGroupState() && !AppState.scrollLocked) {
                // A non-positive elapsed time falls back to 1.
                val patternTime = playbackTimer.elapsed().toFloat()
                val samplesPerPixel = when {
                    patternTime > 0 -> patternTime / 11.1f
                    else -> 1f
                }
                // For steps 2..26 the view moves toward the column two steps back. With offset
                // -100, gridStartX 150, columnWidth 100 and stepIndex 5, the target term is 350;
                // an elapsed time of 22.2 gives 2, so the divisor is 10 / 2 = 5 and 70 is added.
                // Step 31 pulls back toward offset 0. Other steps leave the accumulated velocity
                // unchanged.
                when (stepIndex) {
                    in 2..26 -> scrollOffset += ((drawable as Recycler).horizontalScroll.offset() + gridStartX + columnWidth * (stepIndex - 2)) / (scrollScale / samplesPerPixel)
                    31 -> if ((drawable as Recycler).horizontalScroll.offset() != 0f) scrollOffset += (drawable as Recycler).horizontalScroll.offset() / (scrollStep / samplesPerPixel)
                }
                (drawable as Recycler).horizontalScroll.velocity = scrollOffset
            }
            super.onDraw(canvas)
            // Invalidating after every draw keeps frames coming while a group is selected.
            invalidate()
        }
    }

    /**
     * Down, up and move each stop the pads, but only down and up run onTouchAction. event.action
     * is compared unmasked, so multi-pointer actions match none of these.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
            stopPadsAction?.run()
            if (event.action != MotionEvent.ACTION_MOVE) onTouchAction?.run()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Plain accessors follow; a group or color set here lasts only until refreshPads reads Audio
     * again.
     */
    fun getSelectedGroup(): Int {
        return selectedGroup
    }

    fun getActivePadColor(): Int {
        return activePadColor
    }

    fun setActivePadColor(color: Int) {
        activePadColor = color
    }

    fun setSelectedGroup(group: Int) {
        selectedGroup = group
    }

    fun setOnMeasureAction(action: OffsetListener) {
        measureAction = action
    }

    fun setHideTitleAction(action: OffsetListener) {
        hideTitleAction = action
    }

    fun setOnBorderRightAction(action: OffsetListener) {
        borderRightAction = action
    }

    fun setOnBorderLeftAction(action: OffsetListener) {
        borderLeftAction = action
    }

    fun getStopPadsAction(): Runnable? {
        return stopPadsAction
    }

    fun setStopPadsAction(action: Runnable?) {
        stopPadsAction = action
    }

    fun getOnTouchAction(): Runnable? {
        return onTouchAction
    }

    fun setOnTouchAction(action: Runnable?) {
        onTouchAction = action
    }

    init {
        Audio.listeners.add(PatternMapObserver(this))
        Audio.getPadDefPatternTime()
        drawable = Recycler(this@PatternMapView)
        (drawable as Recycler).isRoot = true
        (drawable as Recycler).verticalScroll.enabled = false
        var row = 0
        // The row counter is incremented before its row is built, so PadPosition receives rows
        // 0..3.
        while (row < 4) {
            row++
            val column = Recycler(drawable!!)
            column.apply {
                column.isRoot = false
                column.touchable = false
                column.horizontalScroll.enabled = false
                verticalScroll.enabled = false
                column.orientation = Orientation.HORIZONTAL
            }
            var cell = 0
            // Cells 0..32 give 33 children per row: one label and 32 pads.
            while (cell <= 32) {
                if (cell == 0) {
                    column.children.add(LabelElement(column))
                } else {
                    PadElement(column).apply {
                        column.children.add(this)
                        position = PadPosition(row - 1, cell)
                        // Step indices 8, 16 and 24 start a new group without an icon; 7, 15, 23
                        // and 31 end a group and show the icon.
                        if ((cell - 1) % 8 == 0 && cell - 1 != 0) {
                            newGroup = true
                            groupIcon = false
                        } else if ((cell - 1) % 8 == 7) {
                            newGroup = true
                            groupIcon = true
                        }
                    }
                }
                cell++
            }
            (drawable as Recycler).children.add(column)
            if (row >= 4) needsMeasure = true
        }
        // Both scroll divisors start equal; onDraw divides each by the per-frame factor.
        scrollStep = 10f
        scrollScale = 10f
        playbackTimer = FrameTimer()
        createMelodyHint = resources.getString(R.string.create_your_first_melody)
        scrollHint = resources.getString(R.string.you_can_scroll)
    }
}
