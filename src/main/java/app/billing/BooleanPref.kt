package app.billing

import app.ui.DeferredRunnable
import com.calnebex.core.CalnebexActivity

class BooleanPref(
    @Suppress("UNUSED_PARAMETER") store: AppPrefs,
    private val key: String,
    private val defaultValue: Boolean
) {
    private var value = false
    private var loaded = false

    fun getValue(): Boolean {
        if (!loaded) {
            val context = CalnebexActivity.r!!
            val result = AppPrefs.getPreferences(context).getBoolean(key, defaultValue)

            value = result
            loaded = true

            // An absent key reads as the default and is then written, so the key exists from then
            // on.
            if (result == defaultValue) {
                AppPrefs.getPreferences(CalnebexActivity.r!!).edit().putBoolean(key, value).apply()
            }
        }

        return value
    }

    fun setValue(value: Boolean) {
        // Before the first load a set always writes. After it, an unchanged value is skipped.
        if (this.value == value && loaded) return

        this.value = value
        loaded = true
        AppPrefs.getHandler().post(DeferredRunnable(this, value, 4))
    }
}
