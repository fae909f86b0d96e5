/*
 * Runs in the job queue: onRun reads the cached messages of one list page from the local database.
 * For each message it asks the account service for the page 1 image URL and downloads it with its
 * own OkHttp client. Errors for a single message are caught and logged inside the loop. So the job
 * fails only when something before the loop throws, such as the database read or a page string
 * that is not a number. Such a failure is never retried: shouldReRunOnThrowable cancels, and
 * onCancel then posts the event on the main thread.
 */
package com.j2.fax.jobqueue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.response.InitAndGetPageResponse;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.Keys;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Downloads the first page image of the newest cached messages of a folder (at most
 * Keys.Constants.AMOUNT_OF_FAX_FIRST_PAGE_PRECACHE) into each message's page directory as 1.png,
 * so the viewer can show them at once. A page already on disk is not fetched again, and a failed
 * download only skips that message. When the job fails as a whole, a FaxImagePrecachingEvent is
 * posted.
 */
public class FaxImagePrecachingJob extends Job {

    private static final String LOG_TAG = "FaxImagePrecachingJob";

    private final String folderName;
    /**
     * Kept as text and parsed only in onRun, so a value that is not a number fails the whole job
     * there, not at construction.
     */
    private final String page;

    /**
     * @param folderName the folder whose cached messages are used
     * @param page       the message list page, as a number
     */
    public FaxImagePrecachingJob(String folderName, String page) {
        // requireNetwork makes the queue hold the job until a connection is there; the priority
        // orders it against the other queued jobs.
        super(new Params(Keys.JobPriority.FaxImagePrecachingJob).requireNetwork());
        this.folderName = folderName;
        this.page = page;
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "onAdded() folder: " + folderName + ", page: " + page);
    }

    @Override
    public void onRun() throws Throwable {
        // Page "2" reads page 2 of folderName, while "abc" throws NumberFormatException here,
        // outside the per-message try, which cancels the job.
        ArrayList<FaxMessage> messages = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), folderName, Integer.parseInt(page));
        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        // A new client for each run, apart from the one RestClient builds, so the image request
        // goes out without its cookie jar and header interceptor.
        OkHttpClient client = new OkHttpClient();

        // Example: with 3 cached messages and a limit of 5, count is 3; with 20 messages it is 5;
        // with none the job ends without a request.
        int count = Math.min(messages.size(), Keys.Constants.AMOUNT_OF_FAX_FIRST_PAGE_PRECACHE);
        for (int i = 0; i < count; i++) {
            String mid = messages.get(i).getId();
            try {
                // toBlocking().first() waits on the job thread for the first reply; "1" asks for
                // the first page, and the fax address is the number plus Main.efaxNumberDomain.
                InitAndGetPageResponse.Result apiResult = myAccountInterface
                        .initAndGetPage(mid, String.valueOf(1), Main.getEfaxNumber() + Main.efaxNumberDomain)
                        .toBlocking().first()
                        .getApiResult().getResult();
                // The directory is keyed by the message id in the reply, not by mid.
                String filePath = DownloadUtils.getSaveFaxPageDirectoryPath(getApplicationContext(), apiResult.getEmMessageId());
                File directory = new File(filePath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // The name is appended with no separator, so filePath has to end with one for the
                // file to land inside the directory.
                File downloadFile = new File(filePath + "1.png");
                // An existing 1.png skips the download, so a rerun costs only the initAndGetPage
                // call for that message.
                if (!downloadFile.exists()) {
                    okhttp3.Response response = client.newCall(new Request.Builder().url(apiResult.getUrl()).build()).execute();
                    if (!response.isSuccessful()) {
                        // Closed before continue so the connection is released, since the body is
                        // never read.
                        response.close();
                        Log.e(LOG_TAG, "Precaching of message " + mid + " failed: HTTP " + response.code());
                        continue;
                    }
                    // bytes() reads the whole image into memory, and try-with-resources closes the
                    // file even when writing throws.
                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile))) {
                        IOUtils.write(response.body().bytes(), outputStream);
                    }
                    Log.d(LOG_TAG, "Downloaded Image (file=" + downloadFile + ")");
                }
            } catch (Exception e) {
                // Catching here lets the remaining messages still be fetched; the job itself then
                // ends normally.
                Log.e(LOG_TAG, "Precaching of message " + mid + " failed: " + e);
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.e(LOG_TAG, "onCancel() reason: " + cancelReason, throwable);
        final String message = getApplicationContext().getString(R.string.toast_fax_image_precaching_failed);
        // The text is read on the job thread, and the post goes through the main looper so
        // subscribers get the event on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new FaxImagePrecachingEvent(message)));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // CANCEL applies whatever runCount is, so the first throwable out of onRun goes straight
        // to onCancel.
        return RetryConstraint.CANCEL;
    }
}
