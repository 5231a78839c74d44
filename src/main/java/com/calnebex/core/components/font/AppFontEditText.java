/*
 * A FontEditText that adds no behaviour; each constructor forwards its arguments unchanged, so the
 * font handling and the removal of suggestions are inherited.
 */
package com.calnebex.core.components.font;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.core.components.FontEditText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFontEditText extends FontEditText {

    /**
     * Suggestions are still turned off through FontEditText, but no font is applied because there
     * are no attributes.
     */
    public AppFontEditText(@NotNull Context context) {
        super(context);
    }

    public AppFontEditText(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFontEditText(@NotNull Context context,
                                      @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppFontEditText(@NotNull Context context, @Nullable AttributeSet attrs,
                                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
