/*
 * An int pref with the same lazy read and default write-back as BooleanPref; a set posts an
 * IntRunnable to the handler.
 */
package app.billing

import app.tasks.IntRunnable
import com.calnebex.ralnovik.RalnoVik

class IntPref(
    private val store: AppPrefs,
    val key: String,
    private val defaultValue: Int
) {
    private var loaded = false
    var value = 0
        get() {
        if (!loaded) {
            val result = AppPrefs.getPreferences(RalnoVik.appContext).getInt(key, defaultValue)
            field = result
            loaded = true

            if (result == defaultValue) {
                AppPrefs.getPreferences(RalnoVik.appContext).edit().putInt(key, field).apply()
            }
        }

        return field
    }

        set(value) {
        // The unchanged check also requires loaded. For example, with default 5 never read, set(0)
        // matches the initial field 0 but still stores 0.
        if (field == value && loaded) return

        field = value
        loaded = true
        AppPrefs.getHandler().post(IntRunnable(value, 7, this))
    }

    fun get(): Int = value

    fun set(value: Int) {
        this.value = value
    }
}
