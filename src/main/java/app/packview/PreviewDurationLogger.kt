/*
 * Logs how long a preview was heard: the elapsed milliseconds since startTime are bucketed into
 * one of four analytics events, and the player argument is only cast.
 */
package app.packview

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.audio.PreviewPlayer
import com.calnebex.ralnovik.components.packview.PackView

class PreviewDurationLogger(@JvmField val startTime: Long, @JvmField val view: PackView) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        val player = p1 as PreviewPlayer?
        val time = System.currentTimeMillis() - this.startTime
        val context = view.context

        val analyticsLogger = AnalyticsLogger

        // Bounds are inclusive, so 5000 ms still counts as 5 seconds and 7000 ms as 10; a negative
        // elapsed time also lands in the first bucket.
        val analyticsEvent = when {
            time <= 5000L -> AnalyticsEvent.preview_listen_5_seconds
            time <= 10000L -> AnalyticsEvent.preview_listen_10_seconds
            time <= 15000L -> AnalyticsEvent.preview_listen_15_seconds
            time > 15000L -> AnalyticsEvent.preview_listen_more_than_15_seconds
            else -> return
        }

        analyticsLogger.trackEvent(context, analyticsEvent)
    }
}
