/*
 * The stored string is read on first access only. set updates the cache at once and posts the save
 * to AppPrefs' handler, so reads see the new value before it is written.
 */
package app.billing

import com.calnebex.ralnovik.RalnoVik

/** A string preference, read once and then cached, like the other pref classes. */
class StringPref(
    @Suppress("UNUSED_PARAMETER") store: AppPrefs,
    val key: String,
    private val defaultValue: String?
) {
    private var loaded = false
    var value: String? = null
        get() {
            if (!loaded) {
                field = AppPrefs.getPreferences(RalnoVik.appContext).getString(key, defaultValue)
                loaded = true
            }
            return field
        }
        set(value) {
            // The write is skipped only when the value is loaded and equal; a set before the first
            // read always posts a save.
            if (field == value && loaded) return
            field = value
            loaded = true
            AppPrefs.getHandler().post {
                AppPrefs.getPreferences(RalnoVik.appContext).edit().putString(key, value).apply()
            }
        }

    fun get(): String? = value

    fun set(value: String?) {
        this.value = value
    }
}
