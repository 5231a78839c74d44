package app.billing

import com.ironsource.Kg
import com.calnebex.core.CalnebexActivity

class LongPref(
    @Suppress("UNUSED_PARAMETER") store: AppPrefs,
    private val key: String,
    private val defaultValue: Long
) {
    private var value = 0L
    private var loaded = false

    fun getValue(): Long {
        if (!loaded) {
            val context = CalnebexActivity.r!!
            val result = AppPrefs.getPreferences(context).getLong(key, defaultValue)

            value = result
            loaded = true

            // An absent key reads as the default and is written back. For firstRunTime, that
            // stores the current time.
            if (result == defaultValue) {
                AppPrefs.getPreferences(CalnebexActivity.r!!).edit().putLong(key, value).apply()
            }
        }

        return value
    }

    fun setValue(value: Long) {
        // Before the first load a set always persists. Afterwards an unchanged value is skipped.
        if (this.value == value && loaded) return
        this.value = value
        loaded = true

        AppPrefs.getHandler().post(Kg(this, value, 2))
    }
}
