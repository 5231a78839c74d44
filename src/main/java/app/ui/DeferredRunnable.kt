/*
 * Runnable whose work is chosen by the priority code: 0 completes a pack download in a
 * DownloadPack screen, 4 saves a boolean preference, and any other code does nothing. The target
 * is cast to the type its code expects, so a mismatched target throws ClassCastException.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.RalnoVik
import app.billing.AppPrefs
import app.billing.BooleanPref
import java.io.File

class DeferredRunnable(private val target: Any, private val value: Boolean, private val priority: Int) :
    Runnable {
    override fun run() {
        when (priority) {
            0 -> {
                val activity = target as DownloadPack
                // The downloaded data waits in the cache directory under a fixed name and is moved
                // into its final place with renameTo.
                val packFile = File(activity.cacheDir, "pack.mp3.base")
                // Success needs both the value flag and a successful rename; a false from renameTo
                // sends the run into the error branch, just as a false value does.
                if (value && packFile.renameTo(activity.pack.baseFile.resolve(activity))) {
                    // The pack is recorded as downloaded only once the file is in place, and every
                    // launch extra is then passed through to the loading screen.
                    AppPrefs.downloadedPacks.addItem(activity.pack.name)
                    activity.startActivity(
                        Intent(activity, LoadingActivity::class.java)
                            .putExtra("pack", activity.packName)
                            .putExtra("isTutorial", activity.isTutorial)
                            .putExtra("isGift", activity.isGift)
                            .putExtra("projectNumber", activity.projectNumber)
                            .putExtra("open_placement", activity.openPlacement)
                            .putExtra("open_currency", activity.openCurrency)
                            .putExtra("open_pack", true)
                    )
                    activity.finish()
                } else {
                    // The toast is skipped once the activity is destroyed, but finish() still
                    // runs; lowStorage picks which message is shown.
                    if (!activity.destroyed) Toast.makeText(
                        activity,
                        activity.getText(if (activity.lowStorage) R.string.low_storage else R.string.download_error),
                        Toast.LENGTH_LONG
                    ).show()
                    activity.finish()
                }
            }
            4 -> {
                val pref = target as BooleanPref
                // Works with no screen open (the app context). apply() saves the boolean under pref.key
                // asynchronously.
                val pref1 = AppPrefs.getPreferences(RalnoVik.appContext)
                pref1.edit().apply {
                    putBoolean(pref.key, value)
                    apply()
                }
            }
        }
    }
}
