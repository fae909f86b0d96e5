/*
 * Points GCM broadcasts at GCMIntentService, which it names by its full class name string.
 */
package com.j2.fax.gcm.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.j2.fax.gcm.push.GCMIntentService";
    }
}
