package com.calnebex.core.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.calnebex.ralnovik.R;

/**
 * Shrinks a TextView's text, between minTextSize and maxTextSize (px), until one line fits the
 * width left by the paddings (and, when drawableAdjacent, the compound drawables).
 */
public final class AutoSizer {

    /** Sets the text size without turning auto-size off. */
    public interface SizeSetter {
        void setSize(int unit, float size);
    }

    public final TextView view;
    private final SizeSetter setter;
    public boolean autoSize;
    public boolean drawableAdjacent;
    public int minTextSize;
    public int maxTextSize;
    // Width from the last measure spec; 0 until measured
    private int specWidth;
    private final TextPaint paint = new TextPaint();

    public AutoSizer(TextView view, SizeSetter setter) {
        this.view = view;
        this.setter = setter;
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        minTextSize = Math.round(8 * density);
        maxTextSize = Math.round(view.getTextSize());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoSizer, defStyleAttr, defStyleRes);
            autoSize = a.getBoolean(R.styleable.AutoSizer_autoSize, false);
            drawableAdjacent = a.getBoolean(R.styleable.AutoSizer_drawableAdjacent, false);
            minTextSize = a.getDimensionPixelSize(R.styleable.AutoSizer_minTextSize, minTextSize);
            maxTextSize = a.getDimensionPixelSize(R.styleable.AutoSizer_maxTextSize, maxTextSize);
            a.recycle();
        }
        update();
    }

    public void setAutoSize(boolean value) {
        if (autoSize != value) {
            autoSize = value;
            update();
        }
    }

    public void setMinTextSize(int value) {
        minTextSize = value;
        update();
    }

    public void setMaxTextSize(int value) {
        maxTextSize = value;
        update();
    }

    public void measure(int widthMeasureSpec) {
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        update();
    }

    // Picks the largest size in [min, max] whose single line fits, and applies it if it changed
    public void update() {
        if (!autoSize || view == null) return;
        int width = view.getWidth() > 0 ? view.getWidth() : specWidth;
        if (width <= 0 || maxTextSize <= 0) return;
        // Drawables next to the text take room from it; otherwise only the paddings count
        int available = drawableAdjacent
                ? width - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight()
                : width - view.getPaddingLeft() - view.getPaddingRight();
        CharSequence text = view.getText();
        if (available <= 0 || text == null) return;
        paint.set(view.getPaint());
        int size = maxTextSize;
        int min = Math.min(minTextSize, maxTextSize);
        while (size > min) {
            paint.setTextSize(size);
            if (paint.measureText(text, 0, text.length()) <= available) break;
            size--;
        }
        if (Math.round(view.getTextSize()) != size) {
            setter.setSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
