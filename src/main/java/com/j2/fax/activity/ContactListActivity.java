package com.j2.fax.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapter.ContactListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ContactsHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.ContactInfo;
import com.j2.fax.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity shows the list of contacts. It's used to allow user to select a contact to send the fax to; it's also
 * used to allow the user to edit/delete a contact, or create a new contact
 */
public class ContactListActivity extends FaxListActivity implements ActionBar.TabListener {
    private static final int               efaxContactsPageSize   = 1000;
    private final static String            LOG_TAG                = "Contacts";
    private static final int               EFAX_CONTACTS_TAB      = 0;
    private static final int               PHONE_CONTACTS_TAB     = 1;

    private ListView                       listView;
    private ContactListAdapter             adapter;
    /**
     * Each row is a map whose only key, "name", holds the ContactInfo. The adapter and the click
     * handler both read it by that key.
     */
    private List<HashMap<String, ContactInfo>> contactList            = new ArrayList<HashMap<String, ContactInfo>>();

    /**
     * Filled as parallel lists by ContactsHelper.getContacts and handed to the cache. They are
     * cleared in clearContactsList before each phone load.
     */
    private ArrayList<String>              contact_names          = new ArrayList<String>();
    private ArrayList<String>              contact_pids           = new ArrayList<String>();

    private int                            curPage                = 0;
    private int                            totalEfaxContacts      = 0;
    /**
     * Being static, this value is shared by every instance of the activity. It is also carried
     * across configuration changes by ContactsInstanceInformation.
     */
    private static boolean                 loadingMore            = false;

    private boolean                        useEmailCoverPage      = false;
    private boolean                        isViewingEfaxContacts  = true;

    private SearchView                     searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        setScreenName(15);

        setTitleAndHomeIconEnabled(getString(R.string.title_select_contact));

        if (Main.isLoggedIn) {
            initNavDrawer();
        }

        // Tab order must match EFAX_CONTACTS_TAB (0) and PHONE_CONTACTS_TAB (1), which the tab
        // handlers and selectTab calls rely on.
        if (!Main.isCorporateAccount() && !getIntent().getBooleanExtra("hide_efax_contacts", false)) {
            addTab(R.string.efax, this);
            addTab(R.string.personal, this);
            // This call is made so as to show the tabs
            enableTabNavigationMode();
        }

        useEmailCoverPage = getIntent().getBooleanExtra("useEmailCoverPage", false);
        setupViews();

        // Corporate accounts get no tabs, so no tab selection will trigger a load; phone contacts
        // are loaded here directly.
        if (Main.isCorporateAccount()) {
            clearContactsList();
            loadPhoneContacts();
            setContactsAvailable(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts) != null
                    && CacheController.getContactsListCache().getContacts(isViewingEfaxContacts).size() > 0);
        }

        // The array comes from onRetainCustomNonConfigurationInstance: index 0 holds the
        // superclass state and index 1 holds the paging and tab state. The contacts themselves are
        // re-read from the cache rather than reloaded.
        Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
        if(objs != null && objs.length > 1) {
            attachBackgroundTask();

            ContactsInstanceInformation instanceInfo = (ContactsInstanceInformation) objs[1];
            totalEfaxContacts = instanceInfo.getTotalEfaxContactCount();
            curPage = instanceInfo.getCurrentPage();
            loadingMore = instanceInfo.isLoadingMoreContacts();
            isViewingEfaxContacts = instanceInfo.isViewingEfaxContacts();

            contactList.clear();
            contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
            setupAdapter();

            setContactsAvailable(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts) != null
                    && CacheController.getContactsListCache().getContacts(isViewingEfaxContacts).size() > 0 ? true : false);

            // Selecting the phone tab runs onTabSelected, which reloads phone contacts and resets
            // paging.
            if (!isViewingEfaxContacts) {
                selectTab(PHONE_CONTACTS_TAB);
            }
        }else{
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            // This is the source last chosen by the user, written by switchContactSource. A screen
            // with no saved value starts on the eFax tab.
            String pref = sharedPrefs.getString("lastSource", "efax");

            // With eFax contacts hidden no tabs exist, so phone contacts are loaded directly and
            // recorded as the last source.
            if (getIntent().getBooleanExtra("hide_efax_contacts", false)) {
                curPage = 0;
                totalEfaxContacts = 0;

                switchContactSource("phone");
                clearContactsList();
                loadPhoneContacts();

                setContactsAvailable(contactList == null || contactList.size() <= 0 ? false : true);
            } else if ((Main.isCorporateAccount() || !getIntent().getBooleanExtra("hide_device_contacts", false)) && !"efax".equalsIgnoreCase(pref)) {
                isViewingEfaxContacts = false;
                selectTab(PHONE_CONTACTS_TAB);
            } else {
                selectTab(EFAX_CONTACTS_TAB);
            }

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // listView is assigned only here, so the list view and its click listener are set up once
        // per activity instance.
        if (listView == null) {
            initListView();

            contactList.clear();
            contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
            setupAdapter();

        }

        // A contact edited on the details screen is fetched again with the whole list.
        if (Main.refreashContact) {
            forceReloadEfaxContacts();
        }
    }

    public void initListView() {
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ContactInfo currentContact = (ContactInfo) contactList.get(position).get("name");

                // Pass the selected contact's details on to the contact details screen
                Intent i = new Intent(Main.currentActivity, ContactDetailsActivity.class);
                Bundle b = new Bundle();
                // Phone contacts are sent as a name and a pid, while eFax contacts are sent as
                // separate fields. Corporate accounts and screens without tabs always show phone
                // contacts.
                if (Main.isCorporateAccount() || getTabCount() == 0 || getCurrentTab().getPosition() == PHONE_CONTACTS_TAB) {
                    b.putString("name", currentContact.getName());
                    b.putString("pid", currentContact.getData(useEmailCoverPage));
                } else {
                    b.putString("firstName", currentContact.getFirstName());
                    b.putString("lastName", currentContact.getLastName());
                    b.putString("fax", currentContact.getFax());
                    b.putString("email", currentContact.getEmail());
                    b.putString("country", currentContact.getCountry());
                    b.putString("contactData", currentContact.getData(useEmailCoverPage));
                }
                b.putString("company", currentContact.getCompanyName());
                b.putBoolean("useEmailCoverPage", useEmailCoverPage);
                b.putString("forward_type", getIntent().getStringExtra("forward_type"));
                b.putString("id", currentContact.getId());
                // ContactDetails returns this position, and onActivityResult uses it to write the
                // edited contact back into the cache.
                b.putInt("position", position); // index in the list that it is

                i.putExtras(b);
                // Request code 33 is the one onActivityResult treats as returning from contact
                // details.
                startActivityForResult(i, 33);

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the layout is inflated again, the list is refilled from the cache for the current
        // source.
        setContentView(R.layout.contacts);
        setupViews();
        initListView();

        contactList.clear();
        contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
        setupAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        menu.findItem(R.id.menu_search).setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

        searchView.setQueryHint(Html.fromHtml("<font color = #d5bbbb>" + getResources().getString(R.string.title_search_contacts) + "</font>"));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // This re-applies an existing query when the menu is rebuilt, for example after
        // invalidateOptionsMenu, so the list stays filtered.
        if (searchView != null) {
            if (searchView.getQuery().length() > 0 && adapter != null) {
                adapter.getFilter().filter(searchView.getQuery());
            }
        }

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Empty queries need to be submitted so that the filter is reset
                        searchView.setQuery("", true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Contacts", "Search Contacts", "Contact List", 0);
                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String s) {
                // Called when the action bar search text has changed. Update
                // the list filter with the new text.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }

                // Returning false here leaves the SearchView's default handling in place.
                // Returning true on submit marks the query as handled.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }

                return true;
            }
        });

        // need to check whether to show the "Add Contact" menu
        if (Main.isLoggedIn && !Main.isCorporateAccount()) {
            menu.findItem(R.id.Add_Contact).setVisible(true);
        }
        menu.findItem(R.id.Reload).setVisible(true);
        return true;
    }

    @Override
    public void onBackPressed() {

        if (!getIntent().getBooleanExtra("getContactsForComposer", false)) {
            setResult(24);
        }
        super.onBackPressed();
    }

    /**
     * The method makes the necessary modifications to the view based on the extras received by the intent
     */
    private void setupViews() {

        // Index 1 is the phone tab and index 0 the eFax tab.
        if (getIntent().getBooleanExtra("hide_device_contacts", false)) {
            removeTab(1);
        } else {
            if (Main.isCorporateAccount()) {
                removeTab(0);
            }
        }
    }

    private void switchContactSource(String source) {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("lastSource", source);
        editor.commit();
    }

    /**
     * Phone contacts are dropped from the cache and the local lists. The adapter is then rebound
     * to whatever the cache still holds for the current source.
     */
    private void clearContactsList() {
        CacheController.getContactsListCache().clearPhoneContacts();

        contactList.clear();
        contact_names.clear();
        contact_pids.clear();

        contactList.clear();
        contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
        setupAdapter();
    }

    private void loadPhoneContacts() {
        loadPhoneContacts(null);
    }

    private void loadPhoneContacts(String filter){
        // The flag is set first so later reads of the cache use the phone source.
        isViewingEfaxContacts = false;
        ContactsHelper.getContacts(this, filter, contact_names, contact_pids);

        CacheController.getContactsListCache().setPhoneContacts(contact_names, contact_pids, useEmailCoverPage);
        contactList.clear();
        contactList.addAll(CacheController.getContactsListCache().getContacts(false));
        setupAdapter();

        // The freshly built adapter has no filter, so a query still in the search box is applied
        // again.
        if (searchView != null && searchView.getQuery().length() > 0) {
            adapter.getFilter().filter(searchView.getQuery());
        }
    }

    public void clear() {
        clearContactsList();
        loadPhoneContacts();
    }

    public void loadEfaxContacts(boolean trackLoadEvent) {

        isViewingEfaxContacts = true;
        // Retrieve all eFax contact list.
        if (CacheController.getContactsListCache().getEfaxContacts() == null
                || CacheController.getContactsListCache().getEfaxContacts().size() == 0
                || CacheController.getContactsListCache().isTimeoutExpired()) {
            CacheController.clearCachedData(CacheController.CONTACTS_LIST_CACHE);
            startApiCall(
                    Url.getRetrieveEfaxContactsListUrl(Main.getHttpConnection().getCookieValue(
                            "cuskey"), "0", Integer.toString(efaxContactsPageSize),
                        trackLoadEvent), getString(R.string.api_get_efax_contacts));
        } else {
            contactList.clear();
            contactList.addAll(CacheController.getContactsListCache().getEfaxContacts());
            setContactsAvailable(contactList == null || contactList.size() <= 0 ? false : true);
            setupAdapter();

            if (searchView != null && searchView.getQuery().length() > 0) {
                adapter.getFilter().filter(searchView.getQuery());
            }
        }
    }

    public void forceReloadEfaxContacts() {
        // Reset cached data, page results and reload eFax contacts
        Main.refreashContact = false;
        curPage = 0;
        totalEfaxContacts = 0;

        // selectTab leads to onTabSelected, or to onTabReselected if the eFax tab is already
        // current. Both call loadEfaxContacts, which goes to the server because the cache is now
        // empty.
        CacheController.clearCachedData(CacheController.CONTACTS_LIST_CACHE);
        selectTab(EFAX_CONTACTS_TAB);
    }

    /**
     * A new adapter is built on every call, so any active search filter is lost. Callers that must
     * keep it re-apply the SearchView query afterwards.
     */
    private void setupAdapter() {
        adapter = new ContactListAdapter(this, contactList, R.layout.contact_row, new String[] { "name", "num", "type" },
                new int[] { R.id.text1, R.id.text2, R.id.text3 });

        // listView is null until initListView runs in onResume. The adapter is still created so
        // filter calls on it work.
        if (listView != null) {
            listView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setupAdapter();
        ActivityCompat.invalidateOptionsMenu(this);
        if (resultCode == Activity.RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != 33 || data == null) {
            if ((requestCode == 41 || requestCode == 33)
                    && resultCode == 1) {
                forceReloadEfaxContacts();
            } else super.onActivityResult(requestCode, resultCode, data);
        } else {
            // We get here by clicking on a contact to view its details

            // Update the contact with the new edits
            int position = data.getIntExtra("position", -1);

            // A missing position extra defaults to -1 and is rejected by this bounds check.
            if (isViewingEfaxContacts && contactList != null && position < contactList.size() && position >= 0) {

                ContactInfo theContact = CacheController.getContactsListCache().getContact(isViewingEfaxContacts, position);

               // The id and fax mode come from the cached contact, and everything else from the
               // returned extras.
               ContactInfo updatedContact = new ContactInfo(data.getStringExtra("firstName"),
                       data.getStringExtra("lastName"), data.getStringExtra("fax"), data.getStringExtra("email"), data.getStringExtra("company"),
                       data.getStringExtra("country"), theContact.getId(), theContact.isFaxMode());

                // Remove the old values in the array list and add the edited data
                HashMap<String, ContactInfo> newContactMap = new HashMap<String, ContactInfo>();
                newContactMap.put("name", updatedContact);

                CacheController.getContactsListCache().addEfaxContactPage(position, newContactMap);

                contactList.clear();

                contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
                setupAdapter();
            }

            // In case the user clicks on a contact to choose as the recipient during fax send or forward
            String chosenNumber = data.getStringExtra("selected_recipient_number");
            // A chosen recipient is passed back to the caller and this screen closes. Country is
            // included only while the eFax tab is current.
            if (chosenNumber != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selected_recipient_number", chosenNumber);
                returnIntent.putExtra("selected_recipient_name", data.getStringExtra("selected_recipient_name"));
                returnIntent.putExtra("selected_recipient_company", data.getStringExtra("selected_recipient_company"));
                returnIntent.putExtra("forward_type", data.getStringExtra("forward_type"));

                if (isViewingEfaxContacts()) {
                    returnIntent.putExtra("selected_recipient_country", data.getStringExtra("selected_recipient_country"));
                }

                setResult(Activity.RESULT_OK, returnIntent);
                // Opened from the drawer, no screen waits for the contact: the composer opens with it.
                if (getCallingActivity() == null) {
                    startActivity(new Intent(this, FaxComposerActivity.class).putExtras(returnIntent));
                }
                finish();
            } else {
                // In case a change was made to a contact
                // Refresh the list of contacts
                if (isViewingEfaxContacts) {
                    // Reload the new eFax contact into the list
                    loadEfaxContacts(false);
                } else {
                    selectTab(PHONE_CONTACTS_TAB);
                }
            }
        }
    }

    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiResult) {
        String apiUrl = apiResult.getUrl();
        JSONObject apiResults = apiResult.getApiResult();

        if (apiUrl.contains("addressBook/listPage?")) {
            // On every error path and when the phone tab is current, totalCount stays 0. The
            // paging check below then fails, and the dialog is closed and the list rebuilt instead
            // of requesting another page.
            int totalCount = 0;
            if (apiResults == null) {
                // error, notify the user
                closeProgressDialog();
                ToastHelper.toastAlert(R.string.toast_list_efax_contacts_general_error).show();
            } else if (apiResults.optJSONArray("entries") == null) {
                closeProgressDialog();
                ToastHelper.toastAlert(R.string.toast_list_efax_contacts_error).show();
            } else {
                // If the user switched to the phone tab while the request was running, the
                // response is not cached and no further pages are requested.
                if (isViewingEfaxContacts()) {

                    Main.successfulApiRequest();
                    JSONArray efaxContacts = apiResults.optJSONArray("entries");

                    totalCount = apiResults.optInt("totalCount");

                    // An empty page or a totalCount below 1 shows the no-contacts view and ends
                    // the load without requesting more pages.
                    if (efaxContacts == null || efaxContacts.length() < 1 || totalCount < 1) {
                        closeProgressDialog();
                        setContactsAvailable(false);
                        closeProgressDialog();
                        return;
                    }

                    JSONObject curObj = null;
                    String firstName = "";
                    String lastName = "";
                    String fax = "";
                    String email = "";
                    String company = "";
                    String country = "";
                    String id = "";

                    // Every field is reset on each entry so a value missing from one entry is not
                    // carried over from the previous one.
                    for (int count = 0; count < efaxContacts.length(); count++) {
                        firstName = "";
                        lastName = "";
                        fax = "";
                        email = "";
                        company = "";
                        country = "";
                        id = "";

                        curObj = efaxContacts.optJSONObject(count);

                        if (!curObj.isNull("firstName")) {
                            firstName = curObj.optString("firstName") + " ";
                            firstName = firstName.trim();
                        }

                        if (!curObj.isNull("lastName")) {
                            lastName = curObj.optString("lastName");
                            lastName = lastName.trim();
                        }

                        if (!curObj.isNull("fax")) {
                            fax = curObj.optString("fax");
                            // Missing fields and JSON nulls are excluded by isNull and stay empty
                            // strings. Only a literal "null" string from the server becomes a Java
                            // null here.
                            if ("null".equals(fax)){
                                fax = null;
                            }
                        }

                        if (!curObj.isNull("email")) {
                            email = curObj.optString("email");
                            if ("null".equals(email)){
                                email = null;
                            }
                        }

                        if (!curObj.isNull("company")) {
                            company = curObj.optString("company");
                        }

                        if (!curObj.isNull("country")) {
                            country = curObj.optString("country");
                        }

                        if (!curObj.isNull("id")) {
                            id = curObj.optString("id");
                        }

                        // Entries are appended to the cache, so successive pages accumulate there.
                        // Fax mode is always the opposite of useEmailCoverPage.
                        CacheController.getContactsListCache().addEfaxContact(
                                new ContactInfo(firstName, lastName, fax, email, company, country, id, !useEmailCoverPage));
                    }

                    // The timestamp feeds isTimeoutExpired, which loadEfaxContacts uses to decide
                    // whether to refetch. The cache is saved after every page.
                    CacheController.getContactsListCache().setTimeLastCached();
                    CacheController.saveCachedData(CacheController.CONTACTS_LIST_CACHE);

                    if (adapter == null) {
                        setupAdapter();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    loadingMore = false;
                    totalEfaxContacts = apiResults.optInt("totalCount");

                    setContactsAvailable(totalEfaxContacts > 0);
                }
            }
            // Paging continues while the server's totalCount exceeds the eFax contacts cached so
            // far. The next page number is the previous request's "&page=" value plus one. For
            // example, with totalCount 2500 and a page size of 1000, pages 0 and 1 leave 2000
            // cached, so page 2 is requested, and at 2500 the chain stops.
            if (totalCount > CacheController.getContactsListCache().getEfaxContacts().size()) {
                // You are not at the end of the list, so go ahead and load in the next page
                int prevPageNum = StringUtils.getIntFromQueryStringParam(apiUrl, "&page=");
                startApiCall(
                        Url.getRetrieveEfaxContactsListUrl(Main.getHttpConnection().getCookieValue(
                                "cuskey"),
                                String.valueOf(prevPageNum + 1),
                                Integer.toString(efaxContactsPageSize),
                                false), getString(R.string.api_get_efax_contacts));
            } else {
                closeProgressDialog();
                contactList.clear();
                contactList.addAll(CacheController.getContactsListCache().getContacts(isViewingEfaxContacts));
                setupAdapter();
                ActivityCompat.invalidateOptionsMenu(this);
            }
        } else {
            super.apiRequestPostProcessing(apiResult);
        }
    }

    @Override
    public Object[] onRetainCustomNonConfigurationInstance() {
        Object[] objs = new Object[2];
        objs[0] = super.onRetainCustomNonConfigurationInstance();
        objs[1] = new ContactsInstanceInformation(isViewingEfaxContacts(), loadingMore, curPage, totalEfaxContacts);
        return objs;
    }

    public boolean isViewingEfaxContacts() {
        // This is derived from the tabs, while the field of the same name tracks the source last
        // loaded. Corporate accounts and screens without tabs always get false.
        return !Main.isCorporateAccount() && getTabCount() > 0 && getCurrentTab().getPosition() == EFAX_CONTACTS_TAB;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int tabPosition = tab.getPosition();
        Log.d(LOG_TAG, "onTabReselected tabPosition: " + tabPosition);

        // Reselecting the eFax tab reloads its contacts, from the cache if it is still fresh.
        // Reselecting the phone tab does nothing.
        if (tabPosition == EFAX_CONTACTS_TAB && !Main.isCorporateAccount()){
            switchContactSource("efax");
            clearContactsList();
            loadEfaxContacts(true);
        }
    }
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int tabPosition = tab.getPosition();
        Log.d(LOG_TAG, "onTabSelected tabPosition: " + tabPosition);

        if (tabPosition == EFAX_CONTACTS_TAB) {
            GoogleAnalyticsTrackingHelper.sendEvent(this, "Contacts", "eFax Contacts", "Contact List", 0);
            switchContactSource("efax");
            clearContactsList();
            loadEfaxContacts(true);
        } else if (tabPosition == PHONE_CONTACTS_TAB) {
            GoogleAnalyticsTrackingHelper.sendEvent(this, "Contacts", "Personal Contacts", "Contact List", 0);

            // Paging counters only apply to eFax contacts and are reset when leaving them.
            curPage = 0;
            totalEfaxContacts = 0;

            switchContactSource("phone");
            clearContactsList();
            loadPhoneContacts();

            setContactsAvailable(contactList != null && contactList.size() > 0);
        }
    }
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * This is the tab and paging state kept across a configuration change through the retained
     * instance.
     */
    class ContactsInstanceInformation {
        boolean viewingEfaxContacts;
        boolean loadingMoreContacts;
        int currentPage;
        int totalEfaxContactCount;

        public ContactsInstanceInformation(boolean onEfaxContacts, boolean loadingMore, int page, int efaxContactCount) {
            viewingEfaxContacts = onEfaxContacts;
            loadingMoreContacts = loadingMore;
            currentPage = page;
            totalEfaxContactCount = efaxContactCount;
        }

        public boolean isViewingEfaxContacts() {
            return viewingEfaxContacts;
        }

        public boolean isLoadingMoreContacts() {
            return loadingMoreContacts;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int getTotalEfaxContactCount() {
            return totalEfaxContactCount;
        }
    }

    /**
     * Passing true hides the no-contacts view, and passing false shows it.
     */
    public void setContactsAvailable(boolean enabled) {
        if (enabled) {
            findViewById(R.id.list_view_container_no_contacts).setVisibility(View.GONE);
        } else {
            findViewById(R.id.list_view_container_no_contacts).setVisibility(View.VISIBLE);
        }
    }
}
