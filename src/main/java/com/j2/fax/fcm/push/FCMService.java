/*
 * Receives Firebase pushes and either shows a status-bar notification that opens Main at the
 * inbox, or hands a signup push to the activity in front. onMessageReceived checks the data body
 * for a signup push first; otherwise it sets a received flag and calls generateNotification, and
 * it uses the notification payload's body only when the data has none. The registration token, the
 * push-enabled and opted-out settings, and the received flag share one private SharedPreferences
 * file, "com.google.android.c2dm", which the static helpers read and write. generateNotification
 * shows nothing when isPushEnabled is false.
 */
package com.j2.fax.fcm.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.util.AppLog;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    /**
     * The token is stored together with the current Main.appVersion; a null context stores
     * nothing.
     */
    public static void saveRegistrationTokenToSharePref(Context context, String aRegistrationId) {

        Log.d(TAG, "saveRegistrationTokenToSharePref() called with: context = [" + context + "]");

        if (context != null)
        {
            SharedPreferences mySharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharePref.edit();
            editor.putString("dm_registration", aRegistrationId);
            editor.putString("registration_version", Main.appVersion);
            editor.apply();
        }

    }

    /**
     * The caller sets this flag before generateNotification runs, so it is set even when push is
     * disabled or the body is empty.
     */
    public static void saveNotificationReceivedFlag(Context context) {

        if (context != null)
        {
            SharedPreferences mySharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharePref.edit();
            editor.putBoolean("NOTIFICATION_RECEIVED", true);
            editor.apply();
        }
    }

    /**
     * Sets the same key back to false rather than removing it.
     */
    public static void chearReceivedNotificationFlag(Context context) {

        if (context != null)
        {
            SharedPreferences mySharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharePref.edit();
            editor.putBoolean("NOTIFICATION_RECEIVED", false);
            editor.apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived() called with: remoteMessage = [" + remoteMessage + "]");
        AppLog.d(TAG, "getTo          : " + remoteMessage.getTo());
        AppLog.d(TAG, "getFrom        : " + remoteMessage.getFrom());
        AppLog.d(TAG, "getCollapseKey : " + remoteMessage.getCollapseKey());
        AppLog.d(TAG, "getMessageId   : " + remoteMessage.getMessageId());
        AppLog.d(TAG, "getMessageType : " + remoteMessage.getMessageType());
        AppLog.d(TAG, "getOriginalPriority : " + remoteMessage.getOriginalPriority());
        AppLog.d(TAG, "getPriority    : " + remoteMessage.getPriority());
        AppLog.d(TAG, "getSentTime    : " + remoteMessage.getSentTime());
        AppLog.d(TAG, "getTtl         : " + remoteMessage.getTtl());
        AppLog.d(TAG, "getData        : " + remoteMessage.getData());
        AppLog.d(TAG, "getNotification: " + remoteMessage.getNotification());


        RemoteMessage.Notification aNotification = remoteMessage.getNotification();
        if ( aNotification != null ) {
            AppLog.d(TAG, "getNotification() != null: " + new Gson().toJson(remoteMessage.getNotification()));
            AppLog.d(TAG, "Notific : " + remoteMessage.getNotification());
            AppLog.d(TAG, "getTitle: " + remoteMessage.getNotification().getTitle());
            AppLog.d(TAG, "getBody : " + remoteMessage.getNotification().getBody());
        }else
        {
            AppLog.d(TAG, "getNotification() null");
        }

        // A signup push returns early, so it neither sets the flag nor posts a notification. When
        // the data has no "body", this branch still sets the flag and passes null, which
        // generateNotification only logs.
        Map<String, String> aData = remoteMessage.getData();
        if ( aData != null ) {
            AppLog.d(TAG, "getData() != null: " + new Gson().toJson(remoteMessage.getData()));
            String aNotificationId = aData.get("notification");
            String aBody = aData.get("body");
            String aTitle = aData.get("title");
            AppLog.d(TAG, "aNotification: " + aNotificationId);
            AppLog.d(TAG, "title        : " + aTitle);
            AppLog.d(TAG, "body         : " + aBody);
            if (receivedSignupPush(aBody)) {
                return;
            }
            saveNotificationReceivedFlag(this);
            generateNotification(aBody);
        }else
        {
            AppLog.d(TAG, "getData() null");
        }

        // a notification payload with a body produces a notification when the data has no body
        if ( remoteMessage.getNotification() != null ) {
            // The notification payload's body is used only when the data map has no body, so a
            // message carrying both posts once, from the data branch above.
            if (remoteMessage.getNotification().getBody() != null && (aData == null || aData.get("body") == null)) {

                AppLog.d(TAG, "getBody : " + remoteMessage.getNotification().getBody());
                AppLog.d(TAG, "getTitle: " + remoteMessage.getNotification().getTitle());

                saveNotificationReceivedFlag(this);
                generateNotification(remoteMessage.getNotification().getBody());
            }

        }

    }

    @Override
    public void onNewToken(String token) {
        AppLog.d(TAG, "Refreshed token received");
        // The service context is used, so the token is stored even when no activity is current.
        saveRegistrationTokenToSharePref(this,token);
    }

    /**
     * Only a FREE_SIGNUP message with an encrypted order number is a signup push: the screen in
     * front activates the new account with it. Anything else, non-JSON text too, is a notification.
     */
    private boolean receivedSignupPush(String message) {
        // A null or non-JSON message makes the constructor throw, and the catch turns that into
        // false.
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (Exception e) {
            return false;
        }
        // optString returns "" for a missing key, so a FREE_SIGNUP message without an order number
        // is treated as an ordinary notification.
        final String orderNumber = json.optString("encrypted_order_number");
        if (!"FREE_SIGNUP".equals(json.optString("message_type")) || orderNumber.isEmpty()) {
            return false;
        }
        // The push counts as handled even when the front activity is not a FaxActionBarActivity;
        // in that case nothing is done and no notification appears. runOnUiThread is used because
        // Firebase calls onMessageReceived off the main thread.
        if (Main.currentActivity instanceof FaxActionBarActivity) {
            final FaxActionBarActivity activity = (FaxActionBarActivity) Main.currentActivity;
            activity.runOnUiThread(() -> activity.receivedSignupPush(orderNumber));
        }
        return true;
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Show the notification in the status bar
     *
     */
    private void generateNotification(String message) {

        AppLog.d(TAG, "generateNotification() called with: msg = [" + message + "]");

        AppLog.d(TAG, "msg: " + message);

        Context context = getApplicationContext();

        this.getPackageName();

        // A disabled push returns before anything is built or shown.
        if( !isPushEnabled(context) )
        {
            AppLog.d(TAG, "Push disabled");
            return;
        }

        // Message to Show
        String aSourceNumber = message;

        if (aSourceNumber != null && aSourceNumber.length() != 0) {

            Intent i = new Intent();

            i.setClassName(context, Main.class.getName());

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add extra to this intent to go to inbox
            String title = getResources().getString(R.string.notification_new_message_title);
            i.putExtra("go_to_inbox", true);
            i.putExtra("notification_received", true);
            i.setAction(Intent.ACTION_VIEW);

            // The mask keeps the low 28 bits, so the ID is never negative and ranges from 0 to
            // 268,435,455. IDs repeat after about 74.6 hours, and two notifications posted in the
            // same millisecond share an ID, so the second replaces the first.
            int NotificationID = (int)(System.currentTimeMillis() & 0xfffffff);

            SecureRandom r = new SecureRandom();
            // A random request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not rewrite the intent of an earlier notification.
            int aPendingIntentId = r.nextInt();
            PendingIntent contentIntent = PendingIntent.getActivity(this, aPendingIntentId, i , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE   );

            // The channel ID is the localized title string, so a different app language yields a
            // different channel.
            String channelId    = getString(R.string.notification_new_message_title);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context,channelId )
                            .setSmallIcon( R.drawable.brand_notification_icon)
                            .setContentTitle(title)
                            .setContentText(message )
                            .setAutoCancel(true)
                            .setSound(defaultSound)
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O onward. Creating a channel with an existing ID
            // again keeps it, and on those versions the channel's default importance governs
            // rather than the builder's priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, "New Faxes", NotificationManager.IMPORTANCE_DEFAULT));
            }

            notificationManager.notify(NotificationID, notificationBuilder.build());
        }else
        {
            AppLog.d(TAG, "Push empty or null");
        }
    }




    /**
     * Returns "" when no token has been stored, and logs only whether one was found.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        String registrationId = sharePref.getString("dm_registration", "");
        Log.d(TAG, "getRegistrationId() returned a token: " + !registrationId.isEmpty());
        return registrationId;
    }

    /**
     * isPushEnabled reads this key with a default of true, so push stays on until this is called
     * with false.
     */
    public static void setPushEnabled(Context context,boolean aPushEnabled) {
        SharedPreferences mySharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharePref.edit();
        editor.putBoolean("pushEnabled", aPushEnabled);
        editor.apply();
    }

    /**
     * The opted-out flag is a separate key with a default of false; the notification path in this
     * class checks only pushEnabled.
     */
    public static void setPushOptedOut(Context context, boolean aPushOptedOut) {
        SharedPreferences mySharePref = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharePref.edit();
        editor.putBoolean("pushOptedOut", aPushOptedOut);
        editor.apply();
    }

    public static boolean isPushEnabled( Context aContext) {

        SharedPreferences mySharePref = aContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        Boolean pushEnabled = mySharePref.getBoolean("pushEnabled",true);

        return pushEnabled;
    }
    public static boolean isPushOptedOut( Context aContext) {

        SharedPreferences mySharePref = aContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        Boolean pushOptedOut = mySharePref.getBoolean("pushOptedOut",false);

        return pushOptedOut;
    }
    public static void clearPendingNewMessageNotifications( Context aContext ) {

        // New message notifications use time-based IDs, so all posted notifications are cancelled
        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Removing the stored count makes getNumPendingNewFaxMessageNotifications return 0
        // afterwards.
        resetNewFaxMessageNotificationCount(aContext);
    }

    public static void resetNewFaxMessageNotificationCount( Context aContext ) {

        SharedPreferences mySharePref = aContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharePref.edit();
        editor.remove("notificationID");
        editor.apply();
    }
    /**
     * Returns the stored "notificationID" int, or 0 when the key is absent, as it is after a
     * reset.
     */
    public static int getNumPendingNewFaxMessageNotifications( Context aContext ) {

        int currentNumber = 0;
        SharedPreferences mySharePref = aContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        currentNumber = mySharePref.getInt("notificationID", 0);

        return currentNumber;
    }
}
