/*
 * An EditText that applies the app font from XML attributes and turns off keyboard suggestions for
 * plain text fields, leaving password variations and non-text input types unchanged. Each
 * constructor calls applyNoSuggestions right after the superclass, so the input type from XML is
 * already in place; the one-argument constructor skips the font.
 */
package com.calnebex.core.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.pack.FontUtils;

public class FontEditText extends EditText {

    public FontEditText(@NotNull Context context) {
        super(context);
        applyNoSuggestions();
    }

    public FontEditText(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyNoSuggestions();
        FontUtils.applyFont(this, attrs, 0, 0);
    }

    public FontEditText(@NotNull Context context, @Nullable AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyNoSuggestions();
        FontUtils.applyFont(this, attrs, defStyleAttr, 0);
    }

    public FontEditText(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyNoSuggestions();
        FontUtils.applyFont(this, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Adds TYPE_TEXT_FLAG_NO_SUGGESTIONS only when the class is TYPE_CLASS_TEXT and keeps all
     * other bits. Example: a TYPE_CLASS_NUMBER field returns at once, and a text field with the
     * PASSWORD variation is also left alone.
     */
    public final void applyNoSuggestions() {
        int inputType = getInputType();

        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return;
        }

        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        switch(variation) {
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                return;
        }

        setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
