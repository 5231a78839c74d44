/*
 * Handles settings-screen taps by id: 0 closes the activity and 1 opens the UMP privacy options
 * form. Any other id deletes every entry in filesDir recursively, then empties
 * AppPrefs.downloadedPacks in place and calls notifyChanged.
 */
package app.ui

import android.view.View
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.calnebex.ralnovik.activities.SettingsActivity
import app.billing.AppPrefs

@Suppress("NAME_SHADOWING")
class SettingsClickListener(
    val activity: SettingsActivity,
    val id: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            0 -> { // Close
                activity.finish()
            }

            1 -> { // Privacy Options
                UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError: FormError? -> }
            }

            else -> { // Delete downloaded packs
                // listFiles can return null, and in that case nothing is deleted.
                activity.filesDir.listFiles()?.forEach { it.deleteRecursively() }
                val downloadedPacks = AppPrefs.downloadedPacks
                downloadedPacks.value.clear()
                downloadedPacks.notifyChanged()
            }
        }
    }
}
