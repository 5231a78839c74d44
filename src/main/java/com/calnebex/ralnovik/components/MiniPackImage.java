/*
 * ImageView whose drawing is clipped to clipPath, which starts as an empty path; the constructor
 * posts a ClipOutlineRunnable to run after construction, and setting clipPath to null turns
 * clipping off.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import n7.ClipOutlineRunnable;

public class MiniPackImage extends ImageView {

    public MiniPackImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        post(new ClipOutlineRunnable(this));
    }

    public Path clipPath = new Path();

    @Override
    public void onDraw(Canvas canvas) {

        if (clipPath != null)
            canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
