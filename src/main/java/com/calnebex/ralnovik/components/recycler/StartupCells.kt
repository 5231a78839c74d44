/*
 * Builds a 4×4 grid of MapCell views inside nested vertical and horizontal containers with
 * scrolling and snapping turned off, and animates a highlight that steps across the columns. The
 * constructor lays the cells out and marks one cell per row on the diagonal. Each onDraw advances
 * beatPhase by an amount based on clock.elapsedMillis(). When the whole-number column changes, the
 * previous column's cell in every row is released and the new column's cell gets onStepTouched.
 * invalidate is called on every frame, so the animation keeps running.
 */
package com.calnebex.ralnovik.components.recycler

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.calnebex.ralnovik.components.launchpad.ElapsedTimer
import callbacks.DispatchLambda
import com.calnebex.ralnovik.R
import pattern.editor.MapCell
import app.ui4.DrawableView
import app.ui4.Orientation
import app.ui4.ScrollableContainer as Recycler

class StartupCells : DrawableView {

    private val recycler: Recycler get() = drawable as Recycler
    /**
     * The levels, steps and tints arrays are indexed by column, so each needs at least cellsPerRow
     * entries.
     */
    private val levels = resources.getIntArray(R.array.startupLevels)
    private val steps = resources.getIntArray(R.array.startupSteps)
    private val tints = resources.getIntArray(R.array.startupTints)
    private val cellsPerRow = 4
    private var beatPhase = INITIAL_INDEX.toFloat()
    private var selectedIndex = INITIAL_INDEX

    private val clock = ElapsedTimer()

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        // Starts at -1 so the first column change in onDraw has no previous cell to release.
        selectedIndex = INITIAL_INDEX - 1

        val grid = Recycler(this).apply {
            orientation = Orientation.VERTICAL
            reversed = true
            verticalScroller.enabled = false
            horizontalScroller.run {
                enabled = false
                snapping = false
            }
        }

        repeat(4) { rowIndex ->
            val row = Recycler(this).apply {
                reversed = true
                isScrolling = false
                horizontalScroller.run {
                    enabled = false
                    snapping = false
                }
                verticalScroller.enabled = false
                orientation = Orientation.HORIZONTAL
            }

            repeat(cellsPerRow) { colIndex ->
                row.children.add(
                    MapCell(this).apply {
                        onTap = DispatchLambda(this, 22)
                        setColors(levels[colIndex], steps[colIndex], tints[colIndex])
                        setHeld(false)
                        // Marks one cell per row so the rows form a diagonal
                        if (colIndex == 3 - rowIndex) {
                            setExpanded(true)
                            // Copies the expanded flag into the first step state so it matches
                            // setExpanded.
                            stepStates[INITIAL_INDEX] = expanded
                            setTapping(true)
                        }
                    }
                )
            }

            grid.children.add(row)
        }

        drawable = grid
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val elapsed = clock.elapsedMillis().toFloat()
        // An elapsed value strictly between 0 and 110 ms scales the step; e.g. 55 ms gives a pulse
        // of about 4.95, adding about 0.198 to the phase. Any other value gives a pulse of 1,
        // adding 0.04, so a column change takes 25 frames.
        val pulse = if (elapsed > 0f && elapsed < 110.0f) elapsed / 11.1f else 1.0f
        beatPhase += pulse / 25.0f
        // The whole part of the phase wraps over the four columns; e.g. a phase of 5.3 selects
        // column 1.
        val index = beatPhase.toInt() % cellsPerRow

        if (index != selectedIndex) {
            recycler.children.forEach { row ->
                val cells = (row as Recycler).children

                // The >= 0 guard skips the release on the first change, when selectedIndex is
                // still -1.
                if (selectedIndex >= 0) {
                    (cells[selectedIndex] as MapCell).apply {
                        setHeld(false)
                        // Resets the released cell's first step paint to its accent colour.
                        stepPaints[INITIAL_INDEX].color = accentColor
                    }
                }

                (cells[index] as MapCell).onStepTouched(INITIAL_INDEX)
            }

            selectedIndex = index
        }

        // Always requested, so onDraw runs on every frame whatever the selection.
        invalidate()
    }

    companion object {
        private const val INITIAL_INDEX = 0
    }
}
