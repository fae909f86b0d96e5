/*
 * Lets the user type a search term and lists the fax messages the server returns for it. Enter on
 * a hardware keyboard or the Go action on the soft keyboard runs doSearch, which empties the
 * current results and starts an API call. The reply comes back through apiRequestPostProcessing,
 * which fills searchResults and rebuilds the list adapter. Across a configuration change the
 * results, the superclass's retained object and the visibility of the "no messages" label are kept
 * in a three-slot array and restored in onCreate. Tapping a result marks it viewed, sets the
 * current folder and downloads it.
 */
package com.j2.fax.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapters.FaxMsgListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxMessage;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Creates a search page where user can enter tags
 * to search for faxes.
 *
 */
public class SearchFaxes extends FaxListActivity implements View.OnClickListener {

    private static String LOG_TAG = "SearchFaxes";
    private ListView listView;
    private FaxMsgListAdapter messageListAdapter;
    private EditText searchInput;
    private TextView noMessages;
    /**
     * Backing list for the adapter built in populateList. doSearch clears this same instance in
     * place, while a successful search reply replaces it with a new list before the adapter is
     * rebuilt.
     */
    public ArrayList<FaxMessage> searchResults = new ArrayList<FaxMessage>();
    private TextView screenTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_faxes);
        super.setScreenName(7);
        setupViews();

        // Slots as built by onRetainCustomNonConfigurationInstance: 0 is the superclass's retained
        // object, 1 the results list, 2 the label visibility. Any cast or index failure is
        // swallowed, leaving the empty default list.
        Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
        if ((objs != null && objs.length>1)) {
            try {
                searchResults = (ArrayList<FaxMessage>) objs[1];
                if (searchResults != null) {
                    // The adapter is not retained, so a fresh one is built over the restored list.
                    populateList();
                }

                // Applied after setupViews, which has just hidden the label, so the label's state
                // from before the change wins.
                noMessages.setVisibility((Integer)objs[2]);
            } catch (Exception e) {
            }

        }


        // A non-null first slot means the superclass had background work in flight, and
        // attachBackgroundTask reconnects it.
        if (objs != null) {
            if (objs[0] != null) {
                BackgroundAsyncTask task = (BackgroundAsyncTask)objs[0];
                attachBackgroundTask();
            }
        }


        initNavDrawer();
        this.setTitleAndHomeIconEnabled(getString(R.string.faq_section_search_faxes));

        // Focus and an implicit soft-keyboard request let the user start typing as soon as the
        // screen opens.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

    }

    public void restoreSearchResults(ArrayList<FaxMessage> searchResultsList){
        searchResults = searchResultsList;
        messageListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiResult) {
        // Only search replies are handled here, recognised by a substring of their URL. Every
        // other reply goes to the superclass.
        if (apiResult.getUrl().contains(
                "proxy/searchMail")) {
            JSONObject o = apiResult.getJsonResponse();

            // A null body is reported as no network and an error body as a server error. In both
            // cases searchResults keeps what doSearch left in it, which is an empty list.
            if (o==null) {
                ToastHelper.toastAlert(R.string.toast_nonetwork).show();
            } else if (!Main.getHttpConnection().isEfaxErrorResponse(o)) {
                searchResults = Main.getHttpConnection()
                        .extractFaxMessages(o, false);

                populateList();
            } else {
                ToastHelper.toastAlert(R.string.toast_servererror).show();
            }

            setTitleAndHomeIconEnabled(getString(R.string.title_search_results));

            // The label depends only on the final list size, so it also appears after a failed
            // request.
            if (searchResults.isEmpty()) {
                noMessages.setVisibility(View.VISIBLE);
            } else {
                noMessages.setVisibility(View.GONE);
            }
        } else {
            super.apiRequestPostProcessing(apiResult);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again, so the input and label references are fetched again and
        // their listeners re-attached. setupViews also hides the label.
        this.setContentView(R.layout.search_faxes);
        setupViews();
    }

    private void setupViews() {
        searchInput = (EditText) findViewById(R.id.search_searchBox);
        noMessages = (TextView) findViewById(R.id.messageview_no_messages);
        screenTitle = (TextView) findViewById(R.id.page_title);
        searchInput.setOnKeyListener(enterListener);
        searchInput.setOnEditorActionListener(virtualEnterListener);

        // Stays hidden until a search finishes with zero results.
        noMessages.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Result code 24 is set before the normal back handling finishes the screen.
        this.setResult(24);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows in case an item changed while another screen was in front, such as the
        // viewed state set in the click handler.
        if (messageListAdapter != null) {
            messageListAdapter.notifyDataSetChanged();
        }
    }

    TextView.OnEditorActionListener virtualEnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
            boolean handled = false;
            // The event is null when the soft keyboard's action button fires. Otherwise only
            // key-up counts, so one press does not search twice.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    doSearch();
                    handled = true;
                }
            }
            return handled;
        }
    };

    /**
     * Listens for Enter presses and submit form
     */
    View.OnKeyListener enterListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
            // If the event is a key-up event on the "enter" button
            boolean handled = false;
            // Only the key-up of Enter starts a search, so the down and up events of one press
            // give a single request.
            if ((keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_UP) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Perform the query to search for messages with tags.
     */
    private void doSearch() {
        String searchQuery = searchInput
                .getText()
                .toString();

        // Hides the label and empties the list in place before the request, so the old results
        // vanish while the search runs.
        noMessages.setVisibility(View.GONE);

        searchResults.clear();

        if (messageListAdapter!=null) {
            messageListAdapter.notifyDataSetChanged();
        }

        // The query text, which may be empty, goes both into the URL and as the "searchTag" POST
        // parameter.
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair(
                "searchTag", searchQuery));

        GoogleAnalyticsTrackingHelper.sendEvent(this, "Menu", "Home - Search Faxes", null, 0L);
        // The reply arrives later in apiRequestPostProcessing, matched by its URL.
        super.startApiCall(Url.getSearchFaxesUrl(searchQuery),
                getString(R.string.api_searching_faxes),
                7,
                postParams);
    }

    private void populateList() {
        // Each call creates a new adapter bound to the list instance current at that moment and
        // registers the list for context menus.
        messageListAdapter = new FaxMsgListAdapter(this, searchResults, true);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(messageListAdapter);

        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                // The position indexes searchResults directly. The item is marked viewed, its
                // folder becomes the current folder, it is stored back at the same position and
                // then downloaded.
                FaxMessage fax = searchResults.get(position);
                fax.justViewedFax();
                ViewFaxes.setCurrentFolderName(fax.getFolderName());
                SearchFaxes.this.searchResults.set(position, fax);
                downloadFax(fax, 7, true);
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        // A click on the search box clears its text. Every other click goes to the superclass.
        if (arg0 == searchInput) {
            searchInput.setText("");
        } else {
            super.onClick(arg0);
        }
    }

    @Override
    public Object[] onRetainCustomNonConfigurationInstance() {
        // Read back in onCreate. The visibility is stored as a boxed Integer, which onCreate casts
        // back.
        Object[] objs = new Object[3];
        objs[0] = super.onRetainCustomNonConfigurationInstance();
        objs[1] = searchResults;
        objs[2] = noMessages.getVisibility();
        return objs;
    }
}
