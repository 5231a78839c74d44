/*
 * Sends analytics events to Firebase Analytics and turns any exception into a false result instead
 * of letting it escape. Plain events have their names cleaned before logging, while event objects
 * supply their name through toString and may carry string parameters in a bundle.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FirebaseAnalyticsTracker implements AnalyticsTracker {
    @Override
    public final boolean logEvent(Context context, String event) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            // Listed punctuation, hyphens and whitespace become underscores, so "Level-1 done!" is
            // logged as "Level_1_done_".
            event = event.replaceAll("[&.,:;!?|\\-\\s]", "_");
            analytics.logEvent(event, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final boolean logEventWithParams(Context context, AnalyticsEvent eventObj, Pair<String, String>... params) {
        try {
            // The name comes from the object's toString; a null name skips logging and returns
            // false.
            String eventName = eventObj.toString();
            if (eventName != null) {
                Bundle bundle = null;
                // With no params the bundle stays null and the event is logged without parameters;
                // otherwise each pair's first is the key and its second the value, and a repeated
                // key keeps the later value.
                if (params.length > 0) {
                    bundle = new Bundle();
                }
                if (bundle != null) {
                    for (Pair pair : params) {
                        bundle.putString((String) pair.first, (String) pair.second);
                    }
                }
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                analytics.logEvent(eventName, bundle);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
