package com.j2.fax.jobqueue;

import android.util.Log;

import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.util.Keys;

/**
 * Sends the composed fax (recipient, cover page and pages) in one multipart request and posts the
 * server's GenericMyAccountResult on the EventBus, on the main thread. It waits for a network
 * connection and is not retried; a failure goes to FaxActionBarActivity.apiRequestExceptionHandle.
 */
public class SendFaxJob extends PostingJob {

    private static final String LOG_TAG = "SendFaxJob";

    private final OutgoingFaxCacheObject cachedFax;

    public SendFaxJob(OutgoingFaxCacheObject cachedFax) {
        super(Keys.JobPriority.SendFaxJob, LOG_TAG);
        this.cachedFax = cachedFax;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() recipient: " + cachedFax.getRecipientNumber());
    }

    @Override
    public void onRun() throws Throwable {
        // The fax is sent from the account's send email address, not from its fax number.
        SendFaxHelper.sendFax(getApplicationContext(), cachedFax, false, postAnswer());
    }
}
