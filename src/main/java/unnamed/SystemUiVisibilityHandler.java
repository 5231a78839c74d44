package unnamed;

import android.view.View;

import com.calnebex.core.CalnebexActivity;

/** Before API 30: hides the system bars again when they come back while the activity wants them hidden. */
public final class SystemUiVisibilityHandler implements View.OnSystemUiVisibilityChangeListener {
    private final CalnebexActivity activity;

    public SystemUiVisibilityHandler(CalnebexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.hideSystemBars();
        }
    }
}
