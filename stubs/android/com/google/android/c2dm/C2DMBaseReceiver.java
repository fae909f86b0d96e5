// Stand-in for the C2DM client library (com.google.android.c2dm), which no registry serves: the service that receives registration results and pushed messages.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Routes each intent to one callback: in a registration result an error wins over unregistered,
 * which wins over a registration id, and an IOException from onRegistered reaches onError as
 * SERVICE_NOT_AVAILABLE.
 */
public abstract class C2DMBaseReceiver extends IntentService {
    private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver() {
        super("C2DMBaseReceiver");
    }

    public abstract void onRegistered(Context context, String registrationId) throws IOException;

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /**
     * A registration result carries "registration_id" (stored, then reported), "unregistered" or
     * "error"; a RECEIVE intent is a message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (intent.getStringExtra("registration_id") != null) {
                C2DMessaging.setRegistrationId(context, intent.getStringExtra("registration_id"));
                try {
                    onRegistered(context, intent.getStringExtra("registration_id"));
                } catch (IOException e) {
                    onError(context, "SERVICE_NOT_AVAILABLE");
                }
            }
        } else if (RECEIVE_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
