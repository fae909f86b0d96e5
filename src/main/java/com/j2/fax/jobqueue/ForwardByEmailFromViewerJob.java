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
 * Emails the fax shown in the viewer, with the signatures (ovrlyList) and texts (txtList) placed
 * on it, to the address in the recipient field. Posts the server's GenericMyAccountResponse on the
 * EventBus, on the main thread.
 */
public class ForwardByEmailFromViewerJob extends Job {

    private static final String LOG_TAG = "ForwardByEmailFromViewerJob";

    private final OutgoingFaxCacheObject cachedFax;
    private final ArrayList<String> ovrlyList;
    private final ArrayList<String> txtList;

    public ForwardByEmailFromViewerJob(OutgoingFaxCacheObject cachedFax, ArrayList<String> ovrlyList, ArrayList<String> txtList) {
        super(new Params(Keys.JobPriority.ForwardFaxJob).requireNetwork());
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
                new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "forwardByEmailFromFaxViewer Rx onError(): " + e.getMessage());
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
