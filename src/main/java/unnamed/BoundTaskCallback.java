/*
 * Handles the launch update check's result, passed on by SwitchCallback kind 23: for kind 14, when
 * an update is available and the immediate type is allowed, it starts the immediate update flow on
 * the given activity.
 */
package unnamed;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** Kind 14: starts the immediate in-app update when the launch check finds one available. */
public final class BoundTaskCallback {
    private final int kind;
    private final AppUpdateManager manager;
    private final Activity activity;

    public BoundTaskCallback(int kind, AppUpdateManager manager, Activity activity) {
        this.kind = kind;
        this.manager = manager;
        this.activity = activity;
    }

    public void invoke(Object result) {
        AppUpdateInfo info = (AppUpdateInfo) result;
        if (kind == 14 && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // 14 also serves as the request code that the activity's result for the flow comes
                // back with.
                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 14);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
}
