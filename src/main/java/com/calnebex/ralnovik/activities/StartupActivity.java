/*
 * Runs the launch screen. It checks connectivity, records onboarding-funnel and analytics events,
 * and then either starts background loading or shows an offline error with a retry button while it
 * waits for a network. onCreate builds the view binding, installs a crash handler and calls
 * checkConnection(false). checkConnection runs its loading path at most once per instance, guarded
 * by connectionHandled. Each loading path posts timeoutTask on the main-thread handler and
 * launches tasks on the IO dispatcher. openNextScreen and preparePacks are static helpers that
 * take the activity as an argument. They open the agreement, menu or favorite-styles screen, and
 * prepare pack data on disk.
 */
package com.calnebex.ralnovik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.recycler.StartupCells;
import com.calnebex.ralnovik.ext.RalnoVikActivity;
import com.calnebex.ralnovik.ext.Pack;
import com.calnebex.core.components.FontButton;
import com.calnebex.core.components.FontTextView;

import java.io.File;
import java.util.Collection;

import unnamed.ActionCooldown;
import unnamed.ActivityTask;
import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.AppPrefs;
import unnamed.AppScope;
import unnamed.BeatMachineCompanion;
import unnamed.ContextTask;
import unnamed.Coroutines;
import unnamed.CrashHandler;
import unnamed.Errors;
import unnamed.FavoriteStyles;
import unnamed.FunnelStep;
import unnamed.FunnelTracker;
import unnamed.IoDispatcher;
import unnamed.NamedValue;
import unnamed.NetworkState;
import unnamed.NetworkWaitCallback;
import unnamed.PackPreparer;
import unnamed.PackRepository;
import unnamed.StartupBinding;
import unnamed.StartupLoadTask;
import unnamed.StartupRunnable;
import unnamed.ViewFinder;

public final class StartupActivity extends RalnoVikActivity {

    /**
     * Static, so it is shared by the whole process; it starts at class-load time and is refreshed
     * by openNextScreen each time startup hands off to the next screen.
     */
    public static long lastActivityTime = System.currentTimeMillis();

    public static final int INITIAL_STATE = 0;

    public StartupBinding binding;

    /**
     * Non-null only while the screen waits for a network; it is cleared both when a loading path
     * starts and in onDestroy.
     */
    public NetworkWaitCallback networkCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean finished;
    /**
     * Once set, later calls to checkConnection (retry taps or network callbacks) return at once,
     * so the loading tasks are launched at most once for this activity.
     */
    public boolean connectionHandled;

    /**
     * Posted with a 4000 ms delay whenever loading starts; it is removed on error and in onDestroy
     * so it cannot run against a destroyed screen.
     */
    public final StartupRunnable timeoutTask = new StartupRunnable(this, 0);

    public StartupActivity() {
        super(true, true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // When the redirect happens, onCreate stops before any layout is inflated, so binding
        // stays null.
        if (BeatMachineCompanion.redirectIfNeeded(this))
            return;

        View view = getLayoutInflater().inflate(R.layout.activity_startup, null, false);

        StartupBinding startupBinding = null;
        // missingViewId always holds the ID of the lookup about to run, so when a lookup returns
        // null it names that view in the error. The startup_cells view is required here but is not
        // stored in the binding.
        int missingViewId = R.id.check_internet_text;
        FontTextView checkInternetText = (FontTextView) ViewFinder.findById(R.id.check_internet_text, view);
        if (checkInternetText != null) {
            missingViewId = R.id.headphones_view;
            FontTextView headphonesView = (FontTextView) ViewFinder.findById(R.id.headphones_view, view);
            if (headphonesView != null) {
                missingViewId = R.id.loading_status_text;
                FontTextView loadingStatusText = (FontTextView) ViewFinder.findById(R.id.loading_status_text, view);
                if (loadingStatusText != null) {
                    missingViewId = R.id.no_wifi_view;
                    ImageView noWifiView = (ImageView) ViewFinder.findById(R.id.no_wifi_view, view);
                    if (noWifiView != null) {
                        missingViewId = R.id.startup_cells;
                        if ((StartupCells) ViewFinder.findById(R.id.startup_cells, view) != null) {
                            missingViewId = R.id.try_again_button;
                            FontButton tryAgainButton = (FontButton) ViewFinder.findById(R.id.try_again_button, view);
                            if (tryAgainButton != null)
                                startupBinding = new StartupBinding((RelativeLayout) view, checkInternetText,
                                        headphonesView, loadingStatusText, noWifiView, tryAgainButton);
                        }
                    }
                }
            }
        }

        // Reports the first required view that the layout lacks
        if (startupBinding == null) {
            // Returns without calling setContentView, so nothing after this point runs for an
            // incomplete layout.
            Errors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingViewId)));
            return;
        }

        binding = startupBinding;
        RelativeLayout layout = (RelativeLayout) view;
        layout.setKeepScreenOn(true);

        setContentView(layout);

        // The static flag limits installation to the first activity that sees it false in this
        // process; later startups keep the existing default handler.
        if (!CrashHandler.installed) {
            CrashHandler.installed = true;
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(0));
        }

        // Read before checkConnection and openNextScreen run, because openNextScreen clears
        // firstLaunch once startup hands off.
        final boolean firstSession = AppPrefs.firstLaunch.get();
        final boolean connected = NetworkState.isConnected(this);

        if (firstSession) {
            FunnelTracker tracker = FunnelTracker.INSTANCE;
            Context applicationContext = getApplicationContext();
            // Locking the tracker makes the check and the write of "active" and "start_time" one
            // step, so start_time is only written when the funnel is not yet active.
            synchronized (tracker) {
                SharedPreferences preferences = applicationContext.getApplicationContext()
                        .getSharedPreferences("onboarding_funnel", 0);
                // Starts the onboarding funnel only once
                if (!preferences.getBoolean("active", false)) {
                    preferences.edit().putBoolean("active", true)
                            .putLong("start_time", System.currentTimeMillis()).apply();
                }
            }
            tracker.track(getApplicationContext(), FunnelStep.STARTUP,
                    new NamedValue[]{new NamedValue("internet", connected)});
        } else {
            FunnelTracker tracker = FunnelTracker.INSTANCE;
            Context applicationContext = getApplicationContext();
            SharedPreferences preferences = applicationContext.getApplicationContext()
                    .getSharedPreferences("onboarding_funnel", 0);
            if (preferences.getBoolean("active", false)) {
                long startTime = preferences.getLong("start_time", 0L);
                if (startTime != 0L) {
                    // Whole days since the funnel started
                    int days = (int) ((FunnelTracker.startOfDay(System.currentTimeMillis())
                            - FunnelTracker.startOfDay(startTime)) / 86400000L);
                    // A return on the same day (days = 0), or with no stored start time, records
                    // no CAME_BACK event.
                    if (days >= 1) {
                        tracker.track(applicationContext, FunnelStep.CAME_BACK,
                                new NamedValue[]{new NamedValue("day", days)});
                    }
                }
            }
        }

        if (!connected) {
            if (firstSession)
                Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.no_internet_on_first_startup);
            else
                Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.no_internet_on_startup);
        }

        // false marks this as the automatic first check, so no retry event is logged.
        checkConnection(false);

        Intent intent = getIntent();
        if (intent != null) {
            String reminderKind = intent.getStringExtra("ralnovik.reminder.kind");
            if (reminderKind != null) {
                // A reminder intent without a stage extra is logged with stage "0".
                int stage = getIntent().getIntExtra("ralnovik.reminder.stage", INITIAL_STATE);
                Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.reminder_opened, new Pair<>("kind", reminderKind), new Pair<>("stage", String.valueOf(stage)));
            }
        }

        ((FontButton) binding.tryAgainButton).setOnClickListener(__ -> checkConnection(true));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only a registered callback is unregistered; ConnectivityManager throws
        // IllegalArgumentException for a callback it does not know.
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Three outcomes. If connected, or if the app may not open offline, it loads normally. If an
     * agreement is pending, it starts offline. Otherwise it shows the error and waits for a
     * network. __retry only selects which retry analytics event is logged.
     */
    public final void checkConnection(boolean __retry) {

        if (connectionHandled)
            return;

        final boolean connected = NetworkState.isConnected(this);

        if (__retry) {
            if (connected)
                Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.retry_with_internet);
            else
                Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.retry_without_internet);
        }

        // True on first launch or once an offline start has been recorded.
        final boolean canOpenWithoutInternet = AppPrefs.firstLaunch.get() || AppPrefs.offlineStarted.get();

        // Example: a returning user who is offline and has never started offline has
        // canOpenWithoutInternet false, so this branch is taken despite no connection.
        if (connected || !canOpenWithoutInternet) {

            connectionHandled = true;

            // The wait callback is no longer needed once loading starts, so it is unregistered
            // here rather than left to fire again.
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;

            setErrorState(false);

            handler.removeCallbacks(timeoutTask);
            // Removing first keeps at most one timeout pending, even when a retry reaches this
            // path.
            handler.postDelayed(timeoutTask, 4000L);

            // Launches StartupLoadTask in the app-wide scope on the IO dispatcher, so the work is
            // not tied to this activity's lifecycle.
            Coroutines.launch(
                    AppScope.INSTANCE,
                    IoDispatcher.INSTANCE,
                    null,
                    new StartupLoadTask(this, null),
                    2
            );

            Coroutines.launch(
                    AppScope.INSTANCE,
                    IoDispatcher.INSTANCE,
                    null,
                    new ContextTask(
                            getApplicationContext(),
                            null,
                            22
                    ),
                    2
            );

            return;
        }

        // Offline start is only allowed while the agreement is still pending; openNextScreen then
        // routes to AgreementActivity.
        if (AppPrefs.agreementPending.get()) {

            connectionHandled = true;

            // Persisted, so on later launches canOpenWithoutInternet is true.
            AppPrefs.offlineStarted.set(true);

            Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.offline_start);

            setErrorState(false);

            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 4000L);

            Coroutines.launch(
                    AppScope.INSTANCE,
                    IoDispatcher.INSTANCE,
                    null,
                    new ActivityTask(this, null, 19),
                    2
            );

            return;
        }

        ((FontTextView) binding.checkInternetText).setText(R.string.internet_needed_for_menu);

        // Shows the no-internet views and cancels any pending timeout.
        setErrorState(true);

        // Registers only one callback; further retry taps while offline reuse it and do not log
        // offline_menu_wait again.
        if (networkCallback == null) {

            Analytics.INSTANCE.logEvent(getApplicationContext(), AnalyticsEvent.offline_menu_wait);

            networkCallback = new NetworkWaitCallback(this, 2);

            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(12)
                            .build()
                    , networkCallback
            );

        }
    }

    /**
     * error true hides the loading text and cancels the timeout. error false hides the error views
     * with GONE and shows the headphones view, but it does not make the loading text visible
     * again.
     */
    public final void setErrorState(boolean error) {

        if (error) {
            handler.removeCallbacks(timeoutTask);
            ((FontTextView) binding.loadingStatusText).setVisibility(View.INVISIBLE);
        }

        ((FontTextView) binding.headphonesView).setVisibility(error ? View.INVISIBLE : View.VISIBLE);

        int errorViewVisibility = error ? View.VISIBLE : View.GONE;

        ((ImageView) binding.noWifiView).setVisibility(errorViewVisibility);
        ((FontTextView) binding.checkInternetText).setVisibility(errorViewVisibility);
        ((FontButton) binding.tryAgainButton).setVisibility(errorViewVisibility);
    }

    /**
     * Chooses AgreementActivity when the agreement is pending and MenuActivity otherwise. The
     * choice may then be replaced by the favorite-styles screen, before startup clears the
     * first-launch flag and finishes.
     */
    public static final void openNextScreen(StartupActivity __activity) {

        final boolean needsAgreement = AppPrefs.agreementPending.get();

        final Class<?> activityClazz = needsAgreement
                ? AgreementActivity.class
                : MenuActivity.class;

        Intent intent = new Intent(__activity, activityClazz);

        // The reminder pack is forwarded only to the menu, and FLAG_ACTIVITY_CLEAR_TOP replaces
        // the intent's flags.
        if (!needsAgreement) {
            Intent startupIntent = __activity.getIntent();
            if (startupIntent != null) {
                final String pack = startupIntent.getStringExtra("ralnovik.reminder.pack");
                if (pack != null) {
                    intent.putExtra("ralnovik.reminder.pack", pack);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

            }
        }

        // Favorites are only examined while the "asked" flag is false.
        final boolean favoriteLayersAsked = FavoriteStyles.preferences(__activity).getBoolean("asked", false);

        if (!favoriteLayersAsked) {

            final boolean hasFavorites =
                    !FavoriteStyles.likedStyles(__activity).isEmpty() || !FavoriteStyles.likedGenres(__activity).isEmpty();

            if (!hasFavorites) {
                // A reminder pack takes priority over the favorites prompt. "then" records whether
                // the agreement or the menu should follow the prompt.
                if (!intent.hasExtra("ralnovik.reminder.pack"))
                    intent = new Intent(__activity, FavoriteStylesActivity.class)
                            .putExtra("then", needsAgreement ? "agreement" : "menu");
            }
            else {
                // Passes every catalog entry so that needsUpdate can compare the stored favorites
                // against the current catalog.
                Collection catalogEntries = PackRepository.catalog.entries.values();
                if (FavoriteStyles.needsUpdate(__activity,
                        catalogEntries
                )) {
                    FavoriteStyles.update(__activity);
                }
            }
        }

        __activity.startActivity(intent);
        __activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Cleared only after the next activity has been started.
        AppPrefs.firstLaunch.set(false);

        StartupActivity.lastActivityTime = System.currentTimeMillis();
        // Sets the cooldown's last time 40000 ms in the past rather than to now.
        ActionCooldown.lastTime = System.currentTimeMillis() - 40000L;

        __activity.finish();
    }

    /**
     * Prepares the first-launch pack only while firstLaunch is still true, then prepares every
     * built-in pack and every extra pack, calling i on each after PackPreparer.prepare.
     */
    public static final void preparePacks(StartupActivity __activity) {

        if (AppPrefs.firstLaunch.get()) {
            PackPreparer.prepare(
                    __activity,
                    PackRepository.firstLaunchPack
            );
        }

        for (Pack pack : PackRepository.builtInPacks) {
            PackPreparer.prepare(
                    __activity,
                    pack
            );
            pack.i(__activity);
        }

        for (Pack pack : PackRepository.extraPacks) {
            PackPreparer.prepare(
                    __activity,
                    pack
            );
            pack.i(__activity);
        }

        // Ensures the "audio" folder exists under internal files; the result of mkdirs is ignored.
        File audioDir = new File(__activity.getFilesDir(), "audio");
        if (!audioDir.exists())
            audioDir.mkdirs();
    }
}
