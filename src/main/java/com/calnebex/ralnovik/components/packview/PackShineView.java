/*
 * Draws an animated diagonal highlight band across the view, clipped to a rounded rectangle.
 * onSizeChanged builds the clip path and a gradient shader sized to the view. While the view is
 * attached, a repeating animator feeds an eased progress value. onDraw turns that progress into a
 * diagonal shift of the shader, then fills the clipped area.
 */
package com.calnebex.ralnovik.components.packview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calnebex.ralnovik.R;

public final class PackShineView extends View {

    /**
     * Shared by every instance; it eases the raw 0..1 animator fraction so the band slows near
     * both ends of each pass.
     */
    public static final AccelerateDecelerateInterpolator interpolator =
            new AccelerateDecelerateInterpolator();

    public final Path shinePath = new Path();
    public final Matrix shineMatrix = new Matrix();
    public final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays below zero until the first animator update, which keeps onDraw from painting before
     * the animation runs.
     */
    public float progress = -1f;

    public final float cornerRadius;

    public final ValueAnimator animator;

    public PackShineView(Context context) {
        this(context, null);
    }

    public PackShineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(valueAnimator -> {
            progress = interpolator.getInterpolation((float) valueAnimator.getAnimatedValue());
            invalidate();
        });

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PackImageFrameLayout);
        // Reads index 1 of the PackImageFrameLayout styleable; with no value set, the clip has
        // square corners.
        cornerRadius = a.getDimension(1, 0f);
        a.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (progress < 0f || getWidth() == 0) return;

        float halfSize = (float) getWidth() / 3f;
        // The offset runs from -w/3 at progress 0 to (w+h)/2 at progress 1, so the band starts
        // fully before the top-left and ends past the far corner; for a 300x300 view that is -100
        // to 300.
        float offset = progress * (halfSize + (float) (getWidth() + getHeight()) / 2f) - halfSize;

        shineMatrix.setTranslate(offset, offset);
        Shader shader = shinePaint.getShader();
        if (shader != null) shader.setLocalMatrix(shineMatrix);

        canvas.save();
        canvas.clipPath(shinePath);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shinePaint);
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        shinePath.reset();
        shinePath.addRoundRect(0f, 0f, w, h, cornerRadius, cornerRadius, Path.Direction.CW);

        float cellSize = (float) w / 3f;
        // The gradient spans one third of the width along the diagonal, going clear, then
        // translucent white, then clear; CLAMP extends the clear ends, so only the band shows.
        Shader highlightShader = new LinearGradient(
                0, 0, cellSize, cellSize,
                new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP
        );

        shinePaint.setShader(highlightShader);
    }
}
