package com.calnebex.ralnovik.activities

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.billing.AppPrefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.recycler.StartupCells
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.NotificationReceiver
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.FontTextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import app.core2.CrashHandler
import device.DeviceUtils
import dialogs.RewardDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import panels.PanelViews
import app.ui.PackInitCoroutine
import app.ui.StartupCoroutine
import com.calnebex.ralnovik.ViewLookup

/**
 * Startup screen shown on application launch.
 *
 * Responsibilities:
 *  - Checks internet connectivity and handles retry logic.
 *  - Schedules the next notification while fewer than five have been shown,
 *    otherwise cancels the pending notification alarm.
 *  - Starts background loading once it may proceed.
 */
class StartupActivity : RalnoVikActivity(true, true) {

    companion object {
        const val NO_FLAGS = 0

        var launchTime: Long = 0L

        /**
         * Copies a single asset file to the given destination [file] on disk,
         * using a 16 KB read buffer.
         *
         * @param activity The calling activity, used to open the asset stream.
         * @param path     Relative asset path.
         * @param file     Destination [File] to write the copied bytes into.
         *                 Any [IOException] is recorded to Crashlytics.
         */
        fun copyAssetToFile(
            activity: StartupActivity,
            path: String,
            file: File
        ) {
            var outputOpened = false
            try {
                activity.assets.open(path).use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        outputOpened = true
                        val buf = ByteArray(16 * 1024)
                        var len: Int
                        // read returns -1 at end of stream, which ends the loop. Only the len
                        // bytes actually read are written from the buffer.
                        while (inputStream.read(buf).also { len = it } > 0) {
                            outputStream.write(buf, 0, len)
                        }
                    }
                }
            } catch (e: IOException) {
                if (outputOpened) file.delete()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }


    private lateinit var binding: PanelViews

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finds every required child view; the id of the first missing one is reported.
        val view = layoutInflater.inflate(R.layout.activity_startup, null, false)
        var missingId = R.id.startup_tvNoInternet
        val progressLabel = ViewLookup.find(missingId, view) as AppFontTextView?
        if (progressLabel != null) {
            missingId = R.id.startup_tvLoading
            val progressBar = ViewLookup.find(missingId, view) as FontTextView?
            if (progressBar != null) {
                missingId = R.id.startup_ivNoInternet
                val noInternetImage = ViewLookup.find(missingId, view) as ImageView?
                if (noInternetImage != null) {
                    missingId = R.id.startup_cells
                    // StartupCells is only required to exist. It is not kept in the binding.
                    if ((ViewLookup.find(missingId, view) as StartupCells?) != null) {
                        missingId = R.id.startup_btnRetry
                        val progressButton = ViewLookup.find(missingId, view) as AppFontButton?
                        if (progressButton != null) {
                            binding = PanelViews(
                                view as RelativeLayout,
                                progressLabel,
                                progressBar,
                                noInternetImage,
                                progressButton
                            )
                            // Keeps the display awake while loading runs, so the screen does not
                            // sleep during startup.
                            binding.root.keepScreenOn = true
                            setContentView(binding.root)

                            // Replaces the default handler for every thread in the process, not
                            // just this screen.
                            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())

                            val firstRun = AppPrefs.firstRun.value

                            // Startup without a connection is logged once here, as a separate
                            // event on the first run.
                            if (!DeviceUtils.isNetworkAvailable(this)) {
                                AnalyticsLogger.apply {
                                    if (firstRun) {
                                        trackEvent(applicationContext, AnalyticsEvent.no_internet_on_first_startup)
                                    } else {
                                        trackEvent(applicationContext, AnalyticsEvent.no_internet_on_startup)
                                    }
                                }
                            }

                            // Passing firstRun means only a first launch waits for a connection.
                            // Later launches start loading even when offline.
                            checkConnectionAndLoad(firstRun, false)

                            val rewardCount = AppPrefs.notificationsShowCount
                            // notificationDelays is indexed by the shown count 0..4, so it needs
                            // at least five entries.
                            if (rewardCount.value < 5) {
                                RewardDialog.show(this, AppPrefs.notificationDelays[rewardCount.value])
                            } else {
                                val notificationIntent = Intent(this, NotificationReceiver::class.java)
                                // Cancelling matches a scheduled alarm only when the PendingIntent
                                // has the same receiver intent and request code 0.
                                val pendingIntent = PendingIntent.getBroadcast(
                                    this,
                                    0,
                                    notificationIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )
                                (getSystemService(ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
                            }

                            // Retrying always waits for a connection and logs the retry outcome.
                            binding.progressButton.setOnClickListener { checkConnectionAndLoad(true, true) }
                            return
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returned null. missingId then holds the id of that
        // view.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }


    /**
     * Copies all asset files from `"packs/<pack>/"` into the pack's own storage
     * directory. Files that already exist on disk are skipped.
     *
     * @param pack The [Pack] whose assets should be copied.
     *             Any [IOException] is recorded to Crashlytics.
     */
    fun copyPackAssets(pack: Pack) {
        try {
            val directory = pack.dir.get(this)
            // The asset path uses the pack's string form. A null list copies nothing.
            val assets = assets.list("packs/$pack")
            if (assets != null) {
                for (asset in assets) {
                    val file = File(directory, asset)
                    // Files already on disk are left as they are, so repeated runs neither
                    // overwrite nor recopy them.
                    if (!file.exists()) {
                        copyAssetToFile(this, "packs/$pack/$asset", file)
                    }
                }
            }
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Checks internet availability, updates the no-internet UI, and starts
     * background loading unless it has to wait for a connection.
     *
     * When there is no connection and [trackFirstRunLaunch] is `true`, the
     * no-internet views are shown and nothing is started. Otherwise those views
     * are hidden and loading begins.
     *
     * @param trackFirstRunLaunch `true` when loading must wait for a connection.
     * @param repeat `true` when called from the retry button
     *   (logs analytics events for retry outcomes).
     */
    fun checkConnectionAndLoad(trackFirstRunLaunch: Boolean, repeat: Boolean) {
        val connected = DeviceUtils.isNetworkAvailable(this)

        if (repeat) {
            AnalyticsLogger.apply {
                if (connected) {
                    trackEvent(applicationContext, AnalyticsEvent.retry_with_internet)
                } else {
                    trackEvent(applicationContext, AnalyticsEvent.retry_without_internet)
                }
            }
        }

        // Only an offline first run (or retry) stops here. Every other case starts loading.
        if (!connected && trackFirstRunLaunch) {
            setLoadingVisible(true)
        } else {
            setLoadingVisible(false)

            // Both jobs run on IO in GlobalScope with no ordering between them, and they outlive
            // this activity. runStartup receives the activity, initPacks only the application
            // context.
            GlobalScope.launch(Dispatchers.IO) { StartupCoroutine(this@StartupActivity) }
            val appContext = applicationContext
            GlobalScope.launch(Dispatchers.IO) { PackInitCoroutine(appContext) }
        }
    }

    /**
     * Toggles visibility of the loading text, the no-internet image and label,
     * and the retry button.
     *
     * @param loadingVisible `true` to show the no-internet views and the retry button
     *                       and hide the loading text, `false` for the reverse.
     */
    private fun setLoadingVisible(loadingVisible: Boolean) {
        // INVISIBLE keeps the loading text's space in the layout, while the other views collapse
        // with GONE.
        binding.progressBar.visibility = if (loadingVisible) View.INVISIBLE else View.VISIBLE
        binding.noInternetImage.visibility = if (loadingVisible) View.VISIBLE else View.GONE
        binding.progressLabel.visibility = if (loadingVisible) View.VISIBLE else View.GONE
        binding.progressButton.visibility = if (loadingVisible) View.VISIBLE else View.GONE
    }

}
