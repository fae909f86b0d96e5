// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) (the real library is served, but under Robolectric it needs the google-services values of a real project and Google Play services on the device for a token, which can't be had here): the service that receives pushed messages and new tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
