/*
 * Builds and runs the left navigation drawer: a list of compose, folder and utility entries, plus
 * a mailbox picker for accounts with more than one fax number. The constructor finds the drawer's
 * views, then either builds the entries from the local folder cache or, when folders should show
 * but none are cached for the current number, fetches them with getFolders. Each folder answer
 * rewrites the cached folder rows and rebuilds the list from that cache. After a create or delete
 * answer, or a rename the server accepts, the drawer reloads through getFolders. Server calls
 * subscribe on the io scheduler and observe on the main thread, and the current fax number, flags
 * and foreground activity are read from Main's static state at each call.
 */
package com.j2.fax.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.ContactListActivity;
import com.j2.fax.activity.FaqActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.SettingActivity;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.activity.SupportActivity;
import com.j2.fax.activity.UpgradeActivity;
import com.j2.fax.activity.ViewDraftsActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.adapter.NavDrawerListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dbcache.FaxIdentityEntity;
import com.j2.fax.dbcache.FoldersEntity;
import com.j2.fax.fragment.LoginFragment;
import com.j2.fax.fragment.ViewFaxesFragment;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetFoldersResponse;
import com.j2.fax.struct.Folder;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.NavDrawerItem;
import com.j2.fax.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Class that handles the navigation drawer on the left side and all of its features
 */
public class NavDrawer {
    private static final String TAG = "NavDrawer", LOG_TAG = "NavDrawer";
    /**
     * Display names of the four system folders (inbox, sent, signed docs, trash), rebuilt on every
     * getOrderedFoldersFromCache call. It is static so isCustomFolder can read it without an
     * instance, and it stays null until the first build.
     */
    private static ArrayList<String> sysFolderArray;
    /**
     * Folder name passed from the delete button in showFolderPopup to the shared
     * deleteFolderListener, which has no folder argument of its own.
     */
    private static String currentFolderName;
    /**
     * The delete confirmation dialog; deleteFolderListener drops this reference once a button is
     * pressed.
     */
    private static AlertDialog alertDialog;
    private DrawerLayout mDrawerLayout;
    private final Context context;
    private final Toolbar toolBar;
    /**
     * Entries shown in the drawer list. The adapter is built on this same list and the click
     * listener reads it by position, so both stay in step only while the field and a new adapter
     * are replaced together, as initDrawerUIBasedOnCache does.
     */
    private ArrayList<NavDrawerItem> folders = new ArrayList<NavDrawerItem>();
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Arrow that opens or closes the mailbox list; addMailBoxList makes it visible only when the
     * account has other fax numbers to switch to.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView mailboxDropDown;
    private ListView mailList;
    private TextView faxNumber;
    /**
     * True while the mailbox list is showing in place of the drawer list; showMailList flips it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean isMailListShow = false;
    /**
     * Fax numbers of the account other than the current one, backing the mailbox list adapter;
     * cleared and refilled in place so the adapter keeps the same list object.
     */
    private final ArrayList<String> accountMailboxes = new ArrayList<String>();
    /**
     * Set when the one delayed retry that getFolders makes after a signup failure fires, so a
     * later failure schedules no further retry; the shown code never resets it, so each NavDrawer
     * retries at most once.
     */
    private boolean isGetFolderOnError = false;

    /**
     * Stores the views and context, then builds the drawer at once, so the layout passed in must
     * already hold the drawer list, mailbox list, fax number text and dropdown arrow.
     */
    public NavDrawer(DrawerLayout drawerLayout, Toolbar mainToolBar, Context context) {
        mDrawerLayout = drawerLayout;
        this.context = context;
        toolBar = mainToolBar;
        initNavDrawer();
    }

    /**
     * View lookup has to come first, because initDrawer may build the UI right away and writes to
     * the views found there.
     */
    private void initNavDrawer() {
        initNavDrawerView();
        initDrawer();
    }

    /**
     * initilaize the view for nav drawer
     */
    private void initNavDrawerView() {

        mailList = (ListView) mDrawerLayout.findViewById(R.id.lv_mailbox_list);
        // Lets typing filter the mailbox rows, since the ArrayAdapter set later supports
        // filtering.
        mailList.setTextFilterEnabled(true);

        faxNumber = (TextView) mDrawerLayout.findViewById(R.id.nav_faxnumber);
        mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
        mailboxDropDown = (ImageView) mDrawerLayout.findViewById(R.id.ll_mailbox_dropdown);

    }

    /**
     * Returns true when the name is not one of the system folder display names, matched
     * case-sensitively. Before the first list build the system list is null, so every name returns
     * false: "Work" gives false until getOrderedFoldersFromCache has run, then true.
     */
    public static Boolean isCustomFolder(String folderName) {
        if (NavDrawer.sysFolderArray != null) {
            if (NavDrawer.sysFolderArray.indexOf(folderName) == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a custom folder with given name already exists.
     * It loops through drawer items to check if it is listed in custom folders and also it checks for reserved folder names.
     */
    private Boolean isCustomFolderExist(String folderName) {
        // Matching against drawer entries ignores case and covers every entry, including compose,
        // add-folder and bottom items such as contacts and settings, so those labels also count as
        // taken; the system list check below is case-sensitive.
        for (NavDrawerItem item : folders) {
            if (item.getName().equalsIgnoreCase(folderName)) {
                return true;
            }
        }
        if (NavDrawer.sysFolderArray != null) {
            if (NavDrawer.sysFolderArray.indexOf(folderName) > -1) {
                //There is a reserved folder with folderName already
                return true;
            }
        }
        return false;
    }

    /**
     * Returns drawer entries in three groups: top (compose fax, system folders, Drafts), then the
     * add-folder entry with custom folders, then bottom entries (upgrade, contacts, settings, FAQ,
     * support, logout). The second NavDrawerItem argument is a type code that the click listener
     * routes on: 0 compose, 1 system folder or Drafts, 3 add-folder or custom folder, 4 bottom
     * entry.
     */
    private ArrayList getOrderedFoldersFromCache() {

        final int FOLDER_INDEX_COMPOSE_FAX = 0;
        final int FOLDER_INDEX_COMPOSE_INBOX = 1;
        final int FOLDER_INDEX_ADDNEW = 3;  // CREATE A FOLDER and custom folders
        final int FOLDER_INDEX_BOTTOM = 4;  // up sell, contacts, settings, faq, support, logout

        ArrayList<NavDrawerItem> arraylist = new ArrayList<NavDrawerItem>();
        ArrayList<NavDrawerItem> topItems = new ArrayList<NavDrawerItem>();
        ArrayList<NavDrawerItem> addNew = new ArrayList<NavDrawerItem>();
        ArrayList<NavDrawerItem> bottomItems = new ArrayList<NavDrawerItem>();
        // Rebuilt here on each call so isCustomFolder and isCustomFolderExist compare against the
        // current string resources.
        NavDrawer.sysFolderArray = new ArrayList<String>();
        NavDrawer.sysFolderArray.add(context.getString(R.string.inbox));
        NavDrawer.sysFolderArray.add(context.getString(R.string.sent_folder));
        NavDrawer.sysFolderArray.add(context.getString(R.string.signed_docs_folder));
        NavDrawer.sysFolderArray.add(context.getString(R.string.trash_folder));

        ArrayList<FoldersEntity> cacheFolders = null;
        // A failed cache read leaves cacheFolders null, which skips the whole folder block below
        // and leaves just the compose entry, when sending is enabled, and the fixed bottom entries
        // from contacts to logout.
        try {
            cacheFolders = Main.getDbCacheController().getFolders(Main.getEfaxNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Main.isSendEnabled) {
            topItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_compose_fax), FOLDER_INDEX_COMPOSE_FAX));
        }

        // Folder entries, the add-folder entry, the upgrade entry and Drafts are all added only
        // when folders are visible and the cache read succeeded.
        if (Main.isFoldersVisible() && cacheFolders != null) {
            int cacheFoldersCount = cacheFolders.size();

            // The add-folder entry needs both storage flags set; without it custom folders still
            // appear, just with no create entry above them.
            if (Main.isNewStorage && Main.isStorageEnabled)
                addNew.add(new NavDrawerItem(context.getString(R.string.nav_drawer_add_folder), FOLDER_INDEX_ADDNEW));

            // Upgrade entry for free accounts that did not sign up as paid; being added first, it
            // leads the bottom group.
            if (Main.isFree && !Main.isPaidSignup)
                bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_upgrade), FOLDER_INDEX_BOTTOM));


            if (Main.getEfaxNumber() != null && !Main.getEfaxNumber().isEmpty()) {

                ArrayList<FoldersEntity> folders = Main.getDbCacheController().getFolders(Main.getEfaxNumber());
                // Example: cached names equal to the inbox display name and "Work" give a top
                // entry of type 1 for the inbox and a custom entry of type 3 for "Work", placed
                // after the add-folder entry.
                for (int i = 0; i < cacheFoldersCount; i++) {
                    // If it is a system folder show under List_1 category on left drawer
                    // otherwise show it under custom folders on left drawer
                    int index = NavDrawer.sysFolderArray.indexOf(folders.get(i).getFolderName());
                    String name = folders.get(i).getFolderName();
                    if (index > -1)
                        topItems.add(new NavDrawerItem(name, FOLDER_INDEX_COMPOSE_INBOX));
                    else
                        addNew.add(new NavDrawerItem(name, FOLDER_INDEX_ADDNEW));
                }
            }

            // Drafts is appended after the system folders, so it ends the top group; its label is
            // the literal "Drafts", which the click listener matches by name.
            if (Main.getEfaxNumber() != null && !Main.getEfaxNumber().isEmpty() && Main.isSendActionVisible())
                topItems.add(new NavDrawerItem("Drafts", FOLDER_INDEX_COMPOSE_INBOX));
        }

        // The bottom entries are added whatever the flags above say, so the list is never empty.
        bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_contacts), FOLDER_INDEX_BOTTOM));
        bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_settings), FOLDER_INDEX_BOTTOM));
        bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_faq), FOLDER_INDEX_BOTTOM));
        bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_support), FOLDER_INDEX_BOTTOM));
        bottomItems.add(new NavDrawerItem(context.getString(R.string.nav_drawer_logout), FOLDER_INDEX_BOTTOM));

        arraylist.addAll(topItems);
        arraylist.addAll(addNew);
        arraylist.addAll(bottomItems);

        return arraylist;
    }

    /**
     * Fills the mailbox list with the account's other fax numbers. With one or no cached numbers
     * nothing changes here, so the list keeps its previous rows and the arrow keeps its
     * visibility. Example: cached numbers A, B and C with A current give rows B and C and a
     * visible arrow.
     */
    private void addMailBoxList() {
        final ArrayList<FaxIdentityEntity> faxNumbers = Main.getDbCacheController().getAllFaxNumbers();
        final int count = faxNumbers.size();
        if (count > 1) {
            accountMailboxes.clear();
            for (int i = 0; i < count; i++) {
                // Exact string equality with Main.getEfaxNumber(), so the current number must be
                // stored in the same format as the cached ones to be left out.
                if (!faxNumbers.get(i).getFaxNumber().equals(Main.getEfaxNumber()))
                    accountMailboxes.add(faxNumbers.get(i).getFaxNumber());
            }

            if (accountMailboxes.size() > 0)
                mailboxDropDown.setVisibility(View.VISIBLE);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_nav_mailboxes, android.R.id.text1, accountMailboxes);
            mailList.setAdapter(adapter);
        }
    }

    /**
     * When folders should show but nothing is cached for the current number, a logged-in user gets
     * a silent fetch whose onNext builds the drawer, and a logged-out user is logged out;
     * otherwise the drawer is built from the cache immediately.
     */
    private void initDrawer() {
        if (Main.isFoldersVisible() && Main.getDbCacheController().getFolders(Main.getEfaxNumber()).size() == 0) {
            if (Main.isLoggedIn) {
                getFolders(false);
            } else {
                FaxActionBarActivity.logout(Main.currentActivity);
            }
        } else {
            initDrawerUIBasedOnCache();
        }
    }

    /**
     * Fills the drawer list from the cached folders and attaches the drawer toggle and listeners
     */
    private void initDrawerUIBasedOnCache() {

        // clear empties the list the old adapter still holds; the new list from the cache then
        // becomes both the adapter's data and the list the click listener reads.
        folders.clear();
        folders = getOrderedFoldersFromCache();

        NavDrawerListAdapter adapter = new NavDrawerListAdapter(Main.getContext(), folders);
        if (mDrawerList != null) {
            mDrawerList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // Shows the current number through StringUtils.formatPhoneNumber, which also overwrites
        // any header text set earlier by switchMailbox.
        faxNumber.setText(StringUtils.formatPhoneNumber(Main.getEfaxNumber()));
        // Mailbox rows and listeners are reset on every rebuild; the setter calls in
        // initMailBoxDropDown replace the earlier listeners instead of adding more.
        addMailBoxList();
        initMailBoxDropDown();

        // Each rebuild replaces the previous toggle on the drawer layout with a new one.
        if (mDrawerToggle != null && mDrawerLayout != null)
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        // The toggle is tied to Main.currentActivity and the toolbar; its onDrawerOpened override
        // only forwards to the default behavior.
        mDrawerToggle = new ActionBarDrawerToggle(Main.currentActivity,
                mDrawerLayout, toolBar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        if (null == mDrawerLayout)
            mDrawerLayout = (DrawerLayout) mDrawerLayout.findViewById(R.id.drawer_layout);

        if (null == mDrawerLayout)
            return;

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState makes the toolbar indicator match whether the drawer is open right now.
        mDrawerToggle.syncState();

        // Click listeners are attached only after the toggle is in place and only when a drawer
        // layout exists.
        attachNavDrawerListeners();
    }

    /**
     * Calls the getFolders API and refreshes the drawer with the result
     *
     * @param visible Either shows the progress dialog or not
     */
    public void getFolders(boolean visible) {
        if (visible) {
            FaxActionBarActivity.showProgressDialog(context.getString(R.string.api_getting_folders));
        }

        // Url.urlEncode is applied to the fax number before it goes into the request; callbacks
        // run on the main thread, so onNext can rebuild views directly.
        Main.getMyAccountInterface().getFolders(Url.urlEncode(Main.getEfaxNumber()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetFoldersResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError() called with: e = [" + e + "] getFolders");
                        // During signup the shared API error handling is skipped, so the failure
                        // stays silent and the delayed retry below takes over.
                        if (!Main.isFromSignup)
                            FaxActionBarActivity.apiRequestExceptionHandle(e);
                        e.printStackTrace();
                        Log.d(TAG, "isFromSignup      : " + Main.isFromSignup);
                        Log.d(TAG, "isGetFolderOnError: " + isGetFolderOnError);
                        // Right after signup, retry once after a delay
                        if (Main.isFromSignup && !isGetFolderOnError) {
                            AppLog.d(TAG, "new Handler()");
                            // The retry runs 10000 ms later on the main thread's Handler and shows
                            // the progress dialog; the flag is set only when the retry fires.
                            new Handler().postDelayed(() -> {
                                AppLog.d(TAG, "postDelayed");
                                isGetFolderOnError = true;
                                getFolders(true);
                            }, 10000);
                        }
                    }

                    @Override
                    public void onNext(GetFoldersResponse response) {
                        // Order matters: the cache is rewritten first, the drawer is then rebuilt
                        // from it, and only then is the dialog of a visible fetch closed.
                        onGetFoldersResponse(response);
                        initDrawerUIBasedOnCache();
                        FaxActionBarActivity.closeProgressDialog();
                    }
                });
    }

    /**
     * Rewrites the cached folder rows for the current number from a folders answer. The response
     * object is turned back into JSON with Gson and read with org.json, taking each element of the
     * "result" array and its "folder" field.
     */
    private void onGetFoldersResponse(GetFoldersResponse response) {
        // Cleared first, so the in-progress flag drops even when parsing below throws.
        Main.bgGetFoldersApiInProgress = false;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(response);
            JSONObject oldReference = new JSONObject(json);
            Main.successfulApiRequest();

            JSONArray jsons = oldReference.getJSONArray("result");
            // A folder keeps the message count a getMail answer may have stored meanwhile: the
            // inbox's refresh asks for both at once, and paging reads that count.
            ArrayList<Integer> counts = new ArrayList<>();
            // Counts are read for every element before deleteFolders runs, and counts.get(i) below
            // uses the same index, so each folder gets back the count stored under its own display
            // name.
            for (int i = 0; i < jsons.length(); i++) {
                counts.add(Main.getDbCacheController().getTotalMessageCount(Main.getEfaxNumber(), getFolderNameFromJSON(jsons.getJSONObject(i))));
            }
            // Replace the previously cached folders with the ones from the response
            Main.getDbCacheController().deleteFolders(Main.getEfaxNumber());
            if (jsons != null && jsons.length() > 0) {
                for (int i = 0; i < jsons.length(); i++) {
                    // The name is compared after mapping to its display name, against the literal
                    // "Sent"; that folder is stored only while Main.isSentFolderVisible() is true,
                    // and all other folders are stored.
                    if (!getFolderNameFromJSON(jsons.getJSONObject(i)).equals("Sent") || Main.isSentFolderVisible()) {
                        Main.getDbCacheController().insertNewFolder(Main.getEfaxNumber(), getFolderNameFromJSON(jsons.getJSONObject(i)));
                        Main.getDbCacheController().setTotalMessageCount(Main.getEfaxNumber(), getFolderNameFromJSON(jsons.getJSONObject(i)), counts.get(i));
                    }
                }
                // The refresh time is recorded only when the answer held at least one folder.
                Main.getDbCacheController().updateFoldersTableLastRefreshTime(Main.getEfaxNumber());

                // Trash and Drafts entries are added to the in-memory folder list cache with a
                // count of 0 and an empty string.
                CacheController.getFolderListCache().addToFolderList(new Folder(Main.currentActivity.getResources().getString(R.string.trash_folder), 0, ""));
                CacheController.getFolderListCache().addToFolderList(new Folder(Main.currentActivity.getResources().getString(R.string.nav_drawer_drafts), 0, ""));
            } else {
                // An empty result array leaves no folder rows cached for this number, since
                // deleteFolders has already run.
                Log.e(LOG_TAG, response.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Maps the API folder name in a folders json object to its display name
    public static String getFolderNameFromJSON(JSONObject oldReference) {
        String folderNameFromJSON;
        try {
            // Five API names are mapped to display names by exact match; any other name, such as a
            // custom folder, comes back unchanged, and a missing "folder" key gives "". Resources
            // are read from Main.currentActivity, so an activity must be current.
            folderNameFromJSON = oldReference.getString("folder");
            if (folderNameFromJSON.equals(Main.currentActivity.getResources().getString(R.string.api_trash_folder))) {
                folderNameFromJSON = Main.currentActivity.getResources().getString(R.string.trash_folder);
            } else if (folderNameFromJSON.equals(Main.currentActivity.getResources().getString(R.string.api_inbox))) {
                folderNameFromJSON = Main.currentActivity.getResources().getString(R.string.inbox);
            } else if (folderNameFromJSON.equals(Main.currentActivity.getResources().getString(R.string.api_sent_folder))) {
                folderNameFromJSON = Main.currentActivity.getResources().getString(R.string.sent_folder);
            } else if (folderNameFromJSON.equals(Main.currentActivity.getResources().getString(R.string.api_signed_docs_folder))) {
                folderNameFromJSON = Main.currentActivity.getResources().getString(R.string.signed_docs_folder);
            } else if (folderNameFromJSON.equals(Main.currentActivity.getResources().getString(R.string.api_statements_folder))) {
                folderNameFromJSON = Main.currentActivity.getResources().getString(R.string.statements_folder);
            }
        } catch (JSONException e) {
            //No Label Name found, default it to empty
            folderNameFromJSON = "";
        }
        return folderNameFromJSON;
    }

    private void attachNavDrawerListeners() {

        // Position indexes the folders field, the list the adapter was built on. Branch order
        // matters: the add-folder entry has type 3 and Drafts has type 1, so both must be matched
        // by name before the type checks below would open them as folders.
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            Log.d(LOG_TAG, "onItemClick() called with: position = [" + position + "], id = [" + id + "]");

            String folderName = folders.get(position).getName();
            Integer folderType = folders.get(position).getType();
            Log.d(LOG_TAG, "folderName: " + folderName);
            Log.d(LOG_TAG, "FolderType: " + folderType);

            // Launches a new FaxComposer when the first item is selected (COMPOSE NEW FAX)
            if (position == 0 && folderName.equals(context.getString(R.string.nav_drawer_compose_fax))) {
                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                    closeNavDrawer();
                    FaxActionBarActivity.sendFax(Main.currentActivity);
                } else {
                    closeNavDrawer();
                    getAccountInfo();
                }

            } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_add_folder))) {
                showFolderPopup();
            } else if (folderName.equalsIgnoreCase("Drafts")) {
                showDraftFolder();
            } else if (folderType == 3 || folderType == 1) {
                // Example: tapping the trash entry puts its display name in "folderPath", the API
                // trash name in "folderName" and true in "isTrashFolder"; a custom folder "Work"
                // puts "Work" in both names and false.
                Bundle args = new Bundle();
                args.putString("folderPath", folderName);
                if (folderName.equalsIgnoreCase(context.getString(R.string.trash_folder))) {
                    folderName = context.getString(R.string.api_trash_folder);
                }
                Log.d(LOG_TAG, "folderName: " + folderName);
                args.putString("folderName", folderName);
                if (folderName.equals(context.getString(R.string.api_trash_folder))) {
                    args.putBoolean("isTrashFolder", true);
                } else {
                    args.putBoolean("isTrashFolder", false);
                }
                args.putInt("currentStart", 0);
                args.putBoolean("is_signing_enabled", true);
                args.putBoolean("is_home", false);

                // CLEAR_TOP closes the activities above a ViewFaxesActivity already in the task
                // instead of stacking a new one; request code 122 is what the caller's
                // onActivityResult receives.
                Intent intent = new Intent(Main.currentActivity, ViewFaxesActivity.class);
                intent.putExtras(args);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Main.currentActivity.startActivityForResult(intent, 122);
                closeNavDrawer();
            } else if (folderType == 4) {
                // The drawer closes first for every bottom entry; the label then picks the screen,
                // and a label that matches none of them does nothing more.
                closeNavDrawer();
                // Launches the FAQ when the FAQ item is selected
                if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_faq))) {
                    showFaqList();
                } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_contacts))) {
                    showContactList();
                } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_settings))) {
                    showSetting();
                } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_upgrade))) {
                    startUpgrade();
                } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_logout))) {
                    FaxActionBarActivity.logout(Main.currentActivity);
                } else if (folderName.equalsIgnoreCase(context.getResources().getString(R.string.nav_drawer_support))) {
                    showSupportScreen();
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void sendFeedBack() {
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Settings", "Compose Feedback Email", "Settings", 0L);
        GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Feedback");
        StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(Main.currentActivity.getString(R.string.rate_app_email_address)));

        uri.append("?subject=").append(Uri.encode(Main.currentActivity.getString(R.string.rate_app_email_subject)));

        uri.append("&body=").append(Uri.encode(Main.currentActivity.getString(R.string.rate_app_device_label) + Build.MODEL + "\n" +
                Main.currentActivity.getString(R.string.rate_app_mobile_version) + Main.appVersion + "\n" +
                Main.currentActivity.getString(R.string.rate_app_fax_number) + Main.getEfaxNumber() + "\n\n" +
                Main.currentActivity.getString(R.string.rate_app_email_content) + "\n\n"));

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
        Main.currentActivity.startActivity(emailIntent);
    }

    /**
     * Swaps the two lists in place: either the mailbox list replaces the drawer list and the arrow
     * points up, or the reverse; the flag then flips so the next call undoes this one.
     */
    private void showMailList() {
        if (!isMailListShow) {
            mailList.setVisibility(View.VISIBLE);
            mDrawerList.setVisibility(View.GONE);
            mailboxDropDown.setImageResource(R.drawable.ic_nav_account_up);
        } else {
            mailList.setVisibility(View.GONE);
            mDrawerList.setVisibility(View.VISIBLE);
            mailboxDropDown.setImageResource(R.drawable.ic_nav_accounts_down);
        }

        isMailListShow = !isMailListShow;
    }

    private void initMailBoxDropDown() {

        // Each setter replaces any earlier listener, so repeated rebuilds leave exactly one
        // listener on each view.
        mailboxDropDown.setOnClickListener(arg -> showMailList());

        mailList.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row is read as a TextView, and its text, a fax number from
            // accountMailboxes, names the mailbox to switch to.
            String mailBoxName = ((TextView) view).getText().toString();
            switchMailbox(mailBoxName);
        });
    }

    /**
     * Makes another fax number of the account current and reloads the drawer and inbox for it;
     * without a network connection it shows a snackbar and changes nothing.
     */
    private void switchMailbox(String mailBoxName) {
        if (!Main.getHttpConnection().isNetworkAvailable()) {
            SnackbarHelper.snackbarAlert(context.getString(R.string.no_connection)).show();
            return;
        }
        // StringUtils.cleanNumber normalizes the row text before it becomes the current number in
        // Main and in the cache.
        String cleanFaxNumber = StringUtils.cleanNumber(mailBoxName, true, false);

        /*
         * reset folder name to Inbox
         * setCurrentFolderPath to Inbox
         * call getFolders
         * update faxNumber
         * reload Inbox
         */
        Main.setEfaxNumber(cleanFaxNumber);
        // Result code 127 is set on the current activity before any navigation, and again just
        // before finishing in the else branch below.
        Main.currentActivity.setResult(127);
        ViewFaxesFragment.setCurrentFolderName(context.getResources().getString(R.string.inbox));
        ViewFaxesFragment.setCurrentFolderPath(context.getResources().getString(R.string.api_inbox));

        // set the current mailbox in the cache
        CacheController.setCurrentMailbox(Main.getEfaxNumber());
        faxNumber.setText(mailBoxName);
        // The drawer is first rebuilt from whatever is cached for the new number, then getFolders
        // refreshes that cache and rebuilds again when its answer arrives.
        initDrawerUIBasedOnCache();
        getFolders(false);

        // Inside the fax list the fragment switches to the inbox in place; from any other screen
        // the home screen opens and the current activity finishes with result 127.
        if (Main.currentActivity instanceof ViewFaxesActivity) {
            FaxActionBarActivity.actionBar.setTitle(ViewFaxesFragment.getCurrentFolderName());

            final FragmentManager fm = ((ViewFaxesActivity) Main.currentActivity).getSupportFragmentManager();
            ViewFaxesFragment fViewFaxes = (ViewFaxesFragment) fm.findFragmentById(R.id.list_fragment_container);

            ViewFaxesFragment.lastViewedFolderName = "";

            ViewFaxesFragment.setCurrentFolderName(context.getResources().getString(R.string.inbox));
            ViewFaxesFragment.setCurrentFolderPath(context.getResources().getString(R.string.api_inbox));
            fViewFaxes.swapToInbox();

        } else {
            FaxActionBarActivity.openHomeScreen(Main.currentActivity);
            Main.currentActivity.setResult(127);
            Main.currentActivity.finish();
        }
        mDrawerLayout.closeDrawer(Gravity.START);

        // The mailbox list was showing when the row was tapped, so this call hides it and brings
        // the drawer list back.
        showMailList();
    }

    /*
     * Show the list view for FAQS
     */
    private void showFaqList() {
        // FAQ, drafts and settings all start through startActivityWithNavDrawer, which replaces
        // the whole task with the new screen.
        startActivityWithNavDrawer(new Intent(Main.currentActivity, FaqActivity.class));
    }

    private void showDraftFolder() {
        startActivityWithNavDrawer(new Intent(Main.currentActivity, ViewDraftsActivity.class));
    }

    private void showSupportScreen() {
        // Support opens on top of the current screen with request code 122; a failure to start it
        // is printed and ignored.
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "FAQ", "Nav Drawer - Support", null, 0L);
        try {
            Intent intent = new Intent(Main.getContext(), SupportActivity.class);
            Main.currentActivity.startActivityForResult(intent, 122);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows contact list. If user doesn't have send enable shows a dialog to upgrade.
     */
    private void showContactList() {
        // Free, activated accounts without sending get the upsell dialog. From the composer the
        // list opens for result 133 with "getContactsForComposer" false; elsewhere it replaces the
        // task, but only for activated accounts, so a non-activated account outside the composer
        // sees nothing.
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Menu", "Nav Drawer - Contacts", null, 0L);

        if (Main.isFree && !Main.isSendEnabled && Main.isAccountActivated())
            StatusDialogHelper.showContactUpsellDialogNew(Main.currentActivity, true);
        else if (Main.currentActivity instanceof FaxComposerActivity) {
            Intent contactListIntent = new Intent(Main.currentActivity, ContactListActivity.class);
            contactListIntent.putExtra("getContactsForComposer", false);
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Contact List");
            Main.currentActivity.startActivityForResult(contactListIntent, 133);
        } else if (Main.isAccountActivated()) {
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Contact List");
            startActivityWithNavDrawer(new Intent(Main.currentActivity, ContactListActivity.class));
        }
    }

    private void showSetting() {
        startActivityWithNavDrawer(new Intent(Main.currentActivity, SettingActivity.class));
    }

    private void startUpgrade() {
        // Upgrade opens on top of the current screen and keeps the back stack.
        Intent intentUpgrade = new Intent(Main.currentActivity, UpgradeActivity.class);
        Main.currentActivity.startActivity(intentUpgrade);
    }

    /**
     * NEW_TASK with CLEAR_TASK finishes every activity in the task and makes the started one its
     * root, so Back has no earlier screen to return to.
     */
    private void startActivityWithNavDrawer(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Main.currentActivity.startActivity(intent);
    }

    /**
     * Closes the drawer when a layout exists; a NullPointerException from closing is logged
     * instead of thrown.
     */
    private void closeNavDrawer() {
        Log.d(LOG_TAG, "closeNavDrawer()");
        try {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, "The activity has no Nad Drawer");
        }

    }

    /*
        NAME:   showFolderPopup
        DESC:   Shows a popup dialog which allows a user to add/rename/delete folders
    */
    public void showFolderPopup() {
        showFolderPopup(null);
    }

    /**
     * With a null name the dialog creates a folder; with a name it edits that folder, prefilled,
     * and shows the delete button. onSearchRequested returns false so the search key starts no
     * search while the dialog is open.
     */
    public void showFolderPopup(String folderName) {
        final Dialog f = new Dialog(Main.currentActivity) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }

        };
        f.getContext().setTheme(R.style.eFaxDialog);
        f.setContentView(R.layout.popup_create_folder);

        final Button saveButton = (Button) f.findViewById(R.id.save_button);
        Button cancelButton = (Button) f.findViewById(R.id.cancel_button);
        Button deleteButton = (Button) f.findViewById(R.id.delete_button);

        EditText folderTxt = (EditText) f.findViewById(R.id.signature_name);

        final TextView dialog_title = (TextView) f.findViewById(R.id.dialog_title);

        final String folderNameNonFinal = folderName;

        if (folderNameNonFinal == null) {
            // Show create folder popup
            dialog_title.setText(R.string.nav_drawer_add_folder);
        } else {
            // Show edit folder popup
            dialog_title.setText(R.string.nav_drawer_edit_folder);
            folderTxt.setText(folderName);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Editing is locked when the folder currently open in ViewFaxesFragment is named
        // "Documents", ignoring case; the delete button stays usable.
        if (folderNameNonFinal != null && ViewFaxesFragment.getCurrentFolderName().equalsIgnoreCase("Documents")) {
            folderTxt.setEnabled(false);
            saveButton.setEnabled(false);
        } else {
            folderTxt.setEnabled(true);
            saveButton.setEnabled(true);
        }

        // An Enter key event from the key listener dismisses the dialog without saving.
        folderTxt.setOnKeyListener((arg0, arg1, arg2) -> {
            if (arg1 == KeyEvent.KEYCODE_ENTER) {
                f.dismiss();
                return true;
            }
            return false;
        });

        // The keyboard's Go action creates a folder from the trimmed text and closes the dialog;
        // empty text leaves the dialog open and the action unhandled.
        folderTxt.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                String inputFolderName = folderTxt.getText().toString().trim();
                if (!inputFolderName.isEmpty()) {
                    createFolder(true, inputFolderName);
                    f.dismiss();
                    handled = true;
                }
            }
            return handled;
        });

        // While the field has focus the keyboard is kept visible and the dialog resizes around it.
        folderTxt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                f.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        // Which action Save performs is fixed here from the argument: create for a null name,
        // rename from the original name otherwise. In both, empty trimmed text leaves the dialog
        // open.
        if (folderName == null) {
            saveButton.setOnClickListener(view -> {
                // The name is trimmed before it is checked and passed to createFolder.
                String proposedFolderName = folderTxt.getText().toString().trim();
                if (proposedFolderName.isEmpty()) {
                    return;
                }
                createFolder(true, proposedFolderName);
                f.dismiss();
            });
        } else {
            saveButton.setOnClickListener(view -> {
                String desiredFolderName = folderTxt.getText().toString().trim();
                if (desiredFolderName.isEmpty()) {
                    return;
                }
                renameFolder(true, folderNameNonFinal, desiredFolderName);
                f.dismiss();
            });
        }

        cancelButton.setOnClickListener(view -> f.dismiss());

        deleteButton.setOnClickListener(view -> {
            // The name travels through static fields because deleteFolderListener is one shared
            // listener with no folder parameter; "Documents" gets a message saying its contents
            // will be lost.
            NavDrawer.currentFolderName = folderNameNonFinal;
            String message = folderNameNonFinal.equalsIgnoreCase("Documents") ?
                    "The folder Documents and its contents will be lost. Are you sure you want to proceed?" :
                    "Deleting this folder will delete all faxes in this folder. Would you like to delete this folder?";
            NavDrawer.alertDialog = new AlertDialog.Builder(Main.currentActivity, R.style.alertDialog)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.dialog_yes), deleteFolderListener)
                    .setNegativeButton(context.getString(R.string.dialog_no), null)
                    .create();
            // Showing is skipped while the activity is finishing, since a dialog cannot be
            // attached to a window that is going away.
            if (!Main.currentActivity.isFinishing()) {
                alertDialog.show();
            }
        });
        if (!f.isShowing() && !Main.currentActivity.isFinishing()) {
            f.show();
        }
    }

    /**
     * Runs for the confirmation's Yes button, as No has no listener. The static dialog reference
     * is dropped in both branches, and only the positive button deletes the folder named in
     * currentFolderName.
     */
    private final DialogInterface.OnClickListener deleteFolderListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                alertDialog = null;
            } else {
                alertDialog = null;
                deleteFolder(true, currentFolderName);
            }
        }
    };


    /*
        NAME:   deleteFolder
        DESC:   HTTP call to delete a folder on the server
        PARAM:  boolean,    showProgressDialog - shows progress dialog while data is being fetched
                String,     folder - name of folder to be deleted
    */
    private void deleteFolder(Boolean showProgressDialog, final String folder) {
        if (showProgressDialog)
            FaxActionBarActivity.showProgressDialog(context.getString(R.string.loading));


        // Main.isMyFaxBrand() picks deleteMyfaxFolder or deleteFolder; the same choice is made for
        // rename and create below.
        Observable<GenericVersionAndResultResponse> apiCall = Main.isMyFaxBrand() ?
                Main.getMyAccountInterface().deleteMyfaxFolder(Url.urlEncode(Main.getEfaxNumber()), folder) :
                Main.getMyAccountInterface().deleteFolder(Url.urlEncode(Main.getEfaxNumber()), folder);

        apiCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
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
                    public void onNext(GenericVersionAndResultResponse genericVersionAndResultResponse) {
                        // An error in the answer is shown as a toast, yet the refresh, the local
                        // cache delete and the back navigation below still run. getFolders is
                        // asynchronous, so the local delete happens before its answer arrives.
                        if (genericVersionAndResultResponse.getError() != null) {
                            ToastHelper.toastAlert(genericVersionAndResultResponse.getError().getErrorMessage()).show();
                        }
                        //Refresh the drawer to see effect of the deletion
                        getFolders(false);

                        Main.getDbCacheController().deleteFolder(Main.getEfaxNumber(), folder);
                        Main.currentActivity.onBackPressed();
                    }
                });
    }

    /**
     * Compares the lowercased name with six fixed names: "Inbox" or "DRAFTS" are rejected, while
     * "Signed Docs" passes because it lowercases to "signed docs", not "signed_docs". A new set is
     * built on each call.
     */
    private boolean containsReservedFolderName(String folderName) {
        String[] reservedFolderNames = {"inbox", "trash", "signed_docs", "drafts", "sent", "documents"};
        Set<String> set = new HashSet<>();
        Collections.addAll(set, reservedFolderNames);
        return set.contains(folderName.toLowerCase());
    }

    /*
        NAME:   renameFolder
        DESC:   HTTP call to rename a folder on the server
        PARAM:  boolean,    showProgressDialog - shows progress dialog while data is being fetched
                String,     oldFolderName - pre-existing name of folder to be renamed
                String,     newFolderName - desired new name of existing folder
    */
    private void renameFolder(boolean showProgressDialog, String oldFolderName, String newFolderName) {
        // Return if a folder name is empty
        if (newFolderName.trim().isEmpty() || oldFolderName.trim().isEmpty()) {
            return;
        }
        // Checks run in order, reserved name and then any drawer entry with the same name ignoring
        // case; each rejection shows a toast and sends nothing. Example: renaming "Work" to "work"
        // is rejected, because the "Work" entry itself matches.
        if (containsReservedFolderName(newFolderName)) {
            ToastHelper.toastAlert("Cannot change to reserved folder name - " + newFolderName, true).show();
            return;
        }

        if (isCustomFolderExist(newFolderName)) {
            ToastHelper.toastAlert("The folder with the name - " + newFolderName + " already exists.", true).show();
            return;
        }

        if (showProgressDialog)
            FaxActionBarActivity.showProgressDialog(context.getString(R.string.loading));

        Observable<GenericVersionAndResultResponse> apiCall = Main.isMyFaxBrand() ?
                Main.getMyAccountInterface().renameMyfaxFolder(Url.urlEncode(Main.getEfaxNumber()), oldFolderName, newFolderName) :
                Main.getMyAccountInterface().renameFolder(Url.urlEncode(Main.getEfaxNumber()), oldFolderName, newFolderName);

        apiCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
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
                    public void onNext(GenericVersionAndResultResponse genericVersionAndResultResponse) {
                        Log.d(TAG, "onNext() called with: genericVersionAndResultResponse = [" + genericVersionAndResultResponse + "]");
                        // Only an answer without an error refreshes the folders and makes the new
                        // name the current title, folder name and folder path; after an error
                        // toast nothing local changes.
                        if (genericVersionAndResultResponse.getError() != null) {
                            ToastHelper.toastAlert(genericVersionAndResultResponse.getError().getErrorMessage()).show();
                        } else {
                            getFolders(false);
                            Main.currentActivity.setTitle(newFolderName);
                            ViewFaxesFragment.setCurrentFolderName(newFolderName);
                            ViewFaxesFragment.setCurrentFolderPath(newFolderName);
                        }
                    }
                });
    }

    /*
        NAME:   createFolder
        DESC:   HTTP call to create a folder on the server
        PARAM:  boolean,    showProgressDialog - shows progress dialog while data is being fetched
                String,     folder - name of folder to be created
    */
    private Subscription createFolder(boolean showProgressDialog, final String folder) {
        Log.d(TAG, "createFolder() called with: showProgressDialog = [" + showProgressDialog + "], folder = [" + folder + "]");
        // Returns the Rx subscription, or null when the name is blank or reserved and no request
        // is sent; the shown callers ignore the return value.
        if (folder.trim().isEmpty()) {
            return null;
        }
        if (containsReservedFolderName(folder)) {
            ToastHelper.toastAlert("Cannot create with reserved folder name - " + folder, true).show();
            return null;
        }
        if (showProgressDialog)
            FaxActionBarActivity.showProgressDialog(context.getString(R.string.loading));

        Observable<GenericVersionAndResultResponse> apiCall = Main.isMyFaxBrand() ?
                Main.getMyAccountInterface().createMyfaxFolders(Url.urlEncode(Main.getEfaxNumber()), folder) :
                Main.getMyAccountInterface().createFolders(Url.urlEncode(Main.getEfaxNumber()), folder);

        return apiCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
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
                    public void onNext(GenericVersionAndResultResponse genericVersionAndResultResponse) {
                        // The drawer reloads whether or not the answer carries an error, so an
                        // error toast is still followed by a refresh.
                        if (genericVersionAndResultResponse.getError() != null) {
                            ToastHelper.toastAlert(genericVersionAndResultResponse.getError().getErrorMessage()).show();
                        }
                        getFolders(false);
                    }
                });
    }

    /**
     * Used when compose is tapped with no known send address. A successful answer goes to
     * LoginFragment.rxParseGetAccountInfoResponse and the send address is then checked again; on
     * failure only the progress dialog closes and nothing opens.
     */
    private void getAccountInfo() {
        Log.d(TAG, "getAccountInfo() called");
        FaxActionBarActivity.showProgressDialog(Main.currentActivity.getString(R.string.loading));
        Main.getRestClient().getMyAccountService().getAccountInfo()
                .subscribeOn(Schedulers.io())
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
                        // A result of 1 counts as success here; any other result or a null answer
                        // only logs. A parse failure is printed and the delayed check below still
                        // runs.
                        if (getAccountInfoResponse != null && getAccountInfoResponse.getResult() == 1) {
                            try {
                                LoginFragment.rxParseGetAccountInfoResponse(getAccountInfoResponse, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // After 100 ms the send address is read again: when it is set the
                            // composer opens, and when it is still empty the verification dialog
                            // appears.
                            new Handler().postDelayed(() -> {
                                Log.d(TAG, "getAccountInfoSubscriber run() called");
                                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                                    FaxActionBarActivity.sendFax(Main.currentActivity);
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

    /**
     * During signup the dialog says where the enabling email was sent, and OK clears
     * Main.isFromSignup. Otherwise it asks the user to verify, and "Verify Now" opens the email
     * manager with type "S" for result 122.
     */
    private void isSendEmailVerified() {

        Log.d(TAG, "isSendEmailVerified() called");

        Log.d(TAG, "openHomeScreen: if sendPendingSemails");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Main.currentActivity, R.style.alertDialog);
        builder.setTitle("Verify Email Address");
        if (Main.isFromSignup) {
            // The first pending entry's address is used only when the list is non-empty and that
            // entry and its email are non-null.
            if (Main.sendPendingSemails != null && Main.sendPendingSemails.size() > 0 && Main.sendPendingSemails.get(0) != null && Main.sendPendingSemails.get(0).getEmail() != null) {
                String message = "An email has been sent to " + Main.sendPendingSemails.get(0).getEmail() + " with instructions for how to enable sending faxes.";
                builder.setMessage(message);
            } else {
                String message = "An email has been sent to  with instructions for how to enable sending faxes.";
                builder.setMessage(message);
            }

            builder.setPositiveButton("OK", (dialog, id) -> {
                Log.d(TAG, "OK onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Main.isFromSignup = false;
            });
        } else {
            String message = "Please verify your email address to send a fax.";
            builder.setMessage(message);

            builder.setPositiveButton("Verify Now", (dialog, id) -> {
                Log.d(TAG, "Verify Now onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Intent mailSignature = new Intent(Main.currentActivity, SettingEmailManagerActivity.class);
                Bundle data = new Bundle();
                data.putString("type", "S");
                mailSignature.putExtras(data);
                Main.currentActivity.startActivityForResult(mailSignature, 122);

            });
        }
        builder.show();
    }
}
