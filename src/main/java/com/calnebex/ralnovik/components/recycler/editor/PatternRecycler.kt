/*
 * Draws an editable step grid for the selected pattern: one row per group, each row a header cell
 * followed by one MapCell per step column, inside a root container that scrolls horizontally and
 * ends with a plus cell. selectPattern sets the selection, matches the column count to the
 * engine's pattern time through addCells or removeCells, then restyles with updateCellStyles and
 * reloads cell states with refreshPadStates. Each onDraw polls Audio to move the playhead
 * highlight, auto-scroll while running, fade the edge gradients and floating row labels, and dim
 * everything around draggedCell. A touch-down inside the dragged cell sets one of its six steps,
 * and a touch-down anywhere else ends the drag.
 */
package com.calnebex.ralnovik.components.recycler.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.data.Audio
import app.billing.AppPrefs
import com.calnebex.ralnovik.components.launchpad.ElapsedTimer
import app.ui4.ViewDrawable as CellBase
import app.ui4.DrawableView
import app.ui4.Orientation
import app.ui4.ScrollParams
import app.ui4.ScrollableContainer
import pattern.editor.HeaderCell
import pattern.editor.MapCell
import pattern.editor.PlusSignCell
import pattern.editor.PadTapHandler
import app.editor.SheetLambda
import com.calnebex.ralnovik.R
import app.ralnovik.ui2.TutorialArrowView
import kotlin.math.abs

class PatternRecycler(context: Context, attrs: AttributeSet?) : DrawableView(context, attrs) {
	/**
	 * Set on each frame drawn while the pattern plays, so onDraw ends by calling invalidate again
	 * and keeps a continuous frame loop going.
	 */
	private var needsRedraw = false
	var onLongPressTip: ((Int, Int) -> TutorialArrowView)? = null
	var onLongPressedTip: ((Int, Int) -> TutorialArrowView)? = null
	var tipPopup: TutorialArrowView? = null
	/**
	 * Flat index of the selected pattern, computed as groupIndex * 4 + index and passed to the
	 * Audio getters. For example, group 2, pattern 1 gives 9, and refresh recovers the pattern as
	 * 9 % 4 = 1.
	 */
	private var cellIndex = 0
	/**
	 * Copy of running taken in selectPattern. onDraw uses it to choose between advancing the
	 * playhead highlight and clearing it. setRunning does not update it.
	 */
	var patternState = false
	private var running = false
	/**
	 * While non-null, onDraw dims everything around this cell and onTouchEvent maps taps inside it
	 * to step indexes. stopDragging clears it.
	 */
	var draggedCell: MapCell? = null
	var cellWidth = 0f
	var cellHeight = 0f
	var labelWidth = 0f
	var cellPadding = 0f
	/**
	 * Eased toward targetHighlightAlpha on each frame and used as the alpha byte of the dimming
	 * tint. Any non-zero value counts as a visible highlight.
	 */
	private var highlightAlpha = 0f
	var targetHighlightAlpha = 0f

	/**
	 * Number of step columns per row, not counting the header. addCells and removeCells keep it in
	 * step with the actual children.
	 */
	private var cellCount = 32
	/**
	 * Row count, read from the view's styled attributes with a default of 6. A value of 4 also
	 * makes onDraw check the engine's touch state per row.
	 */
	private var groupCount = 6
	var initialZoom = 3
	/**
	 * These palettes are indexed by selectedGroup in updateCellStyles, so each one needs an entry
	 * for every group that can be selected.
	 */
	private val fillColors: IntArray = resources.getIntArray(2130903040)
	private val strokeColors: IntArray = resources.getIntArray(2130903043)
	private val glowColors: IntArray = resources.getIntArray(2130903041)
	private val accentColor: Int = context.getColor(2131099713)
	/**
	 * -1 means nothing is selected. In that case onDraw draws nothing at all, not even the child
	 * tree.
	 */
	var selectedGroup = -1
	var onPlusClick: () -> Unit = {}
	var onTouchAction: () -> Unit = {}
	var onEmptyCellClicked: () -> Unit = {}
	private val clipPath = Path()
	private val clock = ElapsedTimer()

	// Edge fades shown while the grid is scrolled away from the start or end
	private val leftGradient: GradientDrawable by lazy {
		GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(accentColor, Color.TRANSPARENT))
	}
	private val rightGradient: GradientDrawable by lazy {
		GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(accentColor, Color.TRANSPARENT))
	}

	private val strokePaint: Paint = Paint().apply {
		style = Paint.Style.STROKE
		strokeWidth = 0.0f
		color = -1
	}
	private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also { paint ->
		val assets = context.assets
		paint.typeface = w0_2.g(assets)
	}
	/**
	 * Step column currently highlighted, 0-based, or -1 for none. The matching child index is
	 * offset + 1 because child 0 of each row is the header.
	 */
	private var highlightedOffset = -1
	/**
	 * Playhead iteration last applied to the grid, or -1. onDraw only walks the rows again when
	 * the engine reports a different value.
	 */
	private var highlightedIteration = -1
	lateinit var plusCell: PlusSignCell

	init {
		if (attrs != null) {
			val array = getContext().obtainStyledAttributes(attrs, R.styleable.PatternRecycler, 0, 0)
			groupCount = array.getInteger(1, 6)
			array.recycle()
		}

		// Builds the tree: root holds content then plusCell, and content holds the rows. The
		// recycler getter relies on content being child BASE_INDEX of root, so the order of the
		// adds matters.
		val root = ScrollableContainer(this)
		root.verticalScroller.isEnabled = false
		val rootScroller = root.horizontalScroller
		rootScroller.isEnabled = true
		rootScroller.overScroll = false
		root.orientation = Orientation.HORIZONTAL

		val content = ScrollableContainer(this)
		content.autoSize = true
		content.verticalScroller.isEnabled = false
		val contentScroller = content.horizontalScroller
		contentScroller.isEnabled = false
		contentScroller.overScroll = false

		val rootChildren = root.children
		rootChildren.add(content)
		plusCell = PlusSignCell(this, groupCount)
		plusCell.onClick = { onPlusClick() }
		rootChildren.add(plusCell)
		// drawable must be assigned before the loop below, because recycler resolves through it.
		drawable = root

		val groups = groupCount
		for (i in 0 until groups) {
			val row = ScrollableContainer(this)
			row.autoSize = false
			row.clipChildren = false
			val rowScroller = row.horizontalScroller
			rowScroller.isEnabled = false
			rowScroller.overScroll = false
			row.verticalScroller.isEnabled = false
			row.orientation = Orientation.HORIZONTAL

			// Rows are numbered in the six-row layout and lettered otherwise
			val headerCell = HeaderCell(this)
			headerCell.text = if (groupCount == 6) {
				(i + 1).toString()
			} else {
				"ABCD"[i].toString()
			}
			val cells = row.children
			cells.add(headerCell)
			val columns = cellCount
			for (column in 0 until columns) {
				// Track indexes run 0 to cellCount - 1, so child index = track index + 1.
				cells.add(createCell(i, column))
			}
			recycler.children.add(row)
		}
	}

	/**
	 * Resolved on every access rather than cached, so it always reflects the current drawable
	 * tree.
	 */
	private val recycler: ScrollableContainer
		get() = (drawable as ScrollableContainer).children[BASE_INDEX] as ScrollableContainer

	private val recyclerScrollable: ScrollableContainer
		get() = drawable as ScrollableContainer

	val scrollParams: ScrollParams
		get() = recyclerScrollable.horizontalScroller

	/**
	 * Appends count cells to the end of every row. The loop starts at children.size - 1, which
	 * equals the old number of step cells. For example, a row of header + 32 with count 32 gets
	 * tracks 32 through 63. rowIndex advances for every child, so row numbers match positions.
	 */
	fun addCells(count: Int) {
		cellCount += count

		var rowIndex = 0
		for (group in recycler.children) {
			if (group is ScrollableContainer) {
				val cellList = group.children

				var i = cellList.size - 1
				val middle = i + count
				while (i < middle) {
					cellList.add(createCell(rowIndex, i))
					++i
				}
			}
			rowIndex++
		}

		// Re-feeds the root its current size so the containers lay out the new columns.
		recyclerScrollable.onSizeChanged(
			(drawable!! as CellBase).width,
			(drawable!! as CellBase).height
		)

		// Restyling is skipped with no selection because updateCellStyles indexes the palettes by
		// selectedGroup.
		if (selectedGroup > -1) {
			updateCellStyles()
			refreshPadStates()
		}
	}

	/**
	 * Builds one step cell for row patternIndex and column index, with a click that reports empty
	 * cells and the long-press and tap handlers.
	 */
	fun createCell(patternIndex: Int, index: Int): MapCell {
		val cell = MapCell(this)

		cell.patternIndex = patternIndex
		cell.trackIndex = index
		cell.onClick = {
			if (!cell.isExpanded) {
				onEmptyCellClicked()
			}
		}
		cell.longPressCallback = SheetLambda(1, this, cell)
		// A tap toggles the step (or reports an empty voice slot).
		cell.onTap = PadTapHandler(this, index, cell, patternIndex)

		// Every eighth column starts a new bar
		val position = index % 8
		// Inset cases: index 0 gets none, 8, 16, … get a left inset only, 7, 15, … get both, and
		// all others get none. For example, 15 % 8 = 7 gives both insets, and 16 gives left only.
		if (position == 0 && index != 0) {
			cell.hasLeftInset = true
			cell.hasRightInset = false
			return cell
		}
		if (position == 7) {
			cell.hasLeftInset = true
			cell.hasRightInset = true
		}
		return cell
	}

	/** After the rewarded ad: the grid gets its 32 extra columns. */
	fun expand() {
		if (cellCount <= 32) toggleDefaultLength()
	}

	/**
	 * Removes exactly 32 columns when more than 32 exist, otherwise adds 32, so it flips between
	 * 32 and 64 from either end. The new count is then written to the engine for the selected
	 * pattern.
	 */
	fun toggleDefaultLength() {
		this.plusCell.isPremium = false

		if (this.cellCount > 32) {
			this.removeCells(32)
			this.plusCell.showsPlus = true
		} else {
			this.addCells(32)
			this.plusCell.showsPlus = false
		}

		Audio.setPatternTime(
			Audio.getSelectedPattern(),
			this.cellCount
		)
	}

	/**
	 * Reloads pad states first, then returns the dragged cell to its normal width (size plus
	 * insets) and height and clears its tint. Zeroing targetHighlightAlpha lets onDraw fade the
	 * dimming out. The plus cell and scrolling are released again.
	 */
	fun stopDragging() {
		this.refreshPadStates()

		val cell = this.draggedCell
		if (cell != null) {
			cell.targetWidth = cell.cellSize + cell.rightInset + cell.leftInset

			cell.currentHeight = 25f
			cell.applyTint(0.0f)
			cell.resetState()
		}

		this.targetHighlightAlpha = 0.0f
		this.draggedCell = null
		this.plusCell.visibility = VISIBLE
		scrollParams.dragging = false
	}

	/** Shows pattern index (0..3) of group groupIndex (the sheet's selection). */
	fun setPattern(index: Int, groupIndex: Int) = selectPattern(index, groupIndex)

	/** Empties every step cell before the pattern is removed from the engine. */
	fun clear() {
		// The drag is ended first so no dimming overlay stays around a cell that is about to be
		// emptied.
		stopDragging()
		for (group in recycler.children) {
			if (group is ScrollableContainer) {
				for (cell in group.children) {
					if (cell is MapCell) {
						cell.isExpanded = false
						cell.stepStates.fill(false)
						cell.hasOtherSteps = false
					}
				}
			}
		}
		invalidate()
	}

	/** Re-reads the selected pattern from the engine. */
	fun refresh() {
		// cellIndex % 4 recovers the pattern index within the group, because cellIndex was built
		// as group * 4 + index.
		if (selectedGroup > -1) selectPattern(cellIndex % 4, selectedGroup) else refreshPadStates()
		invalidate()
	}

	fun isHighlightVisible(): Boolean {
		return (this.highlightAlpha != 0.0f)
	}

	/**
	 * Removes the last count children of every row. For example, with header + 64 and count 32,
	 * indices 64 down to 33 go, leaving header + 32.
	 */
	fun removeCells(count: Int) {
		this.cellCount -= count

		for (group in recycler.children) {
			if (group is ScrollableContainer) {
				for (i in group.children.size - 1 downTo group.children.size - 1 - count + 1) {
					group.children.removeAt(i)
				}
			}
		}
		// As in addCells, the root is re-fed its size so the layout shrinks to the remaining
		// columns.
		this.recyclerScrollable.onSizeChanged(
			(this.drawable!! as CellBase).width,
			(this.drawable!! as CellBase).height
		)
	}

	/**
	 * Returns the root to the start of the grid, and ends the drag if its dimming is still
	 * showing.
	 */
	fun resetScroll() {
		scrollParams.offset = 0f
		val scrollable = this.recyclerScrollable
		scrollable.horizontalScroller.progress = 0f
		scrollable.verticalScroller.progress = 0f
		if (isHighlightVisible()) {
			stopDragging()
		}
	}

	/**
	 * The tip is anchored at the cell's horizontal centre in window coordinates, shifted by the
	 * scroll offset modulo the view width, and two paddings below the cell top. During the
	 * tutorial run the tip is kept from disposing. Otherwise disposing it restores the cell's size
	 * and state.
	 */
	fun showTipForCell(patternCell: MapCell, constructor: ((Int, Int) -> TutorialArrowView)?) {
		val pos = IntArray(2)
		this.getLocationInWindow(pos)

		if (constructor != null) {
			val view = constructor.invoke(
				(-scrollParams.offset % this.width + (pos[0] + patternCell.left) + patternCell.width / 2.0f).toInt(),
				(patternCell.padding * 2.0f + (pos[1] + patternCell.top)).toInt()
			)

			if (AppPrefs.tutorialRun.value) {
				view.disposable = false
			} else {
				view.onDisposeAction.add {
					patternCell.targetWidth =
						patternCell.cellSize + patternCell.rightInset + patternCell.leftInset
					patternCell.applyTint(0.0f)
					patternCell.resetState()
				}
			}

			this.tipPopup = view
		}
	}

	fun selectPattern(index: Int, groupIndex: Int) {
		// Ordering: clear scroll, drag and playhead markers, and reset the clock so the frame-time
		// ramp in onDraw restarts. Only then set the selection and read the running state from the
		// engine.
		this.resetScroll()
		this.stopDragging()
		this.highlightedOffset = -1
		this.highlightedIteration = -1
		this.clock.lastNanos = -1.0
		this.selectedGroup = groupIndex
		this.cellIndex = (groupIndex * 4) + index
		this.setRunning(Audio.getSelectedPatternState())
		this.patternState = running

		if (this.selectedGroup != -1) {
			val patternTime = Audio.getPatternTime(Audio.getSelectedPattern())
			val count = this.cellCount
			// Matches the columns to the engine. For example, 64 columns with a pattern time of 32
			// removes 32 and shows the plus sign, and 32 columns with a pattern time of 48 adds
			// 16.
			if (count > patternTime) {
				this.plusCell.showsPlus = true
				this.removeCells(count - patternTime)
			} else if (count < patternTime) {
				this.plusCell.showsPlus = false
				this.addCells(patternTime - count)
			}

			updateCellStyles()
			this.refreshPadStates()

			val headerCell = (recycler
				.children[BASE_INDEX] as ScrollableContainer).children[BASE_INDEX] as HeaderCell

			// Labels take the first row's header colour and start at alpha 0, so onDraw fades them
			// in.
			this.textPaint.color = headerCell.strokeColor
			this.textPaint.alpha = 0
			this.invalidate()
		}
	}

	/**
	 * Each step cell's expanded flag comes from the engine's record state. Expanded cells are
	 * unheld, get their six pad-lock states copied, and recompute hasOtherSteps. Cells that are
	 * not expanded keep their previous padLockStates.
	 */
	fun refreshPadStates() {
		for (group in recycler.children) {
			if (group is ScrollableContainer) {
				for (cell in group.children) {
					if (cell is MapCell) {
						cell.isExpanded = Audio.getPadRecordState(cell.patternIndex, cell.trackIndex)
						cell.textPaint.color = if (cell.isExpanded) cell.textPressedColor else cell.strokeColor

						if (cell.isExpanded) {
							cell.setHeld(false)
						}

						if (cell.isExpanded) {
							for (stepIndex in 0..5) {
								cell.padLockStates[stepIndex] = Audio.getPadInternalState(
									cell.patternIndex,
									cell.trackIndex,
									stepIndex
								)
							}
							cell.hasOtherSteps = cell.hasOtherSteps()
						}
					}
				}
			}
		}
	}

	/**
	 * Precondition: selectedGroup must be a valid palette index, since it is used directly below.
	 */
	fun updateCellStyles() {
		val index = this.selectedGroup

		for (group in recycler.children) {
			if (group is ScrollableContainer) {
				for (cell in group.children) {

					if (cell is HeaderCell) {
						cell.setStrokeColor(this.strokeColors[index])
					} else if (cell is MapCell) {
						cell.setColors(this.fillColors[index], this.strokeColors[index], this.glowColors[index])
						cell.setHighlighted(false)
					}
				}
			}
		}
	}

	override fun onDraw(canvas: Canvas) {
		if ((Audio.getSelectedGroup() != -1) && (this.selectedGroup != -1)) {
			val curIndex = Audio.getOffset(this.cellIndex)
			val curStep = Audio.getCellIteration(this.cellIndex)

			if (this.patternState) {
				// Runs only when the playhead iteration changes. In each row, the cell at curIndex
				// + 1 (past the header) is touched, unless groupCount is 4 and the engine's touch
				// state for that row is off. The previous column's highlight is cleared, and the
				// previous iteration's step paint goes back to the accent colour. The loop stops
				// at the first row too short for curPosition.
				if (this.highlightedIteration != curStep) {
					val curPosition = curIndex + 1
					var index = 0

					for (group in recycler.children) {
						val mapCell = (group as ScrollableContainer).children
						if (curPosition >= mapCell.size) {
							break
						}

						val bpm = mapCell[curPosition] as MapCell

						if ((this.groupCount == 4) && Audio.getPatternTouchState(this.cellIndex + index)
							|| (this.groupCount != 4)
						) {
							bpm.onStepTouched(curStep)
						}

						val offset = this.highlightedOffset

						if ((offset != -1) && (offset != curIndex) && (offset < this.cellCount)) {
							val cell = mapCell[offset + 1] as MapCell
							cell.setHighlighted(false)
						}

						val iteration = this.highlightedIteration
						if (iteration != -1) {
							bpm.stepPaints[iteration].color = bpm.accentColor
						}
						index++
					}

					if (this.highlightedOffset != curIndex) {
						this.highlightedOffset = curIndex
					}

					this.highlightedIteration = curStep
				}
				this.needsRedraw = true
			} else if (this.highlightedOffset != -1) {
				for (bpm in recycler.children) {
					val cell = bpm as ScrollableContainer

					val mapCell = cell.children[this.highlightedOffset + 1] as MapCell
					mapCell.setHighlighted(false)

					val iteration = this.highlightedIteration
					if (iteration != -1) {
						mapCell.stepPaints[iteration].color = mapCell.accentColor
					}
				}
				this.highlightedOffset = -1
				this.highlightedIteration = -1
			}

			val elapsedMillis = this.clock.elapsedMillis().toFloat()

			// Follow the playhead while the pattern is running
			if (this.running) {
				// Frame-time factor: elapsed ms / 11.1 for frames under 110 ms, otherwise 1. For
				// example, a 55 ms frame gives about 4.95.
				val existenceCoeffecient = if (elapsedMillis > 0.0f && elapsedMillis < 110.0f) {
					elapsedMillis / 11.1f
				} else {
					1.0f
				}
				val tracks = this.cellCount
				val bpm = Audio.getBPMTime()

				// Target progress is 0 while the playhead is in the first two columns, otherwise
				// (iteration / 36 - 2) / (tracks - 8). For example, 32 tracks at iteration 360
				// gives (10 - 2) / 24 ≈ 0.333.
				val sizeMultiplicator: Float = if (this.highlightedOffset < 2) {
					0.0f
				} else {
					((Audio.getIteration(this.cellIndex) / 36.0f) - 2.0f) / (tracks - 8.0f)
				}
				val startPoint = scrollParams.progress

				// Moves progress a fraction of the gap toward the target, using the divisor 600
				// when the target is the start and 2600 otherwise, and caps the result at 1. For
				// example, factor 1, BPM time 260, gap 0.333 moves about 0.033.
				val offset = (sizeMultiplicator - startPoint) * existenceCoeffecient * bpm /
					(if (sizeMultiplicator == 0.0f) 600.0f else 2600.0f) + startPoint

				scrollParams.progress = if (offset >= 1.0f) 1.0f else offset
			}
			super.onDraw(canvas)

			val progress = scrollParams.progress

			// Gradients change by 15 alpha per frame, so a full fade from 0 to 255 takes 17
			// frames.
			if (progress > 0.01f) {
				if (this.leftGradient.alpha < 255) {
					this.leftGradient.alpha = (this.leftGradient.alpha + 15)
				}
			} else if (this.leftGradient.alpha > 0) {
				this.leftGradient.alpha = (this.leftGradient.alpha - 15)
			}

			if (this.leftGradient.alpha > 0) {
				this.leftGradient.draw(canvas)
			}

			if (progress < 0.98f) {
				if (this.rightGradient.alpha < 255) {
					this.rightGradient.alpha = (this.rightGradient.alpha + 15)
				}
			} else if (this.rightGradient.alpha > 0) {
				this.rightGradient.alpha = (this.rightGradient.alpha - 15)
			}

			if (this.rightGradient.alpha > 0) {
				this.rightGradient.draw(canvas)
			}

			// Row labels fade in once the header column has scrolled out of view
			if (scrollParams.progress >= 0.03f) {
				if (this.textPaint.alpha < 150) {
					this.textPaint.alpha = (this.textPaint.alpha + 15)
				}
			} else if (this.textPaint.alpha > 0) {
				this.textPaint.alpha = (this.textPaint.alpha - 15)
			}

			// Paint.setColor also replaces alpha, so the faded alpha is saved here and reapplied
			// after recolouring.
			val volume = this.textPaint.alpha

			if (this.textPaint.alpha > 0) {
				var index = 0f
				for (group in recycler.children) {
					if (group is ScrollableContainer) {
						val headerCell = group.children[0] as HeaderCell

						val text = headerCell.text
						// index accumulates row heights, so each label sits on its own row.
						// Subtracting half of descent + ascent centres the text vertically.
						val x = headerCell.width / 60.0f + headerCell.width / 2.0f
						val y = headerCell.height / 2.0f + index - (
							this.textPaint.descent() + this.textPaint.ascent()
							) / 2.0f

						if (this.textPaint.color != headerCell.strokeColor) {
							this.textPaint.color = headerCell.strokeColor
							this.textPaint.alpha = volume
						}
						canvas.drawText(text, x, y, this.textPaint)
						index += headerCell.height
					}
				}
			}

			val target = this.targetHighlightAlpha
			val current = this.highlightAlpha
			if ((target != current) || (current > 0.0f)) {
				val sizeMultiplicator = if (elapsedMillis > 0.0f && elapsedMillis < 110.0f) {
					elapsedMillis / 11.1f
				} else {
					1.0f
				}

				if (current != target) {
					// Closes a tenth of the gap per unit of frame factor and snaps once within 4.
					// For example, target 150 from 0 with factor 1 gives 15.
					this.highlightAlpha = (target - current) * sizeMultiplicator / 10.0f + current

					if (abs(target - this.highlightAlpha) < 4.0f) {
						this.highlightAlpha = this.targetHighlightAlpha
					}
				}

				val cell = this.draggedCell
				if (cell != null) {
					val cellBounds = cell.bounds
					val strokePaint = cell.strokePaint
					val targetOffsetX = cell.left + -scrollParams.offset
					// Right edge of the dragged cell's pad strip, taken as six cell heights past
					// its scrolled left edge.
					val draggedCellWidth = (cell.height * 6.0f) + targetOffsetX

					// Scroll further when the dragged cell's pad strip runs off the right edge
					if (draggedCellWidth > canvas.width * 0.9f) {
						val startProgress = scrollParams.progress
						// For example, a canvas of 1000 with the edge at 1200 gives ratio 0.25 and
						// a step of 0.0125. Steps are capped at 0.03 per frame.
						val ratio = (1.0f - ((canvas.width * 0.9f) / draggedCellWidth))
						val scaleFactor = ((ratio * sizeMultiplicator) / 20.0f)

						val progressDelta = if (scaleFactor > 0.03f) 0.03f else scaleFactor
						scrollParams.progress = startProgress + progressDelta
					}

					// Alpha byte from highlightAlpha, RGB from accentColor. For example, 150 puts
					// 0x96 in the top byte.
					val tintColor = (this.highlightAlpha.toInt() shl 24) or (
						this.accentColor and 16777215
						)

					// The stroke width is copied once, from the first dragged cell drawn, and kept
					// after that.
					if (this.strokePaint.strokeWidth == 0.0f) {
						this.strokePaint.strokeWidth = (
							strokePaint.strokeWidth
							)
					}

					this.clipPath.rewind()
					// The hole is the cell's bounds grown by its stroke width, rounded like the
					// cell. It is built in cell-local coordinates and placed by the translate
					// below.
					this.clipPath.addRoundRect(
						cellBounds.left - strokePaint.strokeWidth,
						cellBounds.top - strokePaint.strokeWidth,
						cellBounds.right + strokePaint.strokeWidth,
						cellBounds.bottom + strokePaint.strokeWidth, cell.cornerRadius,
						cell.cornerRadius, Path.Direction.CW
					)

					// Dim everything except the dragged cell
					canvas.save()
					canvas.translate(targetOffsetX, cell.top)
					canvas.clipPath(this.clipPath, Region.Op.DIFFERENCE)
					canvas.drawColor(tintColor)
					canvas.restore()
				}
			}

			// Requests the next frame only after everything above has drawn.
			if (this.needsRedraw) {
				this.needsRedraw = false
				this.invalidate()
			}
		}
	}

	/**
	 * Caches sizes from the first row: header width, first step cell size and padding, and label
	 * text size. The gradients cover the left and right ninths of the view.
	 */
	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)

		if ((width > 0) && (height > 0)) {
			val headerCell = (this.recycler.children[BASE_INDEX] as ScrollableContainer).children

			val firstCell = headerCell[BASE_INDEX] as HeaderCell
			val lastCell = headerCell[1] as MapCell

			this.cellWidth = lastCell.width
			this.cellHeight = lastCell.height
			this.labelWidth = firstCell.width

			val textSize = firstCell.textSize
			this.textPaint.textSize = textSize
			this.textPaint.textAlign = Paint.Align.CENTER

			this.cellPadding = lastCell.padding
			this.leftGradient.bounds = Rect(0, 0, (this.width / 9), this.height)
			this.rightGradient.bounds = Rect((this.width * 8) / 9, 0, this.width, this.height)
		}
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		// MotionEvent action 0 is ACTION_DOWN. The hit box ends one padding short of the cell's
		// right edge. The step is the offset divided by height minus two paddings. For example,
		// height 100, padding 10 and offset 170 give step 2. A touch outside the cell ends the
		// drag, and every touch-down stops playhead following.
		if (event.action == 0) {
			val cell = this.draggedCell
			if (cell != null) {
				val x = cell.left + -scrollParams.offset

				if ((event.x >= x) && (event.y >= cell.top) && (event.x <= (cell.width + x - cell.padding)) && (event.y <= (cell.top + cell.height))) {
					val step = ((event.x - x) / (cell.height - (cell.padding * 2.0f))).toInt()

					if (step < 6) {
						cell.setStep(step, this.selectedGroup)

						val padEdited = AppPrefs.padEdited
						if (!padEdited.value) {
							padEdited.value = true
						}
					}
				} else {
					this.stopDragging()
				}
			}
			this.setRunning(false)
		}

		// Action 2 is ACTION_MOVE, so onTouchAction fires for every event except moves.
		if (event.action != 2) {
			this.onTouchAction.invoke()
		}
		return super.onTouchEvent(event)
	}

	fun setPlusCellAd(ad: Boolean) {
		plusCell
	}

	fun setPlusCellPremium(premium: Boolean) {
		plusCell.isPremium = premium
	}

	/**
	 * Starting playback ends any visible drag dimming. Only starting invalidates, which kicks off
	 * onDraw's frame loop.
	 */
	fun setRunning(isRunning: Boolean) {
		if (isRunning && this.isHighlightVisible()) {
			this.stopDragging()
		}

		running = isRunning
		if (isRunning) {
			this.invalidate()
		}
	}

	companion object {
		/**
		 * Used as the content container's index in root, the first row's index, and the header's
		 * index within a row.
		 */
		const val BASE_INDEX = 0

		/** The content container (rows of cells) of a recycler. */
		@JvmStatic
		fun unwrapRecycler(recycler: PatternRecycler): ScrollableContainer = recycler.recycler
	}
}
