/*
 * Shows one fax folder as a paged, swipeable list and lets the user search, select, tag, move,
 * mark and delete messages. Rows live in the static messageList, which all instances share with
 * the static adapter. The list is filled either from the database cache through
 * showCachedFaxMessages or from the mail API along getMessages, getFaxes, onGetMailResponse and
 * rxHandleGetMailResponse, which stores each fetched page in the cache and then reloads the list
 * from it. Scrolling to the bottom moves currentStart forward by pageSize and fetches the next
 * page, while pull-to-refresh and inbox notifications force a reload from offset 0. Search swaps
 * the adapter onto searchResults and resetSearch swaps it back; actions handled by other screens
 * are started for a result and settled in onActivityResult.
 */
package com.j2.fax.fragment;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxViewerActivity;
import com.j2.fax.activity.Folders;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.activity.TagListActivity;
import com.j2.fax.activity.UpgradeActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.adapters.FaxMsgListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dialog.DeleteConfirmPopup;
import com.j2.fax.dialog.MoveToFolderPopup;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.jobqueue.FaxImagePrecachingEvent;
import com.j2.fax.jobqueue.FaxImagePrecachingJob;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetMailResponse;
import com.j2.fax.rest.models.response.InitAndGetPageResponse;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.RateApp;
import com.j2.fax.util.StringUtils;
import com.j2.fax.view.ListViewSwipeGesture;
import com.j2.fax.view.NavDrawer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Most state is static, so static helpers such as resetMessageList, isCurrentFolderSentFolder and
 * getCurrentFolderName can read or reset it without an instance, and a new instance sees whatever
 * the previous one left until newInstance resets the list.
 */
public class ViewFaxesFragment extends ListFragment {

    private static final String TAG = ViewFaxesFragment.class.getSimpleName();
    private final static String LOG_TAG = ViewFaxesFragment.class.getSimpleName();
    /**
     * Used as the request code for DeleteConfirmPopup, but onActivityResult compares it with the
     * result code, so only a popup that finishes with 164 and a delete_fax_url extra leads to
     * onDeleteMessageResponse.
     */
    private static final int DELETE_FAX_ACTIVITY = 164;
    private static final int ACTIVITY_GET_RESULT_DATA_AND_SHOW_FROM_PAGE = 5;
    /**
     * Updated in place with clear and addAll, followed by notifyDataSetChanged on the adapter
     * built over it. newInstance sets it to null and onActivityCreated or setupAdapter recreates
     * it.
     */
    public static ArrayList<FaxMessage> messageList = new ArrayList<>();
    /**
     * Display name of the open folder, compared case-insensitively with resource strings to detect
     * Sent, Trash and Inbox, and used as the folder key for every database cache call.
     */
    private static String currentFolderName = "";
    /**
     * Folder identifier handed to the mail API through Folders.getApiFolderName and to the move
     * and delete popups; the inbox checks compare it with the R.string.inbox text.
     */
    private static String currentFolderPath;
    /**
     * Replaced by populateList and resetSearch whenever search starts or ends, so code that reads
     * rows through the adapter sees search results while search mode is on.
     */
    private static FaxMsgListAdapter messageListAdapter;
    public static String lastViewedFolderName = "";
    /**
     * While true, isFaxMessageDbCacheValid treats the cache as invalid; forceGetMessages sets it
     * and getMessages resets it to false before fetching.
     */
    private static boolean forceReload = false;
    /**
     * Static copy of the edit state, handed to new adapters and read by rxHandleGetMailResponse to
     * keep checks across a reload; setEditMode updates it together with isEditMode.
     */
    private static boolean editMode = false;
    /**
     * Instance copy of the edit state that drives the long-click toggle, the refresh block in edit
     * mode and whether setMessageReadFlag uses checked rows or the swiped row.
     */
    private boolean isEditMode = false;
    /**
     * Offset of the page last requested; dividing by pageSize gives the cache page, so after two
     * bottom-of-list loads it is 80 and the page is 2.
     */
    private int currentStart = 0;
    // page size, # messages to get at a time. On each listscroll, if we have
    // more messages to get, we'll get #pageSize messages
    // more. Don't confuse it with PAGE IT WILL HAVE NO EFFECT!!!
    private final int pageSize = 40;
    /**
     * Empty-folder view whose title and description texts are chosen per folder by
     * setUpsellMessages.
     */
    private LinearLayout noMessages;
    private ListView listView;
    private Context context;
    /**
     * Newest query typed; search replies whose searchString does not equal it are dropped, so late
     * replies to older keystrokes do not overwrite newer results.
     */
    private String lastSearchStr;
    /**
     * Picks the list that OnClickListView indexes: searchResults while true, messageList
     * otherwise.
     */
    private Boolean isSearchMode = false;
    private final ArrayList<FaxMessage> searchResults = new ArrayList<>();
    /**
     * Row whose action popup is open, read by the popup handler, showTagFaxesPopup and
     * setMessageReadFlag; it is -1 when no popup is in use.
     */
    private int currentSwipePosition = -1;
    /**
     * Holds the action popup so its item handler can cancel it; both the handler and the cancel
     * listener set it back to null.
     */
    private android.app.AlertDialog alertDialog;
    private LinearLayout upsellMessagesCon;
    /**
     * Read from login preferences in showModalPopupIfFirstLogin; while true, getMessages asks
     * getFaxes to skip the progress dialog, and getFaxes then sets it to false.
     */
    private Boolean isFirstLogIn = false;
    private SearchView searchView;
    /**
     * Total message count of the folder as stored in the cache; the scroll listener fetches
     * further pages only while the list holds fewer rows than this.
     */
    private int totalMessageCount;
    /**
     * Comma-separated ids of the last read-flag change, kept in fields because
     * onSetMessageReadFlagResponse reads them to update the cache after the reply; each new change
     * overwrites them.
     */
    private String mid;
    private String read_flag;
    private SwipeRefreshLayout swipeContainer;
    private TextView noMessageTitle, noMessageDes;

    public ViewFaxesFragment() {
    }

    /**
     * Before handing out a new fragment it empties the shared list, tells the old adapter so any
     * bound list shows no rows, and then drops both so onActivityCreated builds them anew.
     */
    public static ViewFaxesFragment newInstance(Bundle b) {
        ViewFaxesFragment viewFaxesFragment = new ViewFaxesFragment();
        viewFaxesFragment.setArguments(b);
        try {
            if (messageListAdapter != null) {
                if (messageList != null && messageList.size() > 0){
                    messageList.clear();
                }
                messageListAdapter.notifyDataSetChanged();
                messageList = null;
                messageListAdapter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewFaxesFragment;
    }

    /**
     * Options-menu support is needed for onCreateOptionsMenu to run and wire up search.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        context = getContext();
        isEditMode = false;
        Main.isShowProvisionDialog = true;
    }

    /**
     * The folder name comes from the host activity's intent extras, not from the fragment
     * arguments, falling back to the inbox string; it is only read when arguments exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_faxes, container, false);
        if (getArguments() != null) {
            currentFolderName = requireActivity().getIntent().getExtras().getString("folderName", getResources().getString(R.string.inbox));
        }

        AppLog.d(TAG, "currentFolderName: " + currentFolderName);
        CacheController.setCurrentMailbox(Main.getEfaxNumber());

        //set fragment title toolbar
        if(currentFolderName.equalsIgnoreCase(Main.currentActivity.getResources().getString(R.string.api_trash_folder))){
            requireActivity().setTitle(getString(R.string.trash_folder));
        } else {
            requireActivity().setTitle(currentFolderName);
        }
        // TODO: Potential problem: context can be null, resource cant be null,
        // so this may fail.

        initViews(v);
        // setupViews needs the views found by initViews on the line above, since it configures
        // swipeContainer and the empty-view texts.
        setupViews();
        showModalPopupIfFirstLogin();
        // Registration is undone in onDestroyView, so onEvent receives precaching events only
        // while this view exists.
        EventBus.getDefault().register(this);
        context = getContext();
        Log.d(TAG, "isFromSignup: " + Main.isFromSignup);
        if(Main.isFromSignup)
        isSendEmailVerified();
        return v;
    }

    /**
     * Builds one of two dialogs. Right after sign-up it reports that an email was sent, naming the
     * first pending address, and OK clears Main.isFromSignup so the notice shows once. Otherwise
     * it asks the user to verify and opens SettingEmailManagerActivity with type S under request
     * code 122.
     */
    private void isSendEmailVerified() {
        Log.d(TAG, "isSendEmailVerified() called");
        Log.d(TAG, "isFromSignup: " + Main.isFromSignup);
        Log.d(TAG, "openHomeScreen: if sendPendingSemails");
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.alertDialog);
        alertDialog.setTitle("Verify Email Address");
        if (Main.isFromSignup) {
            Log.d(TAG, "isFromSignup: " + Main.isFromSignup);
            // Every link in the chain is checked, so a null or empty list, a null first entry or a
            // null email gives a message without the address instead of failing.
            if(Main.sendPendingSemails!=null && Main.sendPendingSemails.size()>0 && Main.sendPendingSemails.get(0)!=null && Main.sendPendingSemails.get(0).getEmail()!=null) {
                alertDialog.setMessage("An email has been sent to " + Main.sendPendingSemails.get(0).getEmail() + " with instructions for how to enable sending faxes.");
            }else {
                alertDialog.setMessage("An email has been sent to " + " with instructions for how to enable sending faxes.");
            }
            alertDialog.setPositiveButton("OK", (dialog, id) -> {
                Log.d(TAG, "OK onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                // Cancel the alert box
                dialog.dismiss();
                Main.isFromSignup = false;
            });
        } else {

            alertDialog.setMessage("Please verify your email address to send a fax.");
            alertDialog.setPositiveButton("Verify Now", (dialog, id) -> {
                Log.d(TAG, "Verify Now onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                // Cancel the alert box
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), SettingEmailManagerActivity.class);
                Bundle extras = new Bundle();
                extras.putString("type", "S");
                intent.putExtras(extras);
                startActivityForResult(intent, 122);
            });
        }

        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing checks before leaving edit mode means the fragment resumes with no rows
        // selected and the normal action bar.
        clearEditMode();
        setEditMode(false);
        CacheController.setCurrentMailbox(Main.getEfaxNumber());
        // Chooses cache or network for the open folder each time the fragment resumes, so
        // notifications received in the background are picked up here.
        showFaxMessages();
        setupSwipeGesture();
        // Registered here and unregistered in onPause, so push broadcasts refresh the list only
        // while the fragment is in the foreground.
        context.registerReceiver(mMessageReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu comes from the host; this only reveals its search item and wires it up, without
        // inflating a menu.
        MenuItem searchMenuButton = menu.findItem(R.id.menu_search);
        searchMenuButton.setVisible(true);
        initSearch(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // newInstance may have set the shared list to null, and the adapter built next needs a
        // list to hold.
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        initListAdapterAndClickHandler();
    }

    /**
     * Shows each precaching message as a toast, for events received while this view is registered.
     */
    @Subscribe
    public void onEvent(FaxImagePrecachingEvent event) {
        ToastHelper.toastAlert(event.message).show();
    }

    /**
     * Shows the messages of the current folder, from the database cache if
     * it has any, otherwise from the network.
     */
    protected void showFaxMessages() {
        // A Sent folder the account may not view is emptied and its total set to 0, so no cache
        // read or fetch happens and the scroll listener loads nothing.
        if (currentFolderName.equalsIgnoreCase(getString(R.string.sent_folder)) && !Main.allowViewSentFolder) {
            totalMessageCount = 0;
            clearUI();
            return;
        }
        // The first cached page and the cached total decide below whether the cache is good enough
        // to show.
        final ArrayList<FaxMessage> cachedFaxMessages = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), currentFolderName, 0);
        Integer cachedTotalCount = Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), currentFolderName);
        // An inbox notification flag wins over any cache: the folder is refetched from offset 0
        // and the flag is cleared so the next resume can use the cache again.
        if (isHandlingNotification()) {
            forceGetMessages();
            FCMService.chearReceivedNotificationFlag(Main.getContext());
        } else if (cachedFaxMessages != null && cachedFaxMessages.size() > 0 && cachedTotalCount.intValue() > 0
                && FCMService.getNumPendingNewFaxMessageNotifications(context) == 0) {
            // Cache is used only when it has rows, its total is above 0 and no new-fax
            // notifications are pending; for example 40 cached rows, a total of 95 and 0 pending
            // shows the cache, while 1 pending forces a fetch.
            showCachedFaxMessages();
        } else {
            forceGetMessages();
        }
    }

    /**
     * Reads the folder from the activity intent; when no folderPath extra exists the inbox string
     * serves as both name and path and paging starts at 0.
     */
    private void initFolderData() {
        Bundle extras = getActivity().getIntent().getExtras();
        // getInt returns 0 when currentStart is absent, so a folder opened without it starts at
        // the first page.
        if (extras != null && extras.containsKey("folderPath")) {
            currentFolderPath = extras.getString("folderPath");
            setCurrentFolderName(extras.getString("folderName"));
            currentStart = extras.getInt("currentStart");
        } else {
            setCurrentFolderName(getResources().getString(R.string.inbox));
            currentFolderPath = getResources().getString(R.string.inbox);
            currentStart = 0;
        }
    }

    /**
     * Binds the toolbar SearchView to the activity's searchable configuration and sends every text
     * change and submit through doSearch.
     */
    private void initSearch(Menu menu) {
        SearchManager searchManger = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchableInfo searchableInfo = null;
        if (searchManger != null) {
            searchableInfo = searchManger.getSearchableInfo(getActivity().getComponentName());
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchableInfo);
            searchView.setIconifiedByDefault(true);
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // A query still present when the menu is rebuilt is searched again, so the result list
            // matches the visible text.
            int len = searchView.getQuery().length();
            if (len > 0) {
                doSearch(searchView.getQuery().toString());
            }
        }
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search view empties the query and puts the folder adapter
                        // back.
                        searchView.setQuery("", true);
                        resetSearch();
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }
                });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false lets SearchView keep its default handling; every keystroke still
                // starts a search, and stale replies are dropped by the lastSearchStr check.
                doSearch(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search intent.
                doSearch(query);
                return true;
            }
        });
    }

    private void doSearch(String newText) {
        // Stored before the request leaves so the reply can be matched against the newest query.
        lastSearchStr = newText;
        showEmptyMessage(false);
        // An empty query ends search instead of asking the server for every message.
        if (newText.length() == 0) {
            resetSearch();
            return;
        }
        if (messageListAdapter != null) {
            messageListAdapter.notifyDataSetChanged();
        }
        searchFaxes(newText);
    }

    /**
     * Rebuilds the folder adapter over messageList with the current edit state and a
     * case-insensitive Sent check, and turns search mode off so taps index messageList again.
     */
    private void resetSearch() {
        Log.d(TAG, "resetSearch() called");
        isSearchMode = false;
        messageListAdapter = new FaxMsgListAdapter(context, messageList, false, editMode, getString(R.string.api_sent_folder).equalsIgnoreCase(currentFolderName));
        getListView().setAdapter(messageListAdapter);
        messageListAdapter.notifyDataSetChanged();
    }

    /**
     * @param searchStr search strings
     */
    private void searchFaxes(String searchStr) {
        // Searches within the mailbox number with domain and the send mailbox name from Main.
        searchFaxes(Main.getEfaxNumberWithDomain(), Main.getSendMailboxName(), searchStr);
    }

    /**
     * Call API to search for faxes.
     *
     * @param to         Number to search within.
     * @param rToMailbox Mailbox name to search within.
     * @param searchStr  The string you want to search for.
     */
    private void searchFaxes(String to, String rToMailbox, String searchStr) {
        // The query is sent both as a URL parameter and as a text/plain body. Only the URL copy is
        // read back, to match replies to the newest query.
        final RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain"), searchStr);
        Observable<Response<GetMailResponse>> responseObservable = Main.getRestClient().getMyAccountService().searchMail(to, rToMailbox, searchStr, requestFile);
        responseObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GetMailResponse>>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Response<GetMailResponse> getMailResponse) {
                        //search result search string compare to last search string
                        String callSearchStr = StringUtils.getQueryStringParamValue(getMailResponse.raw().request().url().toString(), "searchString").replace("%20", " ");
                        // The searchString parameter of the reply's request URL, with %20 turned
                        // back into spaces, must equal lastSearchStr. For example, typing inv and
                        // then invo, a late reply for inv fails this check and is ignored.
                        if (callSearchStr.equals(lastSearchStr)) {
                            handleSearchResponse(Main.getContext(), getMailResponse.body());
                            // Set only for the current search string, so taps index searchResults
                            // from its reply on.
                            isSearchMode = true;
                        }

                    }
                });
    }

    /**
     * Handle the search call and display proper contents.
     */
    private void handleSearchResponse(Context context, GetMailResponse response) {
        // A null body, as Retrofit gives for an unsuccessful response, is reported as a network
        // problem and leaves the current results on screen.
        if (response == null) {
            ToastHelper.toastAlert(R.string.toast_nonetwork).show();
            return;
        }
        // Results are rebuilt from scratch on each reply; no results yields an empty adapter and
        // shows the empty view.
        if (response.getResult() != null && !response.getResult().isEmpty()) {
            Log.e(TAG, "add search result" + response.getResult());
            searchResults.clear();
            for (final GetMailResponse.Result m : response.getResult()) {
                // for each 'entry' in response:
                Log.e(TAG, "add search result");
                // Each result keeps its own folder from the reply, since a search can return
                // messages from several folders.
                final FaxMessage fMsg = new FaxMessage(context, m, m.getFolder());
                searchResults.add(fMsg);
            }
            Log.e(TAG, "search:" + searchResults);
            populateList();
        } else {
            // No search results, so populate the listview with an empty list.
            searchResults.clear();
            populateList();
        }
        showEmptyMessage(searchResults.isEmpty());
    }

    /**
     * Puts the search results in a new adapter in search layout and binds it to the list view,
     * replacing the folder adapter until resetSearch.
     */
    private void populateList() {
        messageListAdapter = new FaxMsgListAdapter(context, searchResults, true);
        listView.setAdapter(messageListAdapter);
        registerForContextMenu(getListView());
    }

    private void initViews(View v) {
        noMessages = v.findViewById(R.id.messageview_no_messages);
        // ListFragment looks for its list under android.R.id.list, so the layout's list view must
        // use that id.
        listView = v.findViewById(android.R.id.list);
        swipeContainer = v.findViewById(R.id.swipeContainer);
        upsellMessagesCon = v.findViewById(R.id.ll_messageview_upgrade_upsell);
        noMessageTitle =  v.findViewById(R.id.tv_no_message_title);
        noMessageDes = v.findViewById(R.id.tv_no_message_des);
    }


    /**
     * Refresh the list of screen.
     */
    private void getMessages() {
        // The no-argument form empties the list first, so the fetch starts from a blank screen.
        getMessages(true);
    }

    /**
     * Clears current UI -- the cached message list and the listview itself.
     */
    private void clearUI() {
        // currentStart goes back to 0 even when there is no adapter yet; the list is only cleared
        // when both list and adapter exist.
        currentStart = 0;
        if (messageList != null && messageListAdapter != null) {
            messageList.clear();
            messageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both the API and the display spelling of the inbox count, ignoring case.
     */
    public boolean isCurrentFolderInbox(Context mContext){
        return (mContext.getString(R.string.api_inbox).equalsIgnoreCase(getCurrentFolderName())|| mContext.getString(R.string.inbox).equalsIgnoreCase(getCurrentFolderName()));
    }

    public static String getCurrentFolderName() {
        return currentFolderName;
    }

    /**
     * Is our database cache for the specified (sub)folder within the specified
     * mailbox valid? Without a network connection any cached messages count
     * as valid; a forced reload never uses the cache.
     *
     * @return Whether our database cache is valid.
     */
    private boolean isFaxMessageDbCacheValid(String mailboxName, String folder, int page) {
        // Offline: check if we even have anything in our cache.
        if (!forceReload && !Main.getHttpConnection().isNetworkAvailable()) {
            // Offline, any cached message of currentFolderName makes the cache usable unless a
            // reload is forced; online, the cache controller's validity check decides, and
            // forceReload overrides it.
            return Main.getDbCacheController().getAmountOfFaxMessages(mailboxName, currentFolderName) != 0;
        }
        // ALWAYS fetch from network if we're forcing refresh
        return !forceReload && Main.getDbCacheController().isFaxMessageDbCacheValid(mailboxName, folder, page);
    }

    /**
     * Are we handling a notification?
     * <p/>
     * Should handle in onResume
     *
     * @return Whether we are handling a notification.
     */
    private boolean isHandlingNotification() {
        // The received-notification flag is read from a private preferences file, and it only
        // counts when the open folder path is the inbox.
        SharedPreferences prefs = Main.getContext()
                .getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);

        boolean isCame = prefs.getBoolean("NOTIFICATION_RECEIVED", false);
        return (getString(R.string.inbox).equalsIgnoreCase(currentFolderPath) && isCame);
    }

    /**
     * Fetches the page at currentStart for the open folder. The debug logs below dereference
     * messageList, the adapter and the list view's adapter, so this needs onActivityCreated to
     * have run.
     */
    private void getMessages(boolean flushUI) {
        Log.d(TAG, "getMessages() called with: clearCurrentList = [" + flushUI + "]");
        Log.d(TAG, "getMessages() currentStart: " + currentStart + " messageList Size: " + messageList.size());
        Log.d(TAG, "getMessages() messageListAdapter Count: " + messageListAdapter.getCount());
        Log.d(TAG, "getMessages() listView Count: " + getListView().getCount());
        Log.d(TAG, "getMessages() listView childCount: " + getListView().getChildCount());
        Log.d(TAG, "getMessages() listView Adapter Count: " + getListView().getAdapter().getCount());
        Log.d(TAG, "getMessages() currentFolderName: " + currentFolderName);
        Log.d(TAG, "getMessages() pageSize: " + pageSize);
        Log.d(TAG, "getMessages() currentPage:" + (currentStart / pageSize));
        Log.d(TAG, "getMessages() Not cached OR timeout expired.");
        // Resetting here means a forced reload lasts for exactly one fetch.
        forceReload = false;
        if (flushUI) {
            clearUI();
        }
        // The notification extra is removed from the activity intent so later reads of that intent
        // do not treat it as a new notification.
        if (getActivity().getIntent().hasExtra("notification_received")) {
            getActivity().getIntent().removeExtra("notification_received");
        }
        // Fetching the inbox counts as seeing new faxes, so the pending count that blocks cache
        // use in showFaxMessages and swapToInbox goes back to zero.
        if(getString(R.string.inbox).equalsIgnoreCase(currentFolderPath))
            FCMService.clearPendingNewMessageNotifications(context);
        getFaxes(Folders.getApiFolderName(currentFolderPath), String.valueOf(currentStart), !isFirstLogIn);
    }

    private Subscription getFaxes(final String folderName, String currentStart, boolean showProgress) {
        // Without a network the pull-to-refresh spinner is stopped and no request is made, so the
        // list keeps what it shows.
        if(Main.isNetworkunAvailable(true)) {
            swipeContainer.setRefreshing(false);
            return null;
        }
        // The progress dialog is skipped while the swipe spinner is already showing, so a
        // pull-to-refresh does not show both.
        if (showProgress && !swipeContainer.isRefreshing())
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_faxes));
        // The first-login suppression applies to one fetch only.
        if (isFirstLogIn) {
            isFirstLogIn = false;
        }
        // Mailbox number and folder name are URL-encoded here; rxHandleGetMailResponse later
        // compares the reply folder with the encoded current folder name.
        Observable<GetMailResponse> getMailCallback = Main.getMyAccountInterface().getMailCallback(Url.urlEncode(Main.getEfaxNumber()), Url.urlEncode(folderName), currentStart);
        getMailCallback.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetMailResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "getMailCallback Rx onError(): " + e.getMessage());
                        e.printStackTrace();
                        swipeContainer.setRefreshing(false);
                        FaxActionBarActivity.closeProgressDialog();
                        try {
                            // A failed request is handed on as a null response, which
                            // handleApiResponseCode reports with the no-network toast.
                            onGetMailResponse(null, folderName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onNext(GetMailResponse response) {
                        Log.d(TAG, "getMailCallback() Total: " + response.getTotal());
                        Log.d(TAG, "getMailCallback() folder: " + folderName);
                        swipeContainer.setRefreshing(false);
                        try {
                            onGetMailResponse(response, folderName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        return null;
    }

    /**
     * Closes the progress dialog before handling, and catches exceptions so a malformed reply does
     * not escape the subscriber.
     */
    private void onGetMailResponse(GetMailResponse response, String folderName) {
        Log.d(TAG, "onGetMailResponse() called with folderName = [" + folderName + "]");
        FaxActionBarActivity.closeProgressDialog();
        try {
            rxHandleGetMailResponse(response, folderName);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private void rxHandleGetMailResponse(GetMailResponse response, String folderName) {
        //also set first inbox flag to false (no longer relevant)
        try {
            // A reply for the API inbox name ends the background first-inbox-page load started in
            // loadFirstPageOfInboxInBackground.
            if (requireActivity().getResources().getString(R.string.api_inbox).equalsIgnoreCase(folderName)) {
                Main.bgGetFirstPageOfInboxApiInProgress = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (context != null) {
            // Cached downloads are pruned on each reply when a context is available.
            DownloadUtils.pruneCache(context);
        }
        if (response == null) {
            handleApiResponseCode(-1);
        } else if (response.getTotalMessages() != null && Integer.parseInt(response.getTotalMessages())==0 || response.getResult().isEmpty()) {
            showEmptyMessage(true);
            messageList.clear();
            messageListAdapter.notifyDataSetChanged();
        } else if (response.getResult() != null && !response.getResult().isEmpty()) {
            // Copies the results so the list below is built from a snapshot of the reply.
            final ArrayList<GetMailResponse.Result> tmpMessageList = new ArrayList<>(response.getResult());
            // No errors in fetching messages, so save their checked states.
            SparseBooleanArray oldCheckedStates = null;
            // Checked rows are saved by position, and setCheckedIndices re-applies them by
            // position after the list is rebuilt from the cache, not by message id.
            if (editMode) {
                oldCheckedStates = getCheckedIndices();
            }

            showEmptyMessage(false);

            Main.successfulApiRequest();

            // Valid state, clear our list.
            messageList.clear();

            // Okay, no errors so we're finally ready to populate our list.
            try {
                // The API inbox name becomes the display name, so messages are stored under the
                // same folder key the cache queries use.
                if (requireActivity().getResources().getString(R.string.api_inbox).equalsIgnoreCase(folderName)) {
                    folderName = requireActivity().getResources().getString(R.string.inbox);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            for (GetMailResponse.Result m : tmpMessageList) {
                final FaxMessage fMsg = new FaxMessage(context, m, folderName);
                messageList.add(fMsg);
            }

            // The new rows are stored as page currentStart / pageSize, for example page 1 for
            // currentStart 40, and the list is then reloaded from the cache query with 0 as its
            // last argument, so what appears is what the cache returns rather than the raw reply.
            Main.getDbCacheController().insertNewFaxMessage(Main.getEfaxNumber(), currentFolderName, currentStart / pageSize, messageList, 0);
            final ArrayList<FaxMessage> currentCachedFaxMessage = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), currentFolderName, 0);

            messageList.clear();
            messageList.addAll(currentCachedFaxMessage);
            // Cache entire list

            Main.getDbCacheController().updateFaxMessageTableLastRefreshTime(Main.getEfaxNumber());

            // The stored total comes from getTotal, not getTotalMessages; the scroll listener and
            // showFaxMessages read this stored value.
            Main.getDbCacheController().setTotalMessageCount(Main.getEfaxNumber(), currentFolderName, Integer.parseInt(response.getTotal()));

            //image pre caching for doc viewer
            if (currentFolderName.equals(getActivity().getResources().getString(R.string.inbox))) {
                // Inbox replies queue a background job that precaches fax images, starting at
                // offset 0.
                Main.getJobManager().addJobInBackground(new FaxImagePrecachingJob(getActivity().getResources().getString(R.string.inbox), String.valueOf(0)));
            }
            // Success handling, including the upsell banner, only runs when the reply's folder
            // matches the encoded API name of the open folder.
            if (folderName != null && folderName.equalsIgnoreCase(Url.urlEncode(Folders.getApiFolderName(getCurrentFolderName())))) {
                handleApiResponseCode(1);
            }
            // Re-applies the checks saved before the list was replaced, then refreshes the
            // adapter.
            if (editMode) {
                setCheckedIndices(oldCheckedStates);
            }
            if (null != messageListAdapter) {
                messageListAdapter.notifyDataSetChanged();
            }

            // Loading the Sent folder is one of the points where the rate-app dialog may be
            // offered.
            if(isCurrentFolderSentFolder())
            {
                RateApp.showRateDialog(getActivity());
            }
        } else {
            handleApiResponseCode(0);
        }
    }

    /**
     * Toggles the empty-folder view between VISIBLE and GONE.
     */
    private void showEmptyMessage(Boolean show) {
        if (show) {
            noMessages.setVisibility(View.VISIBLE);
        } else {
            noMessages.setVisibility(View.GONE);
        }
    }

    private Observable<FaxMessage> getFaxMessageObservable() {
        ArrayList<FaxMessage> messageList = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), currentFolderName, 0);
        Log.d(TAG, "Data from cache : " + messageList.size());
        return Observable.from(messageList);
    }

    private Observable<GetMailResponse.Result> getResponse(FaxMessage faxMessage) {
        GetMailResponse.Result result = new GetMailResponse().new Result();
        result.setMid(faxMessage.getId());
        return Observable.just(result);
    }

    private void preCachingImage() {
        final MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        getFaxMessageObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(faxMessage -> {
                    Log.d(TAG, "Converting from FaxMessage to response result(mid=" + faxMessage.getId() + ")");
                    return getResponse(faxMessage)
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread());
                })
                .take(10)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(result -> {
                    Log.d(TAG, "InitAndGetPage (Mid=" + result.getMid() + ")");
                    return myAccountInterface
                            .initAndGetPage(result.getMid(), String.valueOf(1), Main.getEfaxNumber() + Main.efaxNumberDomain)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io());
                })
                .flatMap(initAndGetPageResponse -> {
                    // Download the first page images to the file cache.
                    InitAndGetPageResponse.Result apiResult = initAndGetPageResponse.getApiResult().getResult();
                    try {
                        String filePath = DownloadUtils.getSaveFaxPageDirectoryPath(Main.getContext(), apiResult.getEmMessageId());
                        File directory = new File(filePath);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        File downloadFile = new File(filePath + "1.png");
                        if (!downloadFile.exists()) {
                            OkHttpClient client = new OkHttpClient();
                            okhttp3.Response response = client.newCall(new Request.Builder().url(apiResult.getUrl()).build()).execute();
                            if (!response.isSuccessful()) {
                                // An error body is not saved as the page, so the page is fetched again later.
                                response.close();
                                throw new IOException("HTTP " + response.code());
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(downloadFile);
                            BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);
                            IOUtils.write(response.body().bytes(), outputStream);
                            outputStream.close();
                            Log.d(TAG, "Downloaded Image (file=" + downloadFile.toString() + ")");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return Observable.just(apiResult)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InitAndGetPageResponse.Result>() {

                    @Override
                    public void onCompleted() {
                        this.unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "getFaxMessageObservable Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(InitAndGetPageResponse.Result result) {

                    }
                });
    }

    private void handleApiResponseCode(int responseCode) {
        FaxActionBarActivity.closeProgressDialog();
        // 1 only logs, 0 shows a server-error toast, -1 a no-network toast; other values just
        // close the dialog.
        switch (responseCode) {
            case 1:
                Log.d(TAG, "handleApiResponseCode(): SUCCESS");
                break;
            case 0:
                ToastHelper.toastAlert(R.string.toast_servererror).show();
                break;
            case -1:
                ToastHelper.toastAlert(R.string.toast_nonetwork).show();
                break;
        }
        // Free-plan users who are logged in see the upgrade banner after every response.
        if(isShowUpsellMessage())
            showUpsellMessage(true);
    }

    /**
     * Opens FaxViewerActivity for one message with its id, page count and signing flag; in Sent
     * the recipient is passed as sendMailbox. Request code 163 makes onActivityResult offer the
     * rate dialog afterwards.
     */
    private void downloadFax(FaxMessage faxMessage, int routeCode, boolean isSignEnabled) {
        Bundle data = new Bundle();
        data.putString("messageId", faxMessage.getId());
        data.putBoolean("is_signing_enabled", isSignEnabled);
        if (isCurrentFolderSentFolder(getActivity())) {
            data.putString("sendMailbox", faxMessage.getTo());
        }
        data.putString("MessageIds", faxMessage.getId());
        data.putInt("numFaxPages", faxMessage.getNumPages());
        Intent viewPageActivity = new Intent(Main.currentActivity, FaxViewerActivity.class);
        viewPageActivity.putExtras(data);
        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "View Fax");
        startActivityForResult(viewPageActivity, 163);
    }

    /**
     * Sets up the list adapter and the long click and scroll handlers of the list view
     */
    private void initListAdapterAndClickHandler() {
        // An existing adapter is pointed at the current list and state instead of being replaced;
        // otherwise a new one is built. The Sent check here is case-sensitive.
        if (null == messageListAdapter) {
            messageListAdapter = new FaxMsgListAdapter(context, messageList, false, editMode, getString(R.string.api_sent_folder).equals(currentFolderName));
            messageListAdapter.notifyDataSetChanged();
        } else {
            messageListAdapter.setFaxMsgListAdapter(context, messageList, false, editMode, getString(R.string.api_sent_folder).equals(currentFolderName));
        }
        setListAdapter(messageListAdapter);
        // A long press toggles edit mode: leaving it unchecks all rows, entering it checks the
        // pressed row through the adapter.
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            if (isEditMode) {
                setEditMode(false);
                clearAllCheckedInUI();
            } else {
                setEditMode(true);
                messageListAdapter.faxImgOnClick(view, position);
            }
            return true;
        });
        // Loads the next page when scrolling stops at the bottom; onScroll only records positions
        // and onScrollStateChanged acts on them.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentTotalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                if (this.currentScrollState == SCROLL_STATE_IDLE) {
                    this.isScrollCompleted();
                }
            }

            // Rereads the cached total before comparing, since a fetch may have changed it.
            private void isScrollCompleted() {
                totalMessageCount = Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), currentFolderName);
                Log.d(TAG, "ScrollCompleted() totalMessageCount: " + totalMessageCount);
                // With 40 rows and a total of 95, stopping with first visible 30 and 10 visible
                // gives 30 + 10 >= 40 and 40 < 95, so a page is fetched; an empty list has 0
                // visible rows and never triggers.
                if (this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.currentTotalItemCount && this.currentVisibleItemCount > 0
                        && this.currentScrollState == SCROLL_STATE_IDLE && this.currentTotalItemCount < totalMessageCount) {
                    Log.d(TAG, "isScrollCompleted() getting messages");
                    // The next page is appended: currentStart moves by pageSize and
                    // getMessages(false) keeps the rows already shown.
                    currentStart += pageSize;
                    getMessages(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.currentTotalItemCount = totalItemCount;
            }
        });
    }

    /**
     * Compares with display strings through Main.currentActivity, so that activity must be set
     * when this is called.
     */
    public static boolean isCurrentFolderSentFolder() {
        return Main.currentActivity.getResources().getString(R.string.sent_folder).equalsIgnoreCase(currentFolderName);
    }

    public static boolean isCurrentFolderTrashFolder() {
        return Main.currentActivity.getResources().getString(R.string.trash_folder).equalsIgnoreCase(currentFolderName);
    }

    private void forceGetMessages() {
        forceGetMessages("");
    }

    /**
     * Forces a reload from the first page: the cache check is bypassed, paging restarts at 0 and
     * edit mode is left without touching the contextual action bar.
     */
    private void forceGetMessages(String toastMessage) {
        forceReload = true;
        currentStart = 0;
        // When online, the folder's cached pages are deleted before fetching, so rows from the old
        // paging cannot mix with the fresh first page.
        if (Main.getHttpConnection().isNetworkAvailable()) {
            // Offline the cached pages are kept, so they stay available.
            Main.getDbCacheController().deleteFaxMessageTableContents(Main.getEfaxNumber(), currentFolderName);
        }
        disableEditModeAndContextualActionBar();
        // The list is not cleared first, so old rows stay visible until the reply replaces them.
        getMessages(false);
    }


    /**
     * Unlike the two checks above, this comparison is case-sensitive.
     */
    public static boolean isInSentFolder() {
        return Main.currentActivity.getString(R.string.sent_folder).equals(currentFolderName);
    }

    /**
     * Only recreates messageList when it is null; it does not build an adapter.
     */
    private void setupAdapter() {
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
    }

    public static void setCurrentFolderName(String folderName) {
        currentFolderName = folderName;
    }

    public static void setCurrentFolderPath(String folderPath) {
        currentFolderPath = folderPath;
    }

    /**
     * Accepts the API or the display spelling of Sent, ignoring case.
     */
    public static boolean isCurrentFolderSentFolder(Context mContext) {
        return (mContext.getString(R.string.api_sent_folder).equalsIgnoreCase(getCurrentFolderName()) || mContext.getString(R.string.sent_folder).equalsIgnoreCase(getCurrentFolderName()));
    }

    /**
     * Handles pushNotification broadcasts sent while the fragment is resumed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newMessageReceived = intent.getBooleanExtra("newMessageReceived", false);
            // Only a new-message broadcast while the inbox is open refreshes, and it clears the
            // pending count first so later cache checks are not blocked.
            if (newMessageReceived && getString(R.string.inbox).equalsIgnoreCase(currentFolderPath)) {
                FCMService.clearPendingNewMessageNotifications(context);
                // Refetches the current page without a progress dialog and without clearing the
                // list.
                getFaxes(Folders.getApiFolderName(currentFolderPath), String.valueOf(currentStart), false);
            }
        }

    };

    /**
     * Callbacks from ListViewSwipeGesture: a swipe opens the action popup or deletes the row, and
     * a tap opens the fax.
     */
    private ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void showMore(int position) {
            showMoreActionPopup(position);
        }

        @Override
        public void delete(int position) {
            Log.d(TAG, "delete() called with: position = [" + position + "]");
            // The row is taken from the adapter, so in search mode it is a search result.
            final FaxMessage fMsg = (FaxMessage) messageListAdapter.getItem(position);
            deleteFaxes(fMsg.getId());
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {

        }

        @Override
        public void OnClickListView(int position) {
            try {
                FaxMessage fMsg;
                // The row is taken from the list matching the current mode, marked as viewed and
                // written back so the adapter shows it as read.
                if(isSearchMode){
                    fMsg = searchResults.get(position);
                    fMsg.justViewedFax();
                    searchResults.set(position, fMsg);
                } else {
                    fMsg = messageList.get(position);
                    fMsg.justViewedFax();
                    messageList.set(position, fMsg);
                }

                // While Main reports the SD card as mounted the fax is not opened and a snackbar
                // explains why.
                if (Main.isSDCardMounted()) {
                    SnackbarHelper.snackbarAlert(getString(R.string.toast_cannot_write_fax_sd_card_mounted)).show();
                } else {
                    downloadFax(fMsg, ACTIVITY_GET_RESULT_DATA_AND_SHOW_FROM_PAGE, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void LoadDataForScroll(int count) {

        }
    };

    /**
     * Styles the activity's floating button and shows it only when requested and sending is
     * enabled. A tap sends a fax when the send address is known and otherwise fetches account info
     * first.
     */
    private void initFlatingActionButton(Boolean show){

        FloatingActionButton myFab = getActivity().findViewById(R.id.fab);
        myFab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fax_composer_float));
        myFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccentRed)));
        if(show && Main.isSendEnabled) {
            myFab.setVisibility(View.VISIBLE);
            myFab.setOnClickListener(v -> {
                Log.d(TAG, "myFab.setOnClickListener");
                try {
                    // Without a send address getAccountInfo reloads the account and then either
                    // sends or shows the verify dialog.
                    if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                        ((ViewFaxesActivity) getActivity()).sendFax();
                    } else {
                        getAccountInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            myFab.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the currently checked items. Updates the UI to mirror those
     * selections.
     *
     * @param checkIndices The set of indices to mark as checked, mirroring
     *                     getCheckedIndices output.
     */
    private void setCheckedIndices(SparseBooleanArray checkIndices) {
        // Nothing is restored without an adapter or saved states; indices beyond the current row
        // count are ignored.
        if (messageListAdapter == null || checkIndices == null) {
            return;
        }
        int size = messageListAdapter.getCount();
        boolean indexChecked = false;
        for (int i = 0; i < size; i++) {
            // Only sets checks and never clears them, so it relies on the rebuilt rows starting
            // unchecked.
            indexChecked = checkIndices.get(i, false);
            if (indexChecked) {
                ((FaxMessage) messageListAdapter.getItem(i)).setIsCheckedInUI(true);
            }
        }
        messageListAdapter.notifyDataSetChanged();
    }

    /**
     * Gets the set of checked indices (i.e., the set of rows in the list which
     * were marked "checked" in UI)
     *
     * @return the checked rows, or null if there is no adapter
     */
    private SparseBooleanArray getCheckedIndices() {
        // Positions are taken from the adapter, so in search mode they refer to search results.
        if (messageListAdapter == null) {
            return null;
        }
        final SparseBooleanArray checkIndices = new SparseBooleanArray();
        int size = messageListAdapter.getCount();
        for (int i = 0; i < size; i++) {
            if (((FaxMessage) messageListAdapter.getItem(i)).getIsCheckedInUI()) {
                checkIndices.append(i, true);
            }
        }
        return checkIndices;
    }

    /**
     * Get the string containing checked message IDs
     *
     * @return a string with each ID separated by commas
     */
    public String getCheckedMessageIds() {
        // Collects the ids of checked adapter rows, for example a and b give a,b and no checked
        // rows give an empty string, which callers treat as nothing selected.
        Log.d(TAG, "getCheckedMessageIds() called ");
        StringBuilder msgIds = new StringBuilder();
        int size = messageListAdapter.getCount();
        for (int i = 0; i < size; i++) {
            FaxMessage curMessage = (FaxMessage) messageListAdapter.getItem(i);
            if (curMessage.getIsCheckedInUI()) {
                msgIds.append(curMessage.getId());
                msgIds.append(",");
            }
        }
        // Removes the comma left after the last id.
        if (msgIds.length() > 0) {
            msgIds.deleteCharAt(msgIds.length() - 1);
        }
        return msgIds.toString();
    }

    private void clearEditMode() {
        if (messageListAdapter == null)
            setupAdapter();
        // Unchecks every adapter row and resets the adapter's checked count, so
        // getCheckedMessageIds returns an empty string afterwards.
        int size = messageListAdapter.getCount();
        for (int i = 0; i < size; i++) {
            ((FaxMessage) messageListAdapter.getItem(i)).setIsCheckedInUI(false);
        }
        messageListAdapter.clearNumCheckedRows();
    }

    /**
     * Leaves checks cleared and updates the contextual action bar.
     */
    public void setEditMode(boolean editMode) {
        setEditMode(editMode, false);
    }

    /**
     * Change if edit mode or not. Edit mode is the mode in which a user can
     * select multiple faxes to perform tasks on.
     *
     * @param editMode          the new edit mode state.
     * @param keepCheckedStates Whether the rows checked so far stay checked
     */
    public void setEditMode(boolean editMode, boolean keepCheckedStates) {
        // Always updates the contextual action bar to follow the new state.
        setEditMode(editMode, keepCheckedStates, true);
    }

    /**
     * @param editMode            the new edit mode state.
     * @param keepCheckedStates   Whether the rows checked so far stay checked
     * @param showActionBarOption Whether the contextual action bar follows the new state
     */
    private void setEditMode(boolean editMode, boolean keepCheckedStates,
                            boolean showActionBarOption) {

        // Both the instance and the static edit flags are set, since different callers read each
        // one.
        this.isEditMode = editMode;
        // Clearing happens before the adapter is told about the new mode, so it redraws without
        // stale checks.
        if (!keepCheckedStates) {
            clearEditMode();
        }

        ViewFaxesFragment.editMode = editMode;
        if (messageListAdapter == null) {
            setupAdapter();
        } else {
            messageListAdapter.setEditImageVisible(editMode);
            messageListAdapter.notifyDataSetChanged();
        }
        messageListAdapter.setEditMode(editMode);
        messageListAdapter.notifyDataSetChanged();
        // The host must be ViewFaxesActivity; it receives the new mode and the adapter's checked
        // count.
        if (showActionBarOption) {
            // Bring up edit mode action bar submenu OR go back to original
            // normal bar actionbar.
            final ViewFaxesActivity accountActivity = (ViewFaxesActivity) getActivity();
            accountActivity.enableContextualActionMode(editMode, messageListAdapter.getNumCheckedRows());
        }

        // The floating send button is hidden in edit mode and shown again outside it.
        initFlatingActionButton(!editMode);

    }

    /**
     * Leaves edit mode without changing the action bar, as forceGetMessages needs before
     * refetching.
     */
    public void disableEditModeAndContextualActionBar() {
        setEditMode(false, false, false);
    }

    /**
     * Builds the swipe action menu for one row and runs the chosen action on that row.
     */
    private void showMoreActionPopup(final int position) {
        FaxMessage fMsg = (FaxMessage) messageListAdapter.getItem(position);
        List<String> optionList = new ArrayList();
        // Tagging is not offered in the Documents folder.
        if(!getCurrentFolderName().equalsIgnoreCase("Documents")) {
            optionList.add(getString(R.string.tag_add));
        }
        optionList.add(getString(R.string.forward));
        // Moving is offered outside Documents, Sent and the signed-documents folder, the same
        // folders isMoveValidForFolder rejects.
        if(!getCurrentFolderName().equalsIgnoreCase("Documents") && !isCurrentFolderSentFolder() && !getCurrentFolderName().equalsIgnoreCase(getString(R.string.signed_docs_folder))) {
            optionList.add(getString(R.string.move));
        }
        // The read toggle appears only when Main.isEfaxBrand() is true outside Sent, labelled from
        // the row's seen state.
        if(Main.isEfaxBrand() && !isCurrentFolderSentFolder()) {
            optionList.add(getString(fMsg.getSeen() ? R.string.mark_as_unread : R.string.mark_as_read));
        }
        final CharSequence sequences[] = optionList
                .toArray(new CharSequence[optionList.size()]);
        // Kept in a field because showTagFaxesPopup and setMessageReadFlag read the row from it.
        this.currentSwipePosition = position;

        AlertDialog.Builder contextMenuDialog = new AlertDialog.Builder(getActivity()).setItems(sequences,
                (dialog, which) -> {
                    alertDialog.cancel();
                    alertDialog = null;

                    // The choice is matched by comparing the chosen label with the resource
                    // strings.
                    String selectedItem = sequences[which].toString();
                    final FaxMessage selectedFaxMessage = (FaxMessage) messageListAdapter.getItem(currentSwipePosition);
                    if (selectedItem.equalsIgnoreCase(getString(R.string.tag_add))) {
                        showTagFaxesPopup(true);
                    } else if (selectedItem.equals(getString(R.string.forward))) {
                        ((ViewFaxesActivity) getActivity()).showForwardFaxesPopup(selectedFaxMessage.getId());
                    } else if (selectedItem.equalsIgnoreCase(getString(R.string.move))) {
                        showMoveToFolderPopup(selectedFaxMessage.getId());
                    } else if (selectedItem.equalsIgnoreCase(getString(R.string.mark_as_unread))) {
                        setMessageReadFlag(false);
                    } else if (selectedItem.equalsIgnoreCase(getString(R.string.mark_as_read))) {
                        setMessageReadFlag(true);
                    }
                    // Reset only after the chosen branch has read the row.
                    currentSwipePosition = -1;
                });

        contextMenuDialog.setOnCancelListener(arg0 -> alertDialog = null);

        alertDialog = contextMenuDialog.create();
        // The dialog is not shown while the activity is finishing.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Show tag fragment
     */
    public void showTagFaxesPopup(Boolean fromSwipeRight) {
        // A swipe uses the single swiped row; otherwise the checked rows give a comma-separated id
        // list.
        String messageIds;
        if (fromSwipeRight) {
            FaxMessage fMsg = (FaxMessage) messageListAdapter.getItem(currentSwipePosition);
            messageIds = fMsg.getId();
        } else {
            messageIds = getCheckedMessageIds();
        }
        // With nothing selected a toast is shown and TagListActivity is not opened.
        if (messageIds.length() == 0) {
            ToastHelper.toastAlert(R.string.toast_edit_faxes_none_selected).show();
            return;
        }
        showTagList(messageIds);
    }

    /**
     * Opens TagListActivity under request code 130, whose error results are reported in
     * onActivityResult.
     */
    private void showTagList(String messageIds) {
        Bundle bundle = new Bundle();
        bundle.putString("MessageIds", messageIds);
        Intent intent = new Intent(getActivity(), TagListActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 130);
    }

    /**
     * Show move to folder fragment for checked messages
     */
    public void showMoveToFolderPopup() {
        // Moves the checked rows; the no-argument form is the one public entry point.
        String messageIds = getCheckedMessageIds();
        showMoveToFolderPopup(messageIds);
    }

    /**
     * Passes the ids, the search flag, the source folder path and isDelete false under request
     * code 135.
     */
    private void showMoveToFolderPopup(String messageIds) {
        Intent intent = new Intent(getActivity(), MoveToFolderPopup.class);
        intent.putExtra("MessageIds", messageIds);
        intent.putExtra("isSearchMode", isSearchMode);
        intent.putExtra("FromFolderId", currentFolderPath);
        intent.putExtra("isDelete", (boolean) false);
        startActivityForResult(intent, 135);
    }

    /**
     * Removes the deleted messages from the cache and shows the rest
     *
     * @param deleteFaxUrl The delete fax url
     */
    private void onDeleteMessageResponse(String deleteFaxUrl) {
        // Invalidate the cached list of this folder
        CacheController.getFaxMessageListCache().clearFolder(currentFolderName);
        // Update current start, for pagination purposes.
        if (currentStart > 0 && currentStart + 1 == totalMessageCount) {
            // Steps back one page when the deleted message was the only one on the last page, for
            // example currentStart 40 and a total of 41 give 0.
            currentStart = currentStart - pageSize;
        }
        // Edit mode ends before the cache is reread, so no checks refer to removed rows.
        setEditMode(false);
        // The ids are read from the messageId parameter, or from sendMessageId when the URL
        // contains that name, for example messageId=a,b gives a and b.
        String messageIds = StringUtils.getQueryStringParamValue(deleteFaxUrl, !deleteFaxUrl.contains("sendMessageId") ? "messageId" : "sendMessageId");
        String[] messageIdArray = messageIds.split(",");
        for (String messageId : messageIdArray)
            Main.getDbCacheController().deleteFaxMessage(Main.getEfaxNumber(), messageId, getCurrentFolderName());
        // The in-memory folder list was cleared above and the rows removed from the database, so
        // the list is redrawn from the database.
        showCachedFaxMessages();
    }

    /**
     * Select All (or deselect all) messages in the current folder
     *
     * @param isSelectRequested True if want to select all messages.
     */
    public void selectAll(Boolean isSelectRequested) {
        // Checks or unchecks every row, refreshes the adapter and shows the contextual bar with
        // the new checked count.
        Log.d(TAG, "selectAll() called with: isSelectRequested = [" + isSelectRequested + "]");
        selectAllInUI(isSelectRequested);
        messageListAdapter.notifyDataSetChanged();
        final ViewFaxesActivity accountActivity = (ViewFaxesActivity) getActivity();
        accountActivity.enableContextualActionMode(true, messageListAdapter.getNumCheckedRows());
    }

    /**
     * Selects/deselects all the messages in UI
     *
     * @param isSelectRequested True if all messages are selected false if
     *                          deselected.
     */
    private void selectAllInUI(Boolean isSelectRequested) {
        // Works on messageList rather than the adapter; the checked count is reset and then raised
        // once per row, so 25 rows selected give 25, and deselecting gives 0.
        int size = messageList.size();
        messageListAdapter.clearNumCheckedRows();

        for (int i = 0; i < size; i++) {
            messageList.get(i).setIsCheckedInUI(isSelectRequested);
            if (isSelectRequested) {
                messageListAdapter.increaseNumCheckedRows();
            }
        }
    }

    /**
     * Show deleting fragment for checked messages
     */
    public void deleteFaxes() {
        // Deletes the rows checked in edit mode.
        String messageIds = getCheckedMessageIds();
        deleteFaxes(messageIds);
    }

    /**
     * Sent, Trash, Documents and signed-document messages go to DeleteConfirmPopup under request
     * 164; messages from any other folder go to MoveToFolderPopup with isDelete true under request
     * 135.
     */
    private void deleteFaxes(String messageIds) {
        //do not delete imediately if Sent, or Trash Folder or my document
        if (isCurrentFolderSentFolder() || isCurrentFolderTrashFolder() || getCurrentFolderName().equalsIgnoreCase("Documents") || getCurrentFolderName().equalsIgnoreCase(getString(R.string.signed_docs_folder))) {
            Intent intent = new Intent(getActivity(), DeleteConfirmPopup.class);
            intent.putExtra("MessageIds", messageIds);
            intent.putExtra("isSentFolder", isCurrentFolderSentFolder());
            startActivityForResult(intent, DELETE_FAX_ACTIVITY);
        } else {
            Intent intent = new Intent(getActivity(), MoveToFolderPopup.class);
            intent.putExtra("MessageIds", messageIds);
            intent.putExtra("FromFolderId", currentFolderPath);
            intent.putExtra("isDelete", (boolean) true);
            startActivityForResult(intent, 135);
        }
    }

    /**
     * Stores the new flag and the target ids in fields for the reply handler, then sends one
     * request per id, for example three requests for a,b,c.
     */
    public void setMessageReadFlag(Boolean seen) {
        read_flag = seen ? "1" : "0";
        // In edit mode the checked rows are used; otherwise the row in currentSwipePosition.
        if (isEditMode)
            mid = getCheckedMessageIds();
        else
            mid = ((FaxMessage) messageListAdapter.getItem(currentSwipePosition)).getId();
        if (mid.split(",").length > 1) {
            for (int i = 0; i < mid.split(",").length; i++) {
                rxsetMessageReadFlag(mid.split(",")[i], seen, true);
            }
        } else {
            rxsetMessageReadFlag(mid, seen, true);
        }
    }

    /**
     * The local read_flag is only the value sent here; the reply handler reads the field set in
     * setMessageReadFlag.
     */
    private Subscription rxsetMessageReadFlag(String faxId, Boolean seen, boolean showProgress) {
        if (showProgress)
            FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        String read_flag = seen ? "1" : "0";
        Observable<GenericVersionAndResultResponse> responseObservable = Main.getMyAccountInterface().setMessageReadFlag(Url.urlEncode(Main.getEfaxNumber()), faxId, read_flag);
        return responseObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "setMessageReadFlag Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericVersionAndResultResponse response) {
                        onSetMessageReadFlagResponse(response);
                    }
                });
    }

    private void onSetMessageReadFlagResponse(GenericVersionAndResultResponse response) {
        // A non-empty result marks every id in mid with the stored flag in the cache, then leaves
        // edit mode and redraws from the cache; with several requests, each successful reply
        // repeats this.
        if (response.getResult() != null && !response.getResult().isEmpty()) {
            final String[] faxIds = mid.split(",");
            if (faxIds.length > 0) {
                for (String fid : faxIds) {
                    Main.getDbCacheController().updateMessageSeen(Main.getEfaxNumber(), fid, read_flag);
                }
            }
            if (editMode)
                setEditMode(false);
            showCachedFaxMessages();
        }
    }

    /**
     * Called on return results from various activities.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tried in order, mixing result and request codes, and the first match wins;
        // for example a viewer result under request 163 offers the rate dialog unless its result
        // code is 164, or 124 with is_home false.
        Log.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // The is_home extra defaults to true, so result 124 only finishes this activity, passing
        // 124 on, when the intent says false.
        if (124 == resultCode && !getActivity().getIntent().getBooleanExtra("is_home", true)) {
            getActivity().setResult(124);
            getActivity().finish();
        } else if (DELETE_FAX_ACTIVITY == resultCode) {
            // The delete popup must return a delete_fax_url extra, since data is read without a
            // null check.
            onDeleteMessageResponse(data.getStringExtra("delete_fax_url"));
        } else if (163 == requestCode) {
            RateApp.showRateDialog(getActivity());
        } else if (127 == resultCode) {
            // Result 127 points the cache at the current mailbox, reloads the inbox first page in
            // the background, refreshes the drawer folders and toasts the formatted number in
            // place of %CURRENT_MAILBOX%.
            CacheController.setCurrentMailbox(Main.getEfaxNumber());
            loadFirstPageOfInboxInBackground();
            ((ViewFaxesActivity) getActivity()).getNavDrawer().getFolders(false);
            ToastHelper.toastAlert(getActivity().getString(R.string.toast_switched_mailboxes)
                    .replace("%CURRENT_MAILBOX%", StringUtils.formatPhoneNumber(Main.getEfaxNumber()))).show();
        } else if (1 == resultCode) {
            showCachedFaxMessages();
            setEditMode(false);
        } else if (130 == requestCode) {
            // Tag results: -2 with the exact duplicate-name error gives the tag-exists snackbar
            // and any other -2 a server error; -1 gives a no-network snackbar.
            if (-2 == resultCode) {
                if (data != null) {
                    String error = data.getStringExtra("error");
                    if (error.equals("A tag with that name already exists"))
                        SnackbarHelper.snackbarAlert(getString(R.string.toast_tag_fax_tag_exists)).show();
                    else
                        SnackbarHelper.snackbarAlert(getString(R.string.toast_servererror)).show();
                } else {
                    SnackbarHelper.snackbarAlert(getString(R.string.toast_servererror)).show();

                }
            } else if (-1 == resultCode) {
                SnackbarHelper.snackbarAlert(getString(R.string.toast_nonetwork)).show();
            }
        } else if (129 == resultCode) {
            // Result 129 moves to the inbox and 159 only refreshes the drawer's folder list.
            swapToInbox();
        } else if (159 == resultCode) {
            ((ViewFaxesActivity) getActivity()).getNavDrawer().getFolders(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupViews() {
        setupViews(-1);
    }

    /**
     * Folder data is read first so the options below follow the intent's folder; a start of 0 or
     * more overrides the intent's offset, and the no-argument form passes -1 to keep it.
     */
    private void setupViews(int start) {
        initFolderData();
        if (start >= 0) {
            currentStart = start;
        }
        swipeContainer.setOnRefreshListener(() -> {
            Log.d(TAG, "onRefresh() called");
            // Refresh is refused in edit mode so the checked rows are not reloaded under the user.
            if (isEditMode) {
                ToastHelper.toastAlert(R.string.toast_no_refresh_in_editmode, false).show();
                swipeContainer.setRefreshing(false);
                return;
            }
            // Refreshing the inbox also refreshes the drawer's folder list.
            if(isCurrentFolderInbox(getActivity())) {
                ((ViewFaxesActivity) getActivity()).getNavDrawer().getFolders(false);
            }
            // An active search is run again as well as the folder reload.
            if(searchView!=null && searchView.getQuery().length()>0){
                doSearch(searchView.getQuery().toString());
            }
            forceGetMessages();
            // Closes any progress dialog still open; getFaxes skips opening one while the swipe
            // spinner runs.
            FaxActionBarActivity.closeProgressDialog();
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent, R.color.colorAccent, R.color.colorAccent, R.color.colorAccent);
        // The floating button is set up here only when the folder name equals the API inbox name,
        // ignoring case.
        if(getString(R.string.api_inbox).equalsIgnoreCase(currentFolderName))
            initFlatingActionButton(true);
        // Custom folders get an edit icon in the toolbar.
        if (NavDrawer.isCustomFolder(currentFolderName)) {
            initFolderEditAction();
        }

        setUpsellMessages();

        if(isShowUpsellMessage())
            showUpsellMessage(true);
    }

    /**
     * Chooses the empty-view texts for Sent, Inbox or any other folder; visibility is set
     * elsewhere by showEmptyMessage.
     */
    private void setUpsellMessages(){
        if(isCurrentFolderSentFolder()){
            setSentUpsellMessage();
        } else if(isCurrentFolderInbox(getActivity())){
            setInboxUpsellMessage();
        } else {
            setOtherFolderMessage();
        }
    }

    private void initFolderEditAction() {
       // Documents and signed-document folders get no edit icon.
       if( getCurrentFolderName().equalsIgnoreCase("Documents") || getCurrentFolderName().equalsIgnoreCase(getString(R.string.signed_docs_folder))){
           return;
       }
        ImageView edit = new ImageView(getActivity());
        edit.setBackgroundResource(R.drawable.ic_menu_edit);
        edit.setId(R.id.messageview_no_messages);
        final Toolbar toolbar =  getActivity().findViewById(R.id.toolbar);
        toolbar.addView(edit);
        // The popup is opened for the activity's title at tap time.
        edit.setOnClickListener(view -> showFolderEditPopup(Main.currentActivity.getTitle().toString()));
    }

    private void showFolderEditPopup(String folderName) {
        ((ViewFaxesActivity) getActivity()).getNavDrawer().showFolderPopup(folderName);
    }

    /**
     * True for free accounts whose user is logged in.
     */
    private Boolean isShowUpsellMessage(){
        return Main.isFree && LoginFragment.hasUserLoggedIn();
    }

    private void showUpsellMessage(Boolean show){
        if(show){
            upsellMessagesCon.setVisibility(View.VISIBLE);
            // A tap opens UpgradeActivity under request code 122.
            upsellMessagesCon.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), 122));
        } else {
            upsellMessagesCon.setVisibility(View.GONE);
        }
    }

    private void setSentUpsellMessage(){
        noMessageTitle.setText(getString(R.string.upsell_sent_empty));
        noMessageDes.setText(getString(R.string.upsell_sent_empty_content));
    }

    private void setInboxUpsellMessage(){
        noMessageTitle.setText(getString(R.string.upsell_inbox_empty));
        noMessageDes.setText(getString(R.string.upsell_inbox_empty_content));
    }

    private void setOtherFolderMessage(){
        noMessageTitle.setText(getString(R.string.upsell_custom_empty));
        noMessageDes.setText(getString(R.string.upsell_custom_empty_content));
    }

    private void showModalPopupIfFirstLogin() {
        SharedPreferences pref = LoginFragment.getLoginPreferences(getActivity());
        // The preference defaults to true, so the first run counts as a first login and is written
        // false right away to show the modal only once.
        isFirstLogIn = pref.getBoolean("isFirstLogin", true);
        if (isFirstLogIn) {
            SharedPreferences.Editor prefsPrivateEditor = pref.edit();
            prefsPrivateEditor.putBoolean("isFirstLogin", false);
            prefsPrivateEditor.apply();
            ((ViewFaxesActivity) getActivity()).showModalScreen();
            // The navigation tooltip is posted one second after the modal is shown.
            new Handler().postDelayed(() -> ((ViewFaxesActivity) getActivity()).showNavDrawToolTip(), 1000);
        }
    }

    /**
     * Static so it can be called without a fragment; the list is cleared on the calling thread
     * while the adapter refresh is posted to the UI thread through Main.currentActivity.
     */
    public static void resetMessageList() {
        if (messageList != null) {
            messageList.clear();
        }
        if (messageListAdapter != null) {
            Main.currentActivity.runOnUiThread(() -> {
                messageListAdapter.notifyDataSetChanged();
            });
        }
    }

    private void getAccountInfo(){
        Log.d(TAG, "getAccountInfo() called");

        // Reloads account info so a send address learned from it can be used.
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        Observable<GetAccountInfoResponse> getAccountInfoResponseObservable = Main.getRestClient().getMyAccountService().getAccountInfo();
        getAccountInfoResponseObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted() called getAccountInfoSubscriber");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError() called with: e = [" + e + "]");
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        e.printStackTrace();
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onNext(GetAccountInfoResponse getAccountInfoResponse) {
                        Log.d(TAG, "getAccountInfoSubscriber onNext() called with: getAccountInfoResponse = [" + getAccountInfoResponse + "]");
                        FaxActionBarActivity.closeProgressDialog();
                        // Only a result of 1 is parsed; any other reply is logged and the user is
                        // not told.
                        if(getAccountInfoResponse!=null && getAccountInfoResponse.getResult()==1) {
                            try{
                                LoginFragment.rxParseGetAccountInfoResponse(getAccountInfoResponse, true);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // 100 ms after parsing, Main.sendEmailAddress is checked again: with
                            // an address the fax is sent, otherwise the verify dialog appears.
                            new Handler().postDelayed(() -> {
                                Log.d(TAG, "getAccountInfoSubscriber run() called");
                                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                                    ((ViewFaxesActivity) getActivity()).sendFax();
                                } else {
                                    isSendEmailVerified();
                                }
                            }, 100);
                        } else {
                            Log.d(TAG, "onNext: error");
                        }
                    }
                });
    }

    private void setupSwipeGesture() {
        ListViewSwipeGesture touchListener = new ListViewSwipeGesture(listView, swipeListener, getActivity());
        // Both swipe directions are enabled; a new listener replaces the old one on every resume.
        touchListener.SwipeType = ListViewSwipeGesture.Double;
        getListView().setOnTouchListener(touchListener);
    }

    public boolean isMoveValidForFolder() {
        Log.d(TAG, "isMoveValidForFolder() called");
        Log.d(TAG, "currentFolderName() :" + currentFolderName);
        // Sent, signed documents and Documents refuse moves, matching the folders that do not get
        // Move in the swipe menu.
        if (getString(R.string.sent_folder).equalsIgnoreCase(currentFolderName)
                || getString(R.string.signed_docs_folder).equalsIgnoreCase(currentFolderName)
                || "Documents".equalsIgnoreCase(currentFolderName) ) {
            return false;
        }

        return true;
    }

    /**
     * Only unchecks the rows; the adapter's checked count was already reset by setEditMode(false)
     * just before this in the long-click handler.
     */
    private void clearAllCheckedInUI() {
        int size = messageList.size();
        for (int i = 0; i < size; i++) {
            messageList.get(i).setIsCheckedInUI(false);
        }
    }

    /**
     * Switches to the inbox in place: edit mode ends, the display name and API path are set, and
     * the adapter is rebound before loading.
     */
    public void swapToInbox() {
        setEditMode(false);
        setCurrentFolderName(getString(R.string.inbox));
        currentFolderPath = getString(R.string.api_inbox);
        initListAdapterAndClickHandler();
        ArrayList<FaxMessage> messageList = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), currentFolderName, 0);
        // Page index from the current offset, for example 0 for currentStart 0.
        int page = currentStart / pageSize;
        //read from cache if inbox has cached and not expired
        if (messageList.size() > 0 && FCMService.getNumPendingNewFaxMessageNotifications(context) == 0 && isFaxMessageDbCacheValid(Main.getEfaxNumber(), currentFolderName, page)) {
            // The cache is used only when it has rows, no notifications are pending and
            // isFaxMessageDbCacheValid accepts it; otherwise the inbox is fetched with the list
            // cleared.
            showCachedFaxMessages();
        } else {
            getMessages();
        }
    }

    private void showCachedFaxMessages() {
        Log.d(TAG, "getMessages() Cached OR timeout has not expired.");
        totalMessageCount = 0;
        // Shows the cached page for the current offset, for example page 2 for currentStart 80,
        // and the cached total that drives further scroll loading.
        int page = currentStart / pageSize;
        final ArrayList<FaxMessage> faxMessages = Main.getDbCacheController().getFaxMessages(Main.getEfaxNumber(), currentFolderName, page);
        messageList.clear();
        messageList.addAll(faxMessages);
        totalMessageCount = Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), currentFolderName);
        messageListAdapter.notifyDataSetChanged();
        // Offline with a stale in-memory cache, the rows are still shown and a snackbar warns
        // there is no connection.
        if (!Main.getHttpConnection().isNetworkAvailable() && !CacheController.getFaxMessageListCache().isCacheValid(currentFolderName, page)) {
            SnackbarHelper.snackbarAlert(getString(R.string.no_connection)).show();
        }

        if(isCurrentFolderSentFolder())
        {
            RateApp.showRateDialog(getActivity());
        }
    }

    private void loadFirstPageOfInboxInBackground() {
        // While provisioning, the total is set to 0 and the list is only redrawn, so nothing is
        // fetched.
        if(Main.isProvisioning) {
            totalMessageCount = 0;
            if(null != messageListAdapter) {
                messageListAdapter.notifyDataSetChanged();
            }
            return;
        }

        boolean isCacheValid = CacheController.getFaxMessageListCache().isCacheValid(getString(R.string.inbox), 0);
        // The first inbox page is fetched when its in-memory cache is invalid or new-fax
        // notifications are pending.
        if (!isCacheValid || FCMService.getNumPendingNewFaxMessageNotifications(getActivity()) > 0) {
            // Marks the background load as running; rxHandleGetMailResponse clears the flag when
            // an API inbox reply arrives.
            Main.bgGetFirstPageOfInboxApiInProgress = true;
            if (messageList != null && messageListAdapter != null) {
                messageList.clear();
                messageListAdapter.notifyDataSetChanged();
            }
            // Fetches inbox page 0 without a progress dialog, then clears the pending notification
            // count.
            getFaxes(getString(R.string.inbox), String.valueOf(0), false);
            FCMService.clearPendingNewMessageNotifications(getActivity());
        }
    }

}
