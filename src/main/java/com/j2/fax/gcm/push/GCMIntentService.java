/*
 * Receives push events and turns each incoming message into either a signup callback on the
 * current activity or a system notification. Registration stores the ID and resets backoff through
 * C2DMessaging, and errors are only logged. onMessage copies the context, payload and target
 * package into fields before calling generateNotification, because showNewMessageNotification
 * reads context and pkg from those fields. The notification text depends on a pending count kept
 * by C2DMessaging: the first pending message is parsed with the regex, and later ones show only a
 * count.
 */
package com.j2.fax.gcm.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceActivity;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMBaseIntentService;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.SettingActivity;
import com.j2.fax.util.StringUtils;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String LOG_TAG = GCMIntentService.class.getSimpleName();

	/**
	 * Group 2 is the sender number and group 3 the page count, and group 1 is not read; matches()
	 * requires the whole message to fit the pattern.
	 */
	private static final Pattern newFaxNotificationRegexp = Pattern.compile("eFax Message for ([\\d]+) from ([\\d]+) pages: ([\\d]+)");
	

	/**
	 * Null until the first message with the notification extra arrives.
	 */
	private Context context = null;
	private String message;
	/**
	 * Target package of the incoming intent; it selects which main activity class the notification
	 * opens.
	 */
	private String pkg;


	public GCMIntentService()
	{
		super("GCMBaseIntentService");
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.d(LOG_TAG, "onRegistered() Registration ID: " + registrationId);
		C2DMessaging.setRegistrationId(context, registrationId);
		C2DMessaging.resetBackoff(context);
	}


	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.d(LOG_TAG, "onUnregistered() Unregistered : " + registrationId);
	}

	@Override
	public void onError(Context context, String errorId)
	{
		Log.e(LOG_TAG, "Message registration error: " + errorId);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent)
	{
		// Intents without the "notification_msg" extra are ignored and leave the fields unchanged.
		if (intent != null && intent.hasExtra("notification_msg"))
		{
			context = ctx;
			message = intent.getStringExtra("notification_msg");
			Log.d(LOG_TAG, "Notification message: " + message);
			pkg = intent.getPackage();
			generateNotification(context, message, pkg);
		}
	}


	private void generateNotification(Context context, String msg, String pkg)
	{
		if (msg == null || msg.length() == 0)
			return;		
		JSONObject jsonObj = null;
		try
		{
			// Plain-text payloads fail to parse and leave jsonObj null, which sends them to the
			// notification branch.
			jsonObj = new JSONObject(msg);
		} catch (JSONException e)
		{
		}

		// optString returns "" for a missing key, so a FREE_SIGNUP message without an order number
		// also falls through to a normal notification.
		if (jsonObj != null && "FREE_SIGNUP".equals(jsonObj.optString("message_type"))
				&& !"".equalsIgnoreCase(jsonObj.optString("encrypted_order_number")))
		{
			try
			{
				Thread.sleep(500L);
				String orderNumber = jsonObj.optString("encrypted_order_number");
				// If the current activity is neither type, the order number is dropped and no
				// notification is shown.
				if (Main.currentActivity instanceof FaxActionBarActivity)
				{
					((FaxActionBarActivity) Main.currentActivity).receivedSignupPush(orderNumber);
				} else if (Main.currentActivity instanceof PreferenceActivity)
				{
					((SettingActivity) Main.currentActivity).receivedSignupPush(orderNumber);
				}
			} catch (Exception e)
			{
				// Any failure here, including an interrupted sleep, is only printed.
				e.printStackTrace();
			}
		} else
		{
			showNewMessageNotification(msg);
		}
	}

	private void showNewMessageNotification(String msg)
	{
		String notificationTitle = getResources().getString(R.string.notification_new_message_title);
		try
		{
			new JSONObject(msg);
		} catch (JSONException e)
		{
		}
		// With no package, or with one matching neither brand package resource, nothing is shown
		// and the pending count is not incremented.
		if (pkg == null || pkg.length() == 0)return;
		String intentClass;
		if (pkg.equals(getResources().getString(R.string.efax_pkg)))
			intentClass = getResources().getString(R.string.efax_main_class);
		else if (pkg.equals(getResources().getString(R.string.myfax_pkg)))
			intentClass = getResources().getString(R.string.myfax_main_class);
		else
			return;
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context, intentClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The count is incremented before it is read, so the first message reads 1; after two
		// unshown pushes it reads 2 and the body becomes "(2" followed by the multiple-message
		// resource text.
		C2DMessaging.incrementNewFaxMessageNotificationCount(context);
		String notificationBody;
		int numNotifications = C2DMessaging.getNumPendingNewFaxMessageNotifications(context);
		if (numNotifications == 1)
		{
			Matcher m = newFaxNotificationRegexp.matcher(msg);
			if (!m.matches())
			{
				// A lone message that does not fit the pattern, such as a JSON payload, is shown
				// verbatim.
				notificationBody = msg;
			} else
			{
				String phoneNumber = m.group(2);
				// For a matching message whose page group is "3", the body is "3", then the
				// single-message resource text, then the formatted sender number.
				notificationBody = m.group(3) + getResources().getString(R.string.notification_new_message_body_single) + StringUtils.formatPhoneNumber(phoneNumber);
			}
		} else
		{
			notificationBody = "(" + numNotifications + getResources().getString(R.string.notification_new_message_body_multiple);
		}
		// These extras tell the opened main activity to go to the inbox.
		notificationIntent.putExtra("go_to_inbox", true);
		notificationIntent.putExtra("notification_received", true);
		notificationIntent.setAction(Intent.ACTION_VIEW);


		// The fixed ID makes each new notification replace the previous one, which is why multiple
		// messages are summarised as a count.
		int notificationId = 3;
		SecureRandom random = new SecureRandom();
		// A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
		// rewrite the extras of an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, random.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// create a notification builder instance
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.brand_notification_icon);
		notificationBuilder.setTicker(notificationTitle);
		notificationBuilder.setContentTitle(notificationTitle);
		notificationBuilder.setContentText(notificationBody);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setNumber(0);
		notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		notificationBuilder.setAutoCancel(true);
		// The green light turns on for 300 ms and off for 1000 ms.
		notificationBuilder.setLights(Color.GREEN, 300, 1000);
		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification;
		if (Build.VERSION.SDK_INT < 16)
			notification = notificationBuilder.getNotification();
		else
			notification = notificationBuilder.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * Broadcasts the action "pushNotification" with newMessageReceived set to true, so any
	 * receiver registered for that action can reload its message list.
	 */
	static void refreshMessageList(Context context)
	{
		Intent intent = new Intent("pushNotification");
		intent.putExtra("newMessageReceived", true);
		context.sendBroadcast(intent);
	}

}
