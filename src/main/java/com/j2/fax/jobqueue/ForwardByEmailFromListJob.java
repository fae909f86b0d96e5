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
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.util.Keys;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * Emails messages chosen in the fax list (messageIds) to the address in the recipient field,
 * from the inbox or the sent folder. Posts the server's GenericVersionAndResultResponse on the
 * EventBus, on the main thread.
 */
public class ForwardByEmailFromListJob extends Job {

    private static final String LOG_TAG = "ForwardByEmailFromListJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final String messageIds;

    public ForwardByEmailFromListJob(OutgoingFaxCacheObject cachedFax, String messageIds) {
        super(new Params(Keys.JobPriority.ForwardFaxJob).requireNetwork());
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
                new Subscriber<GenericVersionAndResultResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "forwardByEmailFromFaxList Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericVersionAndResultResponse response) {
                        EventBus.getDefault().post(response);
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
