/*
 * A FrameLayout that shows one page from MenuScreen.getPages() at a time, picked by the index
 * modulo the page count. With an animation pager set, switching away from a single shown page
 * keeps the old child and appends the new one. onDraw then raises animationProgress from 0 toward
 * 1 and calls applyDepthFade on both children each frame. When progress reaches 1 it keeps only
 * the newest child. Touch events are never intercepted or consumed.
 */
package com.calnebex.ralnovik.components;

import app.div.view.DivCallbackAdapter;


import app.ralnovik.ui2.MenuScreen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    private MenuScreen adapter;
    private DivCallbackAdapter animationPager;

    private int currentItem = 0;
    /**
     * setCurrentItem sets this to the item that was current before it changes currentItem, and
     * onDraw compares the two to choose the fade direction.
     */
    public int previousItem = 0;

    /**
     * A value of 1 means idle, and a value below 1 means a transition is running.
     */
    public float animationProgress = 1;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the animation loop would never run.
        setWillNotDraw(false);
    }

    public MenuScreen getAdapter() {
        return adapter;
    }

    public void setAdapter(MenuScreen adapter) {
        this.adapter = adapter;
        // Needs an adapter with at least one page, since the index is taken modulo the page count.
        setCurrentItem(0);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires the click listeners for every touch event, then returns false so the event is not
        // consumed.
        super.performClick();
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {

        DivCallbackAdapter animationPager = this.animationPager;
        if (animationPager != null) {
            if (animationProgress < 1) {
                // When moving forward, the outgoing child 0 gets −progress and the incoming child
                // 1 gets 1 − progress; moving back uses the opposite signs.
                if (previousItem < currentItem) {
                    ((DivCallbackAdapter) animationPager).applyDepthFade(getChildAt(0), -animationProgress);
                    ((DivCallbackAdapter) this.animationPager).applyDepthFade(getChildAt(1), 1 - animationProgress);
                }
                else {
                    ((DivCallbackAdapter) animationPager).applyDepthFade(getChildAt(0), animationProgress);
                    ((DivCallbackAdapter) this.animationPager).applyDepthFade(getChildAt(1), animationProgress - 1);
                }

                // Each step adds 0.2 − p/6, giving 0, 0.2, 0.367, 0.506 … 0.967, 1.006, so a
                // transition lasts ten frames.
                animationProgress += 0.2f - animationProgress / 6;
                invalidate();
            }
            else {
                animationProgress = 1;
                // Drops the outgoing page so that only the newest child remains.
                while (getChildCount() > 1) {
                    removeViewAt(0);
                }
                ((DivCallbackAdapter) this.animationPager).applyDepthFade(getChildAt(0), animationProgress - 1);
            }
        }
        else {
            super.onDraw(canvas);
        }
    }

    public void setCurrentItem(int index) {
        // Jumping back to the page that is still animating out cuts the transition short and shows
        // the target page at once.
        if (previousItem == index && animationPager != null && animationProgress < 1) {
            previousItem = currentItem;
            currentItem = index;
            removeAllViews();
            animationProgress = 1;

            addView(
                    adapter.getPages()[index % adapter.getPages().length]
            );
        }
        else {
            previousItem = currentItem;
            currentItem = index;

            // The transition runs only when exactly one page is shown; a call made mid-transition,
            // with two children, clears them and switches instantly.
            if (getChildCount() == 1 && animationPager != null) {
                animationProgress = 0;
            }
            else {
                removeAllViews();
                animationProgress = 1;
            }

            // With 5 pages, index 7 picks page 2; a negative index gives a negative remainder and
            // an out-of-bounds access.
            View view = adapter.getPages()[index % adapter.getPages().length];

            if (view != null) {
                // A View can have only one parent, so addView would throw if the page were still
                // attached elsewhere.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                // The new page is added last, so during a transition it is child 1 and the
                // outgoing page is child 0.
                addView(view);
            }
        }
    }

    public void setAnimationPager(DivCallbackAdapter animationPager) {
        this.animationPager = animationPager;
    }

    public DivCallbackAdapter getAnimationPager() {
        return animationPager;
    }
}
