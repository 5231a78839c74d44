/*
 * A SwitchCompat that applies the app font from XML attributes; the one-argument constructor skips
 * the font.
 */
package com.calnebex.core.components;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.ralnovik.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.appcompat.widget.SwitchCompat;
import app.pack.FontUtils;

public class FontSwitch extends SwitchCompat {

    public FontSwitch(@NotNull Context context) {
        super(context);
    }

    public FontSwitch(@NotNull Context context, @Nullable AttributeSet attrs) {
        // The switch is styled from R.attr.switchStyle, while FontUtils.applyFont receives 0 for
        // both style arguments.
        super(context, attrs, R.attr.switchStyle);
        FontUtils.applyFont(this, attrs, 0, 0);
    }

    public FontSwitch(@NotNull Context context, @Nullable AttributeSet attrs, int defAttrStyle) {
        super(context, attrs, defAttrStyle);
        FontUtils.applyFont(this, attrs, defAttrStyle, 0);
    }
}
