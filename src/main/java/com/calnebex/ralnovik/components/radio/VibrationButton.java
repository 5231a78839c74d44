/*
 * Gold-tinted navigator button that wobbles to draw attention: vibrateRunnable sets swingAngle to
 * 5π and, while settings.vibrationOpened is false, reposts itself every 9 seconds. Each draw
 * lowers swingAngle by 0.1, and while it is positive, the button unchecked and the flag false, the
 * canvas is rotated and scaled about the centre before normal drawing, giving about 157 frames per
 * wobble.
 */
package com.calnebex.ralnovik.components.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.calnebex.ralnovik.RalnoVik;
import com.calnebex.ralnovik.R;

public class VibrationButton extends RadioButtonNavigator {

    public float swingAngle = 0;
    public final Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {

            swingAngle = (float) (Math.PI * 5);
            invalidate();

            if (!(Boolean) RalnoVik.instance.settings.vibrationOpened.value) {

                VibrationButton
                        .this.postDelayed(vibrateRunnable, 9000);
            }
        }
    };

    public VibrationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts the first wobble immediately, so RalnoVik.instance must already exist when
        // this view is built.
        vibrateRunnable.run();
    }

    @Override
    public int getColor() {
        if (color == null)
            color = getResources().getColor(R.color.Gold);

        return color;
    }

    @Override
    public void onDraw(Canvas canvas) {

        swingAngle -= 0.1f;

        if (swingAngle > 0f && !isChecked() && !(Boolean) RalnoVik.instance.settings.vibrationOpened.value) {

            canvas.rotate((float) (Math.sin(swingAngle) * swingAngle * 2.0),
                    getWidth() / 2f,
                    getHeight() / 2f);

            // sin(swingAngle/5) stays in 0..1 over the wobble, so the scale runs from 1 to 1.5,
            // peaking at swingAngle 2.5π.
            float scale = (float) Math.pow(Math.sin(swingAngle / 5f), 1f / 3f) / 2f + 1f;
            canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            invalidate();
        } else
            swingAngle = 0f;

        super.onDraw(canvas);
    }
}
