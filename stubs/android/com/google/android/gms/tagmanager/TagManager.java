// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which no registry serves: loads the container bundled as a raw resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TagManager {
    private static final String TAG = "TagManager";
    private static TagManager instance;

    private final Context context;
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verbose = enable;
    }

    /**
     * There is no server here, so the bundled default container is the one loaded; a raw file
     * that is missing or no JSON gives a failed status. The result is delivered on the main thread.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return PendingResults.immediatePendingResult(load(containerId, defaultContainerResourceId));
    }

    private ContainerHolder load(String containerId, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            if (verbose) {
                Log.v(TAG, "loaded default container " + containerId);
            }
            return new ContainerHolder(new Container(containerId, json), Status.RESULT_SUCCESS);
        } catch (Exception e) {
            Log.w(TAG, "default container " + containerId + " not loaded: " + e);
            return new ContainerHolder(new Container(containerId, new JSONObject()), Status.RESULT_INTERNAL_ERROR);
        }
    }
}
