package com.j2.fax.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.Login;
import com.j2.fax.activity.Settings;
import com.j2.fax.util.StringUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events from Google C2DM
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	
	private static final String LOG_TAG = "C2DMReceiver";
	
	// Used to generate notifications of new fax messages.
	// We need to extract the following info from the push message (to be used in the notification):
	// 1. The source of the fax,
	// 2. The number of pages
	private static final Pattern newFaxNotificationRegexp = Pattern.compile (
		"eFax Message for ([\\d]+) from ([\\d]+) pages: ([\\d]+)");
	
	/** {@inheritDoc} */
	@Override
	public void onRegistered (Context context, String registrationId) throws IOException {
		Log.d (LOG_TAG, "onRegistered() Registration ID: " + registrationId);
		C2DMessaging.resetBackoff(context);
		// When logged in, stored cookies are cleared and push credentials are sent again after
		// every new registration.
		if (Main.isLoggedIn) {
			Main.getHttpConnection(context).clearCookies();
			Login.updatePushCredentials(context);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onUnregistered (Context context) {
		Log.d (LOG_TAG, "onUnregistered() Unregistered");
	}

	/** {@inheritDoc} */
	@Override
	public void onError (Context context, String errorId) {
		Log.e (LOG_TAG, "Message registration error: " + errorId);
	}

	/** {@inheritDoc} */
	@Override
	protected void onMessage (Context context, Intent intent) {
		
		if (intent != null && intent.hasExtra("notification_msg")) {
			
			String message = intent.getStringExtra("notification_msg");
			Log.d (LOG_TAG, "Notification message: " + message);
			generateNotification (context, message);
		}
	}
	
	/** Create a status bar notification display. */
	private void generateNotification (Context context, String msg) {
		
		if (msg == null || msg.length() == 0) {
			return;
		}
		
		// Create intent for main activity.
		Intent notificationIntent = new Intent (this, Main.class);
		notificationIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Check if this is a free signup
		
		JSONObject jsonObj = null;
		try{
			// A push is either JSON or plain text. A parse failure leaves jsonObj null, and the
			// text is then treated as a new-fax message.
			jsonObj = new JSONObject(msg);
		}
		catch(JSONException e){
			//obviously the message was not json and therefore we need to move on
		}
		
		// A free-signup push with a non-empty order number goes only to the current activity, if
		// it is one of the two handled types. It never produces a notification. For any other
		// current activity it is dropped.
		if(jsonObj != null && "FREE_SIGNUP".equals(jsonObj.optString("message_type")) &&
				   !"".equalsIgnoreCase(jsonObj.optString("encrypted_order_number")))
       	{
    	   try {
    		   Thread.sleep(500);
    		   String orderNumber = jsonObj.optString("encrypted_order_number");
    		   if (Main.currentActivity instanceof FaxActionBarActivity) {
    			   ((FaxActionBarActivity)Main.currentActivity).receivedSignupPush(orderNumber);
    		   }
    		   else if(Main.currentActivity instanceof PreferenceActivity){
    			   ((Settings)Main.currentActivity).receivedSignupPush(orderNumber);
    		   }
    	   }
    	   catch(Exception e) {
    		   e.printStackTrace();
    	   }
    	   
       }
       else{
       
		   // Notification title.
			String notificationTitle = getResources().getString (R.string.notification_new_message_title);
			
			// Get number of pending new fax message notifications.
			C2DMessaging.incrementNewFaxMessageNotificationCount(context);
			// The counter is incremented before it is read, so the first pending message reads 1
			// and gets the detailed text. Later messages show the running count instead.
			int numNotifications = C2DMessaging.getNumPendingNewFaxMessageNotifications(context);
					
			// Notification text.
			String notificationBody;
			if (numNotifications == 1) {
				// This is a single new fax message - incorporate the fax source and number of pages into the message.
				Matcher m = newFaxNotificationRegexp.matcher(msg);
				if (!m.matches()) {
					// Do not mess with the message from the server.
					notificationBody = msg;
				}
				else {
					// Create the message string.
					notificationBody = m.group(3) +
										getResources().getString(R.string.notification_new_message_body_single) +
										StringUtils.formatPhoneNumber(m.group(2));
				}
			}
			else {
				// Multiple new fax messages.
				notificationBody = "(" + numNotifications +
									getResources().getString(R.string.notification_new_message_body_multiple);
			}
			
			// Tell the main activity that it needs to go to the inbox.
			notificationIntent.putExtra("go_to_inbox", true);
			notificationIntent.putExtra("notification_received", true);
			notificationIntent.setAction(Intent.ACTION_VIEW);
				
			// Notification icon.
			int icon = R.drawable.brand_notification_icon;
			
			// Send the notification.
			int notificationId = 3;
			Notification notification = new Notification (icon, notificationTitle, System.currentTimeMillis());
			// FLAG_UPDATE_CURRENT makes the reused PendingIntent carry the extras set just above.
			PendingIntent pIntent = PendingIntent.getActivity (this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification = new Notification.Builder(context).setWhen(notification.when).setSmallIcon(icon).setTicker(notificationTitle).setContentTitle(notificationTitle).setContentText(notificationBody).setContentIntent(pIntent).build();
			notification.number = 0;
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			notification.ledARGB = Color.GREEN;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			NotificationManager nm = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			nm.notify (notificationId, notification);
		}
	}
}
