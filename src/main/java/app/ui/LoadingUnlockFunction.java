package app.ui;

import com.calnebex.ralnovik.activities.LoadingActivity;

import app.billing.AppPrefs;

import app.functions.Callback;

import app.runtime.Unit;

/**
 * Result callback that releases the activity's ad lock.
 */
public final class LoadingUnlockFunction implements Callback {
    public final boolean showLoading;
    public final LoadingActivity activity;

    public LoadingUnlockFunction(boolean showLoading, LoadingActivity activity) {
        this.showLoading = showLoading;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        ((Boolean) obj).booleanValue();
        if (this.showLoading) {
            int i = LoadingActivity.defaultFlags;
            // Resetting the last show time to 0 makes it as if nothing had been shown before.
            AppPrefs.lastShowTime.setValue(0L);
        }
        LoadingActivity activity = this.activity;
        // Only the thread holding the lock releases it, so calls from other threads leave the lock
        // untouched.
        if (activity.adLock.isHeldByCurrentThread()) {
            activity.adLock.unlock();
        }
        return Unit.INSTANCE;
    }
}
