package app.billing

import app.tasks.IntRunnable
import com.calnebex.core.CalnebexActivity

class IntPref(
    private val store: AppPrefs,
    private val key: String,
    private val defaultValue: Int
) {
    private var value = 0
    private var loaded = false

    fun getValue(): Int {
        if (!loaded) {
            val result = AppPrefs.getPreferences(CalnebexActivity.r!!).getInt(key, defaultValue)
            value = result
            loaded = true

            // An absent key reads as the default and is written back, so the key is stored
            // explicitly.
            if (result == defaultValue) {
                AppPrefs.getPreferences(CalnebexActivity.r!!).edit().putInt(key, value).apply()
            }
        }

        return value
    }

    fun setValue(value: Int) {
        // An unchanged value is skipped once loaded. The write is posted to the AppPrefs handler.
        if (this.value == value && loaded) return

        this.value = value
        loaded = true
        AppPrefs.getHandler().post(IntRunnable(value, 7, this))
    }
}
