package app.billing

import app.events.ValueEmitter
import app.state.ObservableValue
import com.applovin.impl.sdk.network.f_2
import com.calnebex.core.CalnebexActivity
import java.util.HashSet

class StringSetPref(
    private val store: AppPrefs,
    private val key: String,
    private val defaultValue: HashSet<String>
) : ObservableValue<HashSet<String>>(defaultValue) {

    private var value = defaultValue
    private var loaded = false

    /**
     * Adds to the cached set in place. Listeners are notified only when the element was new.
     */
    fun addItem(element: String) {
        if (getValue().add(element)) {
            notifyChanged()
            (emitter as ValueEmitter).emit(getValue())
        }
    }

    override fun getValue(): HashSet<String> {
        if (!loaded) {
            // Without CalnebexActivity.r the current value is returned and loaded stays false, so a
            // later call retries.
            if (CalnebexActivity.r == null) return value

            val preferences = AppPrefs.getPreferences(CalnebexActivity.r!!)
            val stored = preferences.getStringSet(key, defaultValue)

            // The stored set is copied, so in-place adds never touch the set that
            // SharedPreferences returned.
            value = stored?.toHashSet() ?: defaultValue
            loaded = true

            if (value == defaultValue) {
                AppPrefs.getPreferences(CalnebexActivity.r!!).edit().putStringSet(key, value).apply()
            }
        }
        return value
    }

    override fun setValue(value: HashSet<String>) {
        // Sets compare by content, so equal contents are skipped once loaded.
        if (this.value == value && loaded) return
        this.value = value
        loaded = true

        notifyChanged()
        (emitter as ValueEmitter).emit(this.value)
    }

    fun notifyChanged() {
        AppPrefs.getHandler().post(f_2(this, 21))
    }
}
