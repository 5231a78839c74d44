/*
 * Handles clicks on an ad-unlocked pack screen, with behaviour chosen by the action code fixed at
 * construction. Code 0 logs a rewarded-ad click, then starts the pattern directly, shows a loading
 * state and requests a rewarded ad, or reports no connection. Any other code either starts the
 * pattern or opens the reward dialog.
 */
package app.ui

import app.ads2.AdType
import app.ads2.AdsRouter
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.view.View
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import callbacks.DispatchLambda
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.core.CalnebexActivity
import dialogs.RewardDialog
import device.DeviceUtils

class AdPackClickListener(private val pack: AdPack, private val action: Int) : View.OnClickListener {

    override fun onClick(view : View) {
        when (action) {
            0 -> {
                AnalyticsLogger.instance.trackEvent(
                    view.context,
                    AnalyticsEvent.ad_rewarded_clicked
                )
                // When w0_2.q() is true, no ad is requested and the pattern starts at once.
                if (w0_2.q()) {
                    pack.startPattern()
                } else if (DeviceUtils.isConnected(pack)) {
                    val binding = pack.binding
                    binding.infoLayout.visibility = View.VISIBLE
                    binding.timeLoader.start(pack.loadingCallback)
                    binding.topFrame.visibility = View.GONE
                    // activeInstance must be non-null here or the !! throws; the ad result is
                    // forwarded through DispatchLambda with selector 8.
                    AdsRouter.instance.show(AdType.Rewarded, CalnebexActivity.activeInstance!!) { DispatchLambda(pack, 8)(it) }
                } else {
                    Toast.makeText(
                        view.context,
                        pack.getText(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            else -> {
                if (w0_2.q()) {
                    pack.startPattern()
                } else {
                    RewardDialog.show(view.context, true)
                }
            }
        }
    }

}
