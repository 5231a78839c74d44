/*
 * A FontTextView that adds no behaviour; each constructor forwards its arguments, so the font and
 * the tightBottom handling are inherited.
 */
package com.calnebex.core.components.font;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.core.components.FontTextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFontTextView extends FontTextView {

    /**
     * There are no attributes, so no font is applied and tightBottom stays false.
     */
    public AppFontTextView(@NotNull Context context) {
        super(context);
    }

    public AppFontTextView(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFontTextView(@NotNull Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppFontTextView(@NotNull Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
