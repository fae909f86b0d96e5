/*
 * Shows one fax as a swipeable pager with one web view per page, each loading a locally cached
 * PNG, and lets the user sign, annotate, rotate, share as PDF, forward, tag, move, delete and mark
 * the fax read or unread. setupViews reads the intent extras, then initFax asks the server for the
 * page count. Pages are then fetched by a self-repeating chain, triggerFaxImageDownloadingQueue to
 * initAndGetFaxPage1 to startFaxPageDownload, which writes each PNG, refreshes its view and calls
 * the trigger again until the DownloadUtils queue is empty. The static faxId, currentPageNum and
 * totalNumPages are shared with the static PDF and path helpers and with the pager adapter. After
 * each page leaves the queue, pageReadyForSharing is notified so a createPDF thread waiting on it
 * can go on.
 */
package com.j2.fax.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.FaxViewerActivity;
import com.j2.fax.activity.FileBrowserActivity;
import com.j2.fax.activity.Folders;
import com.j2.fax.activity.PrintDialogActivity;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.activity.SignatureListActivity;
import com.j2.fax.activity.TagListActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dbcache.FoldersEntity;
import com.j2.fax.dialog.AnnotationPopup;
import com.j2.fax.dialog.DeleteConfirmPopup;
import com.j2.fax.dialog.SelectPagePopup;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.InitAndGetPageResponse;
import com.j2.fax.rest.models.response.InitPageResponse;
import com.j2.fax.rest.models.response.getMessageBodyResponse;
import com.j2.fax.sign.DragScaleController;
import com.j2.fax.sign.DragScaleLayout;
import com.j2.fax.sign.FragFaxPager;
import com.j2.fax.sign.ScaleView;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxPageDownloadQueue;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;
import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FaxViewerFragment extends Fragment implements View.OnClickListener {
    private FaxPageChangeListener mFaxPageChangeListener;
    private FaxPagerAdapter mFaxPagerAdapter;
    private RelativeLayout overlay;
    private FloatingActionsMenu menuMultipleActions;
    private ImageButton okButton;
    private ImageButton eraseButton;
    private View view;
    private String sendMailbox = "";

    /**
     * Static, so the static helpers such as buildPdfPage, getFaxPath callers and getFaxId see it.
     * Only one viewed fax id exists per process, and a new viewer overwrites it.
     */
    public static String faxId = "";
    private String sharedFilename = "";
    private String read_flag;
    /**
     * Stays -1 until setupViews reads the extras, then is replaced by the server page count in
     * onInitFaxPageResponse, or by 1 in getMessageBody. It drives the adapter count, the offscreen
     * page limit, menu visibility and every page-range check.
     */
    private static int totalNumPages = -1;
    private boolean doneLoading = false;
    /**
     * Set when a save is requested while logged out. It makes the getOvrlys reply in
     * apiRequestPostProcessing save the scale views, and a successful save clears it.
     */
    private boolean initFaxForSavingOnTimeout = false;
    private boolean signingEnabled = false;
    /**
     * Once set by createPDFPages, getThumbnail replies in apiRequestPostProcessing continue the
     * share chain through loadNextPageToShare instead of reloading the current page.
     */
    private boolean createPDFEnabled = false;
    /**
     * Static because createPDF is static. It is read only to log the elapsed time when the
     * printFax reply arrives.
     */
    private static long createPDFStartTime;
    /**
     * While true, pressing back with signatures on the pages asks for confirmation. A successful
     * forward-by-fax with signatures (request 150) clears it.
     */
    private boolean checkIfUserTryingToLeave = true;
    /**
     * One-based page shown in the pager. mFaxPagePosition holds the same page as a zero-based
     * index.
     */
    private static int currentPageNum = 1;
    /**
     * One-based, inclusive share range set by createPDFPages and read by loadNextPageToShare,
     * getFaxDocTitle and the chooser's PageCount extra.
     */
    private int startPage = 0;
    private int endPage = 0;
    private static final String LOG_TAG = "FaxViewerFragment";
    /**
     * Number of pages queued when the fax first opens. With 3 pages, 3 are queued; with 12 pages,
     * 5 are queued.
     */
    private static final int INIT_Downloading = 5;
    /**
     * Holds the move-folder dialog so its item click handler can cancel it. It is set back to null
     * on cancel or on selection.
     */
    private static AlertDialog alertDialog;
    private FragFaxPager mFaxPager;
    private int mFaxPagePosition = 0;
    private Context mContext;
    /**
     * Monitor shared by the download callbacks, which call notify after a page leaves the queue,
     * and createPDF, which waits on it until a page file is ready.
     */
    static Object pageReadyForSharing = new Object();
    /**
     * True when onCreate found saved state. The signature result path uses it to report a failed
     * signing after a recreation.
     */
    private Boolean Recreated = false;
    /**
     * Guards the download chain so that only one chain runs. Page changes and viewPage call the
     * trigger only while this is false.
     */
    private boolean downloadingInProgress = false;

    /**
     * Arguments are stored with setArguments. The viewer itself reads its fax data from the
     * activity intent in setupViews, not from these arguments.
     */
    public static FaxViewerFragment newInstance(Bundle args) {
        FaxViewerFragment fragment = new FaxViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first so a fresh fragment starts with false. onSaveInstanceState writes true, so
        // only a restored fragment reads back true.
        Recreated = false;
        if (savedInstanceState != null) {
            Recreated = savedInstanceState.getBoolean("Recreated");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");

        // Without this call the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.view_fax, container, false);

        ((FaxViewerActivity) getActivity())
                .setTitleAndHomeIconEnabled(getResources().getString(R.string.title_view_fax));

        // Order matters: initViews attaches the adapter and listener first, because setupViews may
        // call initFax, whose reply changes the pager's offscreen limit and loads page 1 into it.
        initViews(view);
        setupViews();
        // Free accounts get no floating sign and text menu; every other account gets it made
        // visible with its two actions wired.
        initFloatingActionButton(!Main.isFree);
        //mark the seen message and update in local
        Main.getDbCacheController().updateMessageSeen(Main.getEfaxNumber(), faxId, "1");

        //track "View Fax"
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "View Fax", null, 0);
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Empties the page queue when the screen stops. Requests already in flight still call
        // back, find an empty queue and end the chain.
        DownloadUtils.clearFaxPageQueue();
        downloadingInProgress = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(LOG_TAG, "onCreateOptionsMenu() called with: menu = [" + menu + "], inflater = [" + inflater + "]");
        //set all menu items to be enabled
        menu.findItem(R.id.Share_Fax).setVisible(true);
        menu.findItem(R.id.Select_Page).setVisible(true);
        menu.findItem(R.id.Fax_Save).setVisible(true);
        menu.findItem(R.id.delete).setVisible(true);
        // The Documents folder, in either spelling and any case, cannot be tagged or moved, so
        // both items are hidden there.
        if (ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase("Document") ||
                ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase("Documents")) {
            menu.findItem(R.id.tag).setVisible(false);
            menu.findItem(R.id.move).setVisible(false);
        } else {
            menu.findItem(R.id.tag).setVisible(true);
            menu.findItem(R.id.move).setVisible(true);
        }
        menu.findItem(R.id.forward).setVisible(true);
        menu.findItem(R.id.Fax_Rotate_Right).setVisible(true);
        menu.findItem(R.id.Fax_Rotate_Left).setVisible(true);
        //hide mark as read/unread menu items if in Sent folder or not eFax
        //hide Mark as read or unread based on the message seen flag
        String seenFlag = Main.getDbCacheController().getMessageSeen(Main.getEfaxNumber(), faxId);
        // At most one of the read and unread items is shown. A seen flag of "0" offers
        // mark-as-read; any other value, including null, offers mark-as-unread. Both are hidden
        // outside the brand check and in the Sent folder.
        if (!Main.isEfaxBrand() || ViewFaxesFragment.isCurrentFolderSentFolder()) {
            menu.findItem(R.id.mark_as_unread).setVisible(false);
            menu.findItem(R.id.mark_as_read).setVisible(false);
        } else {
            if ("0".equals(seenFlag)) {
                menu.findItem(R.id.mark_as_read).setVisible(true);
                menu.findItem(R.id.mark_as_unread).setVisible(false);
            } else {
                menu.findItem(R.id.mark_as_unread).setVisible(true);
                menu.findItem(R.id.mark_as_read).setVisible(false);
            }
        }

        if (!Main.isSigningAllowed()) {
            menuMultipleActions.setVisibility(View.GONE);
            menu.findItem(R.id.Fax_Save).setVisible(false);
        } else {
            // The tool tip is posted with a 100 ms delay, so it runs after menu creation has
            // returned.
            Handler handler = new Handler();
            handler.postDelayed(this::showToolTips, 100);
        }
        //hide page-select option if only one page
        if (totalNumPages < 2) {
            menu.findItem(R.id.Select_Page).setVisible(false);
        }
        if (totalNumPages == 0) {
            menuMultipleActions.setVisibility(View.GONE);
        }

        //handle Signature Menu Item which handles enabling/disabling the save option.
        if (userAddedSignature()) {
            menu.findItem(R.id.Fax_Save).setEnabled(true);
        } else {
            menu.findItem(R.id.Fax_Save).setEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //handle Signature Menu Item which handles enabling/disabling the save option.
        if (userAddedSignature()) {
            menu.findItem(R.id.Fax_Save).setEnabled(true);
        } else {
            menu.findItem(R.id.Fax_Save).setEnabled(false);
        }

        // sent folder, signed_docs and documents folder should not have move enabled
        if (ViewFaxesFragment.isCurrentFolderSentFolder() ||
                getString(R.string.signed_docs_folder).equalsIgnoreCase(ViewFaxesFragment.getCurrentFolderName()) ||
                ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase("Documents")) {
            menu.findItem(R.id.move).setEnabled(false);
        } else {
            menu.findItem(R.id.move).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemSelected() called with: item = [" + item + "]");
        int itemId = item.getItemId();
        if (itemId == R.id.Edit) {
            // Free accounts see an upsell dialog instead of the signing options.
            if (Main.isFree) {
                StatusDialogHelper.showSignatureUpsellDialogNew(Main.currentActivity, true);
            } else {
                showSignBySelectorPopup();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().invalidateOptionsMenu();
                }
            }

        } else if (itemId == R.id.Share_Fax) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share", null, 0);
            showSharePopup();

        } else if (itemId == R.id.Select_Page) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Go To Page", null, 0);
            Intent select_page_intent = new Intent(getActivity(), SelectPagePopup.class);
            Bundle bundle = new Bundle();
            bundle.putInt("newScreenPushedOnFaxViewerCurrentPage", this.getCurrentPageNum());
            bundle.putInt("newScreenPushedOnFaxViewerTotalPages", this.getTotalNumPages());
            select_page_intent.putExtras(bundle);
            // Request code 126. SelectPagePopup sends the chosen page back as the result code,
            // which onActivityResult accepts only in 1..totalNumPages.
            this.startActivityForResult(select_page_intent, 126);

        } else if (itemId == R.id.Fax_Save) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Android Menu - Save", null, 0);
            this.doSaveFax();

        } else if (itemId == R.id.tag) {
            showTagList(faxId);

        } else if (itemId == R.id.forward) {
            doSendFax();

        } else if (itemId == R.id.move) {
            showMoveFoldersPopup();

        } else if (itemId == R.id.delete) {
            Log.d(LOG_TAG, "CurrentFolderTrash = [" + ViewFaxesFragment.isCurrentFolderTrashFolder() + "]");

            // In trash, Sent, Documents and signed documents, delete goes through a confirmation
            // popup (request 164). In any other folder the fax is moved to the server-side trash
            // folder instead.
            if (ViewFaxesFragment.isCurrentFolderTrashFolder()
                    || ViewFaxesFragment.isCurrentFolderSentFolder()
                    || ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase("Documents")
                    || ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase(getString(R.string.signed_docs_folder))) {
                deleteFax();
            } else {
                rxMoveFax(faxId, getString(R.string.api_trash_folder), true);
            }
        } else if (itemId == R.id.mark_as_unread) {
            setMessageReadFlag(false);
        } else if (itemId == R.id.mark_as_read) {
            setMessageReadFlag(true);
        } else if (itemId == R.id.Fax_Rotate_Right) {
            // Rotation rewrites the cached PNG on disk by ±90 degrees, then reloads that file into
            // the same page's view and keeps that page selected.
            int pageNum = mFaxPager.getCurrentDragScaleLayout().getPageNumber();
            rotateFaxImage(pageNum, 90);
            loadCachedFaxPage(pageNum, true);

        } else if (itemId == R.id.Fax_Rotate_Left) {
            int pageNum = mFaxPager.getCurrentDragScaleLayout().getPageNumber();
            rotateFaxImage(pageNum, -90);
            loadCachedFaxPage(pageNum, true);

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The null checks keep an existing pager, adapter and listener when this runs again. Only the
     * bindings and pager settings are reapplied.
     */
    public void initViews(View view) {
        mContext = this.getContext();

        if (mFaxPager == null) {
            mFaxPager = view.findViewById(R.id.view_fax_pager);
        }

        if (mFaxPagerAdapter == null) {
            mFaxPagerAdapter = new FaxPagerAdapter();
        }

        if (mFaxPageChangeListener == null) {
            mFaxPageChangeListener = new FaxPageChangeListener();
        }

        //Sets the adapter to the pager.
        mFaxPager.setFaxViewer(this);
        mFaxPager.setAdapter(mFaxPagerAdapter);
        mFaxPager.setOnPageChangeListener(mFaxPageChangeListener);
        // The limit equals totalNumPages, so every page view stays attached once built. Before the
        // page count is known the value is -1, which ViewPager replaces with its minimum of 1.
        mFaxPager.setPageMargin(10);
        mFaxPager.setOffscreenPageLimit(totalNumPages);
        mFaxPager.setBackgroundDrawable(null);
        mFaxPagerAdapter.notifyDataSetChanged();
    }

    public void setupViews() {
        Bundle extras = getActivity().getIntent().getExtras();
        // Slot 1 holds the FaxViewerInstanceInformation that
        // onRetainCustomNonConfigurationInstance returns; slot 0 is always null.
        Object[] data = (Object[]) getActivity().getLastCustomNonConfigurationInstance();

        //  If data exists, this is a screen rotation or resume of paused activity, and not the first launch of the activity
        if (data != null && (((FaxViewerInstanceInformation) data[1]).isDoneLoading())) {
            FaxViewerInstanceInformation instanceInformation = (FaxViewerInstanceInformation) data[1];
            faxId = instanceInformation.getId();
            signingEnabled = instanceInformation.isSigningEnabled();
            checkIfUserTryingToLeave = instanceInformation.checkIfUserTryingToLeave();
            mFaxPager = instanceInformation.getFaxPager();
        } else {
            //****************FirstLaunch***********************//
            if (extras == null) {
                // Without extras there is no fax id to show, so the activity closes.
                getActivity().finish();
                return;
            }
            faxId = extras.getString("messageId");
            // Defaults to 1 when the caller gave no page count. The initPage reply later replaces
            // it with the server's count.
            totalNumPages = extras.getInt("numFaxPages", 1);

            sendMailbox = extras.getString("sendMailbox");

            Log.d(LOG_TAG, "faxId: " + faxId);
            Log.d(LOG_TAG, "totalNumPages: " + totalNumPages);
            Log.d(LOG_TAG, "sendMailbox: " + sendMailbox);

            currentPageNum = -1;

            signingEnabled = true;
            currentPageNum = 1;  // initially view page 1 on entering fax viewer activity
            downloadingInProgress = false;
            mFaxPager.setOffscreenPageLimit(totalNumPages);
            // Offline, no init request is made and the adapter shows only pages whose PNG is
            // already on disk.
            if (Main.getHttpConnection().isNetworkAvailable())
                initFax(true);
            //****************FirstLaunch***********************//
        }

        // A retained snapshot without a finished page keeps the progress dialog up until a page
        // finishes loading, because onPageFinished closes it.
        if (data != null && (!((FaxViewerInstanceInformation) data[1]).isDoneLoading())) {
            FaxActionBarActivity.showProgressDialog(getResources().getString(R.string.api_getting_fax_contents));
        }
    }

    private void showToolTips() {
        // The preference flag is written before the tip is shown, so the signature tool tip
        // appears only once per stored login preferences.
        boolean isSignToolTipShowed = Boolean.valueOf(LoginFragment.getLoginPreferences((getActivity())).getBoolean("isSignToolTipShowed", false));
        //display sign tool tip for the first time login
        if (!isSignToolTipShowed) {
            SharedPreferences preferences = LoginFragment.getLoginPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isSignToolTipShowed", true);
            editor.apply();
            Handler handler = new Handler();
            handler.postDelayed(() -> ((FaxViewerActivity) requireActivity()).showSignatureToolTip(), 100);
        }
    }

    public void initFax(boolean initInBackground) {
        Log.d(LOG_TAG, "initFax() called with: initInBackground = [" + initInBackground + "]");

        Log.d(LOG_TAG, "totalNumPages    : " + totalNumPages);
        Log.d(LOG_TAG, "sendMailbox      : " + sendMailbox);
        Log.d(LOG_TAG, "getSendMailbox   : " + Main.getSendMailboxName());
        Log.d(LOG_TAG, "getEfaxNumber    : " + Main.getEfaxNumber());
        Log.d(LOG_TAG, "efaxNumberDomain : " + Main.efaxNumberDomain);
        Log.d(LOG_TAG, "SentFolder       : " + ViewFaxesFragment.isCurrentFolderSentFolder(getActivity()));
        Log.d(LOG_TAG, "getSendServiceKey: " + Main.getSendServiceKey() + Main.efaxNumberDomain);

        /*
            Sent faxes on FSTOR storage use the send service key mailbox.
            Otherwise the send mailbox provided by the calling activity is used when present,
            falling back to <efaxNumber><domain>.
        */
        String faxNumber = "";
        // Sent faxes on that storage type always use the send service key mailbox, even when a
        // sendMailbox extra was given.
        if (ViewFaxesFragment.isCurrentFolderSentFolder(requireActivity()) && Main.isFSTORStorage) {
            // use fstor send mailbox exclusively for fstor sent faxes as the SendServiceKey is the mail box
            faxNumber = Main.getSendServiceKey() + "@send.fstor.com";

        } else {
            // Example: outside the Sent folder with an empty or null sendMailbox, the mailbox is
            // the account fax number followed by efaxNumberDomain.
            if (sendMailbox != null && sendMailbox.length() > 0)
                faxNumber = sendMailbox;
            else
                // otherwise use the regular efax number
                faxNumber = Main.getEfaxNumber() + Main.efaxNumberDomain;
        }

        // A background init shows no progress dialog, so the flag is inverted here. The request
        // always asks for currentPageNum, which is 1 on a first launch.
        initFaxPage("" + faxId, "" + currentPageNum, faxNumber, !initInBackground);
    }

    public Subscription initFaxPage(final String mid,
                                    final String pageNumber,
                                    final String mailbox,
                                    final boolean showProgressDialog) {
        Log.d(LOG_TAG, "initFaxPage() called with: mid = [" + mid + "], pageNumber = [" + pageNumber + "], mailbox = [" + mailbox + "], showProgressDialog = [" + showProgressDialog + "]");
        if (showProgressDialog) {
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_fax));
        }
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // onInitFaxPageResponse may touch views. Errors go to the shared API error handler, and
        // nothing here closes a dialog on error.
        return Main.getMyAccountInterface()
                .initPage(mid, pageNumber, mailbox)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<InitPageResponse>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Response<InitPageResponse> initPageResponse) {
                        Log.d(LOG_TAG, "onNext() called with: initPageResponse = [" + initPageResponse + "]");
                        onInitFaxPageResponse(initPageResponse);
                    }
                });
    }

    public void onInitFaxPageResponse(Response<InitPageResponse> initPageResponse) {
        Log.d(LOG_TAG, "onInitFaxPageResponse() called with: initPageResponse = [" + initPageResponse + "]");

        // A missing body or apiResult gives null, which skips all handling, so no page is loaded
        // and no download chain starts.
        Integer returnCode = (initPageResponse.body() != null && initPageResponse.body().getApiResult() != null)
                ? initPageResponse.body().getApiResult().getReturnCode() : null;

        //get the request url to make sure we are using the correct user params to call load image
        HttpUrl url = initPageResponse.raw().request().url();
        //check url here to make sure we are initing the fax we want
        String url_str = url.toString();

        //parse it out of the url to know which fax this response is for
        if (returnCode != null && returnCode == 1) {
            Main.successfulApiRequest();
            try {
                // The fax id is read back from the request URL so that a reply for a fax the user
                // has left is ignored. Example: "...imageID=123&pageNum=1&mailbox=..." yields
                // "123". This relies on imageID being followed directly by the first "&" in the
                // URL.
                String message_id = url_str.substring(url_str.indexOf("imageID=") + 8, url_str.indexOf("&"));
                // The value is parsed only to check its form. A non-numeric pageNum throws and
                // ends in the failure toast below.
                Integer.parseInt(url_str.substring(url_str.indexOf("pageNum=") + 8, url_str.indexOf("&mailbox=")));

                //check if we are downloading the current faxId
                if (message_id.equals(faxId)) {
                    //get the page counts
                    int pageCount = initPageResponse.body().getApiResult().getResult().getPageCount();
                    totalNumPages = pageCount;
                    // A page count of zero or less means there is nothing to view, so the activity
                    // closes after a toast.
                    if (pageCount < 1) {
                        ToastHelper.toastAlert(R.string.toast_download_fax_failed).show();
                        getActivity().finish();
                        return;
                    } else {
                        //update the pager
                        mFaxPager.setOffscreenPageLimit(totalNumPages);
                    }
                }

                //check if we are downloading for the current faxId
                if (faxId.equals(message_id)) {
                    //Load first page
                    loadFaxPage(1, true);
                    //Download rest of the pages
                    DownloadUtils.setAllPendingFaxPagesPriorityToLow(true);
                    DownloadUtils.addFaxPagesToQueue(faxId, 1, false, (INIT_Downloading <= totalNumPages) ? INIT_Downloading : totalNumPages);

                    DownloadUtils.setEnableDownload(true);
                    if (!downloadingInProgress) {
                        Log.d(LOG_TAG, "Initial Downloading Started");
                        triggerFaxImageDownloadingQueue();
                    }
                }
            } catch (Exception e) {
                ToastHelper.toastAlert(R.string.toast_download_fax_failed).show();
            }
        }
    }

    /**
     * The flag is raised before any check, so page changes made during this call do not start a
     * second chain.
     */
    public void triggerFaxImageDownloadingQueue() {
        downloadingInProgress = true;
        //get the next available fax page
        if (DownloadUtils.isDownloadEnabled()) {
            FaxPageDownloadQueue.FaxPage _faxToDownload = DownloadUtils.getFaxToDownload();
            if (_faxToDownload != null) {
                //check if the selected page is already downloaded
                while (DownloadUtils.faxPageAlreadyCached(_faxToDownload.getPageNum(), _faxToDownload.getFaxId())) {
                    //remove the page from queue
                    DownloadUtils.finishedFaxPageDownload(_faxToDownload.getFaxId(), _faxToDownload.getPageNum());
                    synchronized (pageReadyForSharing) {
                        pageReadyForSharing.notify();
                    }

                    //get another fax page
                    _faxToDownload = DownloadUtils.getFaxToDownload();

                    if (_faxToDownload == null)
                        break;
                }
                // A queue of cached pages only also ends the chain.
                downloadingInProgress = _faxToDownload != null;

                if (_faxToDownload != null) {
                    Log.d(LOG_TAG, "Downloading page #" + _faxToDownload.getPageNum() + " is started");
                    if (getActivity() != null) {
                        // In the Sent folder a non-empty sendMailbox is used; otherwise the
                        // mailbox is the account fax number plus efaxNumberDomain. When the
                        // fragment is detached no request is made.
                        initAndGetFaxPage1(_faxToDownload.getFaxId(),
                                Integer.toString(_faxToDownload.getPageNum()),
                                ((ViewFaxesFragment.isCurrentFolderSentFolder(getActivity())) && !"".equals(sendMailbox))
                                        ? sendMailbox : Main.getEfaxNumber() + Main.efaxNumberDomain
                        );
                    }
                }
            } else {
                Log.d(LOG_TAG, "Downloading cycle is finished...");
                downloadingInProgress = false;
            }
        }
    }

    public Subscription initAndGetFaxPage1(final String _FaxId, final String _PageNumber, final String _Mailbox) {
        Log.d(LOG_TAG, "initAndGetFaxPage1() called with: mid = [" + _FaxId + "], pageNumber = [" + _PageNumber + "], mailbox = [" + _Mailbox + "]");

        // Any null argument returns null with no request, and the chain does not advance from
        // here.
        if (_FaxId == null || _PageNumber == null || _Mailbox == null) {
            return null;
        }

        return FetchMapi.getMyAccountInterface()
                .initAndGetPage(_FaxId, _PageNumber, _Mailbox)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InitAndGetPageResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        // ignore all exception as we can retry to get next pages in downloading cycle
                        DownloadUtils.finishedFaxPageDownload(_FaxId, Integer.parseInt(_PageNumber));
                        triggerFaxImageDownloadingQueue();
                    }

                    @Override
                    public void onNext(InitAndGetPageResponse initAndGetPageResponse) {
                        Log.d(LOG_TAG, "onNext() called with: initAndGetPageResponse = [" + initAndGetPageResponse + "]");
                        onGetInitAndFaxPageResponse(initAndGetPageResponse, _FaxId);
                    }
                });
    }

    private void onGetInitAndFaxPageResponse(final InitAndGetPageResponse initAndGetPageResponse, final String fId) {

        Log.d(LOG_TAG, "onGetInitAndFaxPageResponse() called with: getPageResponse = [" + initAndGetPageResponse + "], faxId = [" + fId + "]");
        InitAndGetPageResponse.ApiResult apiResult = initAndGetPageResponse.getApiResult();
        Integer returnCode = apiResult != null ? apiResult.getReturnCode() : null;

        // Only return code 1 starts the image download. Any other code, or a missing apiResult,
        // does nothing further here.
        if (returnCode != null && returnCode == 1) {
            try {
                String urlForImage = apiResult.getResult().getUrl();

                // The reply carries a download URL and the page number. An empty URL skips the
                // download for that page.
                if (!"".equals(urlForImage)) {
                    Main.successfulApiRequest();
                    startFaxPageDownload(urlForImage, fId, apiResult.getResult().getPageNum());
                }
            } catch (Exception e) {
                // Malformed result data ends the viewer: the dialog is closed, an error toast is
                // shown and the activity finishes.
                FaxActionBarActivity.closeProgressDialog();
                ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
                getActivity().finish();
            }
        }
    }

    /**
     * A message posted here logs it, closes the progress dialog and shows the generic view error
     * toast, all on the thread whose looper was current when the fragment was built.
     */
    public Handler faxErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(LOG_TAG, msg.toString());
            FaxActionBarActivity.closeProgressDialog();
            ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
        }
    };

    /**
     * Fetches the page image from the given URL and stores it as <fax directory><pg>.png, the same
     * path faxPageAlreadyCached and getFaxUrl use. onNext writes the file and onCompleted then
     * refreshes the view and advances the chain.
     */
    private Subscription startFaxPageDownload(final String url, final String fid, final int pg) {
        Log.d(LOG_TAG, "startFaxPageDownload() called with: url = [" + url + "], fid = [" + fid + "], pg = [" + pg + "]");
        return Main.getMyAccountInterface()
                .loadImage(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        //remove the page from queue
                        DownloadUtils.finishedFaxPageDownload(fid, pg);
                        synchronized (pageReadyForSharing) {
                            pageReadyForSharing.notify();
                        }
                        //Refresh the load page request
                        loadCachedFaxPage(pg, false);
                        //Start Downloading the next page
                        Log.d(LOG_TAG, "Downloading page #" + pg + " is done");
                        triggerFaxImageDownloadingQueue();
                    }

                    @Override
                    public void onError(Throwable e) {
                        //ignore all exception as we can finally retry to get next pages
                        DownloadUtils.finishedFaxPageDownload(fid, pg);
                        triggerFaxImageDownloadingQueue();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        Log.d(LOG_TAG, "onNext() called with: responseBody = [" + responseBody + "]");

                        try {
                            String targetPath = DownloadUtils.getSaveFaxPageDirectoryPath(Main.getContext(), fid);
                            File targetPathDirs = new File(targetPath);
                            if (!targetPathDirs.exists()) {
                                targetPathDirs.mkdirs();
                            }
                            File targetPathFile = new File(targetPath + pg + ".png");
                            // An existing file is kept as is, so a page that was rotated or
                            // already downloaded is not overwritten.
                            if (!targetPathFile.exists()) {
                                FileOutputStream fos1 = new FileOutputStream(targetPathFile);
                                BufferedOutputStream bos1 = new BufferedOutputStream(fos1);
                                boolean written = false;
                                try {
                                    IOUtils.write((responseBody.bytes()), bos1);
                                    bos1.close();
                                    written = true;
                                } finally {
                                    // On a failed write the partial file is deleted. A truncated
                                    // PNG would otherwise count as cached, because caching is
                                    // judged only by whether the file exists.
                                    if (!written) {
                                        IOUtils.closeQuietly(fos1);
                                        targetPathFile.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Handles replies delivered as ApiCallInfo. A reply that requires logout is handled before any
     * URL branch, and a missing URL or JSON reply only closes the progress dialog.
     */
    public void apiRequestPostProcessing(ApiCallInfo callInfo) {

        final String url = callInfo.getUrl();
        
        Log.d(LOG_TAG, "apiRequestPostProcessing:" + url);

        JSONObject response = callInfo.getJsonResponse();

        if (!(url == null || response == null)) {
            if (Main.isLogoutNecessary(response)) {
                FaxActionBarActivity.logout(Main.currentActivity);
                return;
            }


            if (url.contains("/getThumbnail")) {
                JSONObject apiResult = callInfo.getApiResult();
                if (apiResult != null && apiResult.optInt("returnCode") == 1) {
                    // The requested page leaves the queue and waiters are notified. While a share
                    // is running this advances the share chain; otherwise only a reply for the
                    // current page reloads the view.
                    if (apiResult.has("requestedPage")) {
                        int page = apiResult.optInt("requestedPage");
                        DownloadUtils.finishedFaxPageDownload(faxId, page);
                        synchronized (pageReadyForSharing) {
                            pageReadyForSharing.notify();
                        }
                        if (this.createPDFEnabled) {
                            this.loadNextPageToShare(page);
                        } else if (page == currentPageNum) {
                            loadCachedFaxPage(currentPageNum, true);
                        }
                    }
                }

            } else if (url.contains("digitizedSignature/getOvrlys?mc=getOvrlys&") && initFaxForSavingOnTimeout) {
                JSONObject apiResult = callInfo.getApiResult();
                if (apiResult != null && apiResult.optInt("returnCode") == 1) {
                    Main.successfulApiRequest();
                    mFaxPager.saveScaleViews();
                } else {
                    ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
                }
            } else if (url.contains("digitizedSignature/saveNewDoc?")) {
                JSONObject apiResult = callInfo.getApiResult();
                FaxActionBarActivity.closeProgressDialog();
                if (apiResult != null && apiResult.optInt("returnCode") == 1) {
                    initFaxForSavingOnTimeout = false;
                    Main.successfulApiRequest();
                    // The signed documents list cache is cleared so that list is fetched again and
                    // can show the new document.
                    CacheController.getFaxMessageListCache().clearFolder(getString(R.string.signed_docs_folder));
                    ToastHelper.toastAlert(R.string.toast_success_saved_fax).show();
                    getActivity().finish();
                } else {
                    ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
                }
            }
            //printFax(s)
            else if (url.contains("digitizedSignature/printFax?printResults=")) {
                Log.d(LOG_TAG, "Create PDF Time: " + (System.currentTimeMillis() - createPDFStartTime));
                FaxActionBarActivity.closeProgressDialog();
                startCustomChooserActivity();
            }
        } else {
            FaxActionBarActivity.closeProgressDialog();
        }
    }

    /**
     * Queues a single page and starts the chain if it is idle. Page numbers outside
     * 1..totalNumPages are ignored; with 4 pages, a request for page 5 does nothing.
     */
    public void viewPage(final int pageNum) {

        Log.d(LOG_TAG, "viewPage() called with: pageNum = [" + pageNum + "]");

        if (pageNum > 0 && pageNum <= totalNumPages) {
            DownloadUtils.addFaxPagesToQueue(faxId, pageNum, false, 1);

            //Reset the downloading flag, if necessary.
            DownloadUtils.setEnableDownload(true);

            //Start Downloading fax pages queue.
            if (!downloadingInProgress) {
                triggerFaxImageDownloadingQueue();
            }
        }
    }

    public void loadCachedFaxPage(final int pageNum, final boolean changeToPage) {
        Log.d(LOG_TAG, "loadCachedFaxPage() called with: pageNum = [" + pageNum + "], changeToPage = [" + changeToPage + "]");
        Log.d(LOG_TAG, "loadCachedFaxPage from Page Num: " + pageNum);
        Log.d(LOG_TAG, "loadCachedFaxPage from Change to Page: " + changeToPage);

        // Page numbers below 1 are clamped to 1. Example: 0 loads page 1, the view at index 0.
        int mPageNum = pageNum < 1 ? 1 : pageNum;

        if (mFaxPager != null) {
            // The pager's tracked layout is tried first, then its raw child at the same index.
            // When neither exists nothing loads, but the pager can still move to the page.
            DragScaleLayout mLayout = mFaxPager.getDragScaleLayoutAt(mPageNum - 1);

            if (mLayout == null) {
                mLayout = (DragScaleLayout) mFaxPager.getChildAt(mPageNum - 1);
            }

            if (mLayout != null) {
                Log.d(LOG_TAG, "loadCachedFaxPage DragScaleLayout Cached");
                mLayout.getSettings().setLoadWithOverviewMode(true);
                mLayout.getSettings().setUseWideViewPort(true);
                // History and the current content are cleared before loading, so the previous
                // image, or the waiting text from onReceivedError, is not kept behind the new
                // file.
                mLayout.clearHistory();
                mLayout.clearView();
                String url = getFaxUrl(faxId, mPageNum);
                mLayout.loadUrl(url);
            }

            if (changeToPage)
                mFaxPager.setCurrentItem(mPageNum - 1);
        }
    }

    public void loadFaxPage(final int pageNum, final boolean changeToPage) {
        Log.d(LOG_TAG, "loadFaxPage() called with: pageNum = [" + pageNum + "], changeToPage = [" + changeToPage + "]");

        // A cached page is loaded through loadCachedFaxPage with page switching always on, so the
        // pager moves there even when changeToPage is false.
        if (faxPageAlreadyCached(pageNum)) {
            loadCachedFaxPage(pageNum, true);
        } else {
            // A page the pager has not built yet gets its image when it is built or downloaded.
            DragScaleLayout mLayout = mFaxPager.getDragScaleLayoutAt(pageNum - 1);
            if (mLayout != null) {
                // An uncached page shows the bundled spinner until its download completes and
                // startFaxPageDownload reloads it.
                mLayout.loadUrl("file:///android_asset/spinner.html");
            }
        }

        if (changeToPage)
            mFaxPager.setCurrentItem(pageNum - 1);
    }

    public void loadFaxPageToShare(final int pageNum) {
        Log.d(LOG_TAG, "loadFaxPageToShare() called with: pageNum = [" + pageNum + "]");
        // Page numbers below 1 are ignored. A cached page advances the share chain at once;
        // otherwise the page is queued and the chain continues from the getThumbnail reply in
        // apiRequestPostProcessing.
        if (pageNum >= 1) {
            if (faxPageAlreadyCached(pageNum))
                loadNextPageToShare(pageNum);
            else {
                viewPage(pageNum);
            }
        }
    }

    public void initFaxForSavingOnTimeout() {
        // The flag must be set before initFax so the getOvrlys reply is treated as part of the
        // save. Passing false shows the progress dialog during the init.
        initFaxForSavingOnTimeout = true;
        initFax(false);
    }

    public static String getFaxId() {
        return faxId;
    }

    public static int getCurrentPageNum() {
        return currentPageNum;
    }

    public static int getTotalNumPages() {
        return totalNumPages;
    }

    /**
     * Caching is judged only by whether the PNG file exists. The "FAKEFAX" id always counts as
     * cached, because its pages are bundled assets.
     */
    public static boolean faxPageAlreadyCached(int pageNum, String faxId) {

        if (faxId.equals("FAKEFAX"))
            return true;

        String filePath = DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNum + ".png";
        File fileInfo = new File(filePath);
        return fileInfo.exists();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the current page selection in case we need to recreate the fragment
        savedInstanceState.putInt("page", currentPageNum);
        savedInstanceState.putBoolean("Recreated", true);
    }

    public Object[] onRetainCustomNonConfigurationInstance() {
        // The array layout, null at index 0 and the snapshot at index 1, is what setupViews
        // expects from getLastCustomNonConfigurationInstance. The pager view itself is kept in the
        // snapshot.
        return new Object[]{null, new FaxViewerInstanceInformation(faxId, sendMailbox, doneLoading, signingEnabled, checkIfUserTryingToLeave, mFaxPager)};
    }

    public boolean faxPageAlreadyCached(int pageNum) {
        // Numbers below 1 answer false without touching the file system.
        if (pageNum < 1) return false;
        return DownloadUtils.faxPageAlreadyCached(pageNum, faxId);
    }

    public Uri getFaxPageFileUri(int pageNum) {
        String filePath = getFaxPageFileName(pageNum);
        return Uri.fromFile(new File(filePath));
    }

    public String getFaxPageFileName(int pageNum) {
        // Same directory and naming as the download and path helpers, for example <fax
        // directory>3.png for page 3.
        return DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNum + ".png";
    }

    public boolean faxPagesAllCached(int numPages) {
        // Checks pages 1..numPages in order and stops at the first missing one. With numPages 3
        // and page 2 missing, pages 1 and 2 are checked and the result is false. Zero or negative
        // counts give false.
        if (numPages < 1) return false;

        boolean result = true;
        for (int i = 1; i <= numPages; ++i) {
            if (!faxPageAlreadyCached(i)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public boolean firstFaxPageCached() {
        return faxPageAlreadyCached(1);
    }

    @Override
    public void onClick(View v) {


        // Outside touch mode a toast is shown, but the click is still handled below.
        if (!v.isInTouchMode()) {
            ToastHelper.toastAlert("Try touching the view again.").show();
        }

        // Tapping a placed signature or text view switches its page into drag and scale mode for
        // that view. The erase and OK buttons act on the selected one.
        if (v instanceof ScaleView) {
            Log.i(LOG_TAG, "You clicked. Enabling Drag and Scaling Modes: " + v);

            // Turn on dragging mode
            mFaxPager.enableDragScale(v, v);
        } else if (v == this.eraseButton) {
            removeSelectedSignature();
        } else if (v == this.okButton) {
            deselectSignature();
        }
    }

    public void removeSelectedSignature() {
        // This removes the signature view from the selected fax.
        mFaxPager.removeSelectedSignature();

        // This disables the ok & erase buttons.
        setSignatureOptionsEnabled(false);
    }

    public void deselectSignature() {
        mFaxPager.setCalloutsEnabled(false);
    }

    public void doSendFax() {
        Log.d(LOG_TAG, "doSendFax() called");

        // With send enabled, offer forward by fax and forward by email; otherwise only forward by email
        if (Main.isSendEnabled) {
            showForwardBySelectorPopup();
        } else
            this.startForwardByEmailActivity();

    }

    public void startForwardByEmailActivity() {

        Log.d(LOG_TAG, "startForwardByEmailActivity() called");

        Intent startFaxComposerIntent = new Intent(Main.currentActivity, FaxComposerActivity.class);

        // gather up the signature(s) for processing on the server
        String stampQuery = mFaxPager.getStampQueryStringMetaData(true).toString();
        Map<String, ArrayList<String>> payloadMap = mFaxPager.getStampQueryStringMetaData(false);
        startFaxComposerIntent.putStringArrayListExtra("ovrlyList", payloadMap.get("ovrlyList"));
        startFaxComposerIntent.putStringArrayListExtra("txtList", payloadMap.get("txtList"));

        // For Email forwarding, always use the cover page
        startFaxComposerIntent.putExtra("useEmailCoverPage", true);

        startFaxComposerIntent.putExtra("forward_mode", true);
        startFaxComposerIntent.putExtra("forward_type", "ForwardByEmail");

        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Forward by Email");
        // Request code 136 has no branch of its own in onActivityResult and falls to the default
        // handling.
        startActivityForResult(startFaxComposerIntent, 136);
    }

    public void showForwardBySelectorPopup() {

        // Returning false from onSearchRequested stops the search key from opening search over the
        // dialog.
        final Dialog selectorDialog = new Dialog(getActivity()) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };

        selectorDialog.getContext().setTheme(R.style.eFaxDialog);
        selectorDialog.setContentView(R.layout.popup_forward_by_selector);

        Button btnForwardByFax = (Button) selectorDialog.findViewById(R.id.forward_by_fax_button);
        Button btnForwardByEmail = (Button) selectorDialog.findViewById(R.id.forward_by_email_button);
        ImageButton ibDismiss = (ImageButton) selectorDialog.findViewById(R.id.ib_status_dismissButton);

        btnForwardByFax.setOnClickListener(view -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward to Fax", null, 0);

            if (Main.isFree) {
                selectorDialog.dismiss();
                startUpsellActivity();

            } else {
                // With a send email address on record the fax is forwarded at once. Otherwise
                // account info is fetched first, and getAccountInfo forwards or asks for email
                // verification after parsing.
                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                    forwardByFax();
                } else {
                    getAccountInfo();
                }
                selectorDialog.dismiss();
            }
        });

        btnForwardByEmail.setOnClickListener(view -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward to Email", null, 0);
            startForwardByEmailActivity();
            selectorDialog.dismiss();
        });

        ibDismiss.setOnClickListener(view -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward Cancel", null, 0);
            selectorDialog.dismiss();
        });

        // The dialog is shown only while the activity is not finishing, so it is never attached to
        // an activity that is being torn down.
        if (!getActivity().isFinishing()) {
            selectorDialog.show();
        }

    }


    //****************Sign By Selector Popup****************
    public void showSignBySelectorPopup() {
        Log.e(LOG_TAG, "showSignBySelectorPopup()");

        // Only the cancel button is wired here; the dialog shows only while the activity is not
        // finishing.
        final Dialog signBySelectorPopup = new Dialog(getActivity()) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };

        signBySelectorPopup.getContext().setTheme(R.style.eFaxDialog);
        signBySelectorPopup.setContentView(R.layout.sign_by_selector_popup);

        Button btnSignBySignature = (Button) signBySelectorPopup.findViewById(R.id.sign_by_signature_button);
        Button btnSignByText = (Button) signBySelectorPopup.findViewById(R.id.sign_by_text_button);
        Button cancelButton = (Button) signBySelectorPopup.findViewById(R.id.sign_by_cancel_button);

        cancelButton.setOnClickListener(view -> signBySelectorPopup.dismiss());

        if (!getActivity().isFinishing()) {
            signBySelectorPopup.show();
        }
    }


    //****************Share Popup****************
    public void showSharePopup() {
        Log.e(LOG_TAG, "showSharePopup()");

        // Each share path ends in createPDFPages with a file title and an inclusive page range.
        // The popup is dismissed after every choice, even when the entry is rejected.
        final Dialog popupDialog = new Dialog(getActivity()) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };

        popupDialog.getContext().setTheme(R.style.eFaxDialog);
        popupDialog.setContentView(R.layout.fax_print_popup);
        Button currentButton = popupDialog.findViewById(R.id.print_current_button);
        Button allButton = popupDialog.findViewById(R.id.print_all_button);
        Button rangeButton = popupDialog.findViewById(R.id.enter_range_submit_button);
        Button cancelButton = popupDialog.findViewById(R.id.print_cancel_button);

        // EditTexts
        final EditText startPageEditText = (EditText) popupDialog.findViewById(R.id.enter_start_page);
        final EditText endPageEditText = (EditText) popupDialog.findViewById(R.id.enter_end_page);
        final EditText filenameEditText = (EditText) popupDialog.findViewById(R.id.enter_filename_text);

        startPageEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        startPageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Next action on the start field moves focus to the end field instead of
                // leaving the popup.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    endPageEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        endPageEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The hint shows the total page count, the largest value createPDFPages accepts.
        endPageEditText.setHint(Integer.toString(totalNumPages));
        endPageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Both fields must be non-empty; otherwise the invalid-entry toast is shown.
                    // Range checks happen in createPDFPages, so a start of 4 with an end of 2 is
                    // rejected there.
                    if (!(startPageEditText.getText().toString().equals("") || endPageEditText.getText().toString().equals("")))
                        createPDFPages(filenameEditText.getText().toString(), Integer.valueOf(startPageEditText.getText().toString()), Integer.valueOf(endPageEditText.getText().toString()));
                    else
                        ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
                    popupDialog.dismiss();
                    handled = true;
                }
                return handled;
            }

        });

        // Button Listeners
        currentButton.setOnClickListener(view -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Current Page", null, 0);
            // The current page is passed as both ends, so the PDF has one page.
            createPDFPages(filenameEditText.getText().toString(), currentPageNum, currentPageNum);
            popupDialog.dismiss();
        });

        allButton.setOnClickListener(view -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - All Pages", null, 0);
            // Shares pages 1..totalNumPages. With 6 pages this asks for all six to be cached.
            createPDFPages(filenameEditText.getText().toString(), 1, totalNumPages);
            popupDialog.dismiss();
        });

        rangeButton.setOnClickListener(view -> {
            if (!(startPageEditText.getText().toString().equals("") || endPageEditText.getText().toString().equals(""))) {
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Go", null, 0);
                createPDFPages(filenameEditText.getText().toString(), Integer.valueOf(startPageEditText.getText().toString()), Integer.valueOf(endPageEditText.getText().toString()));
            } else
                ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
            popupDialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Cancel", null, 0);
            popupDialog.dismiss();
        });

        if (!getActivity().isFinishing()) {
            popupDialog.show();
        }
    }


    public void startUpsellActivity() {
        StatusDialogHelper.showForwardByFaxUpsellDialogNew(Main.currentActivity, true);
    }

    public void doSaveFax() {

        // Logged out, the fax is initialized again and the save is completed from the getOvrlys
        // reply. Logged in, the overlay metadata is posted to saveNewDoc directly.
        if (!Main.isLoggedIn) {
            this.initFaxForSavingOnTimeout();
        } else {
            this.initFaxForSavingOnTimeout = false;
            saveFax(mFaxPager.getStampQueryStringMetaData(true));
        }
    }

    public FragFaxPager getFaxPager() {
        return this.mFaxPager;
    }

    /**
     * Builds one DragScaleLayout per page. Position p shows page p + 1, and the adapter count
     * follows totalNumPages.
     */
    private class FaxPagerAdapter extends PagerAdapter {


        DragScaleLayout faxContents;

        @Override
        public int getCount() {
            return totalNumPages;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(LOG_TAG, "FaxPagerAdapter instantiateItem Position: " + position);
            int pageNumber = position + 1;
            Log.d(LOG_TAG, "FaxPagerAdapter Page Number: " + pageNumber);
            final FragFaxPager pager = (FragFaxPager) container;

            // A view already present at this position is returned as is, so pages are not rebuilt
            // when the pager asks again.
            if (pager.getChildAt(position) != null) {
                Log.d(LOG_TAG, "FaxPagerAdapter Item has already being instantiated");
                return pager.getChildAt(position);
            }

            // Each page gets its own controller, which takes the page as a drop target and knows
            // the pager, so dragged signatures stay on the page they were placed on.
            final DragScaleController controller = new DragScaleController(mContext);
            faxContents = new DragScaleLayout(mContext);

            final WebSettings webSettings = faxContents.getSettings();
            faxContents.setDragScaleController(controller);

            faxContents.setParentActivity((FaxViewerActivity) mContext);

            faxContents.setPageNumber(pageNumber);
            faxContents.setBackgroundDrawable(null);

            // Add drop target to controller
            controller.addDropTarget(faxContents);
            controller.setFaxPager(pager);

            // Overview mode with a wide viewport fits the page image to the screen width, and zoom
            // uses built-in pinch with the on-screen buttons hidden below.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptEnabled(false);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Caching is turned off, so a page file rewritten on disk, for example after rotation,
            // is read again instead of served from cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            //local file delivery (file://) settings
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);

            faxContents.requestFocusFromTouch();

            faxContents.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    final DragScaleLayout webView = (DragScaleLayout) view;
                    Log.d(LOG_TAG, "onPageStarted: Page: " + webView.getPageNumber() + " , " + url);

                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    final DragScaleLayout webView = (DragScaleLayout) view;
                    Log.d(LOG_TAG, "onPageFinished() Page: " + webView.getPageNumber() + " , " + url);
                    webView.refreshLayout();
                    // Any finished page marks the viewer as loaded.
                    // onRetainCustomNonConfigurationInstance passes this on, so a rotation
                    // restores state instead of fetching again.
                    doneLoading = true;

                    FaxActionBarActivity.closeProgressDialog();

                }

                //detect when the file wasn't downloaded and show wait...
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(LOG_TAG, "onReceivedError Web page not available: " + description + " , " + failingUrl);
                    // A missing page file shows waiting text instead of an error page. When the
                    // download completes, loadCachedFaxPage replaces it.
                    view.loadData("<html><body><center><font size=\"20\">" + getResources().getString(R.string.api_getting_fax_contents) + "...</font><center></body></html>", "text/html", "UTF-8");
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Log.d(LOG_TAG, "onLoadResource() called with: url = [" + url + "]");
                }
            });


            faxContents.getSettings().setBuiltInZoomControls(true);
            faxContents.getSettings().setDisplayZoomControls(false);

            //load the local url of the fax page if local file exists
            if (faxPageAlreadyCached(pageNumber, faxId)) {
                String url = getFaxUrl(faxId, pageNumber);
                Log.d(LOG_TAG, "url: " + url);
                if (!url.equals("")) {
                    faxContents.loadUrl(url);
                }
            }

            // On startup, set the current fax page layout as the first item
            if (position == 0)
                pager.setCurrentDragScaleLayout(faxContents);

            // Adds the fax page to the adapter and returns it.
            pager.addView(faxContents);
            return faxContents;
        }

        public void loadFax(String url) {
            mFaxPager = null;

            if (mFaxPager == null || mFaxPager.getChildCount() <= 0) {
                setupViews();
            }

            if (mFaxPager.getChildCount() <= 0) {
                FaxActionBarActivity.closeProgressDialog();
                ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
                getActivity().finish();
            }
            if (mFaxPager.getDragScaleLayoutAt(0) != null) {
                mFaxPager.getDragScaleLayoutAt(0).loadUrl(url);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // remove the current page from container
            container.removeView((View) object);
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no adapter state across a restore; pages are rebuilt from the
            // cached files.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {


        }
    }

    private class FaxPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            Log.i(LOG_TAG, "onPageSelected Position: " + position);
            Log.i(LOG_TAG, "onPageSelected Old mFaxPagePosition: " + mFaxPagePosition);
            Log.i(LOG_TAG, "onPageSelected Old currentPageNum: " + currentPageNum);

            // Placeholder for new DragScaleLayout view
            DragScaleLayout newView = (DragScaleLayout) mFaxPager.getChildAt(position);

            if (newView == null) {
                return;
            }

            // Cache current selected page and default fax image
            currentPageNum = position + 1;
            mFaxPagePosition = position;
            mFaxPager.setCurrentDragScaleLayout(newView);

            // A view that has never loaded anything gets either its cached file or the spinner.
            if (newView.getUrl() == null) {
                loadFaxPage(currentPageNum, true);
            }

            //Check if we need to reset download flag
            DownloadUtils.setAllPendingFaxPagesPriorityToLow(true);

            //up to 5 pages from the scrolled page
            DownloadUtils.addFaxPagesToQueue(faxId, currentPageNum, false, 5 > (totalNumPages - currentPageNum + 1) ? totalNumPages - currentPageNum + 1 : 5);
            Log.d(LOG_TAG, "Scrolled jump to Add next available fax pages into queue");
            DownloadUtils.setEnableDownload(true);
            //Start Downloading fax pages queue.
            if (!downloadingInProgress) {
                Log.d(LOG_TAG, "Scrolled jump Downloading Started");
                triggerFaxImageDownloadingQueue();
            }

            Log.d(LOG_TAG, "onPageSelected New mFaxPagePosition: " + mFaxPagePosition);
            Log.d(LOG_TAG, "onPageSelected New currentPageNum: " + currentPageNum);
            Log.d(LOG_TAG, "onPageSelected New Page Signature Count: " + newView.getScaleViewCount());
            Log.d(LOG_TAG, "onPageSelected New Page URL: " + newView.getUrl());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Releases drawable callbacks for every page view and its signature views when the screen is
     * destroyed. Only DragScaleLayout children of the given view are handled.
     */
    public static void unbindLayoutDrawables(View view) {
        Log.i(LOG_TAG, "unbindLayoutDrawables");
        if (view != null) {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                // Children are walked from last to first because each call removes a view, which
                // would shift the indexes of later children.
                for (int i = childCount - 1; i >= 0; i--) {
                    if (viewGroup.getChildAt(i) instanceof DragScaleLayout) {
                        DragScaleLayout dsl = (DragScaleLayout) viewGroup.getChildAt(i);
                        int sdsl = dsl.getChildCount();
                        for (int scaleViewCount = sdsl - 1; scaleViewCount >= 0; scaleViewCount--) {
                            if (dsl.getChildAt(scaleViewCount) instanceof ScaleView) {
                                unbindViewDrawables(dsl, dsl.getChildAt(scaleViewCount));
                            }
                        }
                        unbindViewDrawables(viewGroup, dsl);
                    }
                }
            }
        }

    }

    /**
     * Clears drawable callbacks and the drawing cache, then detaches the view. Inside the fax
     * pager, removal goes through the adapter's destroyItem, which ignores the position it is
     * given.
     */
    public static void unbindViewDrawables(ViewGroup parent, View view) {
        if (view != null) {
            if (view instanceof ScaleView) {
                ScaleView imageView = (ScaleView) view;
                if (imageView.getDrawable() != null) {
                    imageView.getDrawable().setCallback(null);
                }
            }
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view.getDrawingCache() != null) {
                view.destroyDrawingCache();
                BitmapUtil.recycle(view.getDrawingCache());
            }
            if (parent instanceof FragFaxPager) {
                ((ViewPager) parent).getAdapter().destroyItem(parent, ((FragFaxPager) parent).getAdapter().getItemPosition(view), view);
            } else {
                parent.removeView(view);
            }
        }
    }

    public void setSignatureOptionsEnabled(boolean enabled) {
        ((FaxViewerActivity) getActivity()).enableContextualActionMode(enabled);
        Log.d(LOG_TAG, "setSignatureOptionsEnabled: " + enabled);
    }

    public boolean userAddedSignature() {
        // A page holding at least one scale view counts as signed. A null pager counts as
        // unsigned.
        return mFaxPager != null && mFaxPager.containScaleViews();
    }

    /**
     * Returns true when the activity may leave. The first back press with callouts showing only
     * hides them; a later press with unsaved signatures asks for confirmation.
     */
    public Boolean onBackPressed() {
        if ((mFaxPager != null) && (mFaxPager.containScaleViews()) && (mFaxPager.getCalloutsEnabled())) {
            mFaxPager.setCalloutsEnabled(false);
            return false;
        }

        if (checkIfUserTryingToLeave && userAddedSignature()) {
            ((FaxViewerActivity) getActivity()).userTryingToLeaveScreen(getString(R.string.popup_exit_without_saving_alert_message), -1, null);
            return false;
        } else {
            return true;
        }

    }

    /***
     * Asks for the next fax page.
     *
     * @param pageNum: The previous fax page number.
     */
    public void loadNextPageToShare(int pageNum) {
        if (this.createPDFEnabled) {
            // Example: with a range of 2 to 4, finishing page 2 loads page 3, and finishing page 4
            // starts PDF creation. Pages outside the range are ignored.
            if (pageNum >= startPage && (pageNum < endPage)) {
                loadFaxPageToShare(pageNum + 1);
            } else if (pageNum == endPage) {
                ((FaxViewerActivity) getActivity()).startCreatePDFProcessing(sharedFilename, faxId, totalNumPages, startPage, endPage);
            }
        }
    }

    /**
     * Creates a PDF for pages in the range.  startPage and endPage must be in the range of totalPages
     *
     * @param fileTitle
     * @param startPage
     * @param endPage
     */
    public void createPDFPages(String fileTitle, int startPage, int endPage) {
        // Requires 1 <= start <= end <= totalNumPages. With 5 pages, 2..4 passes, while 4..2 or
        // 0..1 only shows the invalid-entry toast.
        if (startPage >= 1 && endPage >= 1 && endPage <= totalNumPages && (endPage >= startPage)) {
            FaxActionBarActivity.showProgressDialog(getResources().getString(R.string.api_getting_fax_contents));
            this.createPDFEnabled = true;
            this.startPage = startPage;
            this.endPage = endPage;
            // An empty title, or one that is a single space, uses getFaxDocTitle. Because
            // startPage and endPage are assigned first, that default title already contains the
            // new range, such as "... 2-4".
            sharedFilename = (fileTitle != null && (fileTitle.length() > 0) && !fileTitle.equals(" ")) ? fileTitle : getFaxDocTitle();

            boolean isAllowed = true;
            // PDF creation starts only when every page in the range is already on disk.
            for (int i = startPage; i <= endPage; i++) {
                if (!faxPageAlreadyCached(i)) {
                    isAllowed = false;
                    break;
                }
            }
            if (isAllowed) {
                if (this.createPDFEnabled) {
                    ((FaxViewerActivity) getActivity()).startCreatePDFProcessing(sharedFilename, faxId, totalNumPages, startPage, endPage);
                }

            } else {
                // Each missing page is queued one at a time through viewPage, so the user can try
                // again once the downloads finish.
                for (int i = startPage; i <= endPage; i++) {
                    if (!faxPageAlreadyCached(i)) {
                        //fax page isn't cached, add it to queue;
                        viewPage(i);
                    }
                }
                //if any of the fax has not been downloaded, won't share it now.
                AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                alert.setTitle("Alert");
                alert.setMessage("All fax pages should be downloaded first to share. Downloading is started, so please try it later.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
                alert.show();
            }
            Log.d(LOG_TAG, "sharedFilename: " + sharedFilename);
        } else {
            ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
            return;
        }
    }

    /**
     * Builds the PDF file on disk, one A4 page per fax page. It blocks its thread on
     * pageReadyForSharing while any page is missing, being downloaded or still queued.
     */
    public static void createPDF(String fileTitle, String fid, int totalPages, int startPage, int endPage) {
        BufferedOutputStream bos = null;
        try {
            createPDFStartTime = System.currentTimeMillis();
            File file = new File(getPDFPath(fileTitle, false));
            // An older file with the same title is deleted first, so the new PDF replaces it.
            if (file.exists()) {
                file.delete();
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));
            PDF pdf = new PDF(bos);

            // i is a zero-based index into pages startPage..endPage, capped at totalPages.
            // Example: start 2, end 3 gives i = 1 and 2, that is, pages 2 and 3.
            for (int i = startPage - 1; i < endPage && i < totalPages; ) {
                while (true) {
                    int j = i + 1; //page id
                    if (!DownloadUtils.faxPageAlreadyCached(j, fid) ||
                            (DownloadUtils.faxPageAlreadyCached(j, fid) && DownloadUtils.isDownloadInProgress(fid, j)) ||
                            (DownloadUtils.faxPageAlreadyCached(j, fid) && DownloadUtils.isDownloadInQueue(fid, j))) {
                        // wait until the page has been downloaded
                        synchronized (pageReadyForSharing) {
                            // The condition is checked again while holding the monitor, so a
                            // notify sent between the first check and wait() is not lost and the
                            // thread does not sleep on a page that is already ready.
                            if (!DownloadUtils.faxPageAlreadyCached(j, fid) ||
                                    DownloadUtils.isDownloadInProgress(fid, j) ||
                                    DownloadUtils.isDownloadInQueue(fid, j)) {
                                pageReadyForSharing.wait();
                            }
                        }
                    } else {
                        String filePath = DownloadUtils.getSaveFaxPageDirectoryPath(fid) + j + ".png";
                        Log.d(LOG_TAG, "createPdf Url: file://" + filePath);

                        // i advances only after a page is drawn, and the inner loop then ends; a
                        // page that is not ready is checked again after each wake-up.
                        buildPdfPage(pdf, i);
                        i++;
                        break;
                    }
                }
            }
            pdf.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even on failure; errors are only printed, which can leave a
            // partial file behind.
            IOUtils.closeQuietly(bos);
        }
    }

    public static void buildPdfPage(PDF pdf, int pageIndex) throws Exception {
        // pageIndex is zero-based, so index 0 reads page 1. The path comes from the static faxId.
        String filePath = getFaxPath(faxId, pageIndex + 1);
        Page page = new Page(pdf, A4.PORTRAIT);

        Image image = null;
        if (faxId.equals("FAKEFAX")) {
            InputStream is = Main.currentActivity.getAssets().open(filePath);
            image = new Image(pdf, new BufferedInputStream(is), 1);
        } else {
            InputStream is = new FileInputStream(filePath);
            image = new Image(pdf, new BufferedInputStream(is), 1);
        }
        // The image is shifted 17 points left and scaled to 70% of its size on the A4 portrait
        // page.
        image.setLocation(-17f, 0f);
        image.scaleBy(0.7f);
        image.drawOn(page);
    }

    public String getFaxDocTitle() {
        // Built from the title and pages strings, the fax id and the share range, for example
        // "<title> <faxId> <pages> 2-4".
        return getResources().getString(R.string.title_fax_message) + " " + faxId + " " + getResources().getString(R.string.pages) + " " + startPage + "-" + endPage;
    }

    public static String getPDFPath(String fileTitle, boolean isSavingToDevice) {
        Log.d(LOG_TAG, "getPDFPath() called with: title = [" + fileTitle + "], isSavingToDevice = [" + isSavingToDevice + "]");
        // The title is used as the file name as given, with ".pdf" added, in either the
        // save-to-device or the shared directory.
        if (isSavingToDevice) {
            return DownloadUtils.getSaveToDeviceDirectoryPath() + fileTitle + ".pdf";
        }
        return DownloadUtils.getSharedDirectoryPath() + fileTitle + ".pdf";
    }

    public void startCustomChooserActivity() {
        Log.d(LOG_TAG, "startCustomChooserActivity() called");

        try {
            Log.d(LOG_TAG, "sharedFilename: " + sharedFilename);

            Intent phoneTablet = new Intent(getActivity(), PrintDialogActivity.class);
            // Print and save-locally are offered as labeled intents inside this app next to the
            // system share targets. PageCount is end - start + 1, so a range of 2 to 4 gives 3.
            LabeledIntent printIntent = new LabeledIntent(phoneTablet, Main.appPackageName, getResources().getString(R.string.share_cloud_print), R.drawable.brand_chooser_print_icon);
            printIntent.setDataAndType(Uri.parse(getPDFPath(sharedFilename, false)), "application/pdf");
            printIntent.putExtra("Title", sharedFilename);
            printIntent.putExtra("PageCount", (endPage - startPage) + 1);


            Intent folder = new Intent(getActivity(), FileBrowserActivity.class);
            LabeledIntent folderIntent = new LabeledIntent(folder, Main.appPackageName, getResources().getString(R.string.share_save_locally), R.drawable.brand_chooser_save_icon);
            folderIntent.putExtra(FileBrowserActivity.SAVE_TO_DEVICE, getPDFPath(sharedFilename, false));

            File requestFile = new File(getPDFPath(sharedFilename, false));
            Log.d(LOG_TAG, "getPackageName() = " + getActivity().getPackageName());
            // The authority is the package name plus ".provider" and must match the FileProvider
            // declared for the app. The same URI is rebuilt to revoke access when request 151
            // returns.
            Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", requestFile);

            Log.d(LOG_TAG, "contentUri: " + contentUri);

            Intent[] extraIntents = {printIntent, folderIntent};
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setDataAndType(contentUri, "application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, shareIntent);
            String title = getActivity().getString(R.string.share_using);
            chooser.putExtra(Intent.EXTRA_TITLE, title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            // Request 151 revokes the read permission on the shared PDF when the chooser returns.
            startActivityForResult(chooser, 151);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFaxUrl(String fid, int page_num) {
        String prefix;
        if (fid.equals("FAKEFAX")) {
            prefix = "file:///android_asset/";
        } else {
            prefix = "file://";
        }
        return prefix + getFaxPath(fid, page_num);
    }

    public static String getFaxPath(String fid, int page_num) {
        String path;
        if (fid.equals("FAKEFAX")) {
            // Asset names depend on the signup type; page 2 of a paid signup gives
            // "fake_fax_page_paid_2.png".
            path = "fake_fax_page_" + (Main.isPaidSignup ? "paid_" : "free_") + page_num + ".png";
        } else {
            path = DownloadUtils.getSaveFaxPageDirectoryPath(fid) + page_num + ".png";
        }
        return path;
    }

    public void initAndGetFaxPage(
            final String mid,
            final String pageNumber,
            final String mailbox,
            final boolean showProgressDialog) {

        // initFax(false) shows its own progress dialog again, so with the flag set the dialog is
        // requested twice.
        if (showProgressDialog) {
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_fax));
        }

        initFax(false);

    }

    public Subscription saveFax(Map<String, ArrayList<String>> stampQueryStringMetaData) {
        // Splits the pager's metadata map into its "ovrlyList" and "txtList" lists.
        return saveFax(stampQueryStringMetaData.get("ovrlyList"), stampQueryStringMetaData.get("txtList"));
    }

    /**
     * @param ovrlyList
     * @param txtList
     */
    public Subscription saveFax(List<String> ovrlyList, List<String> txtList) {

        Log.d(LOG_TAG, "saveFax() called with: ovrlyLis = [" + ovrlyList + "], txtList = [" + txtList + "]");
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_saving_signed_fax));

        // onCompleted closes the progress dialog; onError goes to the shared handler. The result
        // itself is handled in handleSaveFax.
        return Main.getMyAccountInterface().saveNewDoc(ovrlyList, txtList).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "onCompleted() called getMyAccountInterface().saveNewDoc");
                        FaxActionBarActivity.closeProgressDialog();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse genericMyAccountResponse) {
                        Log.d(LOG_TAG, "getMyAccountInterface().saveNewDoc onNext() called with: genericMyAccountResponse = [" + genericMyAccountResponse + "]");
                        handleSaveFax(genericMyAccountResponse);
                        return;
                    }

                });
    }

    public void handleSaveFax(GenericMyAccountResponse genericMyAccountResponse) {
        // Only return code 1 counts as saved: the signed documents cache is cleared and the viewer
        // closes. A null response, a missing result or any other code shows the failure toast.
        if (!(genericMyAccountResponse == null || genericMyAccountResponse.getApiResult() == null)) {
            if (genericMyAccountResponse.getApiResult().getReturnCode() == 1) {
                initFaxForSavingOnTimeout = false;
                Main.successfulApiRequest();
                CacheController.getFaxMessageListCache().clearFolder(getString(R.string.signed_docs_folder));
                ToastHelper.toastAlert(R.string.toast_success_saved_fax).show();
                getActivity().finish();
                return;
            }
        }
        ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
    }

    public void resetOverlay() {
        // Toggles the overlay from its current state rather than setting it. Every expand or
        // collapse of the menu calls it once, so overlay and menu stay in step.
        overlay = getActivity().findViewById(R.id.rl_overlay);
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void initFloatingActionButton(Boolean isFloatingButtonEnable) {
        // These views live in the activity layout, so the activity must have inflated them before
        // this runs from onCreateView.
        menuMultipleActions = getActivity().findViewById(R.id.multiple_actions);

        if (!isFloatingButtonEnable) {
            menuMultipleActions.setVisibility(View.GONE);
            return;
        }
        menuMultipleActions.setVisibility(View.VISIBLE);

        View button = getActivity().findViewById(R.id.fab_expand_menu_button);
        button.setOnClickListener(view -> {
            menuMultipleActions.toggle();
            resetOverlay();
        });

        FloatingActionButton menuAdditem = getActivity().findViewById(R.id.action_a);
        menuAdditem.setIcon(R.drawable.ic_floating_text);
        menuAdditem.setOnClickListener(view -> {
            // Text can be added only when the current page's image is on disk; otherwise an alert
            // is shown and the menu collapses.
            if (!faxPageAlreadyCached(currentPageNum, faxId)) {
                showAlertMsg("Fax Downloading", "Fax image should be loaded..");
                menuMultipleActions.collapse();
                resetOverlay();
                return;
            }
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Add Text", null, 0);
            Intent startAnnotationPopupIntent = new Intent(Main.currentActivity, AnnotationPopup.class);

            if (userAddedSignature()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newScreenPushedOnFaxViewerWithSignatureAdded", true);
                startAnnotationPopupIntent.putExtras(bundle);
            }

            // Request 144; onActivityResult adds the returned text to the current page.
            startActivityForResult(startAnnotationPopupIntent, 144);
            menuMultipleActions.collapse();
            resetOverlay();

        });

        FloatingActionButton menuAddSignature = getActivity().findViewById(R.id.action_b);
        menuAddSignature.setIcon(R.drawable.ic_floating_signature);
        menuAddSignature.setOnClickListener(view -> {
            if (!faxPageAlreadyCached(currentPageNum, faxId)) {
                showAlertMsg("Fax Downloading", "Fax image should be loaded..");
                menuMultipleActions.collapse();
                resetOverlay();
                return;
            }
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Add Signature", null, 0);
            Intent signatureListIntent = new Intent(Main.currentActivity, SignatureListActivity.class);
            if (userAddedSignature()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newScreenPushedOnFaxViewerWithSignatureAdded", true);
                signatureListIntent.putExtras(bundle);
            }
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Signature List");
            // Request 143; onActivityResult adds the chosen signature to the current page.
            startActivityForResult(signatureListIntent, 143);
            menuMultipleActions.collapse();
            resetOverlay();
        });


    }

    private void showAlertMsg(String title, String msg) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onDestroy() {
        // Drawables are released before the pager reference is dropped. The fields are nulled so
        // initViews builds a new pager, adapter and listener next time.
        unbindLayoutDrawables(view.findViewById(R.id.view_fax_pager));
        mFaxPager.setOffscreenPageLimit(-1);
        mFaxPager = null;
        mFaxPagerAdapter = null;
        FaxActionBarActivity.closeProgressDialog();
        super.onDestroy();
    }


    /**
     * Overwrites the cached PNG with a copy rotated by i degrees, positive meaning clockwise. A
     * missing or unreadable file leaves everything untouched.
     */
    private void rotateFaxImage(int pageNumber, int i) {
        // load the origial Bitmap
        String fullPath = getFaxPath(faxId, pageNumber);
        Matrix matrix = new Matrix();
        matrix.setRotate(i);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving decode memory for large fax
        // pages at the cost of transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeFile(fullPath, options);
        if (bmp != null) {

            Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fullPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // PNG is lossless, so the quality value 100 has no effect; rotating four times by 90
            // brings back the original pixels.
            rotateBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bmp.recycle();
                rotateBmp.recycle();
            }
        }
    }

    public void showTagList(String messageId) {
        Bundle bundle = new Bundle();
        bundle.putString("MessageIds", messageId);
        Intent intent = new Intent(getActivity(), TagListActivity.class);
        intent.putExtras(bundle);
        // Request 130 has no branch of its own in onActivityResult.
        startActivityForResult(intent, 130);
    }

    public void setMessageReadFlag(Boolean flag) {
        rxsetMessageReadFlag(faxId, flag, true);
    }

    public Subscription rxsetMessageReadFlag(final String messageId,
                                             final Boolean flag,
                                             final boolean showProgressDialog) {

        if (showProgressDialog) {
            FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        }
        String read = flag ? "1" : "0";
        // Kept in a field because the reply handler needs it to update the local seen flag; true
        // sends "1", false sends "0".
        read_flag = read;

        return Main.getMyAccountInterface()
                .setMessageReadFlag(
                        Url.urlEncode(Main.getEfaxNumber()),
                        messageId,
                        read)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericVersionAndResultResponse apiResponse) {
                        // Update the seen flag in local
                        onSetMessageReadFlagResponse(apiResponse);
                    }
                });
    }

    private void onSetMessageReadFlagResponse(GenericVersionAndResultResponse apiResponse) {
        // The local seen flag changes only when the server returns a non-empty result, so a failed
        // call leaves the menu state as it was.
        if (!(apiResponse.getResult() == null || apiResponse.getResult().isEmpty())) {
            Main.getDbCacheController().updateMessageSeen(Main.getEfaxNumber(), faxId + "", read_flag);
        }
    }

    public void deleteFax() {
        Log.d(LOG_TAG, "deleteFax() called");
        Intent deleteConfirmPopupIntent = new Intent(getActivity(), DeleteConfirmPopup.class);
        // The popup reports its outcome through result code 164, which onActivityResult handles.
        deleteConfirmPopupIntent.putExtra("MessageIds", faxId);
        deleteConfirmPopupIntent.putExtra("isSentFolder", ViewFaxesFragment.isCurrentFolderSentFolder());
        startActivityForResult(deleteConfirmPopupIntent, 164);
    }

    /**
     * Moves Fax to the given folder
     *
     * @param messageId
     * @return
     */
    public Subscription rxMoveFax(final String messageId, final String toFolder, final boolean showProgressDialog) {

        Log.d(LOG_TAG, "rxMoveFax() called with: messageId = [" + messageId + "], toFolder = [" + toFolder + "], showProgressDialog = [" + showProgressDialog + "]");

        if (showProgressDialog) {
            // Moving to trash shows a delete message; any other destination shows a move message.
            if (toFolder.equals(getString(R.string.trash_folder))) {
                FaxActionBarActivity.showProgressDialog(getString(R.string.api_delete_messages));
            } else {
                FaxActionBarActivity.showProgressDialog(getString(R.string.api_move_messages));
            }
        }

        // The localized trash and inbox names map to their API names; any other folder name is
        // URL-encoded, so a name with spaces such as "Work Stuff" is sent encoded.
        String destF = toFolder.equals(getString(R.string.trash_folder)) ? getString(R.string.api_trash_folder) :
                toFolder.equals(getString(R.string.inbox)) ? getString(R.string.api_inbox) : Url.urlEncode(toFolder);


        return Main.getMyAccountInterface()
                .moveMessage(
                        Url.urlEncode(Main.getEfaxNumber()),
                        messageId,
                        destF)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GenericVersionAndResultResponse>>() {
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "onCompleted() called");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Response<GenericVersionAndResultResponse> moveMessageResponse) {
                        Log.d(LOG_TAG, "moveFax() moveMessageResponse Result: " + (moveMessageResponse.body() != null ? moveMessageResponse.body().getResult() : null));
                        onMoveMessageResponse(moveMessageResponse.body(), toFolder);
                    }
                });
    }

    public void onMoveMessageResponse(GenericVersionAndResultResponse genericVersionAndResultResponse, String destFolder) {

        Log.d(LOG_TAG, "onMoveMessageResponse() called with: genericVersionAndResultResponse = [" + genericVersionAndResultResponse + "], destFolder = [" + destFolder + "]");

        // A null body gives the no-network toast, and an empty result goes to the shared error
        // handler; in both cases the viewer stays open.
        String result = genericVersionAndResultResponse != null ? genericVersionAndResultResponse.getResult() : null;
        Log.d(LOG_TAG, "result: " + result);
        if (genericVersionAndResultResponse == null) {
            ToastHelper.toastAlert(R.string.toast_nonetwork).show();
            return;
        } else if (result == null || result.isEmpty()) {
            FaxActionBarActivity.apiRequestExceptionHandle(null);
            return;
        } else {
            // We moved the message successfully on server, now also update the local folder
            Main.getDbCacheController().updateMessageFolder(Main.getEfaxNumber(), faxId, destFolder);
        }

        // close the fax viewer
        getActivity().finish();
    }


    //***********Move Popups*****************
    public void showMoveFoldersPopup() {
        //track event
        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Move Faxes");

        // A null array means no folders are cached yet, so no dialog is shown.
        CharSequence[] movableFolders = getFolderCharSequenceArrForMove();
        if (movableFolders == null) {
            return;
        }

        List<String> filteredFoldersList = new ArrayList<String>();
        for (CharSequence s : movableFolders) {
            // Documents and signed documents are dropped here, ignoring case, in addition to the
            // filtering done while the array is built.
            if ((s.toString().equalsIgnoreCase("Documents")) ||
                    (s.toString().equalsIgnoreCase(getString(R.string.signed_docs_folder)))
                    ) {

            } else {
                filteredFoldersList.add(s.toString());
            }
        }
        CharSequence[] _movableFolders = new CharSequence[filteredFoldersList.size()];
        for (int i = 0; i < filteredFoldersList.size(); i++) {
            _movableFolders[i] = filteredFoldersList.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_move_to_folder))
                .setItems(_movableFolders, (dialog, which) -> {
                    Log.d(LOG_TAG, "showMoveFoldersPopup() called");
                    alertDialog.cancel();
                    alertDialog = null;
                    rxMoveFax(faxId, _movableFolders[which].toString(), true);
                });

        // Clears the static reference when the dialog is dismissed without a choice.
        builder.setOnCancelListener(dialog -> alertDialog = null);

        alertDialog = builder.create();

        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Sizes the array as all folders minus sent, signed docs and the current one, each counted
     * where it is listed. For example, 5 folders with Inbox open gives 5 - 2 - 1 = 2. Returns null
     * when there are no folders.
     */
    private CharSequence[] getFolderCharSequenceArrForMove() {
        int removedItems = 0;
        ArrayList<FoldersEntity> _folders = Main.getDbCacheController().getFolders(Main.getEfaxNumber());
        int length = _folders.size();

        // folder count may be changed while downloading folder data at runtime, so if folders length is 0 then return null CharSequence array
        if (length <= 0) {
            return null;
        }

        //Don't show Sent folder, Signed Doc folder or the current folder in move folder list
        for (int i = 0; i < _folders.size(); i++) {
            String folderName = _folders.get(i).getFolderName();
            if (isSentOrSignedFolder(folderName)
                    || ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase(Folders.getLocalizedFolderName(folderName))) {
                // Each excluded folder lowers the array length by one.
                length -= 1;
            }
        }

        //Assign new Folder Names only
        CharSequence[] filteredFeaturesArray = new CharSequence[length];
        for (int i = 0; i < _folders.size(); i++) {
            String folderName = _folders.get(i).getFolderName();
            if (getString(R.string.sent_folder).equals(folderName)
                    || getString(R.string.signed_docs_folder).equals(folderName)
                    || ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase(Folders.getLocalizedFolderName(folderName))) {
                removedItems += 1;
                continue;
            }
            // Kept names are moved to the front by subtracting the excluded count. With [Inbox,
            // Sent, Work, Signed, Home] and Inbox open, Work lands at 0 and Home at 1.
            if ((i - removedItems) < length) {
                filteredFeaturesArray[i - removedItems] = folderName;
            }
        }

        return filteredFeaturesArray;
    }

    private Boolean isSentOrSignedFolder(String folderName) {
        // Compares exactly against the localized sent and signed documents names, with case
        // mattering.
        return (getString(R.string.sent_folder).equals(folderName)
                || getString(R.string.signed_docs_folder).equals(folderName));
    }
    //***********Move Popups*****************

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        Log.e(LOG_TAG, "onActivityResult requestCode:" + requestCode + "| resultCode:" + resultCode);
        // For request 126 the result code is the chosen page, valid only in 1..totalNumPages. Like
        // a page swipe, it queues up to 5 pages from there, then shows the page.
        if (requestCode == 126 && resultCode > 0 && resultCode <= getTotalNumPages()) {

            Log.i(LOG_TAG, "onActivityResult VIEW_FAX_PAGE: " + resultCode);

            // Load up the newly requested fax page to view
            FaxViewerFragment.currentPageNum = resultCode;

            //Check if we need to reset download flag
            DownloadUtils.setAllPendingFaxPagesPriorityToLow(true);

            //up to 5 pages from the selected page
            DownloadUtils.addFaxPagesToQueue(faxId, currentPageNum, false, 5 > (totalNumPages - currentPageNum + 1) ? totalNumPages - currentPageNum + 1 : 5);

            DownloadUtils.setEnableDownload(true);
            //Start Downloading fax pages queue.
            if (!downloadingInProgress) {
                Log.d(LOG_TAG, "Scrolled jump Downloading Started");
                triggerFaxImageDownloadingQueue();
            }
            loadFaxPage(FaxViewerFragment.currentPageNum, true);
        } else if (requestCode == 143) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "View Fax", "Select Any Signature", null, 0);
                Main.currentActivity = getActivity();
                // Without a drag controller for the current page there is nothing to place the
                // signature on. The views are rebuilt, and a restored fragment reports the
                // failure.
                if (mFaxPager.getCurrentDragScaleController() == null) {
                    setupViews();
                    if (Recreated) {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Sign a Fax", null, 0);
                        ToastHelper.toastAlert(R.string.toast_failed_sign_signature).show();
                    }
                } else if (intent != null) {
                    mFaxPager.addSignatureToFax(intent);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (requestCode == 144) {
            if (resultCode == Activity.RESULT_OK) {
                // After a rebuild the text is still added from the returned intent.
                if (mFaxPager.getCurrentDragScaleController() == null) {
                    setupViews();
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Add Text", null, 0);
                }
                if (intent != null) {
                    mFaxPager.addAnnotationToFax(intent);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (requestCode == 150) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK means the signed fax was forwarded, so leaving no longer asks to save;
                // any other result turns the question back on.
                checkIfUserTryingToLeave = false;
            } else {
                checkIfUserTryingToLeave = true;
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (requestCode == 151) {
            Log.d(LOG_TAG, "onActivityResult is SHARE_FAX");
            // Revokes the read grant on the shared PDF once the chooser returns.
            getActivity().revokeUriPermission(FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".provider",
                    new File(getPDFPath(sharedFilename, false))), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            super.onActivityResult(requestCode, resultCode, intent);

        } else if (164 == resultCode) {
            onDeleteMessageResponse(intent.getStringExtra("delete_fax_url"));
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void onDeleteMessageResponse(String deleteFaxUrl) {
        // Clear the trash folder cache and delete this fax from the current folder
        CacheController.getFaxMessageListCache().clearFolder(getString(R.string.trash_folder));
        Main.getDbCacheController().deleteFaxMessage(Main.getEfaxNumber(), faxId, ViewFaxesFragment.getCurrentFolderName());
        getActivity().finish();
    }


    private Subscription getMessageBody(final String did,
                                        final String mid) {
        Log.d(LOG_TAG, "getMessageBody() called with: did = [" + did + "], mid = [" + mid + "]");

        if (Main.isNetworkunAvailable(true)) return null;

        FaxActionBarActivity.showProgressDialog(getResources().getString(R.string.api_getting_fax_contents));

        Main.getMyAccountInterface()
                .getMessageBody(did, mid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<getMessageBodyResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - View Fax", null, 0);
                        FaxActionBarActivity.closeProgressDialog();
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(getMessageBodyResponse apiResponse) {

                        if (!(apiResponse.getResult() == null || apiResponse.getResult().get(0) == null
                                || ((getMessageBodyResponse.Result) apiResponse.getResult().get(0)).getBody() == null)) {

                            // The email body is rewritten for the screen: every "600" becomes
                            // "100%", the 12, 14 and 16 px fonts grow by half to 18, 21 and 24 px
                            // with 150% line height, and the fixed 19 px line height is removed.
                            String body = ((getMessageBodyResponse.Result) apiResponse.getResult().get(0)).getBody().replace("600", "100%")
                                    .replace("font-size:12px", "font-size:18px;line-height:150%")
                                    .replace("font-size:14px", "font-size:21px;line-height:150%")
                                    .replace("font-size:16px", "font-size:24px;line-height:150%")
                                    .replace("line-height:19px", "");

                            // An email body is shown as a single page in the first page view.
                            totalNumPages = 1;
                            mFaxPager.setOffscreenPageLimit(totalNumPages);

                            mFaxPager.getDragScaleLayoutAt(0).loadDataWithBaseURL(null, "<html><body>" + body + "</body></html>", "text/html", "utf-8", null);
                            FaxActionBarActivity.closeProgressDialog();

                        }
                    }

                });
        return null;
    }

    private void getAccountInfo() {
        Log.d(LOG_TAG, "getAccountInfo() called");
        FaxActionBarActivity.showProgressDialog(Main.currentActivity.getString(R.string.loading));

        Main.getRestClient().getMyAccountService().getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "onCompleted() called getAccountInfoSubscriber");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(LOG_TAG, "onError() called with: e = [" + e + "]");
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        e.printStackTrace();
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onNext(GetAccountInfoResponse response) {

                        Log.d(LOG_TAG, "getAccountInfoSubscriber onNext() called with: getAccountInfoResponse = [" + response + "]");
                        FaxActionBarActivity.closeProgressDialog();

                        // Parsing errors are only printed, so the send email check below still
                        // runs on whatever state parsing left.
                        if (response != null && response.getResult() == 1) {
                            //Parsing the response and do the respective work...
                            try {

                                LoginFragment.rxParseGetAccountInfoResponse(response, true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Handler handler = new Handler();

                            // After 100 ms the send email address is checked again: if present the
                            // fax is forwarded, otherwise the verification dialog is shown.
                            handler.postDelayed(() -> {
                                Log.d(LOG_TAG, "getAccountInfoSubscriber run() called");
                                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress))
                                    forwardByFax();
                                else
                                    isSendEmailVerified();
                            }, 100);

                        } else {
                            Log.d(LOG_TAG, "onNext: error");
                        }
                    }
                });
    }

    /**
     * Static and built on Main.currentActivity, not on this fragment's activity.
     */
    private static void isSendEmailVerified() {
        Log.d(LOG_TAG, "isSendEmailVerified() called");
        Log.d(LOG_TAG, "openHomeScreen: if sendPendingSemails");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Main.currentActivity, R.style.alertDialog);
        builder.setTitle("Verify Email Address");

        // Right after signup the dialog names the first pending address when one is known; OK
        // clears the signup flag so this text does not show again.
        if (Main.isFromSignup) {

            if (Main.sendPendingSemails != null && Main.sendPendingSemails.size() > 0 &&
                    Main.sendPendingSemails.get(0) != null &&
                    Main.sendPendingSemails.get(0).getEmail() != null) {
                builder.setMessage("An email has been sent to " + Main.sendPendingSemails.get(0).getEmail() + " with instructions for how to enable sending faxes.");
            } else {
                builder.setMessage("An email has been sent to " + " with instructions for how to enable sending faxes.");
            }

            builder.setPositiveButton("OK", (dialog, id) -> {
                Log.d(LOG_TAG, "OK onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Main.isFromSignup = false;
            });
        } else {
            builder.setMessage("Please verify your email address to send a fax.");
            // "Verify Now" opens email settings with type "S", request 122 on the current
            // activity.
            builder.setPositiveButton("Verify Now", (dialog, id) -> {
                Log.d(LOG_TAG, "Verify Now onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Intent intent = new Intent(Main.currentActivity, SettingEmailManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "S");
                intent.putExtras(bundle);
                Main.currentActivity.startActivityForResult(intent, 122);
            });
        }
        builder.show();
    }

    /**
     * Common code to start the fax composer when forwarding checks pass
     */
    private void forwardByFax() {
        Intent startFaxComposerIntent = new Intent(Main.currentActivity, FaxComposerActivity.class);

        // gather up the signature(s) for processing on the server
        Map<String, ArrayList<String>> payloadMap = mFaxPager.getStampQueryStringMetaData(false);
        startFaxComposerIntent.putStringArrayListExtra("ovrlyList", payloadMap.get("ovrlyList"));
        startFaxComposerIntent.putStringArrayListExtra("txtList", payloadMap.get("txtList"));

        // request code depends on whether signatures were added
        int startNewFaxActivityRequestCode = mFaxPager.getNumSignatures() > 0 ? 150 : 137;

        startFaxComposerIntent.putExtra("forward_mode", true);
        startFaxComposerIntent.putExtra("forward_type", "ForwardByFax");
        startFaxComposerIntent.putExtra("MessageIds", faxId + "");

        GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Forward by Fax");

        startActivityForResult(startFaxComposerIntent, startNewFaxActivityRequestCode);
    }

    /**
     * Snapshot of viewer state kept across a configuration change, including the live pager view,
     * so setupViews can restore it without fetching again.
     */
    class FaxViewerInstanceInformation {

        String id;
        String sendMailbox;
        boolean doneLoading;
        boolean signingEnabled;
        boolean checkIfUserTryingToLeave;
        FragFaxPager faxPager;

        public FaxViewerInstanceInformation(String id,
                                            String sendMailbox,
                                            boolean doneLoading,
                                            boolean signingEnabled,
                                            boolean checkIfUserTryingToLeave,
                                            FragFaxPager facPager) {
            this.id = id;
            this.sendMailbox = sendMailbox;
            this.doneLoading = doneLoading;
            this.signingEnabled = signingEnabled;
            this.checkIfUserTryingToLeave = checkIfUserTryingToLeave;
            this.faxPager = facPager;
        }

        public FragFaxPager getFaxPager() {
            return faxPager;
        }

        public String getId() {
            return id;
        }

        public String getSendMailbox() {
            return sendMailbox;
        }

        public boolean isDoneLoading() {
            return doneLoading;
        }

        public boolean isSigningEnabled() {
            return signingEnabled;
        }

        public boolean checkIfUserTryingToLeave() {
            return checkIfUserTryingToLeave;
        }
    }
}
