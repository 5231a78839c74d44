/*
 * Handles clicks on a paid pack screen by action code. Code 0 either opens the pack or, while
 * rewards remain, logs the click and shows a rewarded ad behind a loading state. Any other code
 * launches the purchase flow, then either reports failure to the user and Crashlytics or logs the
 * click with a count of bought packs.
 */
package app.ui

import app.ads2.AdType
import app.ads2.AdsRouter
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.util.Pair
import android.view.View
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import app.billing2.PurchaseFlow
import callbacks.DispatchLambda
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.PaidPack
import com.calnebex.core.CalnebexActivity
import app.pack.AdStatus
import app.pack.Pack2
import java.util.concurrent.ConcurrentHashMap
import app.billing.AppPrefs
import app.billing.PackCatalog
import device.DeviceUtils

class PaidPackClickListener(private val pack: PaidPack, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val analytics = AnalyticsLogger.instance
        when (action) {
            0 -> {
                // The ad path runs only while rewardCount is below PaidPack.maxRewardCount and
                // w0_2.q() is false; otherwise the pack opens at once. For example, with a limit
                // of 3 and a count of 3, the click opens the pack.
                if (pack.rewardCount < PaidPack.maxRewardCount && !w0_2.q()) {
                    // When canShowReward() is false, the click does nothing: no analytics, no
                    // toast.
                    if (!AppPrefs.canShowReward())
                        return
                    analytics.trackEvent(
                        view!!.context,
                        AnalyticsEvent.ad_rewarded_clicked
                    )

                    if (w0_2.q()) {
                        pack.openPack()
                        return
                    }

                    if (DeviceUtils.isConnected(pack)) {
                        val binding = pack.binding
                        binding.infoLayout.visibility = View.VISIBLE
                        binding.timeLoader.start(pack.packEventListener)
                        binding.topFrame.visibility = View.GONE
                        // The result goes through DispatchLambda with selector 9; activeInstance
                        // must be non-null or the !! throws.
                        AdsRouter.instance.show(AdType.PaidPackRewarded, CalnebexActivity.activeInstance!!) { DispatchLambda(pack, 9)(it) }
                    } else {
                        Toast.makeText(
                            view.context,
                            pack.getText(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    pack.openPack()
                }
            }
            else -> {
                val sku = pack.pack
                val billingData = sku.billing().purchase
                val responseCode = PurchaseFlow(
                    pack,
                    billingData,
                    billingData.session
                ).launchPurchaseFlow()
                // A null response code counts as a failure, like any nonzero code.
                if (responseCode == null || responseCode != 0) {
                    Toast.makeText(
                        view!!.context,
                        pack.resources.getText(R.string.in_app_purchase_error),
                        Toast.LENGTH_LONG
                    ).show()
                    // The recorded exception names the first missing piece it finds: product
                    // details are checked before the session, and if neither is missing a generic
                    // launch failure is recorded.
                    FirebaseCrashlytics.getInstance().recordException(
                        when {
                            billingData.productDetails.value == null -> NullPointerException("SkuDetails is null")
                            billingData.session == null -> NullPointerException("BillingData is null")
                            else -> Exception("Billing launchBillingFlow result exception")
                        }
                    )
                } else {
                    analytics.trackEvent(
                        view!!.context,
                        AnalyticsEvent.purchase_preset_clicked,
                        Pair("preset_id", pack.pack.name),
                        Pair(
                            "purchased_count",
                            (PackCatalog.payload as ConcurrentHashMap<String, Pack2>).values.count { it.paidState.value == AdStatus.BOUGHT }
                                .toString()
                        )
                    )
                }
            }
        }
    }

}
