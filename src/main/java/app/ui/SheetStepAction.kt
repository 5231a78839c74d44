/*
 * Hides the play button's tutorial hint on the pattern editor sheet and reports one tutorial step
 * to analytics, with kind picking the step number: 0 reports 7, 1 reports 8 and any other value
 * reports 6.
 */
package app.ui

import android.content.Context
import android.util.Log
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import text.StringUtils

class SheetStepAction(val sheet: PatternEditorSheet, val activity: MainActivity, val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        val sinks = AnalyticsLogger.sinks
        val context: Context = activity
        when (kind) {
            0 -> {
                sheet.binding.playButton.fadeOutTutorial()
                val applicationContext = context.applicationContext
                // The event joins the tutorial_step event string and the step number with an
                // underscore; only the log line passes through StringUtils.normalize, and the sink
                // gets the raw string.
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                // Only the first entry of AnalyticsLogger.sinks receives the event.
                sinks[0].logEvent(applicationContext, event)
            }
            1 -> {
                sheet.binding.playButton.fadeOutTutorial()
                val applicationContext = context.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 8.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
            }
            else -> {
                sheet.binding.playButton.fadeOutTutorial()
                val applicationContext = context.applicationContext
                val event = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 6.toString())
                Log.i("Analytics_Events", StringUtils.normalize(event))
                sinks[0].logEvent(applicationContext, event)
            }
        }
        // All three branches end here, so the caller always gets Unit.
        return Unit
    }
}
