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
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.util.Keys;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * Forwards faxes of the mailbox to a fax number: the listed messages, or the fax shown in the
 * viewer with the signatures (ovrlyList) and texts (txtList) placed on it. Posts the server's
 * GenericMyAccountResponse on the EventBus, on the main thread.
 */
public class ForwardByFaxJob extends Job {

    private static final String LOG_TAG = "ForwardByFaxJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final String messageIds;
    private final ArrayList<String> ovrlyList;
    private final ArrayList<String> txtList;

    public ForwardByFaxJob(OutgoingFaxCacheObject cachedFax, String messageIds, ArrayList<String> ovrlyList, ArrayList<String> txtList) {
        super(new Params(Keys.JobPriority.ForwardFaxJob).requireNetwork());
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
                new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "forwardByFax Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse response) {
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
