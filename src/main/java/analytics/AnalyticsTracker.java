/*
 * Contract for logging named analytics events, optionally with string key-value pairs, returning
 * success.
 */
package analytics;

import android.content.Context;
import android.util.Pair;

public interface AnalyticsTracker {
    boolean logEvent(Context context, String event);

    boolean logEventWithParams(Context context, AnalyticsEvent eventObj, Pair<String, String>... params);
}
