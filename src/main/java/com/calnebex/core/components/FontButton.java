/*
 * A Button that applies the app font from XML attributes and can fit its text size automatically,
 * handing the sizing work to a lazily created AutoSizer. Constructors that take an AttributeSet
 * apply the font and then initialise the AutoSizer from the same attributes, while the
 * one-argument constructor does neither. Measuring passes the width spec to the AutoSizer before
 * the normal measure, and both layout and setText ask it to update. The AutoSizer writes sizes
 * back through setTextSizeRaw, whereas a caller's setTextSize switches auto-size off.
 */
package com.calnebex.core.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.pack.FontUtils;

@SuppressWarnings("unused")
public class FontButton extends Button {

    /**
     * Null until getAuto first runs; every accessor goes through getAuto, so all of them share one
     * instance.
     */
    public AutoSizer autoSizer;
    private AutoSizer getAuto() {
        AutoSizer autoSizer = this.autoSizer;

        if (autoSizer == null) {
            // Created on first request and stored, so later calls reuse the same instance and its
            // settings; its size callback goes through setTextSizeRaw.
            autoSizer = new AutoSizer(this, (unit, size) -> setTextSizeRaw(this, unit, size));
            this.autoSizer = autoSizer;
        }

        return autoSizer;
    }

    // Sets the text size without turning auto-size off.
    public static void setTextSizeRaw(FontButton button, int unit, float size) {
        button.superSetTextSize(unit, size);
    }

    public final boolean getAutoSize() {
        return getAuto().autoSize;
    }

    public final void setAutoSize(boolean value) {
        getAuto().setAutoSize(value);
    }

    public final boolean getDrawableAdjacent() {
        return getAuto().drawableAdjacent;
    }

    public final void setDrawableAdjacent(boolean value) {
        AutoSizer autoSizer = getAuto();
        // Only a real change triggers update, so setting the same value again does no work.
        if (autoSizer.drawableAdjacent != value) {
            autoSizer.drawableAdjacent = value;
            autoSizer.update();
        }
    }

    public final int getMaxTextSize() {
        return getAuto().maxTextSize;
    }

    public final void setMaxTextSize(int value) {
        getAuto().setMaxTextSize(value);
    }

    public final int getMinTextSize() {
        return getAuto().minTextSize;
    }

    public final void setMinTextSize(int value) {
        getAuto().setMinTextSize(value);
    }

    public FontButton(@NotNull Context context) {
        super(context);
    }

    public FontButton(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyFont(this, attrs, 0, 0);
        this.getAuto().init(context, attrs, 0, 0);
    }

    public FontButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyFont(this, attrs, defStyleAttr, 0);
        this.getAuto().init(context, attrs, defStyleAttr, 0);
    }

    public FontButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        FontUtils.applyFont(this, attrs, defStyleAttr, defStyleRes);
        this.getAuto().init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An explicit size from a caller wins over auto-sizing, so setting one turns auto-size off.
     */
    @Override
    public final void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        this.setAutoSize(false);
    }

    @Override
    public final void setText(@Nullable CharSequence text, @Nullable TextView.BufferType type) {
        super.setText(text, type);
        AutoSizer auto = this.getAuto();
        // With auto-size on, new text may need a different size, so a full layout pass is
        // requested; update runs in either case.
        if (auto.autoSize) {
            auto.view.requestLayout();
        }

        auto.update();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec reaches the AutoSizer before the superclass measures the view.
        this.getAuto().measure(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after the superclass layout, when the view's final bounds are known.
        this.getAuto().update();
    }

    /**
     * Lets the static setTextSizeRaw reach the superclass setter, which the overridden setTextSize
     * would otherwise intercept.
     */
    private void superSetTextSize(int unit, float size) {
        super.setTextSize(unit, size);
    }
}
