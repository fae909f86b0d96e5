package com.j2.fax.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.MimeTypeHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.struct.FaxPageDownloadQueue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Where the app keeps files, and the queue of fax pages downloaded for the viewer.
 *
 * Layout under the app's storage directory (getSaveDirectoryPath()):
 * "<number>/faxes/<faxId>/<page>.png" for cached fax pages, "<number>/signatures/" for
 * signatures, "download/" for copies of shared content, "shared/" for files handed to other apps.
 */
public class DownloadUtils {

    private static final String LOG_TAG = "DownloadUtils";

    /**
     * At most this many pages are downloaded at the same time.
     */
    private static final int MAX_CONCURRENT_PAGE_DOWNLOADS = 3;

    private static final FaxPageDownloadQueue faxPageQueue = new FaxPageDownloadQueue();
    private static boolean downloadEnabled = false;

    // ------------------------------------------------------------------ directories

    /**
     * The app's own storage directory (external when mounted), ending with "/".
     */
    public static String getSaveDirectoryPath() {
        Context context = Main.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * The file a downloaded fax is saved to before it is opened.
     */
    public static String getSaveFaxPath() {
        return getSaveDirectoryPath() + "fax" + Keys.Constants.PDF_SUFFIX;
    }

    private static String getFaxPagesRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + "/" + Main.getEfaxNumber() + "/faxes/";
    }

    /**
     * Directory of the cached pages of a fax, ending with "/".
     */
    public static String getSaveFaxPageDirectoryPath(int faxId) {
        return getSaveFaxPageDirectoryPath(String.valueOf(faxId));
    }

    public static String getSaveFaxPageDirectoryPath(String faxId) {
        return getSaveFaxPageDirectoryPath(Main.getContext(), faxId);
    }

    public static String getSaveFaxPageDirectoryPath(Context context, String faxId) {
        return getFaxPagesRootPath(context) + faxId + "/";
    }

    /**
     * The public Downloads directory, where the user saves faxes to the device.
     */
    public static String getSaveToDeviceDirectoryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
    }

    /**
     * Files handed to other apps (through the file provider), ending with "/".
     */
    public static String getSharedDirectoryPath() {
        File dir = new File(getSaveDirectoryPath() + "shared/");
        // Made on first use: the PDF writers open files in it directly.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Copies of content shared with the app, ending with "/".
     */
    public static String getExternalDownloadDirectoryPath() {
        return getSaveDirectoryPath() + "download/";
    }

    /**
     * Copies content (e.g. a picked document) into the download directory under the given name,
     * with the extension of its type.
     *
     * @return the file:// uri of the copy
     */
    public static String copyFileFromContentUri(Uri contentUri, String fileName) throws IOException {
        String extension = MimeTypeHelper.getExtensionFromMimeType(MimeTypeHelper.getMimeTypeFromUri(contentUri));
        File target = new File(getExternalDownloadDirectoryPath() + fileName + (extension == null ? "" : "." + extension));
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream in = Main.getContext().getContentResolver().openInputStream(contentUri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot open " + contentUri);
            }
            IOUtils.copy(in, out);
        }
        return Uri.fromFile(target).toString();
    }

    /**
     * Keeps the pages of the most recently viewed faxes only: as many faxes as the "max_cache_size"
     * setting allows (5 by default); the others are deleted.
     */
    public static void pruneCache(Context context) {
        int maxFaxes = context.getSharedPreferences(Keys.Preferences.SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(Keys.Preferences.MAX_CACHE_SIZE_KEY, 5);
        File[] faxDirs = new File(getFaxPagesRootPath(context)).listFiles(File::isDirectory);
        if (faxDirs == null || faxDirs.length <= maxFaxes) {
            return;
        }
        List<File> byAge = new ArrayList<>(Arrays.asList(faxDirs));
        byAge.sort(Comparator.comparingLong(File::lastModified).reversed());
        for (File old : byAge.subList(maxFaxes, byAge.size())) {
            FileUtils.deleteQuietly(old);
        }
    }

    /**
     * Fetches page 1 of the newest faxes of the folder's first cached list page (at most
     * AMOUNT_OF_FAX_FIRST_PAGE_PRECACHE) that are not on disk yet, on a background thread, so the
     * viewer shows them at once. A failed page is only skipped.
     */
    public static void preCacheFirstFaxPages(Context context, String folderName) {
        final List<FaxMessage> messages = CacheController.getFaxMessageListCache().getPage(folderName, 0);
        new Thread(() -> {
            for (int i = 0; i < Math.min(messages.size(), Keys.Constants.AMOUNT_OF_FAX_FIRST_PAGE_PRECACHE); i++) {
                String faxId = messages.get(i).getId();
                try {
                    if (!faxPageAlreadyCached(1, faxId)) {
                        startDownload(Url.getFaxPageWithoutInittingUrl(faxId, 1), Integer.parseInt(faxId), 1);
                    }
                } catch (IOException | NumberFormatException e) {
                    Log.d(LOG_TAG, "precaching fax " + faxId + " failed: " + e);
                }
            }
        }).start();
    }

    // ------------------------------------------------------------------ page download queue

    public static boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public static void setEnableDownload(boolean enable) {
        downloadEnabled = enable;
    }

    /**
     * Queues count pages of the fax from startPage on.
     */
    public static void addFaxPagesToQueue(String faxId, int startPage, boolean lowPriority, int count) {
        for (int page = startPage; page < startPage + count; page++) {
            faxPageQueue.add(new FaxPageDownloadQueue.FaxPage(faxId, page, lowPriority));
        }
    }

    public static void addToDownloadQueue(FaxPageDownloadQueue.FaxPage page) {
        faxPageQueue.add(page);
    }

    public static void addToDownloadQueue(int faxId, int pageNum, boolean lowPriority) {
        faxPageQueue.add(new FaxPageDownloadQueue.FaxPage(String.valueOf(faxId), pageNum, lowPriority));
    }

    /**
     * Queues a page the user wants to see now (ahead of pages fetched in advance).
     */
    public static void tryingToViewPage(String faxId, int pageNum, boolean lowPriority) {
        faxPageQueue.add(new FaxPageDownloadQueue.FaxPage(faxId, pageNum, lowPriority));
    }

    public static void tryingToViewPage(int faxId, int pageNum, boolean lowPriority) {
        tryingToViewPage(String.valueOf(faxId), pageNum, lowPriority);
    }

    public static void setAllPendingFaxPagesPriorityToLow(boolean lowPriority) {
        faxPageQueue.setAllPriority(lowPriority);
    }

    public static boolean canDownloadFaxPage() {
        return faxPageQueue.getInProgressCount() < MAX_CONCURRENT_PAGE_DOWNLOADS && faxPageQueue.getQueuedCount() > 0;
    }

    /**
     * The next page to download, now marked as in progress; null when nothing is queued or too
     * many downloads run.
     */
    public static FaxPageDownloadQueue.FaxPage getFaxToDownload() {
        if (faxPageQueue.getInProgressCount() >= MAX_CONCURRENT_PAGE_DOWNLOADS) {
            return null;
        }
        return faxPageQueue.startNext();
    }

    public static FaxPageDownloadQueue.FaxPage startFaxPageDownload() {
        return getFaxToDownload();
    }

    /**
     * Takes the page off the queue.
     *
     * @return the page, or null when it was not queued
     */
    public static FaxPageDownloadQueue.FaxPage finishedFaxPageDownload(String faxId, int pageNum) {
        return faxPageQueue.finished(faxId, pageNum);
    }

    /**
     * For callers that hold the fax id as a number.
     */
    public static FaxPageDownloadQueue.FaxPage finishedFaxPageDownload(int faxId, int pageNum) {
        return finishedFaxPageDownload(String.valueOf(faxId), pageNum);
    }

    public static boolean isDownloadInProgress(String faxId, int pageNum) {
        return faxPageQueue.isInProgress(faxId, pageNum);
    }

    public static boolean isDownloadInQueue(String faxId, int pageNum) {
        return faxPageQueue.isQueued(faxId, pageNum);
    }

    /**
     * For callers that hold the fax id as a number (this and the int forms below).
     */
    public static boolean isDownloadInProgress(int faxId, int pageNum) {
        return isDownloadInProgress(String.valueOf(faxId), pageNum);
    }

    public static boolean isDownloadInQueue(int faxId, int pageNum) {
        return isDownloadInQueue(String.valueOf(faxId), pageNum);
    }

    public static boolean faxPageAlreadyCached(int pageNum, String faxId) {
        File page = new File(getSaveFaxPageDirectoryPath(faxId) + pageNum + Keys.Constants.PNG_SUFFIX);
        return page.exists() && page.length() > 0;
    }

    public static boolean faxPageAlreadyCached(int pageNum, int faxId) {
        return faxPageAlreadyCached(pageNum, String.valueOf(faxId));
    }

    public static void clearFaxPageQueue() {
        faxPageQueue.clear();
    }

    public static String downloadQueueToString() {
        return faxPageQueue.toString();
    }

    /**
     * Downloads a page image (with the session cookies of the legacy connection) into the fax's
     * page directory.
     */
    public static void startDownload(String url, int faxId, int pageNum) throws IOException {
        String directory = getSaveFaxPageDirectoryPath(String.valueOf(faxId));
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(directory + pageNum + Keys.Constants.PNG_SUFFIX);
        InputStream in = Main.getHttpConnection().getDataSource(url);
        if (in == null) {
            Log.d(LOG_TAG, "no page data at " + url);
            throw new IOException("No page data for fax " + faxId + " page " + pageNum);
        }
        try (InputStream data = in; OutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(data, out);
        } catch (IOException e) {
            FileUtils.deleteQuietly(target);
            throw e;
        }
    }
}
