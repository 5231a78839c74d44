/*
 * A long pref that is read lazily and cached; a missing stored value, or one equal to the default,
 * is written back on first read.
 */
package app.billing

import com.calnebex.ralnovik.RalnoVik

class LongPref(
    @Suppress("UNUSED_PARAMETER") store: AppPrefs,
    val key: String,
    private val defaultValue: Long
) {
    private var loaded = false
    var value = 0L
        get() {
        if (!loaded) {
            val context = RalnoVik.appContext
            val result = AppPrefs.getPreferences(context).getLong(key, defaultValue)

            field = result
            loaded = true

            if (result == defaultValue) {
                AppPrefs.getPreferences(RalnoVik.appContext).edit().putLong(key, field).apply()
            }
        }

        return field
    }

        set(value) {
        if (field == value && loaded) return
        field = value
        loaded = true

        // The new value is captured, so the cached field changes immediately while
        // SharedPreferences is updated later on the handler.
        AppPrefs.getHandler().post {
            AppPrefs.getPreferences(RalnoVik.appContext).edit().putLong(key, value).apply()
        }
    }

    fun get(): Long = value

    fun set(value: Long) {
        this.value = value
    }
}
