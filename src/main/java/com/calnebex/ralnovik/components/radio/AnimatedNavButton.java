/*
 * Draws a gold navigation button that wobbles: onDraw rotates and scales the canvas while
 * wobbleAngle is above zero and the button is unchecked, redrawing until the angle runs out.
 * Otherwise it resets the angle and, unless dl.z() holds, schedules one NavButtonWobbleTask after
 * 9000 ms.
 */
package com.calnebex.ralnovik.components.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.gms.internal.ads.dl;
import com.calnebex.ralnovik.R;

import animations.NavButtonWobbleTask;

import tasks.CoroutineTasks;

import y.h_2;

public final class AnimatedNavButton extends NavigationButton {

	public float wobbleAngle;
	public Integer cachedColor;
	public boolean delayedActionScheduled;

	public AnimatedNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		animate();
	}

	@Override
	public Integer getColor() {
		// The color is looked up through h_2.b once and cached for later draws.
		if (cachedColor == null) {
			cachedColor = h_2.b(getContext(), R.color.Gold);
		}
		return cachedColor;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (wobbleAngle > 0 && !isChecked()) {
			// At a wobbleAngle of 1, the rotation is about 1.68 degrees and the scale about 1.29;
			// both shrink as the angle drops by 0.1 per frame.
			double rotation = Math.sin(wobbleAngle) * wobbleAngle * 2;
			canvas.rotate((float)rotation, getWidth() / 2f, getHeight() / 2f);

			float scale = 1 + (float)Math.pow(Math.sin(wobbleAngle / 5), 1f / 3f) / 2;
			canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);

			wobbleAngle -= 0.1f;
			// invalidate triggers another onDraw, which keeps the wobble going frame by frame
			// until the angle reaches zero or the button becomes checked.
			invalidate();
		} else {
			wobbleAngle = 0f;

			// delayedActionScheduled is never cleared in this class, so each button launches at
			// most one delayed wobble task.
			if (!dl.z() && !delayedActionScheduled) {
				CoroutineTasks.launchDelayed(this, new NavButtonWobbleTask(this, null), 9000L);
				delayedActionScheduled = true;
			}
		}

		super.onDraw(canvas);
	}
}
