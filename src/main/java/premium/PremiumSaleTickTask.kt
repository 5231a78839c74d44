package premium

import android.widget.TextView
import com.calnebex.ralnovik.activities.PremiumSaleActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One tick of the sale countdown (run every resumeDelay ms while the screen is resumed): counts
 * countdownMillis down to zero and shows it as minutes:seconds:hundredths, e.g. 61000 -> "01:01:00".
 */
class PremiumSaleTickTask(private val activity: PremiumSaleActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            val left = maxOf(0L, activity.countdownMillis - activity.resumeDelay)
            activity.countdownMillis = left
            (activity.timerTextView.value as TextView).text =
                String.format("%02d:%02d:%02d", left / 60000, left / 1000 % 60, left / 10 % 100)
        }
    }
}
