package app.sync

import app.billing.AppPrefs
import com.calnebex.ralnovik.RalnoVik

/**
 * The last seen install state of the promoted app: null before the first check, then true (installed) or
 * false (missing). Kept in the app's preferences.
 */
class PrefsLock {
    private val key = "easybeat_install_state"

    var value: Boolean?
        get() {
            val preferences = AppPrefs.getPreferences(RalnoVik.appContext)
            return if (preferences.contains(key)) preferences.getBoolean(key, false) else null
        }
        set(value) {
            val editor = AppPrefs.getPreferences(RalnoVik.appContext).edit()
            if (value == null) editor.remove(key) else editor.putBoolean(key, value)
            editor.apply()
        }
}
