package actions

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.text.DecimalFormat

/**
 * The app's small initializers and no-op actions, chosen by kind: 22 the preferences' worker thread,
 * 23 the handler that preference writes are posted to, 25 and 26 the whole and the decimal price formats;
 * every other kind (6, 7, 12, 14, 15) does nothing.
 */
class EmptyAction<T>(private val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        22 -> HandlerThread("AppPrefs").apply { start() }
        23 -> Handler(Looper.getMainLooper())
        25 -> DecimalFormat("#,##0")
        26 -> DecimalFormat("#,##0.00")
        else -> Unit
    } as T
}
