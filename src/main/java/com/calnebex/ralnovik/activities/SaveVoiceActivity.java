/*
 * Shows a centered indeterminate spinner, reads the voice index from the intent, and starts
 * SaveVoiceCoroutine on the IO dispatcher through w0_2.v. Because finish() is overridden to do
 * nothing, the activity closes only through callSuperFinish.
 */
package com.calnebex.ralnovik.activities;

import kotlinx.coroutines.Dispatchers;

import app.ui.SaveVoiceCoroutine;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.datastore.preferences.protobuf.w0_2;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.ext.RalnoVikPackActivity;

public final class SaveVoiceActivity extends RalnoVikPackActivity {
    /**
     * Stays 0 when the intent has no extras or no "voice_index" key, because getInt returns 0 for
     * a missing key.
     */
    public int voiceIndex;

    public SaveVoiceActivity() {
        super(true);
    }

    /**
     * This static bridge exists because finishSuper is private; it is the path that reaches the
     * real Activity.finish.
     */
    public static final void callSuperFinish(SaveVoiceActivity activity) {
        activity.finishSuper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // 17 is Gravity.CENTER, which is CENTER_HORIZONTAL (1) combined with CENTER_VERTICAL (16).
        lp.gravity = 17;

        ProgressBar pb = new ProgressBar(this);
        pb.setLayoutParams(lp);
        pb.setIndeterminateTintList(
                ColorStateList.valueOf(
                        pb.getContext().getColor(R.color.textColor)
                )
        );

        setContentView(pb);
        // Clearing the decor view background leaves the spinner as the only thing drawn by this
        // window.
        getWindow().getDecorView().setBackground(null);
        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            voiceIndex = extras.getInt("voice_index");
        }

        final SaveVoiceActivity sub = this;
        w0_2.v(
                this,
                Dispatchers.getIO(),
                new SaveVoiceCoroutine(sub, null)
        );

    }

    private final void finishSuper() {
        super.finish();
    }

    /**
     * Any call to finish() on this activity is ignored; use callSuperFinish to close it.
     */
    @Override
    public void finish() {
    }
}
