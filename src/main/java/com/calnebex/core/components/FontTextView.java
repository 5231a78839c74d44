/*
 * A TextView that applies the app font from XML and can shift its drawn text down by the gap
 * between the font descent and the lowest ink of sample descender glyphs. Constructors that take
 * attributes read the tightBottom flag from the FontText styleable. On every draw with the flag
 * on, onDraw measures the reference glyphs and translates the canvas by that gap before the normal
 * drawing.
 */
package com.calnebex.core.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import android.widget.TextView;

import com.calnebex.ralnovik.R;

import app.pack.FontUtils;

public class FontTextView extends TextView {

    public FontTextView(@NotNull Context context) {
        super(context);
    }

    public FontTextView(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyFont(this, attrs, 0, 0);
        loadAttributes(attrs, 0, 0);
    }

    public FontTextView(@NotNull Context context, @Nullable AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyFont(this, attrs, defStyleAttr, 0);
        loadAttributes(attrs, defStyleAttr, 0);
    }

    public FontTextView(@NotNull Context context, @Nullable AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        FontUtils.applyFont(this, attrs, defStyleAttr, defStyleRes);
        loadAttributes(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns early on null attrs, leaving tightBottom false. Index 1 of the FontText styleable is
     * read as tightBottom.
     */
    public final void loadAttributes(AttributeSet attrs, int def, int defStyle) {
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontText, def, defStyle);
        setTightBottom(a.getBoolean(1, false));
        a.recycle();
    }

    public boolean tightBottom;
    public final boolean getTightBottom() {
        return tightBottom;
    }
    /**
     * Redraws only on an actual change, because the flag affects nothing but onDraw.
     */
    public final void setTightBottom(boolean value) {
        if (tightBottom != value) {
            tightBottom = value;
            invalidate();
        }
    }

    /**
     * Reused by onDraw so that no Rect is allocated on each frame.
     */
    public final Rect textBounds = new Rect();
    @Override
    public void onDraw(@NotNull Canvas canvas) {
        int extra;

        if (this.tightBottom) {
            Paint paint = this.getPaint();
            // Descender letters give the lowest ink the font draws for ordinary text.
            String refText = "gjpqyQ";
            paint.getTextBounds(refText, 0, refText.length(), this.textBounds);
            Paint.FontMetricsInt fm = this.getPaint().getFontMetricsInt();
            // The gap is clamped at 0, so text is never moved up. Example: descent 8 and a bounds
            // bottom of 6 give a 2-pixel shift down.
            int paddingDelta = fm.descent - textBounds.bottom;
            if (paddingDelta < 0) paddingDelta = 0;
            extra = paddingDelta;
        } else {
            extra = 0;
        }

        if (extra == 0) {
            super.onDraw(canvas);
        } else {
            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(0f, extra);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
