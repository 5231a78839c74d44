package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;

/** The top activity of a recent task. */
public final class TaskInfoCompat {
    private TaskInfoCompat() {
    }

    public static ComponentName topActivity(ActivityManager.RecentTaskInfo info) {
        return info.topActivity;
    }
}
