package com.j2.fax.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.DevConfigScreen;

/**
 * Asks the user to rate the app in the store once the app has proved useful: after 5 logins over
 * at least a week (on snapshot builds the developer screen can shorten the week), or after 10
 * successful events (a fax viewed or sent). "Later" starts counting again; rating or "No thanks"
 * ends the asking.
 */
public class RateApp {

    private static final String KEY_NUM_LOGINS = "numLogins";
    private static final String KEY_FIRST_LOGIN_TIME = "firstLoginTime";
    private static final String KEY_DONE = "rateDialogDone";
    private static final int LOGINS_NEEDED = 5;
    private static final int EVENTS_NEEDED = 10;
    private static final long DEFAULT_WAIT_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public static Dialog rateDialog;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Keys.Preferences.RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void successfulLogin(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_NUM_LOGINS, prefs.getInt(KEY_NUM_LOGINS, 0) + 1);
        if (prefs.getLong(KEY_FIRST_LOGIN_TIME, 0) == 0) {
            editor.putLong(KEY_FIRST_LOGIN_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void successfulUserEvent(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        prefs.edit().putInt(Keys.Preferences.NUM_USER_EVENTS, prefs.getInt(Keys.Preferences.NUM_USER_EVENTS, 0) + 1).apply();
    }

    private static boolean isDue(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return false;
        }
        long waitMillis = DEFAULT_WAIT_MILLIS;
        if (Main.isSnapshotBuild()) {
            try {
                long overrideSeconds = Long.parseLong(DevConfigScreen.getRateAppTimeoutOverride(activity));
                if (overrideSeconds > 0) {
                    waitMillis = overrideSeconds * 1000;
                }
            } catch (NumberFormatException e) {
                // not a number: keep the week
            }
        }
        long firstLogin = prefs.getLong(KEY_FIRST_LOGIN_TIME, 0);
        boolean loginsDue = prefs.getInt(KEY_NUM_LOGINS, 0) >= LOGINS_NEEDED
                && firstLogin > 0 && System.currentTimeMillis() - firstLogin >= waitMillis;
        return loginsDue || prefs.getInt(Keys.Preferences.NUM_USER_EVENTS, 0) >= EVENTS_NEEDED;
    }

    /**
     * Builds rateDialog when asking is due and no such dialog is up.
     *
     * @return true when rateDialog was built and can be shown
     */
    public static boolean attemptBuildRateDialog(final Activity activity) {
        if (isRateDialogShowing() || !isDue(activity)) {
            return false;
        }
        rateDialog = new AlertDialog.Builder(activity, R.style.alertDialog)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_app_rate_now, (dialog, which) -> {
                    openStore(activity);
                    removeRateDialog(true);
                })
                .setNeutralButton(R.string.rate_app_later, (dialog, which) -> removeRateDialog(false))
                .setNegativeButton(R.string.rate_app_no_thanks, (dialog, which) -> removeRateDialog(true))
                .create();
        return true;
    }

    /**
     * Shows the rating request if it is due.
     */
    public static void showRateDialog(Activity activity) {
        if (activity != null && !activity.isFinishing() && attemptBuildRateDialog(activity)) {
            rateDialog.show();
        }
    }

    public static boolean isRateDialogShowing() {
        return rateDialog != null && rateDialog.isShowing();
    }

    /**
     * Closes the rating request. Done ends the asking; otherwise the counting starts again.
     */
    public static void removeRateDialog(boolean done) {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = null;
        if (Main.currentActivity == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(Main.currentActivity).edit();
        if (done) {
            editor.putBoolean(KEY_DONE, true);
        } else {
            editor.putInt(KEY_NUM_LOGINS, 0);
            editor.putInt(Keys.Preferences.NUM_USER_EVENTS, 0);
            editor.putLong(KEY_FIRST_LOGIN_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
