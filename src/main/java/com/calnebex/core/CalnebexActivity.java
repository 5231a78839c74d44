/*
 * Base activity that optionally hides the system bars, reports screen geometry around display
 * cutouts, tracks one process-wide active instance, and starts a one-time in-app update check. The
 * five geometry values are computed lazily on first access and then cached, and the static helpers
 * read them through the instance getters. Hiding is applied again after every setContentView and
 * whenever the window regains focus, because the bars can come back. activeInstance is set in
 * onCreate, may be taken over in onResume, and is cleared in onDestroy only by the instance that
 * holds it.
 */
package com.calnebex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import unnamed.ActivityLazyInitializer;
import unnamed.BoundTaskCallback;
import unnamed.LaunchCheck;
import unnamed.SwitchCallback;
import unnamed.SystemUiVisibilityHandler;
import unnamed.TaskInfoCompat;

public abstract class CalnebexActivity extends AppCompatActivity {

    public final boolean hideSystemBarsEnabled;
    public final boolean skipUpdateCheck;
    /**
     * Each lazy is built once, on first getValue, and the value is kept for the life of the
     * activity, so later display or inset changes do not update it.
     */
    public final Lazy displayMetricsLazy;
    public final Lazy displayLazy;
    public final Lazy cutoutLazy;
    public final Lazy safeAreaLazy;
    public final Lazy insetsLazy;
    /**
     * Raises the top of the safe rectangle in getSafeRect when it is larger than the cached
     * safe-area top.
     */
    public int topInset;

    /**
     * Static, so it is shared by all subclasses and outlives any single activity until onDestroy
     * clears it.
     */
    public static CalnebexActivity activeInstance = null;

    public CalnebexActivity(boolean hideSystemBarsEnabled, boolean skipUpdateCheck) {
        this.hideSystemBarsEnabled = hideSystemBarsEnabled;
        this.skipUpdateCheck = skipUpdateCheck;
        displayLazy = LazyKt.lazy(new ActivityLazyInitializer(this, 0));
        cutoutLazy = LazyKt.lazy(new ActivityLazyInitializer(this, 1));
        displayMetricsLazy = LazyKt.lazy(new ActivityLazyInitializer(this, 2));
        safeAreaLazy = LazyKt.lazy(new ActivityLazyInitializer(this, 3));
        insetsLazy = LazyKt.lazy(new ActivityLazyInitializer(this, 4));
    }

    public CalnebexActivity(boolean hideSystemBarsEnabled) {
        this(hideSystemBarsEnabled, false);
    }

    // Bit 0 of the mask selects the default (false) for hideSystemBarsEnabled.
    public CalnebexActivity(int defaultsMask, boolean hideSystemBarsEnabled) {
        this((defaultsMask & 1) != 0 ? false : hideSystemBarsEnabled, false);
    }

    /**
     * From R on, the insets controller hides the status and navigation bars, and a swipe shows
     * them only for a while. Before R, flags on the decor view are used instead. Turning off decor
     * fitting lets content draw under the hidden bars.
     */
    public final void hideSystemBars() {
        getWindow().setFlags(512, 512);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(4870);
        }
    }

    public static Display getDisplayCompat(CalnebexActivity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Subtracts the cutout's safe insets from the display metrics only when a cutout with at least
     * one bounding rect exists. For example, 1080x2400 with a top safe inset of 100 and no others
     * gives 1080x2300; otherwise the full metrics are returned.
     */
    public static Size getUsableSize(CalnebexActivity activity) {
        DisplayCutout cutout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.getCutout() != null && (cutout = activity.getCutout()) != null && cutout.getBoundingRects().size() > 0) {
            return new Size((activity.getDisplayMetrics().widthPixels - (activity.getCutout().getSafeInsetLeft() + activity.getCutout().getSafeInsetRight())), (activity.getDisplayMetrics().heightPixels - (activity.getCutout().getSafeInsetTop() + activity.getCutout().getSafeInsetBottom())));
        }
        return new Size(activity.getDisplayMetrics().widthPixels, activity.getDisplayMetrics().heightPixels);
    }

    /**
     * Uses the same cutout test as getUsableSize and returns the four safe insets, or an all-zero
     * rect when there is no cutout or the API level is below P.
     */
    public static Rect getSafeInsetsRect(CalnebexActivity activity) {
        DisplayCutout cutout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.getCutout() != null && (cutout = activity.getCutout()) != null && cutout.getBoundingRects().size() > 0) {
            return new Rect(activity.getCutout().getSafeInsetLeft(), activity.getCutout().getSafeInsetTop(), activity.getCutout().getSafeInsetRight(), activity.getCutout().getSafeInsetBottom());
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * On Q and later the cutout comes from the cached display. On P it is read from the decor
     * view's root window insets, which are null until the view is attached, so an early call
     * returns null. Below P the result is always null.
     */
    public static DisplayCutout getCutoutCompat(CalnebexActivity activity) {
        WindowInsets viewInsets;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Display display = (Display) activity.displayLazy.getValue();
                if (display != null) {
                    return display.getCutout();
                }
                return null;
            }
            Window window = activity.getWindow();
            if (window == null) {
                return null;
            }
            View decorView = window.getDecorView();
            if (decorView == null || (viewInsets = decorView.getRootWindowInsets()) == null) {
                return null;
            }
            return viewInsets.getDisplayCutout();
        }
        return null;
    }

    public final DisplayCutout getCutout() {
        return (DisplayCutout) this.cutoutLazy.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && this.hideSystemBarsEnabled) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityHandler(this));
        }
        // The decor-view insets listener is installed on every API level, unlike the visibility
        // listener above it, which is only added before R when hiding is enabled.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new SwitchCallback(this, 22));
        activeInstance = this;
        if (!this.skipUpdateCheck) {
            LaunchCheck launchCheck = LaunchCheck.INSTANCE;
            // getAndSet makes sure that only the first activity in the process that passes this
            // test starts the check. If the setup throws, started stays true, so the check is not
            // retried.
            if (!LaunchCheck.done && !LaunchCheck.started.getAndSet(true)) {
                try {
                    Context applicationContext = getApplicationContext();
                    AppUpdateManager manager = LaunchCheck.createManager(applicationContext);
                    Task task = manager.getAppUpdateInfo();
                    BoundTaskCallback callback = new BoundTaskCallback(14, manager, this);
                    task.addOnSuccessListener(new SwitchCallback(callback, 23)).addOnFailureListener(launchCheck).addOnCompleteListener(launchCheck);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Object systemService = getSystemService("activity");
        // Only the first app task is inspected. If it has no task info, the top component is null
        // and the comparison below fails.
        List<ActivityManager.AppTask> appTasks = ((ActivityManager) systemService).getAppTasks();
        ActivityManager.AppTask appTask = (ActivityManager.AppTask) CollectionsKt.firstOrNull(appTasks);
        ActivityManager.RecentTaskInfo taskInfo;
        ComponentName topActivityComponentName;
        if (appTask != null && (taskInfo = appTask.getTaskInfo()) != null) {
            topActivityComponentName = TaskInfoCompat.topActivity(taskInfo);
        } else {
            topActivityComponentName = null;
        }
        Activity activeActivity = activeInstance;
        // This activity takes over as activeInstance when it is the top activity of that task, or
        // when the current holder is missing, finishing or destroyed. Otherwise an existing live
        // holder is kept.
        if (!getComponentName().equals(topActivityComponentName) && activeActivity != null && !activeActivity.isFinishing() && !activeActivity.isDestroyed()) {
            return;
        }
        activeInstance = this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hide is only applied on gaining focus; losing focus leaves the bars as they are.
        if (hasFocus && this.hideSystemBarsEnabled) {
            hideSystemBars();
        }
    }

    public final DisplayMetrics getDisplayMetrics() {
        return (DisplayMetrics) this.displayMetricsLazy.getValue();
    }

    /**
     * The top edge is max(topInset, safe-area top). For example, a safe area of (0,0,0,0) with
     * topInset 80 gives a new Rect(0,80,0,0). When no raise is needed, the cached Rect object
     * itself is returned, so callers share it.
     */
    public final Rect getSafeRect() {
        Rect safeArea = (Rect) this.safeAreaLazy.getValue();
        int topInset = this.topInset;
        if (topInset > safeArea.top) {
            return new Rect(safeArea.left, topInset, safeArea.right, safeArea.bottom);
        }
        return safeArea;
    }

    /** The usable screen size, see getUsableSize. */
    public final android.util.Size getScreenSize() {
        return (android.util.Size) this.insetsLazy.getValue();
    }

    public final Rect safeInsets() {
        return getSafeRect();
    }

    /**
     * Uses the system resources' density rather than the activity's own, for example 16dp at
     * density 2.75 gives 44px.
     */
    public static float dpToPx(float dp) {
        return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    public final boolean isActivityResumed() {
        return getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    public void onReady() {
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (this.hideSystemBarsEnabled) {
            hideSystemBars();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (this.hideSystemBarsEnabled) {
            hideSystemBars();
        }
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        if (this.hideSystemBarsEnabled) {
            hideSystemBars();
        }
    }
}
