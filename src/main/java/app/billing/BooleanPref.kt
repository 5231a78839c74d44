/*
 * A boolean stored under key: it is read from AppPrefs' SharedPreferences on first access and
 * cached. Setters update the cache at once and post a DeferredRunnable to AppPrefs' handler.
 */
package app.billing

import app.ui.DeferredRunnable
import com.calnebex.ralnovik.RalnoVik

class BooleanPref(
    @Suppress("UNUSED_PARAMETER") store: AppPrefs,
    val key: String,
    private val defaultValue: Boolean
) {
    private var loaded = false
    var value = false
        get() {
        if (!loaded) {
            val context = RalnoVik.appContext
            val result = AppPrefs.getPreferences(context).getBoolean(key, defaultValue)

            field = result
            loaded = true

            // An absent key reads as the default and is written back, so the default is stored
            // from then on.
            if (result == defaultValue) {
                AppPrefs.getPreferences(RalnoVik.appContext).edit().putBoolean(key, field).apply()
            }
        }

        return field
    }

        set(value) {
        if (field == value && loaded) return

        field = value
        loaded = true
        AppPrefs.getHandler().post(DeferredRunnable(this, value, 4))
    }

    fun get(): Boolean = value

    fun set(value: Boolean) {
        this.value = value
    }
}
