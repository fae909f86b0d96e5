package com.j2.fax.jobqueue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.j2.fax.activity.FaxActionBarActivity;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * A job that makes one request through SendFaxHelper once a network connection is there, and posts
 * the server's answer on the EventBus, on the main thread. It is not retried; a failure goes to
 * FaxActionBarActivity.apiRequestExceptionHandle.
 */
abstract class PostingJob extends Job {

    private final String logTag;

    PostingJob(int priority, String logTag) {
        super(new Params(priority).requireNetwork());
        this.logTag = logTag;
    }

    /** The subscriber that posts the answer. */
    <T> Subscriber<T> postAnswer() {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(logTag, "Rx onError(): " + e.getMessage());
                FaxActionBarActivity.apiRequestExceptionHandle(e);
            }

            @Override
            public void onNext(T answer) {
                EventBus.getDefault().post(answer);
            }
        };
    }

    @Override
    protected void onCancel(int cancelReason, final Throwable throwable) {
        Log.e(logTag, "onCancel() reason: " + cancelReason, throwable);
        new Handler(Looper.getMainLooper()).post(() -> FaxActionBarActivity.apiRequestExceptionHandle(throwable));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
