// The analytics service that install referrers were reported to is not part of this build: the
// install event goes to the log (through GoogleAnalyticsTrackingHelper).
package com.j2.fax.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.j2.fax.util.Keys;

/**
 * Receives the store's install referrer ("utm_content=<vid>&utm_campaign=...&gclid=...") and keeps
 * it in signupPreferences: the whole referrer as ga_referrer, the vid as market_install_vid and
 * the ad click id as market_install_gclid (Main shows the ad welcome screen for it).
 */
public class InstallerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(Keys.BundledIntentData.REFERRER);
        if (referrer == null) {
            return;
        }
        Uri params = Uri.parse("?" + referrer);
        SharedPreferences.Editor editor = context.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).edit();
        editor.putString(Keys.Preferences.GOOGLE_ANALYTICS_REFERRER, referrer);
        if (params.getQueryParameter(Keys.AnalyticsTracking.UTM_CONTENT) != null) {
            editor.putString(Keys.Preferences.MARKET_INSTALL_VID, params.getQueryParameter(Keys.AnalyticsTracking.UTM_CONTENT));
        }
        if (params.getQueryParameter(Keys.AnalyticsTracking.GCLID) != null) {
            editor.putString(Keys.Preferences.MARKET_INSTALL_GCLID, params.getQueryParameter(Keys.AnalyticsTracking.GCLID));
        }
        editor.apply();
    }

    /**
     * Reports at start whether the install referrer has arrived.
     */
    public static void appInstallPres(Activity activity) {
        String referrer = activity.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE)
                .getString(Keys.Preferences.GOOGLE_ANALYTICS_REFERRER, "");
        GoogleAnalyticsTrackingHelper.sendEvent(activity, Keys.AnalyticsTracking.INSTALL_CATEGORY,
                "".equals(referrer) ? Keys.AnalyticsTracking.Action.INSTALL_REFERRER_DELAYED
                        : Keys.AnalyticsTracking.Action.INSTALL_REFERRER_SUCCESSFUL, referrer, 0L);
    }
}
