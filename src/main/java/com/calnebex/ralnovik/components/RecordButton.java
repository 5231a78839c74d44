/*
 * An ImageButton that draws a filled inner circle and an outer ring, both sized from the view
 * height. A click toggles recording, which makes the colors red and the ring dashed. While
 * recording and not paused, onDraw turns the canvas 2 degrees per frame and invalidates itself, so
 * the dashes keep spinning.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RecordButton extends ImageButton {
    /**
     * Holds the view height in pixels, set from onSizeChanged; it is 0 before the first layout, so
     * both radii are 0.
     */
    public float size = 0;

    /**
     * Holds the spin angle in degrees, and is also used as the dash phase when the dash effect is
     * created.
     */
    public float rotation = 0;
    public boolean recording = false;
    public final Paint fillPaint;
    public final Paint strokePaint;

    /**
     * Filled in by setSize and handed to the DashPathEffect when recording starts.
     */
    public final float[] dashIntervals;

    public boolean paused = false;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        dashIntervals = new float[2];

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private void setSize(float size) {
        if (this.size != size) {
            this.size = size;
            // For a size of 150, the stroke width is 10 px.
            strokePaint.setStrokeWidth(size / 15f);

            // The ring radius is size/3, so its circumference is 2π·size/3. One dash plus one gap
            // spans π·size/12, which gives exactly 8 dashes around the ring. For a size of 150,
            // each part is about 19.6 px.
            float v = (float) (Math.PI * size) / 24;
            dashIntervals[0] = v;
            dashIntervals[1] = v;
        }
    }

    /**
     * Does nothing when recording is unchanged. Stopping with paused false keeps the red colors
     * and the dashes, because neither branch runs.
     */
    public final void setRecording(boolean recording, boolean paused) {
        if (this.recording != recording) {
            this.recording = recording;
            final Paint fillPaint = this.fillPaint;
            final Paint strokePaint = this.strokePaint;
            if (recording) {
                // Starting to record always clears any earlier pause.
                this.paused = false;

                fillPaint.setColor(Color.RED);

                strokePaint.setColor(Color.RED);
                strokePaint.setPathEffect(new DashPathEffect(dashIntervals, rotation));
            }
            else if (paused) {
                fillPaint.setColor(Color.WHITE);

                strokePaint.setColor(Color.WHITE);
                strokePaint.setPathEffect(null);
            }

            postInvalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Turning the canvas about its center by −rotation makes the dashed ring appear to spin.
        canvas.rotate(-rotation, getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 6.0f, fillPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 3.0f, strokePaint);

        if (this.recording) {
            // Adds 2 degrees per drawn frame while recording and wraps at 360; a redraw while
            // paused still advances it.
            rotation = ((float) ((rotation + 2)) % 360);
        }

        if (recording && !paused) {
            // Invalidating from inside onDraw schedules the next frame; the loop stops once
            // recording ends or paused is set.
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the height is used, so the circles are sized from h and centered across the width.
        setSize(h);
    }

    @Override
    public boolean performClick() {
        boolean val = super.performClick();

        // Passing paused as true means that stopping takes the branch that restores white and a
        // plain ring.
        setRecording(!recording, true);
        invalidate();

        return val;
    }

    public void setPaused(boolean paused) {
        // Colors are left as they are; on resume, postInvalidate reaches onDraw, which restarts
        // the frame loop.
        this.paused = paused;
        this.postInvalidate();
    }
}
