/*
 * Checks push handling against a FaxServer: the FCM token the app registers after logging in, the
 * notification a new-fax push produces, and the inbox that the notification's tap opens. A second
 * test sends a FREE_SIGNUP push through GCMReceiver with GCMIntentService, and again through
 * C2DMReceiver. It expects the waiting account to become active and the screen in front to move on
 * to the inbox. The tests read and change the server's records directly through server.state().
 */
package com.j2.fax;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.c2dm.C2DMReceiver;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.gcm.push.GCMIntentService;
import com.j2.fax.gcm.push.GCMReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the handset's token, a new-fax notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushedFaxIsNotifiedAndTheTapOpensTheReloadedInbox() throws Exception {
        FaxServer server = Harness.server();
        Activity login = Harness.launch();
        login.findViewById(R.id.login_remember_me).performClick();
        Activity inbox = Harness.logIn(login, Harness.NUMBER, Harness.PIN);
        // Reads the FCM token the app holds once the inbox has been reached.
        String token = FCMService.getRegistrationId(inbox);
        assertFalse(token.isEmpty());
        // Logging in is expected to register that token as the account's one handset on the
        // server.
        assertEquals(List.of(token), server.state().account(Harness.NUMBER).handsets);

        // Has the server receive a fax for the account from 6175550142, which adds an entry to its
        // pushes list.
        server.state().receive(Harness.NUMBER, "6175550142", 2);
        Map<String, String> push = server.state().pushes.get(0);
        assertEquals(token, push.get("token"));
        // The RemoteMessage carries only the body the server pushed, placed in a Bundle as FCM
        // data.
        Bundle data = new Bundle();
        data.putString("body", push.get("body"));
        // the push comes while no screen of the app is alive, as when it starts the app's process
        Main.currentActivity = null;
        // onMessageReceived is called on a created FCMService directly, without going through FCM
        // delivery.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(push.get("body"), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The inbox already open must not show the new fax, so its appearance after the tap shows
        // that the tap reloads it.
        assertFalse(Harness.shows(inbox, "6175550142"));

        // The notification's content intent is replayed into Main, and Start.follow returns the
        // screen it ends on.
        Activity tapped = Start.follow(Robolectric.buildActivity(Main.class,
                shadowOf(shown.get(0).contentIntent).getSavedIntent()).setup().get());
        assertEquals(ViewFaxesActivity.class, tapped.getClass());
        Harness.waitUntil(() -> Harness.shows(tapped, "6175550142"));
    }

    @Test
    public void theOlderReceiversHandASignupPushToTheScreenInFront() throws Exception {
        FaxServer server = Harness.server();
        // the free account waits for its activation, as a free signup leaves it
        State.Account account = server.state().account("2125550142");
        account.active = false;
        // The order ORDER7 named in the push is mapped to this account.
        server.state().orders.put("ORDER7", new java.util.HashMap<>(Map.of("account", "2125550142")));
        Activity login = Harness.launch();
        android.app.Application app = RuntimeEnvironment.getApplication();

        new GCMReceiver().onReceive(app, signupPush());
        // Robolectric does not run started services itself, so the intent GCMReceiver started is
        // taken from the shadow application and run in GCMIntentService by hand.
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Activation is followed by a start request from the login screen, which is polled for
        // because the handling finishes later.
        Harness.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(account.active);
        Activity inbox = Start.follow(login);
        assertEquals(ViewFaxesActivity.class, inbox.getClass());

        // Activation is reset so that the C2DM path is checked on its own with the same push.
        account.active = false;
        Robolectric.buildService(C2DMReceiver.class, signupPush()).create().startCommand(0, 1);
        Harness.waitUntil(() -> account.active);
    }

    /**
     * Both receivers take the same intent: the C2DM RECEIVE action with a JSON notification_msg
     * naming FREE_SIGNUP and order ORDER7.
     */
    private static Intent signupPush() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification_msg",
                "{\"message_type\":\"FREE_SIGNUP\",\"encrypted_order_number\":\"ORDER7\"}");
    }
}
