/*
 * Hosts a ViewPager2 that fills the frame, clips everything to a rounded rectangle and paints a
 * page indicator over the foreground. The view height, stored in size by onSizeChanged, sets every
 * dimension: the corner radius is size/8 and the indicator unit from getDetRadius is a third of
 * that. onDrawForeground reads position and positionOffset, which are set through the public
 * setters, and the pager is handed a BannerPageCallback built with this view. Until onSizeChanged
 * first runs, clipPath is an empty Path.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calnebex.ralnovik.R;

import unnamed.BannerPageCallback;
import unnamed.MathUtils;

public final class BannerViewPager2 extends FrameLayout {

    /**
     * Field initializers run after the super constructor returns, so getContext() is already valid
     * here.
     */
    public final ViewPager2 viewPager = new ViewPager2(getContext());
    public final Path clipPath = new Path();
    public final Paint indicatorPaint;
    public int size;
    public int position;
    public float positionOffset;
    public final Paint trackPaint;

    {
        Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG);
        ip.setColor(Color.WHITE);
        ip.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint = ip;

        // Copying the indicator paint carries over anti-aliasing and the round cap, then turns it
        // into black at alpha 120 of 255 for the track.
        Paint tp = new Paint(indicatorPaint);
        tp.setColor(Color.BLACK);
        tp.setAlpha(120);
        trackPaint = tp;

        viewPager.e(new BannerPageCallback(this, 0));
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(viewPager);
        // FrameLayout skips onDraw by default, and without onDraw the rounded clip would never be
        // applied.
        setWillNotDraw(false);
        setForeground(getContext().getDrawable(R.drawable.menu_button_ripple));
        setFocusable(true);
        setClickable(true);
    }

    public BannerViewPager2(Context context) {
        super(context);
    }

    public BannerViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerViewPager2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerViewPager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final RecyclerView.Adapter getAdapter() {
        ViewPager2 viewPager2 = viewPager;
        return viewPager2.getAdapter();
    }

    public final float getDetRadius() {
        // For example, a height of 240 gives a radius of 30 and a unit of 10.
        return getRadius() / 3f;
    }

    public final int getPosition() {
        return position;
    }

    public final float getPositionOffset() {
        return positionOffset;
    }

    public final float getRadius() {
        return size / 8f;
    }

    public final int getSize() {
        return size;
    }

    public final ViewPager2 getViewPager2() {
        return viewPager;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The clip is set before super.onDraw so that the children are drawn inside the rounded
        // corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    public final void onDrawForeground(Canvas canvas) {
        // The ripple is drawn first so that the indicator appears on top of it.
        super.onDrawForeground(canvas);

        RecyclerView.Adapter adapter = viewPager.getAdapter();

        if (adapter == null) return;

        // This local size is the page count and hides the size field, which holds the height.
        int size = adapter.getItemCount();

        // With no pages or a single page, nothing is drawn.
        if (size > 1) {
            // Combines page and offset into one continuous value, for example page 2 at offset
            // 0.25 gives 2.25.
            float position = this.position + positionOffset;
            // With 3 pages, a unit of 10 and a width of 300, left is 150 - 40 = 110 and the track
            // runs from 110 to 170.
            float left = getWidth() / 2f - getDetRadius() * (size + 1);
            float top = getHeight() - getDetRadius() * 2f;

            // The track stroke is 2 units wide, set in onSizeChanged, so it forms a bar behind the
            // dots.
            canvas.drawLine(left, top, left + getDetRadius() * (size * 2), top, trackPaint);

            for (int i = 0; i < size; i++) {
                // The paint is shared by all items, so each branch sets its own alpha before it
                // draws.
                Paint paint = indicatorPaint;

                // A page at least one whole page behind the position is a dimmed dot in slot i. At
                // position 1.0 with 3 pages, page 0 takes this branch.
                if (i <= position - 1f) {
                    paint.setAlpha(120);
                    canvas.drawCircle(left + getDetRadius() * 2f * i, top, getDetRadius() / 2f, paint);
                } else if (i <= position) {
                    paint.setAlpha((int) MathUtils.diffMulAdd(1f, positionOffset, 135f, 120f));
                    canvas.drawLine(left + getDetRadius() * 2f * i, top, MathUtils.diffMulAdd(i + 1, positionOffset, getDetRadius() * 2f, left), top, paint);
                } else if (i >= position + 1f) {
                    paint.setAlpha(120);
                    canvas.drawCircle(left + getDetRadius() * 2f * (i + 1), top, getDetRadius() / 2f, paint);
                } else if (i > position) {
                    paint.setAlpha((int) (120f + 135f * positionOffset));
                    canvas.drawLine(MathUtils.diffMulAdd(i + 1, positionOffset, getDetRadius() * 2f, left), top, left + getDetRadius() * 2f * (i + 1), top, paint);
                }
            }
        }

    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // size takes the height, not the width.
        setSize(h);
        // The indicator stroke is 1 unit and the track stroke is 2 units.
        indicatorPaint.setStrokeWidth(getDetRadius());
        trackPaint.setStrokeWidth(getDetRadius() * 2f);
        RectF rect = new RectF(0, 0, w, size);

        Path clip = clipPath;
        clip.reset();
        // The clip spans the full width and the height, with corners of size/8.
        clip.addRoundRect(rect, getRadius(), getRadius(), Path.Direction.CW);
        clip.close();

        rect.inset(getDetRadius() * 1.5f, getDetRadius() * 1.5f);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setPositionOffset(float positionOffset) {
        this.positionOffset = positionOffset;
    }

    public final void setSize(int size) {
        this.size = size;
    }
}
