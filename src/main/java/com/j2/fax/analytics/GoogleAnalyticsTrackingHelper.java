// The analytics service behind this helper is not part of this build: events and screen views go
// to the log only.
package com.j2.fax.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records analytics events and screen views.
 */
public class GoogleAnalyticsTrackingHelper {

    private static final String LOG_TAG = "Analytics";

    /**
     * @param category e.g. "Menu"; action e.g. "Android Menu - FAQ"; label may be null
     */
    public static void sendEvent(Context context, String category, String action, String label, long value) {
        Log.i(LOG_TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public static void trackScreenView(Context context, String screenName) {
        Log.i(LOG_TAG, "screen " + screenName);
    }
}
