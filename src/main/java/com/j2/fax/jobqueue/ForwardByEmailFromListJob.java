package com.j2.fax.jobqueue;

import android.util.Log;

import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.util.Keys;

/**
 * Emails messages chosen in the fax list (messageIds) to the address in the recipient field,
 * from the inbox or the sent folder. Posts the server's GenericVersionAndResultResponse on the
 * EventBus, on the main thread.
 */
public class ForwardByEmailFromListJob extends PostingJob {

    private static final String LOG_TAG = "ForwardByEmailFromListJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final String messageIds;

    public ForwardByEmailFromListJob(OutgoingFaxCacheObject cachedFax, String messageIds) {
        super(Keys.JobPriority.ForwardFaxJob, LOG_TAG);
        this.cachedFax = cachedFax;
        this.messageIds = messageIds;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() messageIds: " + messageIds);
    }

    @Override
    public void onRun() throws Throwable {
        SendFaxHelper.forwardByEmailFromFaxList(cachedFax, messageIds,
                postAnswer());
    }
}
