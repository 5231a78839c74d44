/*
 * Turns a LinearLayout into a segmented selector: its children are treated as equal slices along
 * the orientation, a touch picks the slice under it, and a rounded highlight is painted behind the
 * chosen child. The selection lives in selectIndex, while animatedSelectIndex trails it and is
 * eased toward it on every onDraw, which keeps invalidating until the two meet. Changing the
 * selection shrinks and recolors the old child and restores the new one, and each addView variant
 * re-applies that styling to children whose position moved. Tapping a disabled child runs
 * premiumAction instead of selecting it.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;

import actions.EmptyAction;
import java.util.Arrays;
import java.util.Iterator;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SelectorLinearLayout extends LinearLayout {
    public final Paint paint;

    /**
     * Selection used when the XML gives no selection attribute.
     */
    public static final int DEFAULT_SELECT_INDEX = 0;

    {
        // Ensures CalnebexActivity is initialized before the density lookups below.
        CalnebexActivity activity = CalnebexActivity.activeInstance;
    }

    /**
     * Sizes are held in pixels: the defaults are dp values multiplied by the system density, and
     * XML attributes replace them.
     */
    public float cornerRadius = 12f * Dimensions.density();
    public float paddingTop = 5f * Dimensions.density();
    public float paddingBottom = 5f * Dimensions.density();
    public float paddingStart = 10f * Dimensions.density();
    public float paddingEnd = 10f * Dimensions.density();
    /**
     * Runs when a touch lands on a disabled child.
     */
    public Function0<Unit> premiumAction = new EmptyAction<>(13);

    public final void setSelectOnRelease(boolean selectOnRelease) {
        this.selectOnRelease = selectOnRelease;
    }

    /**
     * When true, touches select only when the finger lifts.
     */
    public boolean selectOnRelease;
    /**
     * Highlight position in child units, trailing selectIndex; 1.5 puts it halfway between
     * children 1 and 2.
     */
    public float animatedSelectIndex;
    private int selectIndex;

    public final int getSelectIndex() {
        return this.selectIndex;
    }

    /**
     * Restyles the outgoing and incoming children, then stores the value and redraws; an equal
     * value does nothing, so repeated touches on the same slice do no work. Out-of-range values
     * are stored but style no child.
     */
    public final void setSelectIndex(int value) {
        if (this.selectIndex != value) {
            int childCount = this.getChildCount();
            int prevIndex = this.selectIndex;
            if (prevIndex >= 0 && prevIndex < childCount) {
                View child = this.getChildAt(prevIndex);
                child.animate().scaleX(0.85F).scaleY(0.85F).setDuration(100L).start();
                this.applyTextColor(this.unselectedTextColor, child);
            }

            // If the old index points at no child, there is no highlight to slide from, so the
            // highlight jumps straight to the new index; going from 0 to 2 while the layout has no
            // children sets animatedSelectIndex to 2 at once.
            childCount = this.getChildCount();
            int selectIndex = this.selectIndex;
            if (selectIndex < 0 || selectIndex >= childCount) {
                this.animatedSelectIndex = (float)value;
            }

            if (value >= 0 && value < this.getChildCount()) {
                View child = this.getChildAt(value);
                child.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).start();
                this.applyTextColor(this.selectedTextColor, child);
            }

            this.selectIndex = value;
            this.invalidate();
        }

    }

    /**
     * Colors that applyTextColor gives to the selected child and to every other child.
     */
    public int selectedTextColor;
    public int unselectedTextColor;
    /**
     * When false, applyTextColor returns at once and children keep their own colors.
     */
    public boolean changeTextColor;

    @Override
    public final void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        float target = (float)this.selectIndex;
        // Each frame closes 40% of the remaining gap: from 0 toward 2 the highlight goes 0.8,
        // 1.28, 1.568 and so on, and invalidate schedules the next frame until it is within 0.01,
        // where it snaps to the exact index.
        if (Math.abs(target - this.animatedSelectIndex) > 0.01) {
            float current = this.animatedSelectIndex;
            this.animatedSelectIndex = current + (current - (float)this.selectIndex) / -2.5F;
            this.invalidate();
        } else {
            this.animatedSelectIndex = (float)this.selectIndex;
        }

        if (this.changeTextColor) {
            int childCount = this.getChildCount();
            if (this.selectIndex >= 0 && this.selectIndex < childCount) {
                if (this.getOrientation() == HORIZONTAL) {
                    // Each child owns width / childCount pixels; the highlight spans the animated
                    // slice inset by the horizontal paddings and clamped inside the view. With
                    // width 300, three children, animatedSelectIndex 1 and both paddings 10, it
                    // runs from x 110 to 190.
                    float startX = Math.min((float)this.getWidth() - this.paddingStart, Math.max(this.paddingStart, (float)this.getWidth() * this.animatedSelectIndex / (float)this.getChildCount() + this.paddingStart));
                    float startY = this.paddingTop;
                    float endX = Math.max(this.paddingEnd, Math.min((float)this.getWidth() - this.paddingEnd, (float)this.getWidth() * (this.animatedSelectIndex + (float)1) / (float)this.getChildCount() - this.paddingEnd));
                    float endY = (float)this.getHeight() - this.paddingBottom;
                    float radius = this.cornerRadius;
                    canvas.drawRoundRect(startX, startY, endX, endY, radius, radius, this.paint);
                } else {
                    float startX = this.paddingStart;
                    // Same slicing along the height, inset by the vertical paddings, while
                    // horizontally it fills the view minus paddingStart and paddingEnd.
                    float startY = Math.min((float)this.getHeight() - this.paddingTop, Math.max(this.paddingTop, (float)this.getHeight() * this.animatedSelectIndex / (float)this.getChildCount() + this.paddingTop));
                    float endX = (float)this.getWidth() - this.paddingEnd;
                    float endY = Math.max(this.paddingBottom, Math.min((float)this.getHeight() - this.paddingBottom, (float)this.getHeight() * (this.animatedSelectIndex + (float)1) / (float)this.getChildCount() - this.paddingBottom));
                    float radius = this.cornerRadius;
                    canvas.drawRoundRect(startX, startY, endX, endY, radius, radius, this.paint);
                }

            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // In release mode every event before ACTION_UP is consumed untouched; returning true keeps
        // the gesture's later events coming to this view.
        if(this.selectOnRelease && event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        int prevSelectIndex = selectIndex;

        float position = getOrientation() == HORIZONTAL ? event.getX() : event.getY();
        int dimension = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        // The slice size is integer-divided first, then the index is clamped to the first or last
        // child, so drags past either edge still select an end child. Width 300 with three
        // children gives slices of 100, and x 250 selects index 2.
        int index = Math.min(Math.max(0, (int)(position / (dimension / getChildCount()))), getChildCount() - 1);

        // A disabled child is never selected: the touch runs premiumAction and leaves selectIndex
        // unchanged.
        if(getChildAt(index).isEnabled()) setSelectIndex(index); else {
            premiumAction.invoke();
        }

        // Without release mode a click is reported only when a down or move event changes the
        // selection; in release mode every lift on an enabled child reports one, even when it
        // reselects the current child.
        if (prevSelectIndex != selectIndex || (selectOnRelease && getChildAt(index).isEnabled())) {
            performClick();
        }

        return true;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int value) {
        this.applyColor(value);
    }

    /**
     * Keeps the color field and the highlight paint in step; postInvalidate lets this run off the
     * UI thread.
     */
    private void applyColor(int color) {
        this.color = color;
        this.paint.setColor(color);
        this.postInvalidate();
    }

    public final int getSelectedTextColor() {
        return this.selectedTextColor;
    }

    public final void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public final int getUnselectedTextColor() {
        return this.unselectedTextColor;
    }

    public final void setUnselectedTextColor(int unselectedTextColor) {
        this.unselectedTextColor = unselectedTextColor;
    }

    public final boolean getChangeTextColor() {
        return this.changeTextColor;
    }

    public final void setChangeTextColor(boolean changeTextColor) {
        this.changeTextColor = changeTextColor;
    }

    /**
     * Last highlight color set through setColor, setBackgroundColor or attributes; writing the
     * field directly does not touch the paint.
     */
    public int color = -1;

    /**
     * Walks the view tree depth-first and recolors every TextView found, along with its compound
     * drawables; SRC_ATOP paints the color over each drawable's opaque pixels only, so icons keep
     * their shapes. Views that are neither groups nor TextViews are left alone.
     */
    public final void applyTextColor(int color, View view) {
        if(!this.changeTextColor) return;

        if(view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for(int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // A null inside the child count is treated as impossible and ends in an exception
                // from Checks.
                if (child == null) {
                    Checks.fail();
                    return;
                }
                applyTextColor(color, child);
            }
        } else {
            if(view instanceof TextView) {
                TextView textView = (TextView) view;
                // A TextView with its own background is skipped entirely, text and drawables
                // alike.
                if(textView.getBackground() != null) return;

                Iterator<Drawable> drawables = Arrays.asList(textView.getCompoundDrawables()).iterator();

                while (drawables.hasNext()) {
                    Drawable drawable = (Drawable) drawables.next();
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                    }
                }

                textView.setTextColor(color);
            }
        }
    }

    /**
     * Derives a child's look from selectIndex alone: full scale and the selected color, or 85%
     * scale and the unselected color, each animated over 100 ms; indices outside the children are
     * ignored.
     */
    public final void animateChildState(int index) {
        if(index >= 0 && index < getChildCount()) {
            View child = getChildAt(index);
            if (this.selectIndex == index) {
                child.animate().scaleX(1.0F).scaleY(1.0F).setDuration(100L).start();
                this.applyTextColor(this.selectedTextColor, child);
            } else {
                child.animate().scaleX(0.85F).scaleY(0.85F).setDuration(100L).start();
                this.applyTextColor(this.unselectedTextColor, child);
            }
        }

    }

    public final Function0<Unit> getPremiumAction() {
        return this.premiumAction;
    }

    public final void setPremiumAction(Function0<Unit> value) {
        this.premiumAction = value;
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        int childCount = this.getChildCount();
        // Inserting at index shifts every later child one place, so each of them is restyled
        // against selectIndex. An index of -1 means append: the range check in animateChildState
        // skips -1 and the loop restyles all children.
        for(int i = index; i < childCount; ++i) {
            this.animateChildState(i);

        }

    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        // Appending moves no existing child, so only the new last child needs styling.
        this.animateChildState(this.getChildCount() - 1);
    }

    @Override
    public final boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        boolean added = super.addViewInLayout(child, index, params, preventRequestLayout);
        int childCount = this.getChildCount();

        // Same restyling from the insertion point as in addView, for children added during a
        // layout pass.
        for(int i = index; i < childCount; ++i) {
            this.animateChildState(i);

        }

        return added;
    }

    @Override
    public final boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        boolean added = super.addViewInLayout(child, index, params);
        int childCount = this.getChildCount();

        for(int i = index; i < childCount; ++i) {
            this.animateChildState(i);

        }

        return added;
    }

    @Override
    public final void addView(View child) {
        super.addView(child);
        this.animateChildState(this.getChildCount() - 1);
    }

    @Override
    public final void addView(View child, int index) {
        super.addView(child, index);
        int childCount = this.getChildCount();

        for(int i = index; i < childCount; ++i) {
            this.animateChildState(i);

        }

    }

    @Override
    public final void addView(View child, int width, int height) {
        super.addView(child, width, height);
        this.animateChildState(this.getChildCount() - 1);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The highlight paint takes the same color as the background.
        super.setBackgroundColor(color);
        this.applyColor(color);
    }

    /**
     * Reads the custom attributes when inflated from XML; with null attrs the constructor defaults
     * stay. The selection is set before any child exists, and animatedSelectIndex is synced
     * afterwards so the first draw shows the highlight already in place.
     */
    public final void loadStyledAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if(attrs != null) {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.SelectorLinearLayout, defStyleAttr, defStyleRes);
            this.setSelectIndex(typedArray.getInteger(10, DEFAULT_SELECT_INDEX));
            this.cornerRadius = typedArray.getDimension(4, 12F);
            this.paddingStart = typedArray.getDimension(7, this.paddingStart);
            this.paddingEnd = typedArray.getDimension(6, this.paddingEnd);
            this.paddingTop = typedArray.getDimension(8, this.paddingTop);
            this.paddingBottom = typedArray.getDimension(5, this.paddingBottom);
            this.applyColor(typedArray.getColor(1, -1));
            this.selectedTextColor = typedArray.getColor(11, this.selectedTextColor);
            this.unselectedTextColor = typedArray.getColor(14, this.unselectedTextColor);
            this.changeTextColor = typedArray.getBoolean(2, true);
            this.animatedSelectIndex = (float)this.selectIndex;
            // recycle hands the TypedArray back to the system and must be the last access to it.
            typedArray.recycle();
        }

    }

    public SelectorLinearLayout(Context context) {
        super(context);
        this.selectedTextColor = this.getContext().getColor(R.color.Primary);
        this.unselectedTextColor = -7829368;
        this.changeTextColor = true;

        // The paint must exist before loadStyledAttributes, which writes the attribute color into
        // it.
        this.paint = new Paint(1);
        this.paint.setColor(this.getContext().getColor(R.color.main));

        // ViewGroups skip onDraw by default; clearing this flag lets the highlight be painted.
        this.setWillNotDraw(false);
        // Makes the layout take touches, so performClick can report selections to click listeners.
        this.setClickable(true);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selectedTextColor = this.getContext().getColor(R.color.Primary);
        this.unselectedTextColor = -7829368;
        this.changeTextColor = true;

        this.paint = new Paint(1);
        this.paint.setColor(this.getContext().getColor(R.color.main));

        this.setWillNotDraw(false);
        this.setClickable(true);
        this.loadStyledAttributes(attrs, 0, 0);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selectedTextColor = this.getContext().getColor(R.color.Primary);
        this.unselectedTextColor = -7829368;
        this.changeTextColor = true;

        this.paint = new Paint(1);
        this.paint.setColor(this.getContext().getColor(R.color.main));

        this.setWillNotDraw(false);
        this.setClickable(true);
        this.loadStyledAttributes(attrs, defStyleAttr, 0);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.selectedTextColor = this.getContext().getColor(R.color.Primary);
        this.unselectedTextColor = -7829368;
        this.changeTextColor = true;

        this.paint = new Paint(1);
        this.paint.setColor(this.getContext().getColor(R.color.main));

        this.setWillNotDraw(false);
        this.setClickable(true);
        this.loadStyledAttributes(attrs, defStyleAttr, defStyleRes);
    }

    /** Display metrics for the default sizes above (the system's, so they work before any activity exists). */
    private static final class Dimensions {
        /**
         * Scales dp sizes into pixels: 10 dp at density 2 gives 20 px.
         */
        static float density() {
            return android.content.res.Resources.getSystem().getDisplayMetrics().density;
        }
    }

    /** Failures of checks that cannot happen: a group reporting a null child inside its child count. */
    private static final class Checks {
        static void fail() {
            throw new IllegalStateException("A view group returned a null child");
        }
    }
}
