/*
 * Shows a grid of pad cells that relights itself on a timer, with gradient strips over the left
 * and right edges. initCells builds a vertical recycler of six horizontal strips, each holding
 * twelve cells. Every onDraw advances scrollOffset from the frame clock. Whenever its whole part
 * moves to a new step modulo twelve, all cells get one random palette entry and each of the twelve
 * cell positions gets one lit strip. onDraw ends by invalidating, so drawing repeats while the
 * view is drawn.
 */
package com.calnebex.ralnovik.components.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.calnebex.ralnovik.R;

import unnamed.DrawableView;
import unnamed.ErrorReporter;
import unnamed.FrameClock;
import unnamed.IntRanges;
import unnamed.IntSpan;
import unnamed.LazyValue;
import unnamed.PadCellDrawable;
import unnamed.RandomRanges;
import unnamed.RecyclerDrawable;
import unnamed.RecyclerOrientation;
import unnamed.ViewDrawable;

public final class AiBackgroundCells extends DrawableView {

    /**
     * The three arrays are indexed in parallel, by strip in initCells and by the random pick in
     * onDraw, so each needs at least columnCount entries.
     */
    public final int[] padColors = getResources().getIntArray(R.array.PadColors);
    public final int[] patternColors = getResources().getIntArray(R.array.PatternColors);
    public final int[] padTimeColors = getResources().getIntArray(R.array.PadTimeColors);

    /**
     * By the code, columnCount is the number of horizontal strips and rowCount is the number of
     * cells in each strip.
     */
    public final int columnCount = 6;
    public final int rowCount = 12;

    public final FrameClock clock = new FrameClock();

    /**
     * Starts at -1 so the first onDraw always counts as a new step and assigns colors and lit
     * cells.
     */
    public int currentStep = -1;
    public float scrollOffset = 0f;

    /**
     * Both gradients are built on first access, from onSizeChanged or onDraw.
     */
    public final LazyValue leftGradientLazy = new LazyValue(() -> createLeftGradient(this));

    public final LazyValue rightGradientLazy = new LazyValue(() -> createRightGradient(this));

    public static GradientDrawable createLeftGradient(AiBackgroundCells cells) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{
                        0x00000000,
                        cells.getContext().getColor(R.color.InfoBlockStartColor)
                }
        );

        gradient.setAlpha(255);

        return gradient;
    }

    public static GradientDrawable createRightGradient(AiBackgroundCells cells) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        0x00000000,
                        cells.getContext().getColor(R.color.InfoBlockMediumColor)
                }
        );

        gradient.setAlpha(255);

        return gradient;
    }

    private GradientDrawable getLeftGradient() {
        return (GradientDrawable) leftGradientLazy.getValue();
    }

    private GradientDrawable getRightGradient() {
        return (GradientDrawable) rightGradientLazy.getValue();
    }

    private RecyclerDrawable getRecycler() {
        return ((RecyclerDrawable) getDrawable());
    }

    public AiBackgroundCells(Context context) {
        super(context);
        initCells();
    }

    public AiBackgroundCells(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCells();
    }

    public AiBackgroundCells(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCells();
    }

    public AiBackgroundCells(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCells();
    }

    public final void initCells() {
        RecyclerDrawable recyclerDrawable = new RecyclerDrawable(this);
        recyclerDrawable.setOrientation(RecyclerOrientation.VERTICAL);
        recyclerDrawable.canResize = true;

        recyclerDrawable.horizontalMargins.autoStart = false;
        recyclerDrawable.verticalMargins.autoStart = false;
        recyclerDrawable.verticalMargins.autoEnd = false;

        // r indexes the strip and picks its starting colors; c only counts cells, which start
        // unhighlighted and unchecked.
        for (int r = 0; r < columnCount; r++) {
            RecyclerDrawable rowRecycler = new RecyclerDrawable(this);
            rowRecycler.canResize = true;
            rowRecycler.growToMaxWidth = false;

            rowRecycler.verticalMargins.autoStart = false;
            rowRecycler.verticalMargins.autoEnd = false;

            rowRecycler.horizontalMargins.autoStart = false;

            rowRecycler.setOrientation(RecyclerOrientation.HORIZONTAL);

            for (int c = 0; c < rowCount; c++) {
                PadCellDrawable padCell = new PadCellDrawable(this);
                padCell.setColors(padColors[r], patternColors[r], padTimeColors[r]);
                padCell.setHighlighted(false);
                padCell.setChecked(false);
                rowRecycler.children.add(padCell);
            }
            recyclerDrawable.children.add(rowRecycler);
        }

        setDrawable(recyclerDrawable);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float deltaTime = (float) clock.delta();

        // A delta of 11.1 adds 0.01, the same amount as the fallback used for zero, negative or
        // 110-and-above deltas, so long pauses do not jump steps; a delta of 22.2 adds 0.02.
        if (deltaTime > 0 && deltaTime < 110) {
            scrollOffset += (deltaTime / 11.1f) / 100f;
        } else {
            scrollOffset += 1f / 100f;
        }

        // The cast binds before %, so the whole part of scrollOffset wraps over 0..11; at 0.01 per
        // draw, the step changes about every 100 draws.
        int nextStep = (int) scrollOffset % rowCount;

        // On every new step pick one color for all cells and one random active cell per position
        if (nextStep != currentStep) {
            // On IllegalArgumentException, the message goes to ErrorReporter and the draw returns
            // without drawing the gradients or calling invalidate.
            IntSpan colorRange = IntRanges.until(0, columnCount - 2);
            int randomRow;
            try {
                randomRow = RandomRanges.random(colorRange);
            } catch (IllegalArgumentException e) {
                ErrorReporter.throwNoSuchElement(e.getMessage());
                return;
            }

            for (int row = 0; row < rowCount; row++) {

                IntSpan columnRange = IntRanges.until(0, columnCount);
                int activeCol;
                try {
                    activeCol = RandomRanges.random(columnRange);
                } catch (IllegalArgumentException e) {
                    ErrorReporter.throwNoSuchElement(e.getMessage());
                    return;
                }

                int colIndex = 0;
                // Walks the six strips in order and takes the cell at index row from each, so
                // colIndex is the strip number compared with activeCol.
                for (ViewDrawable child : (Iterable<ViewDrawable>) getRecycler().children) {
                    PadCellDrawable padCell = (PadCellDrawable) ((RecyclerDrawable) child).children.get(row);

                    boolean active = colIndex == activeCol;
                    padCell.setChecked(active);
                    padCell.setColors(
                            padColors[randomRow],
                            patternColors[randomRow],
                            padTimeColors[randomRow]
                    );
                    // Slot 0 of the cell's playing flags mirrors its checked state.
                    padCell.playing[0] = active;
                    colIndex++;
                }
            }

            // The step is saved only after every position is updated, so an early return from a
            // catch block leaves the step to be redone on the next draw that happens.
            currentStep = nextStep;
        }

        getLeftGradient().draw(canvas);
        getRightGradient().draw(canvas);

        // Requests the next frame at once, so the animation keeps running for as long as the view
        // keeps being drawn.
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Bounds are set only for a non-empty size; each strip is one seventh of the width, for
        // example 0..100 and 600..700 for a width of 700.
        if (getWidth() > 0 && getHeight() > 0) {
            getLeftGradient().setBounds(new Rect(0, 0, getWidth() / 7, getHeight()));

            getRightGradient().setBounds(new Rect(getWidth() * 6 / 7, 0, getWidth(), getHeight()));
        }
    }
}
