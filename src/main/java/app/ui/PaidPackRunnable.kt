/*
 * Paid pack actions by code: 0 adds a reward, then posts code 2 to the UI thread to unlock the
 * pack; 1 opens the pack if w0_2.q() is true or the pack is bought, and only when online.
 */
package app.ui

import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.activities.PaidPack
import app.pack.AdStatus
import device.DeviceUtils

class PaidPackRunnable(private val pack: PaidPack, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                pack.rewardCount++
                pack.runOnUiThread(PaidPackRunnable(pack, 2))
            }
            1 -> {
                if (w0_2.q() || pack.pack.paidState.value == AdStatus.BOUGHT) {
                    if (DeviceUtils.isOnline(pack)) pack.openPack()
                }
            }
            else -> {
                pack.unlockPack()
            }
        }
    }

}
