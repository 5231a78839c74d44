/*
 * Builds a grid of pads from a filled-in Config: each column becomes a nested GridLayout holding
 * one PadView per row, each pad is a square of size minus twice padding with padding as its
 * margin, and each is stored in pads and registered with native code through setPad.
 */
package com.calnebex.ralnovik.components.launchpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.calnebex.ralnovik.components.pads.Pad;

import t7.PadView;

/**
 * No (Context, AttributeSet) constructor exists, so this view is built in code only, never
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class PatternPadsGrid extends GridLayout {

    /**
     * Native method: its library must be loaded before any grid is built, or the call throws
     * UnsatisfiedLinkError.
     */
    public static native void setPad(Pad pad, int index);

    public final int size;
    public final int padding;
    public final Pad[] pads;
    public final int columnCount;
    public final int rowCount;

    public PatternPadsGrid(Config config, GridCallback callback) {
        super(config.context);
        size = config.size;
        padding = config.padding;
        columnCount = config.columnCount;
        rowCount = config.rowCount;
        pads = new Pad[columnCount * rowCount];

        int bank = config.bank;

        // The outer grid and every column grid declare half the configured counts; e.g. 8 columns
        // and 8 rows declare 4 by 4.
        setColumnCount(columnCount / 2);
        setRowCount(rowCount / 2);
        setAlignmentMode(ALIGN_BOUNDS);
        setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        setClickable(false);

        for (int col = 0; col < columnCount; col++) {

            GridLayout gridLayout = new GridLayout(getContext());
            gridLayout.setClickable(false);
            gridLayout.setColumnCount(columnCount / 2);

            gridLayout.setRowCount(rowCount / 2);
            gridLayout.setAlignmentMode(ALIGN_BOUNDS);

            for (int row = 0; row < rowCount; row++) {

                PadView pad = new PadView(getContext(), row, col, bank);
                // The array slot is col*rowCount+row, which fills the array exactly; for example,
                // with 4 rows, col 1, row 2 goes to slot 6.
                pads[col * rowCount + row] = pad;

                ViewGroup.LayoutParams layoutParams;

                // With size 120 and padding 10, a pad is 100 px square and takes 120 px with its
                // margins.
                int width = size - padding * 2;

                layoutParams = new GridLayout.LayoutParams();

                layoutParams.width = width;
                layoutParams.height = width;

                ((GridLayout.LayoutParams) layoutParams).setMargins(
                        padding,
                        padding,
                        padding,
                        padding);

                // Native index is bank*4 + col*8 + row; e.g. bank 1, col 2, row 3 gives 4 + 16 + 3
                // = 23.
                setPad(pad, bank * 4 + (col * 8 + row));

                gridLayout.addView(pad, layoutParams);
            }

            addView(gridLayout);
        }

        invalidate();
    }

    public static class Config {

        public final Context context;
        public int size;
        public int padding;
        public int rowCount;
        public int columnCount;
        public int bank;

        public Config(Context context) {
            this.context = context;
        }
    }
}
