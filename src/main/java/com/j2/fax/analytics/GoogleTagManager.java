// The tag-manager service is not part of this build (a stand-in loads the bundled container):
// what this helper receives goes to the log.
package com.j2.fax.analytics;

import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the tag-manager container the app loaded at start.
 */
public class GoogleTagManager {

    private static final String LOG_TAG = "TagManager";
    public static void setContainerHolder(ContainerHolder holder) {
        Log.i(LOG_TAG, "container " + holder.getContainer().getContainerId() + " status " + holder.getStatus());
    }
}
