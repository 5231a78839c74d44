/*
 * Writes each analytics event to the Android log under the tag Analytics_Events, then hands it to
 * the first entry of the tracker array and returns that tracker's result. The helpers for
 * placements, tutorial levels and tutorial steps all call the two override methods, so every event
 * takes the same log-then-forward path. Only trackers[0] ever receives events, whatever else the
 * array holds.
 */
package analytics

import android.content.Context
import android.util.Log
import android.util.Pair
import text.StringUtils

/**
 * Logs analytics events and forwards them to [FirebaseAnalyticsTracker].
 */
object AnalyticsLogger : AnalyticsTracker {
    /**
     * Both overrides read index 0 directly, so an empty array would make every logging call throw.
     */
    val trackers = arrayOf<AnalyticsTracker>(
        FirebaseAnalyticsTracker(),
    )

    override fun logEvent(context: Context, name: String?): Boolean {
        Log.i("Analytics_Events", StringUtils.normalize(name))
        return trackers[0].logEvent(context, name)
    }

    /**
     * log event of type [eventType] with params [extra]
     */
    override fun logEventWithParams(
        context: Context,
        eventType: AnalyticsEvent,
        vararg extra: Pair<String, String>,
    ): Boolean {
        // The log message puts the event on its first line and then one "key: value" line per
        // pair, for example "placement: X".
        val params: StringBuilder = StringBuilder()
        params.appendLine(eventType.toString())
        extra.forEach {
            params
                .append(it.first)
                .append(": ")
                .appendLine(it.second)
        }
        Log.i("Analytics_Events", params.toString())
        return trackers[0].logEventWithParams(context, eventType, *extra)
    }

    /** The logger itself, for callers that reach it as an instance. */
    @JvmStatic
    val instance: AnalyticsLogger get() = this

    val sinks: Array<AnalyticsTracker> get() = trackers

    fun trackEvent(context: Context, eventType: AnalyticsEvent, vararg extra: Pair<String, String>): Boolean =
        logEventWithParams(context, eventType, *extra)

    /**
     * No extra pairs are passed, so the log message holds only the event line.
     */
    fun logEvent(context: Context, eventType: AnalyticsEvent): Boolean = logEventWithParams(context, eventType)

    fun logPlacement(context: Context, placement: PackAction) {
        AnalyticsLogger.logEventWithParams(
            context, AnalyticsEvent.ad_interstitial_showed,
            Pair("placement", placement.toString()),
        )
    }

    fun logTutorialLevel(level: Int, context: Context) {
        // Levels are zero-based: 0 logs tutorial_level_1 and 3 logs tutorial_level_4. Every other
        // value, including negatives and 4 and above, logs tutorial_level_5.
        when (level) {
            0 -> {
                logEventWithParams(context, AnalyticsEvent.tutorial_level_1)
            }
            1 -> {
                logEventWithParams(context, AnalyticsEvent.tutorial_level_2)
            }
            2 -> {
                logEventWithParams(context, AnalyticsEvent.tutorial_level_3)
            }
            3 -> {
                logEventWithParams(context, AnalyticsEvent.tutorial_level_4)
            }
            else -> {
                logEventWithParams(context, AnalyticsEvent.tutorial_level_5)
            }
        }
    }

    fun logTutorialStep(context: Context) {
        // The name is the event's string form, an underscore and 14. It goes through the
        // name-based logEvent, so it is normalized for the log but forwarded as a plain string.
        val value = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 14)
        logEvent(context, value)
    }
}
