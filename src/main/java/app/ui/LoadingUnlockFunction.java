/*
 * Callback for the loading screen: when called with any Boolean, it resets the last-show time if
 * showLoading is set and then releases the activity's ad lock.
 */
package app.ui;

import com.calnebex.ralnovik.activities.LoadingActivity;

import app.billing.AppPrefs;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class LoadingUnlockFunction implements Function1<Boolean, Unit> {
    public final boolean showLoading;
    public final LoadingActivity activity;

    public LoadingUnlockFunction(boolean showLoading, LoadingActivity activity) {
        this.showLoading = showLoading;
        this.activity = activity;
    }

    @Override
    public final Unit invoke(Boolean obj) {
        ((Boolean) obj).booleanValue();
        if (this.showLoading) {
            AppPrefs.lastShowTime.setValue(0L);
        }
        LoadingActivity activity = this.activity;
        // The lock is released only by the thread that holds it, so a call from any other thread
        // leaves it locked.
        if (activity.getAdLock().isHeldByCurrentThread()) {
            activity.getAdLock().unlock();
        }
        return Unit.INSTANCE;
    }
}
