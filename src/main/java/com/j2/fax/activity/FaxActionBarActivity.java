package com.j2.fax.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.fragment.LoginFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMyAccount;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.Folder;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.Keys;
import com.j2.fax.util.MenuUtils;
import com.j2.fax.view.NavDrawer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Base of every screen. It keeps Main.currentActivity and the static actionBar pointing at the
 * screen in front, owns the one progress dialog, runs legacy API calls on a background task and
 * holds the navigation helpers the dialogs and fragments call statically.
 */
public class FaxActionBarActivity extends AppCompatActivity {

    private static final String LOG_TAG = "FaxActionBarActivity";

    /**
     * Action bar of the screen in front (NavDrawer sets its title).
     */
    public static ActionBar actionBar;

    private static ProgressDialog progressDialog;

    /**
     * Static, so a call started before a configuration change reaches the recreated screen.
     */
    private static BackgroundAsyncTask bgTask;

    /**
     * One of Keys.ScreenNames.
     */
    protected int screen = 0;

    protected NavDrawer navDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.currentActivity = this;
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Main.currentActivity = this;
        actionBar = getSupportActionBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only an unfinished task is retained; detaching keeps the old screen from its result.
        if (bgTask != null && bgTask.getStatus() != AsyncTask.Status.FINISHED) {
            bgTask.detach();
            return bgTask;
        }
        return null;
    }

    /**
     * Every screen gets the shared menu with all items hidden; a screen or its fragment shows the
     * items it uses.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.Add_Contact) {
            // Without extras the contact screen adds; the list reloads on request 41, result 1.
            startActivityForResult(new Intent(this, ContactUpdateEfaxActivity.class), 41);
            return true;
        } else if (item.getItemId() == R.id.Reload && this instanceof ContactListActivity) {
            ContactListActivity contacts = (ContactListActivity) this;
            if (contacts.isViewingEfaxContacts()) {
                contacts.forceReloadEfaxContacts();
            } else {
                contacts.clear();
            }
            return true;
        } else if (item.getItemId() == R.id.Edit_Contact && this instanceof ContactDetails) {
            ((ContactDetails) this).handleEditContact();
            return true;
        } else if (item.getItemId() == R.id.Delete_Contact && this instanceof ContactDetails) {
            ((ContactDetails) this).handleDeleteContact();
            return true;
        } else if (item.getItemId() == R.id.Reload && this instanceof SignatureViewerList) {
            ((SignatureViewerList) this).forceReloadSignatures(false);
            return true;
        } else if (item.getItemId() == R.id.Create_Signature) {
            // the signature list reloads on request 46, result 1
            Home.startCreateSignature(this);
            return true;
        } else if (item.getItemId() == R.id.Reload && this instanceof ViewFaxes) {
            ((ViewFaxes) this).forceGetMessages();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks whether to leave with unsaved signatures (the fax viewers). Yes closes the screen,
     * with the result code and data when the code is positive.
     */
    public void userTryingToLeaveScreen(String message, final int requestedResultCode, final Intent data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_alert_holo_light)
                .setTitle(R.string.popup_exit_without_saving_alert_title)
                .setMessage(message)
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (requestedResultCode > 0) {
                        setResult(requestedResultCode, data);
                    }
                    finish();
                });
        if (!isFinishing()) {
            builder.show();
        }
    }

    // ---------------------------------------------------------------- contextual action bar (older screens)

    private ActionMode contextualActionMode;

    /**
     * Shows the contextual action bar of the selected signature, or closes it.
     */
    public void enableContextualActionMode(boolean enabled) {
        enableContextualActionMode(enabled, -1);
    }

    /**
     * Shows the contextual action bar, titled with the number of checked faxes when one is given
     * (the fax list's edit mode), or closes it.
     */
    public void enableContextualActionMode(boolean enabled, int numChecked) {
        if (enabled && contextualActionMode == null) {
            contextualActionMode = startSupportActionMode(contextualActionModeCallback);
        }
        if (enabled && contextualActionMode != null && numChecked >= 0) {
            contextualActionMode.setTitle(getString(R.string.edit_mode_num_selected, numChecked));
        } else if (!enabled && contextualActionMode != null) {
            // Cleared first, so finishing it here is not taken for the user closing it.
            ActionMode mode = contextualActionMode;
            contextualActionMode = null;
            mode.finish();
        }
    }

    private final ActionMode.Callback contextualActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (FaxActionBarActivity.this instanceof ViewFaxes) {
                // the older list has no read flags and no select all
                mode.getMenuInflater().inflate(R.menu.view_faxes_edit, menu);
                menu.findItem(R.id.move).setVisible(((ViewFaxes) FaxActionBarActivity.this).isMoveValidForFolder());
                menu.findItem(R.id.mark_as_read).setVisible(false);
                menu.findItem(R.id.mark_as_unread).setVisible(false);
                menu.findItem(R.id.select_all).setVisible(false);
            } else {
                mode.getMenuInflater().inflate(R.menu.signature_options, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Remove deletes the selected signature (after the screen's confirmation); the list's
         * items act on the checked faxes.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (FaxActionBarActivity.this instanceof SignatureViewerList) {
                ((SignatureViewerList) FaxActionBarActivity.this).deleteSignaturePopup();
            } else if (FaxActionBarActivity.this instanceof FaxViewer) {
                ((FaxViewer) FaxActionBarActivity.this).removeSelectedSignature();
            } else if (FaxActionBarActivity.this instanceof ViewFaxes) {
                ViewFaxes viewFaxes = (ViewFaxes) FaxActionBarActivity.this;
                if (item.getItemId() == R.id.delete) {
                    viewFaxes.deleteFaxes();
                } else if (item.getItemId() == R.id.move) {
                    viewFaxes.showMoveFoldersPopup();
                } else if (item.getItemId() == R.id.forward) {
                    viewFaxes.showForwardFaxesPopup();
                } else if (item.getItemId() == R.id.tag) {
                    viewFaxes.showTagFaxesPopup();
                }
            }
            return true;
        }

        /**
         * Closed by the user (done or Back): the selection ends.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (contextualActionMode != null) {
                contextualActionMode = null;
                if (FaxActionBarActivity.this instanceof SignatureViewerList) {
                    ((SignatureViewerList) FaxActionBarActivity.this).deselectSignature();
                } else if (FaxActionBarActivity.this instanceof FaxViewer) {
                    ((FaxViewer) FaxActionBarActivity.this).deselectSignature();
                } else if (FaxActionBarActivity.this instanceof ViewFaxes) {
                    ((ViewFaxes) FaxActionBarActivity.this).setEditMode(false);
                }
            }
        }
    };

    /**
     * Remembers which screen this is (Keys.ScreenNames) and reports it as a screen view.
     */
    public void setScreenName(int screen) {
        this.screen = screen;
        String screenName = MenuUtils.getScreenName(screen);
        if (screenName != null) {
            GoogleAnalyticsTrackingHelper.trackScreenView(this, screenName);
        }
    }

    /**
     * Shows the title in the action bar with the up arrow.
     */
    public void setTitleAndHomeIconEnabled(String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Puts the navigation drawer on the screen's drawer_layout, with the toolbar's toggle. A
     * screen whose layout has no drawer_layout (older screens on a shared layout) gets none.
     */
    public void initNavDrawer() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        navDrawer = new NavDrawer(drawerLayout, toolbar, this);
    }

    public NavDrawer getNavDrawer() {
        return navDrawer;
    }

    // ---------------------------------------------------------------- action bar tabs

    public void addTab(int titleResId, ActionBar.TabListener listener) {
        ActionBar bar = getSupportActionBar();
        // Unselected: the screen selects its tab itself once tab mode is on.
        bar.addTab(bar.newTab().setText(titleResId).setTabListener(listener), false);
    }

    public void enableTabNavigationMode() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    public void removeTab(int position) {
        getSupportActionBar().removeTabAt(position);
        if (getSupportActionBar().getTabCount() == 0) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    public void selectTab(int position) {
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    public int getTabCount() {
        return getSupportActionBar() == null ? 0 : getSupportActionBar().getTabCount();
    }

    public ActionBar.Tab getCurrentTab() {
        return getSupportActionBar().getSelectedTab();
    }

    // ---------------------------------------------------------------- progress dialog

    public static void showProgressDialog(final String message) {
        final Activity activity = Main.currentActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnMainThread(() -> {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    public static void closeProgressDialog() {
        runOnMainThread(FaxActionBarActivity::dismissProgressDialog);
    }

    private static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The window of a destroyed screen is already gone.
                Log.d(LOG_TAG, "progress dialog already detached");
            }
            progressDialog = null;
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Common end of a failed Rx call: closes the progress dialog and tells the user why. A session
     * that the server refused (401/403) logs the user out. Also called with null for an empty
     * server answer.
     */
    public static void apiRequestExceptionHandle(final Throwable throwable) {
        Log.e(LOG_TAG, "apiRequestExceptionHandle: " + throwable);
        runOnMainThread(() -> {
            dismissProgressDialog();
            if (throwable instanceof HttpException
                    && (((HttpException) throwable).code() == 401 || ((HttpException) throwable).code() == 403)) {
                logout(Main.currentActivity);
            } else if (throwable instanceof IOException) {
                ToastHelper.toastAlert(R.string.toast_nonetwork).show();
            } else {
                ToastHelper.toastAlert(R.string.toast_servererror).show();
            }
        });
    }

    // ---------------------------------------------------------------- navigation

    /**
     * The inbox list is the home screen. Main starts it for a result so that leaving it ends the
     * app; other screens bring the existing one to the front.
     */
    public static void openHomeScreen(Activity activity) {
        Intent intent = new Intent(activity, ViewFaxesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A file shared with the app (file_uri_string, or the stream of a share Main was started
        // with) goes on to the home screen, which opens the composer with it; it is handed on once.
        Intent source = activity.getIntent();
        // so does a file or content URI Main was started to view, as startStartupActivity takes it
        if (source != null && Intent.ACTION_VIEW.equals(source.getAction()) && source.getData() != null
                && ("file".equals(source.getScheme()) || "content".equals(source.getScheme()))) {
            source.putExtra("file_uri_string", source.getDataString());
        }
        if (source != null && (source.hasExtra("file_uri_string")
                || (Intent.ACTION_SEND.equals(source.getAction()) && source.hasExtra(Intent.EXTRA_STREAM)))) {
            intent.putExtra(Intent.EXTRA_TEXT, source.getStringExtra(Intent.EXTRA_TEXT));
            intent.putExtra("file_uri_string", source.hasExtra("file_uri_string")
                    ? source.getStringExtra("file_uri_string") : String.valueOf(source.getExtras().get(Intent.EXTRA_STREAM)));
            source.removeExtra("file_uri_string");
            source.setAction(null);
        }
        if (activity instanceof Main) {
            activity.startActivityForResult(intent, Keys.ScreenReturnValues.EXIT_PROGRAM);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Clears the session and all cached account data, then shows the login screen on a new task.
     */
    public static void logout(Activity activity) {
        if (activity == null) {
            return;
        }
        dismissProgressDialog();
        Main.mainLogout(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(Keys.Constants.USER_LOGGED_OUT, "true");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void sendFax(Activity activity) {
        showFaxComposerScreen(activity);
    }

    public static void showFaxComposerScreen(Activity activity) {
        Intent intent = new Intent(activity, FaxComposerActivity.class);
        activity.startActivityForResult(intent, Keys.ScreenReturnValues.FORCE_HANDLER);
    }

    public static void startFaq(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FaqActivity.class), Keys.ScreenReturnValues.FORCE_HANDLER);
    }

    /**
     * The e-mail is entered on the free signup screen; an existing one is brought back.
     */
    public static void startChangeEmail(Activity activity) {
        if (!(activity instanceof SignupFreeActivity)) {
            Intent intent = new Intent(activity, SignupFreeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    public static void startChangeNumber(Activity activity) {
        activity.startActivityForResult(new Intent(activity, NumberChooser.class),
                Keys.ScreenReturnValues.SELECT_FAX_NUMBER);
    }

    /**
     * Opens the user's mail app with the support address.
     */
    public static void emailSupport(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", activity.getString(R.string.status_dialog_support_email), null));
        try {
            activity.startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException e) {
            ToastHelper.toastAlert(R.string.toast_error).show();
        }
    }

    /**
     * Shows the customer agreement in the in-app browser.
     */
    public static void showCustomerAgreement() {
        Activity activity = Main.currentActivity;
        Intent intent = new Intent(activity, WebViewContainer.class);
        intent.putExtra("url", activity.getString(R.string.customer_agreement_url));
        intent.putExtra("pageTitle", activity.getString(R.string.customer_agreement_title));
        activity.startActivity(intent);
    }

    /**
     * Shows the privacy policy in the in-app browser.
     */
    public void showPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewContainer.class);
        intent.putExtra("url", getString(R.string.privacy_policy_url));
        intent.putExtra("pageTitle", getString(R.string.privacy_policy_title));
        startActivity(intent);
    }

    /**
     * A free account is activated by a push message. When none has come within
     * Keys.Constants.PUSH_TIMEOUT, the signup stops waiting and the user is sent to the
     * activation link in the email.
     */
    public void startPushTimeoutTimer() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (Main.isProvisioning) {
                Main.isProvisioning = false;
                ToastHelper.toastAlert(getString(R.string.toast_activate_free_signup_try_from_email)
                        .replace("%CS_NUMBER%", Main.getDefaultCsNumber()), true).show();
            }
        }, Keys.Constants.PUSH_TIMEOUT);
    }

    /**
     * Marks whether the intro screen is due on the next inbox visit (read by Main.isShowIntroScreen).
     */
    public static void showIntroScreen(boolean show) {
        LoginFragment.getLoginPreferences().edit().putBoolean(Keys.Preferences.IS_INTRO_SHOWED, !show).apply();
    }

    /**
     * Sends the user's marketing e-mail choice for the logged-in account.
     */
    public static void allowMarketingEmails(final boolean allow) {
        String user = LoginFragment.getLoginPreferences().getString("user", "");
        String pass = LoginFragment.getLoginPreferences().getString("pass", "");
        Integer enabled = allow ? 1 : 0;
        (Main.isEfaxBrand()
                ? Main.getMyAccountInterface().setAllowMarketingEmailsForEfax(user, pass, enabled)
                : Main.getMyAccountInterface().setAllowMarketingEmails(user, pass, enabled))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Object response) {
                        Log.d(LOG_TAG, "marketing e-mails allowed: " + allow);
                    }
                });
    }

    // ---------------------------------------------------------------- legacy API calls

    /**
     * Starts a legacy API call on the background task. params: (url), (url, loadingMessage) or
     * (url, loadingMessage, screen, ...) where the extras are a JSONObject (JSON POST) or one or
     * two lists (pages and name/value pairs, multipart POST). A message shows the progress dialog.
     */
    public void startApiCall(Object... params) {
        bgTask = new BackgroundAsyncTask(this);
        if (params.length > 1 && !"".equals(params[1])) {
            showProgressDialog((String) params[1]);
        }
        bgTask.startCall(params);
    }

    /**
     * Downloads a fax page image (saved as <page>.png of the fax) on the background task; the
     * screen gets a page answer (apiResult returnCode, Message-Id, requestedPage).
     */
    public void startFaxPageDownload(String url, String loadingMessage, int faxId, int pageNum) {
        startApiCall(url, loadingMessage, 23, faxId, pageNum);
    }

    /**
     * Writes the PDF of pages startPage..endPage of the older viewer's fax off the main thread
     * (createPDF waits for pages still downloading); the screen then gets the finished print
     * request (Url.getFaxDownloadUrl) in apiRequestPostProcessing.
     */
    public void startCreatePDFProcessing(final String title, final int faxId, final int totalPages, final int startPage, final int endPage) {
        new Thread(() -> {
            FaxViewer.createPDF(title, faxId, totalPages, startPage, endPage);
            runOnUiThread(() -> apiRequestPostProcessing(new ApiCallInfo(Url.getFaxDownloadUrl(String.valueOf(faxId)), "", (JSONObject) null)));
        }).start();
    }

    /**
     * Reattaches a call that was running before a configuration change.
     */
    public boolean attachBackgroundTask() {
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof Object[]) {
            retained = ((Object[]) retained)[0];
        }
        if (retained instanceof BackgroundAsyncTask) {
            bgTask = (BackgroundAsyncTask) retained;
            bgTask.attach(this);
            if (!"".equals(bgTask.getLoadingMessage())) {
                showProgressDialog(bgTask.getLoadingMessage());
            }
            return true;
        }
        return false;
    }

    public void finishedBackgroundApiRequest(ApiCallInfo apiCallInfo, int screenName) {
        Log.d(LOG_TAG, "API Request: " + apiCallInfo.getUrl());
        apiRequestPostProcessing(apiCallInfo);
    }

    /**
     * Default handling of a finished legacy call: folder lists are cached, an expired session
     * logs out, anything else just closes the progress dialog.
     */
    public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
        closeProgressDialog();
        if (apiCallInfo.getUrl() != null && apiCallInfo.getUrl().contains("proxy/getFolders")) {
            handleGetFoldersApiResponse(apiCallInfo);
        } else if (apiCallInfo.getUrl() != null && apiCallInfo.getUrl().contains("/signup/v1/signup/free_accounts/")) {
            handleActivateFreeSignupResponse(apiCallInfo.getJsonResponse());
        } else if (Main.isLogoutNecessary(apiCallInfo.getJsonResponse())) {
            logout(this);
        }
    }

    /**
     * The free account of a signup is ready: the signup push names its encrypted order number, and
     * the activation link in the e-mail ends with it. The account is activated, then logged in.
     */
    public void receivedSignupPush(String encryptedOrderNumber) {
        startApiCall(Url.getActivateSignupUrl(encryptedOrderNumber), getString(R.string.api_activate_free_signup));
    }

    /**
     * The activation answers the new account's number and PIN: they are remembered and logged in.
     * Without them the user is sent to the link in the e-mail.
     */
    private void handleActivateFreeSignupResponse(JSONObject response) {
        Main.isProvisioning = false;
        String number = response == null ? "" : response.optString(Keys.Http.ActivateFreeSignup.Response.PHONE_NUMBER);
        String pin = response == null ? "" : response.optString(Keys.Http.ActivateFreeSignup.Response.PIN);
        if (number.isEmpty() || pin.isEmpty()) {
            ToastHelper.toastAlert(getString(R.string.toast_activate_free_signup_try_from_email)
                    .replace("%CS_NUMBER%", Main.getDefaultCsNumber()), true).show();
            return;
        }
        LoginFragment.rememberLogin(number, pin);
        AutoLogin(number, pin);
    }

    /**
     * Logs in as the given account (a new or upgraded one) so the session and the account details
     * are its own. A screen that is still showing then moves on to the inbox.
     */
    public void AutoLogin(String did, String password) {
        FetchMyAccount.login(this, did, password, "true")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    Main.getHttpConnection().extractServiceKeys();
                    if (response != null && "1".equals(response.getResult())) {
                        Main.successfulApiRequest();
                        return Main.getMyAccountInterface().getAccountInfo()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                    apiRequestExceptionHandle(null);
                    return Observable.<GetAccountInfoResponse>empty();
                })
                .subscribe(new Subscriber<GetAccountInfoResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GetAccountInfoResponse getAccountInfoResponse) {
                        LoginFragment.rxParseGetAccountInfoResponse(getAccountInfoResponse, false);
                        if (!isFinishing()) {
                            openHomeScreen(FaxActionBarActivity.this);
                        }
                    }
                });
    }

    public void sessionRegenerationFailure() {
        closeProgressDialog();
        ToastHelper.toastAlert(getString(R.string.session_timed_out)).show();
        logout(this);
    }

    public void handleGetFoldersApiResponse(ApiCallInfo apiCallInfo) {
        handleGetFoldersApiResponse(apiCallInfo.getJsonResponse(), apiCallInfo.getUrl());
    }

    /**
     * Rebuilds the cached folder list from a getFolders response (apiUrl: its request, "" for a
     * canned one); the local trash folder follows the server folders. The older fax list is told
     * whether the folders loaded.
     */
    public void handleGetFoldersApiResponse(JSONObject data, String apiUrl) {
        Main.bgGetFoldersApiInProgress = false;
        Log.d(LOG_TAG, "folders from " + apiUrl);
        boolean loaded = data != null && !Main.getHttpConnection().isEfaxErrorResponse(data) && readFolders(data);
        if (this instanceof ViewFaxes) {
            ((ViewFaxes) this).handleFoldersLoadedInBG(loaded ? 1 : -1);
        }
    }

    /**
     * Empties the cached folder list.
     */
    public void clearFoldersList() {
        CacheController.getFolderListCache().clearFolderList();
    }

    private boolean readFolders(JSONObject data) {
        try {
            JSONArray foldersJsonArr = data.getJSONArray("result");
            CacheController.getFolderListCache().clearFolderList();
            for (int i = 0; i < foldersJsonArr.length(); i++) {
                Main.getHttpConnection().addToFolderArr(foldersJsonArr.getJSONObject(i));
            }
            CacheController.getFolderListCache().addToFolderList(new Folder(getString(R.string.trash_folder), 0, ""));
            CacheController.saveCachedData(CacheController.FOLDER_LIST_CACHE);
            return true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse folders response", e);
            return false;
        }
    }

    /**
     * Runs one legacy request through Main's HttpConnection and hands the result to the attached
     * screen on the main thread.
     */
    static class BackgroundAsyncTask extends AsyncTask<Object, Void, Object[]> {

        private FaxActionBarActivity activity;
        private String loadingMessage = "";

        BackgroundAsyncTask(FaxActionBarActivity activity) {
            attach(activity);
        }

        void startCall(Object... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected Object[] doInBackground(Object... inputs) {
            String url = (String) inputs[0];
            if (inputs.length > 1) {
                loadingMessage = (String) inputs[1];
            }
            HttpConnection http = Main.getHttpConnection();

            // An expired session is re-established with the cached login first.
            if (!Main.isProvisioning && Main.isSessionTimeoutExpired()
                    && !url.contains("mobile/login")) {
                String loginUrl = LoginFragment.getCachedLoginUrl(Main.currentActivity.getBaseContext());
                if (!"".equals(loginUrl)) {
                    http.clearCookies();
                    http = Main.getHttpConnection();
                    if (!http.callSucceeded(http.doApiCall(loginUrl))
                            && !http.callSucceeded(http.doApiCall(loginUrl))) {
                        return new Object[]{null};
                    }
                }
            }

            int screenName = inputs.length > 2 ? (Integer) inputs[2] : -1;
            JSONObject json;
            if (inputs.length > 3 && inputs[3] instanceof JSONObject) {
                json = http.doApiRequest(HttpConnection.HttpMethod.POST, url, (JSONObject) inputs[3], false);
            } else if (inputs.length > 4 && inputs[3] instanceof ArrayList) {
                json = http.doApiPostWithFaxPages(url, (ArrayList) inputs[3], (ArrayList) inputs[4]);
            } else if (inputs.length > 3 && inputs[3] instanceof ArrayList) {
                json = http.doApiPostWithFaxPages(url, new ArrayList<>(), (ArrayList) inputs[3]);
            } else if (screenName == 23) {
                json = downloadFaxPage(url, (Integer) inputs[3], (Integer) inputs[4]);
            } else if (url.contains("/signup/v1/signup/free_accounts/")) {
                // activating a free signup is sent as a PUT
                json = http.doApiRequest(HttpConnection.HttpMethod.PUT, url,
                        Url.buildActivateFreeSignupParams(url.substring(url.lastIndexOf('/') + 1)), false);
            } else {
                json = http.doApiCall(url);
            }
            return new Object[]{new ApiCallInfo(url, loadingMessage, json), screenName};
        }

        /**
         * Saves the page image; the answer is returnCode 1, or -42 when the download failed.
         */
        private static JSONObject downloadFaxPage(String url, int faxId, int pageNum) {
            int returnCode = 1;
            try {
                DownloadUtils.startDownload(url + "&keep_unread=1", faxId, pageNum);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Fax page download failed", e);
                returnCode = -42;
            }
            try {
                return new JSONObject().put("apiResult", new JSONObject().put("returnCode", returnCode)
                        .put("Message-Id", faxId).put("requestedPage", pageNum));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // A detached task drops its result.
            if (activity == null) {
                return;
            }
            if (result[0] == null) {
                activity.sessionRegenerationFailure();
            } else {
                activity.finishedBackgroundApiRequest((ApiCallInfo) result[0], (Integer) result[1]);
            }
        }

        void detach() {
            activity = null;
        }

        void attach(FaxActionBarActivity activity) {
            this.activity = activity;
        }

        String getLoadingMessage() {
            return loadingMessage;
        }
    }
}
