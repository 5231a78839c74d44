/*
 * A FontSwitch that adds no behaviour; each constructor forwards its arguments to the matching
 * FontSwitch constructor.
 */
package com.calnebex.core.components.font;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.core.components.FontSwitch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFontSwitch extends FontSwitch {

    public AppFontSwitch(@NotNull Context context) {
        super(context);
    }

    public AppFontSwitch(@NotNull Context context, @Nullable AttributeSet attrs) {
        // FontSwitch supplies R.attr.switchStyle as the default style for this path.
        super(context, attrs);
    }

    public AppFontSwitch(@NotNull Context context, @Nullable AttributeSet attrs, int defAttrStyle) {
        super(context, attrs, defAttrStyle);
    }
}
