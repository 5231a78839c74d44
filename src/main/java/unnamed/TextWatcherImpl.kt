package unnamed

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import com.calnebex.server.activities.PromocodesActivity

/** PromocodesActivity's code input: Apply is enabled only while the input holds text. */
class TextWatcherImpl(private val activity: PromocodesActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        (activity.applyButton.value as Button?)?.isEnabled = !s.isNullOrEmpty()
    }
}
