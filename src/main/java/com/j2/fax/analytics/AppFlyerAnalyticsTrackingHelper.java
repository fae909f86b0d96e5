// The install-attribution service behind this helper is not part of this build: the start of
// tracking goes to the log only.
package com.j2.fax.analytics;

import android.app.Application;
import android.util.Log;

/**
 * Install and launch attribution.
 */
public class AppFlyerAnalyticsTrackingHelper {

    private static final String LOG_TAG = "Attribution";

    public static void startTracking(Application application) {
        Log.i(LOG_TAG, "tracking started for " + application.getPackageName());
    }
}
