package com.j2.fax.jobqueue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResult;
import com.j2.fax.util.Keys;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * Sends the composed fax (recipient, cover page and pages) in one multipart request and posts the
 * server's GenericMyAccountResult on the EventBus, on the main thread. It waits for a network
 * connection and is not retried; a failure goes to FaxActionBarActivity.apiRequestExceptionHandle.
 */
public class SendFaxJob extends Job {

    private static final String LOG_TAG = "SendFaxJob";

    private final OutgoingFaxCacheObject cachedFax;

    public SendFaxJob(OutgoingFaxCacheObject cachedFax) {
        super(new Params(Keys.JobPriority.SendFaxJob).requireNetwork());
        this.cachedFax = cachedFax;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() recipient: " + cachedFax.getRecipientNumber());
    }

    @Override
    public void onRun() throws Throwable {
        // The fax is sent from the account's send email address, not from its fax number.
        SendFaxHelper.sendFax(getApplicationContext(), cachedFax, false, new Subscriber<GenericMyAccountResult>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "sendFax Rx onError(): " + e.getMessage());
                FaxActionBarActivity.apiRequestExceptionHandle(e);
            }

            @Override
            public void onNext(GenericMyAccountResult result) {
                EventBus.getDefault().post(result);
            }
        });
    }

    @Override
    protected void onCancel(int cancelReason, final Throwable throwable) {
        Log.e(LOG_TAG, "onCancel() reason: " + cancelReason, throwable);
        new Handler(Looper.getMainLooper()).post(() -> FaxActionBarActivity.apiRequestExceptionHandle(throwable));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
