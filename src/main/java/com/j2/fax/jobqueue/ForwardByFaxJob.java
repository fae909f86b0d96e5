package com.j2.fax.jobqueue;

import android.util.Log;

import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.util.Keys;

import java.util.ArrayList;

/**
 * Forwards faxes of the mailbox to a fax number: the listed messages, or the fax shown in the
 * viewer with the signatures (ovrlyList) and texts (txtList) placed on it. Posts the server's
 * GenericMyAccountResponse on the EventBus, on the main thread.
 */
public class ForwardByFaxJob extends PostingJob {

    private static final String LOG_TAG = "ForwardByFaxJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final String messageIds;
    private final ArrayList<String> ovrlyList;
    private final ArrayList<String> txtList;

    public ForwardByFaxJob(OutgoingFaxCacheObject cachedFax, String messageIds, ArrayList<String> ovrlyList, ArrayList<String> txtList) {
        super(Keys.JobPriority.ForwardFaxJob, LOG_TAG);
        this.cachedFax = cachedFax;
        this.messageIds = messageIds;
        this.ovrlyList = ovrlyList;
        this.txtList = txtList;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() messageIds: " + messageIds);
    }

    @Override
    public void onRun() throws Throwable {
        SendFaxHelper.forwardByFax(getApplicationContext(), cachedFax, messageIds, ovrlyList, txtList,
                postAnswer());
    }
}
