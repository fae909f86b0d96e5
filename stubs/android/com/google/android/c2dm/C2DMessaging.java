// Stand-in for the C2DM client library (com.google.android.c2dm), which no registry serves: push settings and the pending-message count, kept in the "com.google.android.c2dm" preferences under the keys FCMService reads.
package com.google.android.c2dm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public class C2DMessaging {
    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String KEY_REGISTRATION_ID = "dm_registration";
    private static final String KEY_LAST_REGISTRATION_CHANGE = "last_registration_change";
    private static final String KEY_BACKOFF = "backoff";
    private static final String KEY_ENABLED = "enable_c2dm";
    private static final String KEY_OPTED_OUT = "pushOptedOut";
    private static final String KEY_PENDING_NEW_MESSAGES = "notificationID";
    private static final long DEFAULT_BACKOFF_MS = 3750;
    private static final int NOTIFICATION_ID_NEW_MESSAGE = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId)
                .putLong(KEY_LAST_REGISTRATION_CHANGE, System.currentTimeMillis()).apply();
    }

    public static void resetBackoff(Context context) {
        prefs(context).edit().putLong(KEY_BACKOFF, DEFAULT_BACKOFF_MS).apply();
    }

    public static void enableC2DM(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enable).apply();
    }

    /**
     * The settings screen's form: the third argument marks the user's own choice there; with no
     * push service to register with, the stand-in keeps the setting alone.
     */
    public static void enableC2DM(Context context, boolean enable, boolean userChoice) {
        enableC2DM(context, enable);
    }

    public static boolean isPushOptedOut(Context context) {
        return prefs(context).getBoolean(KEY_OPTED_OUT, false);
    }

    public static void setPushOptedOut(Context context, boolean optedOut) {
        prefs(context).edit().putBoolean(KEY_OPTED_OUT, optedOut).apply();
    }

    public static void incrementNewFaxMessageNotificationCount(Context context) {
        prefs(context).edit().putInt(KEY_PENDING_NEW_MESSAGES, getNumPendingNewFaxMessageNotifications(context) + 1).apply();
    }

    public static int getNumPendingNewFaxMessageNotifications(Context context) {
        return prefs(context).getInt(KEY_PENDING_NEW_MESSAGES, 0);
    }

    /**
     * Forgets the pending messages and removes their notification.
     */
    public static void clearPendingNewMessageNotifications(Context context) {
        prefs(context).edit().putInt(KEY_PENDING_NEW_MESSAGES, 0).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID_NEW_MESSAGE);
        }
    }
}
