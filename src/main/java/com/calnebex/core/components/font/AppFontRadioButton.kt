/*
 * A RadioButton that applies FontUtils' default font to itself during construction, before any
 * caller changes it.
 */
package com.calnebex.core.components.font

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import app.pack.FontUtils

open class AppFontRadioButton(context: Context, attrs: AttributeSet?) : RadioButton(context, attrs) {
    init {
        FontUtils.applyDefaultFont(this)
    }
}
