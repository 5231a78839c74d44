/*
 * An observable string-set pref: the set is read from SharedPreferences on first access. Each
 * accepted change persists a snapshot through AppPrefs' handler and emits the set through the
 * ValueEmitter.
 */
package app.billing

import app.events.ValueEmitter
import state.ObservableValue
import com.calnebex.ralnovik.RalnoVik
import java.util.HashSet

class StringSetPref(
    val store: AppPrefs,
    val key: String,
    private val defaultValue: HashSet<String>
) : ObservableValue<HashSet<String>>(defaultValue) {

    private var loaded = false

    fun addItem(element: String) {
        // Changes value in place; nothing is saved or emitted when the element is already present.
        if (value.add(element)) {
            notifyChanged()
            (emitter as ValueEmitter).emit(value)
        }
    }

    override var value: HashSet<String> = defaultValue
        get() {
        if (!loaded) {
            // Without RalnoVik.appContext the current value is returned and loaded stays false, so a
            // later call retries.
            if (RalnoVik.appContext == null) return field

            val preferences = AppPrefs.getPreferences(RalnoVik.appContext)
            val stored = preferences.getStringSet(key, defaultValue)

            // The stored set is copied into a new HashSet, so later addItem calls change the copy
            // and not the set SharedPreferences returned.
            field = stored?.toHashSet() ?: defaultValue
            loaded = true

            if (field == defaultValue) {
                AppPrefs.getPreferences(RalnoVik.appContext).edit().putStringSet(key, field).apply()
            }
        }
        return field
    }
        set(value) {
        if (field == value && loaded) return
        field = value
        loaded = true

        notifyChanged()
        (emitter as ValueEmitter).emit(field)
    }

    fun notifyChanged() {
        // The copy fixes what gets written, even if addItem changes value before the handler runs.
        val set = HashSet(value)
        AppPrefs.getHandler().post { AppPrefs.getPreferences(RalnoVik.appContext).edit().putStringSet(key, set).apply() }
    }
}
