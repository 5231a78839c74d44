/*
 * Keeps process-wide state for the in-app update check: started is an atomic flag a caller can
 * claim once, INSTANCE acts as the failure and completion listener of the check's Task, and done
 * turns true once the task completes, successful or not.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/** The once-per-process in-app update check that the first CalnebexActivity starts. */
public final class LaunchCheck implements OnFailureListener, OnCompleteListener<Object> {
    public static final LaunchCheck INSTANCE = new LaunchCheck();
    public static volatile boolean done = false;
    public static final AtomicBoolean started = new AtomicBoolean(false);

    private LaunchCheck() {
    }

    public static AppUpdateManager createManager(Context context) {
        return AppUpdateManagerFactory.create(context);
    }

    @Override
    public void onFailure(Exception error) {
        // A failure is only logged; the completion listener still runs and sets done.
        Log.w("LaunchCheck", "update check failed", error);
    }

    @Override
    public void onComplete(Task<Object> task) {
        done = true;
    }
}
