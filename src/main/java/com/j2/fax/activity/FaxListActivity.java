/*
 * Shared base for list-style screens that routes footer taps, search requests and child-activity
 * result codes, and runs network work on one static background task that survives configuration
 * changes. Calls start through startApiCall or the two download starters, which each build a new
 * BackgroundAsyncTask; doInBackground chooses a request kind from the argument count and a screen
 * code, and onPostExecute passes the ApiCallInfo to finishedBackgroundApiRequest and then to
 * apiRequestPostProcessing. Fax page downloads form a loop: each page result marks its page done
 * in DownloadUtils, takes the next queued page and starts another call, with a retry count carried
 * in the URL. On rotation the task is detached and must be reattached with attachBackgroundTask,
 * or its result is dropped.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.fragment.LoginFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.struct.FaxPageDownloadQueue;
import com.j2.fax.struct.KeyValuePair;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.RateApp;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Subclasses are told apart with instanceof throughout, so navigation and result handling differ
 * for ViewFaxes, SearchFaxes, FileBrowserActivity, SignatureViewerList and FaxViewer.
 */
public abstract class FaxListActivity extends FaxActionBarActivity implements View.OnClickListener {
    
    private static final String LOG_TAG = "FaxListActivity";
    
    /**
     * Compared by identity against the tapped view in onClick; while this is null, the home branch
     * cannot run.
     */
    private FrameLayout footerHomeButtonContainer = null;
    private FrameLayout footerHelpButtonContainer = null;
    
    /**
     * Static, so one task reference is shared by every instance of every subclass; each new call
     * replaces it, so only the latest task is retained, reattached or checked by
     * isBackgroundTaskRunning.
     */
    private static BackgroundAsyncTask bgTask;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only an unfinished task is handed over; detaching clears its activity reference so
        // onPostExecute does not call into the old instance, and the new instance must call
        // attachBackgroundTask to receive the result.
        if (bgTask != null && bgTask.getStatus() != AsyncTask.Status.FINISHED) {
            bgTask.detach();
            return bgTask;
        }
        else {
            return null;
        }
    }
    
    @Override
    public void onClick(View v) {
        // Taps are ignored unless the inherited screen value is positive.
        if(screen > 0) {
            if (footerHomeButtonContainer != null && v == footerHomeButtonContainer) {
                // Screens that may hold unsaved work (a file browser opened from the composer with
                // fax data, or a signature list after a signature was added) go through
                // userTryingToLeaveScreen with the same code instead of finishing directly.
                if(this instanceof FileBrowserActivity && getIntent().getBooleanExtra("newScreenPushedOnFaxComposerWithFaxData", false)) {
                    ((FileBrowserActivity) this).userTryingToLeaveScreen(24);
                } else if(this instanceof SignatureViewerList && ((SignatureViewerList)this).userAddedSignature()) {
                    ((SignatureViewerList) this).userTryingToLeaveScreen(24);
                } else {
                    // Result 24 travels down the stack: each parent FaxListActivity that is not
                    // ViewFaxes also sets 24 and finishes in onActivityResult.
                    setResult(24);
                    finish();
                }
            } else if (footerHelpButtonContainer != null && v == footerHelpButtonContainer) {
                Intent helpIntent = new Intent(this, FaqActivity.class);
                // The signature-added flag is passed on to the FAQ screen if it was set here or
                // was already present on this screen's own intent.
                if((this instanceof SignatureViewerList && ((SignatureViewerList)this).userAddedSignature()) || getIntent().getBooleanExtra("newScreenPushedOnFaxViewerWithSignatureAdded", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("newScreenPushedOnFaxViewerWithSignatureAdded", true);
                    helpIntent.putExtras(bundle);
                }

                GoogleAnalyticsTrackingHelper.sendEvent(this, "Menu", "Android Menu - FAQ", null, 0L);
                GoogleAnalyticsTrackingHelper.trackScreenView(this, "FAQ List");

                Home.startBGTrackingAPICall("FAQ", -1);
                startActivityForResult(helpIntent, 22);
            }
        }

    }

    @Override
    public boolean onSearchRequested() {
        // Always returns false, so the system search UI never opens; ViewFaxes opens SearchFaxes
        // itself, while other screens except SearchFaxes finish with 28 so that the chain unwinds
        // until a root ViewFaxes opens the search in onActivityResult.
        if (Main.isSearchVisible) {
            if (!(this instanceof SearchFaxes)) {

                if(this instanceof ViewFaxes) {
                    GoogleAnalyticsTrackingHelper.trackScreenView(this, "Search Faxes");
                    startActivityForResult(new Intent(this, SearchFaxes.class), 22);
                } else if(this instanceof FileBrowserActivity && getIntent().getBooleanExtra("newScreenPushedOnFaxComposerWithFaxData", false)) {
                    ((FileBrowserActivity) this).userTryingToLeaveScreen(28);
                } else {
                    setResult(28);
                    finish();
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 23 as either request or result code makes this screen finish with 23 too, so it
        // keeps propagating to each parent screen.
        if(resultCode != 23 && requestCode != 23) {
            // Result 39 is handled before the login check, so it propagates even when logged out;
            // when not logged in, every other code is ignored and super is not called.
            if(resultCode == 39) {
                setResult(39);
                finish();
            } else if(Main.isLoggedIn) {

                // Request 52 is the one downloadFax uses, so returning from the fax viewer (or any
                // result 53) counts as a successful user event and may show the rating dialog.
                if(requestCode == 52 || resultCode == 53){ 
                    RateApp.successfulUserEvent(this);
                    if(RateApp.attemptBuildRateDialog(this) && (RateApp.rateDialog != null) && Main.isEfaxBrand()) {
                        RateApp.rateDialog.show();
                    }
                }

                // ViewFaxes is where result 24 stops unwinding.
                if(resultCode == 24 && !(this instanceof ViewFaxes)) {
                    setResult(24);
                    finish();
                } else if(resultCode == 28) {
                    if(this instanceof SearchFaxes) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else if(getParent() == null && this instanceof ViewFaxes) {
                        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Search Faxes");
                        startActivityForResult(new Intent(this, SearchFaxes.class), 22);
                    } else {
                        setResult(28);
                        finish();
                    }
                } else if(resultCode == 27 && (getParent() != null || !(this instanceof ViewFaxes))) {
                    setResult(27);
                    finish();
                } else if(resultCode == 29 && !(this instanceof ViewFaxes)) {
                    setResult(29);
                    finish();  
                }else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            setResult(23);
            finish();
        }

    }

    /**
     * Same as the three-argument form with signing disabled.
     */
    protected void downloadFax(FaxMessage fax, int screen) {
        downloadFax(fax, screen, false);
    }

    protected void downloadFax(FaxMessage fax, int screen, boolean signingEnabled) {
        Bundle b = new Bundle();
        // The id must be numeric or parseInt throws; an id of -23 is tracked as a fake fax rather
        // than a real view.
        int faxId = Integer.parseInt(fax.getId());
        b.putInt("messageId", faxId);
        b.putBoolean("is_signing_enabled", signingEnabled);
        // For the sent folder the recipient is passed as the mailbox.
        if(ViewFaxes.isCurrentFolderSentFolder(this)) {
            b.putString("sendMailbox", fax.getTo());
        }
        b.putString("MessageIds", fax.getId());
        b.putInt("numFaxPages", fax.getNumPages());
        Intent viewFaxIntent = new Intent(this, FaxViewer.class);
        viewFaxIntent.putExtras(b);
        
        // Any open progress dialog is closed before the viewer starts.
        closeProgressDialog();

        GoogleAnalyticsTrackingHelper.trackScreenView(this, faxId == -23 ? "Fake Fax" : "View Fax");
        // Request code 52 is what makes onActivityResult consider the rating prompt when the
        // viewer returns.
        startActivityForResult(viewFaxIntent, 52);
    }

    public boolean attachBackgroundTask() {

        // The retained object is either an Object[] with the task first or the task itself as
        // returned by onRetainCustomNonConfigurationInstance; a null instance fails the instanceof
        // test and takes the else branch, returning false.
        if(getLastCustomNonConfigurationInstance() instanceof Object[]) {
            Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
            if(objs == null) {
                return false;
            }
            bgTask = (BackgroundAsyncTask) objs[0];
        } else {
            Object obj = getLastCustomNonConfigurationInstance();
            if(obj == null) {
                return false;
            }
            bgTask = (BackgroundAsyncTask) obj;    
        }   

        if (bgTask != null) {
            // Reattaching lets onPostExecute reach this instance, and the progress dialog is shown
            // again with the task's stored message.
            bgTask.attach(this);
            showProgressDialog(bgTask.getLoadingMessage());
            return true;
        } else {
            return false;
        }
    }

    public void reshowLoadingDialog() {
        // The dialog is reshown only for a running task with a non-empty message, outside
        // ViewFaxes, and only in the same activity class the task is attached to.
        if(bgTask != null && bgTask.getStatus() == AsyncTask.Status.RUNNING && !("".equals(bgTask.getLoadingMessage())) && !(this instanceof ViewFaxes) && this.getClass() == bgTask.getActivityClass()) {
            showProgressDialog(bgTask.getLoadingMessage());
        }   
    }

    /**
     * Screen code 22 routes doInBackground to startSignatureDownload, with signatureId as the
     * fourth input.
     */
    public void startSignatureStampDownload(String url, String signatureId, String loadingMessage) {
        this.bgTask = new BackgroundAsyncTask(this);
        bgTask.startCall(url, loadingMessage, 22, signatureId);
    }

    /**
     * Screen code 23 routes doInBackground to DownloadUtils.startDownload with faxId and pageNum
     * as the fourth and fifth inputs; a successful run returns 23 as a second element, which
     * reaches finishedBackgroundApiRequest as screenName.
     */
    public void startFaxPageDownload(String url, String loadingMessage, int faxId, int pageNum) {
        this.bgTask = new BackgroundAsyncTask(this);
        bgTask.startCall(url, loadingMessage, 23, faxId, pageNum);
    }

    @Override
    public void startApiCall(Object... params) {
        this.bgTask = new BackgroundAsyncTask(this);
        // Parameters are [url], [url, loadingMessage] or [url, loadingMessage, screen, lists...];
        // only the one-element form starts without a progress dialog.
        String url = (String) params[0];

        if(params.length == 1) {
            bgTask.startCall(url);
        } else if(params.length == 2) {
            showProgressDialog((String) params[1]);
            bgTask.startCall(url, (String) params[1]);
        } else {
            showProgressDialog((String)params[1]);
            int screen = (Integer) params[2];
            switch (screen) {
            case 1:
            case 5:
            case 7:
                bgTask.startCall(url, (String)params[1], screen, (ArrayList) params[3]);
                break;
            case 14:
                // Screen 14 accepts two lists, one list or none, matching the three branches for
                // case 14 in doInBackground.
                if(params.length == 5) {
                    bgTask.startCall(url, (String)params[1], screen, (ArrayList) params[3], (ArrayList) params[4]);
                } else if(params.length == 4){
                    bgTask.startCall(url, (String)params[1], screen, (ArrayList) params[3]);
                } else {
                    bgTask.startCall(url, (String)params[1], screen);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * screenName is -1 unless the task returned a second element, which only the successful page
     * download does.
     */
    public void finishedBackgroundApiRequest(ApiCallInfo apiCallInfo, int screenName) {
        Log.d(LOG_TAG, "API Request: " + apiCallInfo.getUrl());
        Log.d(LOG_TAG, "API Results: "  + apiCallInfo.getResponseString()); 

        switch(screenName){
        case 5:
        case 6: //logic handled in apiRequestPostProcessing
            break;
        default:
            // Besides the screen code, the URL decides what is handled here and what is left to
            // apiRequestPostProcessing, which runs after this switch in every case.
            if(apiCallInfo.getUrl().contains("digitizedSignature/getOvrlys?mc=getOvrlys&")) {
                //nothing to do here
            } 
            else if(apiCallInfo.getUrl().contains("proxy/getFolders") || apiCallInfo.getUrl().contains("digitizedSignature/initAndGetPage?")) {
                //handled by apiRequestPostProcessing
            } 
            else if(apiCallInfo.getUrl().contains("/getThumbnail") && Main.currentActivity instanceof FaxViewer) {
                //handled in this class
                JSONObject apiResults = apiCallInfo.getApiResult();
                if(apiResults != null) {

                    // Message-Id and requestedPage are echoed in the result that doInBackground
                    // builds for page downloads; if the viewer still shows this fax, page 1 is
                    // loaded from the cached PNG path.
                    int retrievedFaxId = apiResults.optInt("Message-Id");
                    if(retrievedFaxId == FaxViewer.getFaxId() && Main.currentActivity instanceof FaxViewer) {
                        ((FaxViewer) Main.currentActivity).loadFax("file://" + DownloadUtils.getSaveFaxPageDirectoryPath(FaxViewer.getFaxId()) + "1.png");
                    }

                    // Marks the page done, then takes the next queued page and starts its call
                    // with an empty loading message, keeping the download chain going.
                    DownloadUtils.finishedFaxPageDownload(retrievedFaxId, apiResults.optInt("requestedPage"));
                    FaxPageDownloadQueue.FaxPage nextDownload = DownloadUtils.startFaxPageDownload();
                    if(nextDownload != null) {
                        startApiCall(Url.getFaxPageWithoutInittingUrl(nextDownload.getFaxId(), nextDownload.getPageNum()), "");
                    }
                }
            } else if(apiCallInfo.getUrl().contains("proxy/searchMail")) {
                closeProgressDialog();
            }
            break;
        }

        apiRequestPostProcessing(apiCallInfo);
    }

    public void sessionRegenerationFailure() {
        closeProgressDialog();
        ToastHelper.toastAlert(getString(R.string.session_timed_out)).show();
    }

    public boolean isBackgroundTaskRunning() {
        return bgTask != null && bgTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
        String apiUrl = apiCallInfo.getUrl();
        // Dispatches on URL substrings; anything not matched here goes to the superclass.
        if(apiUrl.contains("proxy/getFolders")) {
            handleGetFoldersApiResponse(apiCallInfo);
        } 
        else if(apiUrl.contains("digitizedSignature/initAndGetPage?")) {
            JSONObject apiResults = apiCallInfo.getApiResult();
            // Failure path: no result, a return code other than 1, or no result object.
            if(apiResults == null || apiResults.optInt("returnCode") != 1 || !apiResults.has("result")) {
                // The fax id is the text between "imageID=" and the first "&", and pageNum is read
                // from after that "&" up to the next one; for
                // "...?imageID=123&pageNum=2&retryNum=1" this yields 123 and 2. Both parameters
                // need a following "&" or substring throws.
                int faxId = Integer.parseInt(apiUrl.substring(apiUrl.indexOf("imageID=")+8, apiUrl.indexOf("&")));
                String pageNumSubstring = apiUrl.substring(apiUrl.indexOf("&")+1);
                int pageNum = Integer.parseInt(pageNumSubstring.substring(pageNumSubstring.indexOf("pageNum=")+8, pageNumSubstring.indexOf("&")));

                // Removing the failed page from the in-progress set returns its FaxPage, which is
                // then put back on the queue.
                FaxPageDownloadQueue.FaxPage nextDownload = DownloadUtils.finishedFaxPageDownload(faxId, pageNum);

                if(!DownloadUtils.faxPageAlreadyCached(pageNum, faxId)){

                    int retryNum = 0;
                    if(apiUrl.contains("&retryNum=")) {
                        // retryNum is read from everything after "&retryNum=", so it must be the
                        // last parameter.
                        retryNum = Integer.parseInt(apiUrl.substring(apiUrl.indexOf("&retryNum=") + "&retryNum=".length()));
                    }

                    //re-add the failed download to the queue and attempt a new download
                    DownloadUtils.addToDownloadQueue(nextDownload);
                    nextDownload = DownloadUtils.startFaxPageDownload();
                    if(nextDownload != null) {
                        // Retries carry retryNum+1, so counts 0, 1 and 2 retry; at 3 the page just
                        // taken is marked finished and, if DownloadUtils allows, the next queued
                        // page starts fresh without a count.
                        if(retryNum < 3) {
                            startApiCall(Url.getFaxPageWithoutInittingUrl(nextDownload.getFaxId(), nextDownload.getPageNum(), retryNum+1), "");
                        } else { 
                            DownloadUtils.finishedFaxPageDownload(nextDownload.getFaxId(), nextDownload.getPageNum());
                            if(DownloadUtils.canDownloadFaxPage()) {
                                nextDownload = DownloadUtils.startFaxPageDownload();
                                if(nextDownload != null) {
                                    startApiCall(Url.getFaxPageWithoutInittingUrl(nextDownload.getFaxId(), nextDownload.getPageNum()), "");
                                }
                            }
                        }
                        Log.i(LOG_TAG, DownloadUtils.downloadQueueToString());
                    }
                }

            } else if(apiResults != null && apiResults.optInt("returnCode") == 1 && apiResults.has("result")){
                //if initAndGetPage return code is 1, it means no error
                int faxId = Integer.parseInt(apiCallInfo.getUrl().substring(apiUrl.indexOf("imageID=")+8, apiUrl.indexOf("&")));
                // Success path: the page count is cached for the fax and page 1 is marked
                // downloaded before the next queued page starts.
                int totalNumPages = apiResults.optJSONObject("result").optInt("pageCount");

                CacheController.getFaxMessageCache().addFaxMessageInfo(faxId, totalNumPages);
                DownloadUtils.finishedFaxPageDownload(faxId, 1);
                FaxPageDownloadQueue.FaxPage nextDownload = DownloadUtils.startFaxPageDownload();
                if(nextDownload != null) {
                    startApiCall(Url.getFaxPageWithoutInittingUrl(nextDownload.getFaxId(), nextDownload.getPageNum()), "");
                }
                Log.i(LOG_TAG, DownloadUtils.downloadQueueToString());
                // If the response names a requested page and the viewer is on that page of this
                // fax, the page is reloaded from the cache; otherwise the returned URL starts the
                // real page download.
                if(apiResults.has("requestedPage")) {
                    int requestedPage = apiResults.optInt("requestedPage");
                    if(Main.currentActivity instanceof FaxViewer && faxId == FaxViewer.getFaxId() && FaxViewer.getCurrentPageNum() == requestedPage) {
                        ((FaxViewer)Main.currentActivity).loadCachedFaxPage(requestedPage, true);
                    }
                } else {
                    try {
                        String downloadUrl = apiResults.getJSONObject("result").optString("url");
                        if(!"".equals(downloadUrl)) {
                            Main.successfulApiRequest();
                            int requestedPage = apiResults.getJSONObject("result").optInt("pageNum");
                            String loadingMessage = apiCallInfo.getLoadingMessage();
                            // A missing or non-positive pageNum is treated as page 1.
                            if(requestedPage <= 0) {
                                requestedPage = 1;
                            }
                            startFaxPageDownload(downloadUrl, loadingMessage, faxId, requestedPage);
                        }
                    } catch (Exception e) {
                        // A missing result object or other failure here is only logged.
                        e.printStackTrace();
                    }
                }
            }
        } else if(apiUrl.contains("/getThumbnail")) {
            JSONObject apiResults = apiCallInfo.getApiResult();
            if(apiResults != null) {
                // A getThumbnail result with a return code other than 1 restarts the page download
                // with the same URL and fax id, defaulting the page to 1.
                if(apiResults.optInt("returnCode") != 1) {
                    startFaxPageDownload(apiCallInfo.getUrl(), "", apiResults.optInt("Message-Id"), apiResults.optInt("requestedPage") > 0 ? apiResults.optInt("requestedPage") : 1);
                }
            }
        } 
        else {
            super.apiRequestPostProcessing(apiCallInfo);
        }
    }

    /**
     * Static nested class so the task holds no implicit reference to an activity; the reference it
     * holds is swapped through attach and detach.
     */
    static class BackgroundAsyncTask extends AsyncTask<Object, Void, Object[]> {

        FaxListActivity activity = null;
        /**
         * Written in doInBackground from the inputs, so it stays empty until the task gets past
         * the session check.
         */
        String loadingMessage = "";

        public BackgroundAsyncTask(FaxListActivity activity) {
            attach(activity);
        }

        public void startCall(Object... params) {
            // From Honeycomb on, the thread-pool executor lets several tasks run in parallel
            // instead of one after another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }

        @Override
        protected Object[] doInBackground(Object... inputs) {
            String url = (String)inputs[0];

            //if the session is timed out, try to reestablish it
            if (!Main.isProvisioning && Main.apiCallRequiresLoggedInStatus(url) && Main.isSessionTimeoutExpired()) {
                // if our login cookies expired, log back in

                Log.d(LOG_TAG, "The session timeout expired.  Trying to re-log in...");
                Main.getHttpConnection().clearCookies();
                String loginUrl = LoginFragment.getCachedLoginUrl(Main.currentActivity.getBaseContext());
                JSONObject loginResponse = Main.getHttpConnection().doApiCall(loginUrl);
                if (!Main.getHttpConnection().callSucceeded(loginResponse)) {
                    loginResponse = Main.getHttpConnection().doApiCall(loginUrl);
                    if (!Main.getHttpConnection().callSucceeded(loginResponse)) {
                        // out of luck...couldn't re-log in
                        return new Object[] {new KeyValuePair("loginFailure", "true")};
                    } 
                } 
            }

            Log.d(LOG_TAG, "Starting api call to url: " + url);

            // With two inputs, activating a free signup and releasing a reserved number are sent
            // as PUT with a JSON body; any other URL is a plain doApiCall.
            if (inputs.length == 2) {
                loadingMessage = (String) inputs[1];
                if (url.contains("/signup/v1/signup/free_accounts/")) {
                    // activating a free signup is sent as a PUT
                    JSONObject jsonObj = Url.buildActivateFreeSignupParams(url.substring(url.lastIndexOf("/", url.length())));
                    return new Object[] {
                            new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().doApiRequestWithJsonParams(
                                    HttpConnection.HttpMethod.PUT, url, jsonObj, false)),
                    };
                } else if (url.contains("/signup/v1/inventory/free/phone_numbers/")) {

                    JSONObject jsonObj = Url.buildReleaseReservedNumberParams();
                    return new Object[] {
                            new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().doApiRequestWithJsonParams(
                                    HttpConnection.HttpMethod.PUT, url, jsonObj, false)),
                    };                    
                } else {
                    return new Object[] {
                            new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().doApiCall(url)),
                    };
                }

            } else if (inputs.length > 2) {
                loadingMessage = (String)inputs[1];
                int screenName = (Integer)inputs[2];

                // Screen codes mirror startApiCall: 1, 5 and 7 send one list as the second
                // argument with an empty first list.
                switch(screenName) {
                case 1:
                case 5:
                case 7:
                    return new Object[] {
                            new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().
                                    doApiPostWithFaxPages(url, new ArrayList<>(), (ArrayList) inputs[3])),
                    };
                case 14:
                    if(inputs.length == 5) {
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().
                                        doApiPostWithFaxPages(url, (ArrayList) inputs[3], (ArrayList) inputs[4])),
                        };  
                    } else if (inputs.length == 4) {
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().
                                        doApiPostWithFaxPages(url, new ArrayList<>(), (ArrayList) inputs[3])),
                        }; 
                    } else {
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().doApiCall(url)),
                        }; 
                    }
                // The signature download returns a synthetic success result with return code 1, or
                // an empty JSON object if it throws.
                case 22:
                    try {
                        Main.getHttpConnection().startSignatureDownload(url, (String)inputs[3]);
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, new JSONObject("{\"apiResult\":{\"returnCode\":1}}")),
                        }; 
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, new JSONObject()),
                        }; 
                    }
                // "&keep_unread=1" is appended to the URL; success returns screenName as a second
                // element, while failure returns return code -42 with no second element, so
                // finishedBackgroundApiRequest sees -1.
                case 23:
                    try {
                        DownloadUtils.startDownload(url + "&keep_unread=1", (Integer) inputs[3], (Integer) inputs[4]);
                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, new JSONObject("{\"apiResult\":{\"returnCode\":1,\"Message-Id\":"+(inputs[3]) + ",\"requestedPage\":" + (inputs[4])+"}}")),
                                screenName,
                        }; 
                    } catch (Exception e) {
                        e.printStackTrace();

                        return new Object[] {
                                new ApiCallInfo(url, loadingMessage, "{\"apiResult\":{\"returnCode\":-42,\"Message-Id\":"+(inputs[3]) + ",\"requestedPage\":" + (inputs[4])+"}}")
                        };
                    }

                // Unknown screen codes, like a single input, fall through to the plain doApiCall
                // below.
                default:
                    break;
                }
            } 

            return new Object[] {
                    new ApiCallInfo(url, loadingMessage, Main.getHttpConnection().doApiCall(url)),
            }; 
        }

        @Override
        protected void onPostExecute(Object[] objs) {

            // A detached task has no activity, so its result is discarded.
            if (activity != null) {
                if ((objs[0] instanceof KeyValuePair) && ((KeyValuePair)objs[0]).getKey().equals("loginFailure")) {
                    activity.sessionRegenerationFailure();
                }
                else {
                    // Only a result with a second element carries a screen code; all others report
                    // -1.
                    int i = objs.length > 1 ? (Integer)objs[1] : -1;
                    activity.finishedBackgroundApiRequest((ApiCallInfo)objs[0], i);
                }
            }
        }

        void detach() {
            activity = null;
        }

        void attach(FaxListActivity activity) {
            this.activity = activity;
        }

        public String getLoadingMessage() {
            return loadingMessage;
        }

        /**
         * Used by reshowLoadingDialog to compare with the current screen's class; it reads the
         * attached activity, so the task must be attached.
         */
        public Class getActivityClass() {
            return activity.getClass();
        }

    }
}
