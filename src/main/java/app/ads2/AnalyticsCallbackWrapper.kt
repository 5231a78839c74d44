/*
 * A callback that logs one analytics placement when its result is true and then passes the result
 * on. kind selects the placement. Values 0 to 4 are the AdMob placements that AdManager uses, and
 * they log with the application context. Values 5 to 8 log with the activity itself and include
 * the Yandex exit and return placements. Any other value falls back to save_record.
 */
package app.ads2

import analytics.AnalyticsLogger
import analytics.PackAction
import android.app.Activity

// Logs the placement that matches [kind] when the ad was shown, then forwards the result.
class AnalyticsCallbackWrapper(
    val activity: Activity,
    val callback: (Boolean) -> Unit,
    val kind: Int
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Mapping from AdManager: 0 is SaveRecord, 1 is TutorialEnd, 2 is ExitMainActivity, 3 is
        // ReturnToPack and 4 is GetGiftPack. For example, kind 2 with true logs exit_pack_admob
        // and then calls callback(true).
        when (kind) {
            0 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity.getApplicationContext(), PackAction.save_record)
                }
                // The wrapped callback runs in every branch, whether or not anything was logged. A
                // false result is forwarded without a log.
                callback.invoke(success)
            }

            1 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity.getApplicationContext(), PackAction.tutorial_end)
                }
                callback.invoke(success)
            }

            2 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity.getApplicationContext(), PackAction.exit_pack_admob)
                }
                callback.invoke(success)
            }

            3 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(
                            activity.getApplicationContext(),
                            PackAction.return_to_pack_admob
                        )
                }
                callback.invoke(success)
            }

            4 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity.getApplicationContext(), PackAction.get_gift_pack)
                }
                callback.invoke(success)
            }

            // Kinds 5 to 8 use the activity, not its application context, as the logging context.
            // Kinds 5 and 8 log the same actions as 1 and 4.
            5 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity, PackAction.tutorial_end)
                }
                callback.invoke(success)
            }

            6 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity, PackAction.exit_pack_yandex)
                }
                callback.invoke(success)
            }

            7 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity, PackAction.return_to_pack_yandex)
                }
                callback.invoke(success)
            }

            8 -> {
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity, PackAction.get_gift_pack)
                }
                callback.invoke(success)
            }

            else -> {
                // Reached for any kind outside 0 to 8, for example 9 or -1. It logs save_record
                // exactly as kind 0 does, except that it uses the activity as context.
                if (success) {
                    AnalyticsLogger
                        .logPlacement(activity, PackAction.save_record)
                }
                callback.invoke(success)
            }
        }
    }
}
