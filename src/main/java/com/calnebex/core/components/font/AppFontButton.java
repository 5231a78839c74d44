/*
 * A FontButton that adds no behaviour; each constructor passes its arguments straight to the
 * matching FontButton constructor, so the font, auto-size and XML handling are all inherited.
 */
package com.calnebex.core.components.font;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.core.components.FontButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFontButton extends FontButton {

    /**
     * As in FontButton, this constructor applies no font and reads no attributes.
     */
    public AppFontButton(@NotNull Context context) {
        super(context);
    }

    public AppFontButton(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFontButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppFontButton(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
