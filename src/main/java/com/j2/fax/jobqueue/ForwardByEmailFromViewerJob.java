package com.j2.fax.jobqueue;

import android.util.Log;

import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.util.Keys;

import java.util.ArrayList;

/**
 * Emails the fax shown in the viewer, with the signatures (ovrlyList) and texts (txtList) placed
 * on it, to the address in the recipient field. Posts the server's GenericMyAccountResponse on the
 * EventBus, on the main thread.
 */
public class ForwardByEmailFromViewerJob extends PostingJob {

    private static final String LOG_TAG = "ForwardByEmailFromViewerJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final ArrayList<String> ovrlyList;
    private final ArrayList<String> txtList;

    public ForwardByEmailFromViewerJob(OutgoingFaxCacheObject cachedFax, ArrayList<String> ovrlyList, ArrayList<String> txtList) {
        super(Keys.JobPriority.ForwardFaxJob, LOG_TAG);
        this.cachedFax = cachedFax;
        this.ovrlyList = ovrlyList;
        this.txtList = txtList;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() to: " + cachedFax.getRecipientNumber());
    }

    @Override
    public void onRun() throws Throwable {
        SendFaxHelper.forwardByEmailFromFaxViewer(cachedFax, ovrlyList, txtList,
                postAnswer());
    }
}
