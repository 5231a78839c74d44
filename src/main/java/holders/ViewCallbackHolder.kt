package holders

import android.widget.Toast
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AdLoadingActivity
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.PaidPack

/**
 * Runs when a screen's rewarded-ad wait runs out before the ad was shown (the loader countdown ends).
 * kind 5: AdLoadingActivity (its 8 s countdown) - tells the user and closes with RESULT_CANCELED;
 * kind 6: AdPack, kind 8: PaidPack (the TimeCounterLoader on the watch-ad button) - tells the user and puts the
 * offer back.
 */
class ViewCallbackHolder(private val target: Any, private val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            5 -> {
                val activity = target as AdLoadingActivity
                if (activity.isFinishing || activity.rewarded) return
                Toast.makeText(activity, activity.getText(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            6 -> {
                val activity = target as AdPack
                if (activity.isFinishing || activity.adShown) return
                Toast.makeText(activity, activity.getText(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
                activity.resetViews()
            }
            8 -> {
                val activity = target as PaidPack
                if (activity.isFinishing) return
                Toast.makeText(activity, activity.getText(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
                activity.resetLayout()
            }
        }
    }
}
