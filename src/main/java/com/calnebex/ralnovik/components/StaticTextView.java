/*
 * A text view whose applied font size also lowers its maximum text size when the new size is
 * smaller, so this method never raises the cap.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.util.AttributeSet;

import com.calnebex.core.components.font.AppFontTextView;

public final class StaticTextView extends AppFontTextView {
	public StaticTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void applyTextSize(float fontSize) {
		// With a max of 40 and a fontSize of 32.7, the max becomes 32 by truncation while the text
		// is set to 32.7.
		if (fontSize < this.getMaxTextSize()) {
			this.setMaxTextSize((int)fontSize);
		}

		// size in pixels
		this.setTextSize(0, fontSize);
	}
}
