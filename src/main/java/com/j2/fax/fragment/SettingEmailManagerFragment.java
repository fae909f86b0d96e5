/*
 * Shows one account email list, either the send addresses or the receive addresses depending on
 * the "type" argument, and lets the user add, delete, resend and, in send mode, drag an address
 * onto the default row. onCreateView builds the views, then getAccountPreferences loads the
 * account preferences, and updateEmailListFromResponse turns the response into the rows held in
 * mItemArray. Each user action sends a request through MyAccountInterface; on an "ma_success"
 * message code the same chain fetches the preferences again, and that response rebuilds the whole
 * list through onAccountPrefsResponse. The handlers share mItemArray, newEmail (an added address
 * awaiting its result), dragFromPosition (a drag that may need undoing) and numOfEmail (the row
 * cap).
 */
package com.j2.fax.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.adapter.EmailListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetAccountPrefsResponse;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.EmailSwipeRefreshLayout;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs every request on the io scheduler and handles results on the Android main thread, so all
 * reads and writes of the row list and views below happen on the main thread.
 */
public class SettingEmailManagerFragment extends Fragment {
    private static final String TAG = "SettingEmailManagerFrag";
    private final String LOG_TAG = TAG;
    /**
     * Row list that supports dragging; its callbacks allow drops only onto row 0 in send mode.
     */
    private DragListView mDragListView;
    /**
     * The swipe-to-refresh container; it is switched off while a row is dragged so the two
     * gestures don't compete.
     */
    private EmailSwipeRefreshLayout mRefreshLayout;
    /**
     * Rows shown in the list: the Pair's first value is a row key and the second is the address
     * entry. In send mode index 0 always holds the default address or a placeholder entry after a
     * reload.
     */
    private ArrayList<Pair<Long, GetAccountInfoResponse.SendPendingSemail>> mItemArray;
    private EmailListAdapter listAdapter;
    /**
     * Value of the "type" argument: "R" selects receive mode and "S" selects send mode.
     */
    private String emailType;
    /**
     * Filled by convertEmailListToMap before each request; only updateReceiveEmailList sends it.
     */
    private Map<String, String> emailListMap;
    private EditText newEmailText;
    private Button addNewButton;
    /**
     * Maximum number of rows; when the list reaches it, enableEmailInput(false) disables the add
     * field and button.
     */
    private int numOfEmail;
    /**
     * CSID read from the send preferences on each reload and passed to updateDefaultSendEmail when
     * a row is dropped on row 0.
     */
    private String faxCSID;

    /**
     * The mode decides which preferences are read, which request saves changes and whether
     * dragging, resending and the default row apply.
     */
    enum FragmentMode {
        NONE,
        MODE_SEND,
        MODE_RECEIVE
    }

    /**
     * Stays NONE when the "type" argument is missing or is neither "R" nor "S".
     */
    private FragmentMode fragmentMode = FragmentMode.NONE;
    /**
     * Entry built from the send preferences' default address with status "V". It becomes row 0 on
     * reload and is left out of the verified list so it doesn't appear twice.
     */
    private GetAccountInfoResponse.SendPendingSemail defaultEmailAddress = null;
    /**
     * Original index of a row that was dropped on row 0 while its default-address request is
     * pending, or -1 when there is nothing to undo.
     */
    private int dragFromPosition = -1;

    public SettingEmailManagerFragment() {
    }

    /**
     * Reads the mode and the first row cap from the arguments; onCreateView relies on fragmentMode
     * already being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment is created without a Bundle, so the mode then
        // stays NONE.
        Bundle arguments = getArguments();
        if (arguments != null) {
            emailType = arguments.getString("type");
        }
        // Send mode starts with a cap of 6 and receive mode with 5; in send mode
        // updateEmailListFromResponse resets the cap on each reload.
        if (emailType != null) {
            if (emailType.equals("R")) {
                fragmentMode = FragmentMode.MODE_RECEIVE;
                numOfEmail = 5;
            } else if (emailType.equals("S")) {
                fragmentMode = FragmentMode.MODE_SEND;
                numOfEmail = 6;
            }
        }
        // Created once here and cleared before each use, so it lasts for the whole fragment
        // instance.
        emailListMap = new HashMap<>();
    }

    /**
     * The setup order matters: the adapter takes mItemArray, so the list must exist first, and the
     * preference load comes last because its response handler uses listAdapter, newEmailText and
     * addNewButton.
     */
    public
    @Override
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.email_list, container, false);

        // A new empty list on each view creation; the rows arrive only when the preference load
        // returns.
        mItemArray = new ArrayList<>();

        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Installs the drag listener, the drag rules and the refresh settings before the adapter
        // is attached in setupListRecyclerView.
        setupDragListView();
        setupListRecyclerView();
        setupEmailListViews(view);
        setupClickListener();
        // Shows a progress dialog right away; the first rows appear only after this asynchronous
        // call returns.
        getAccountPreferences();

        return view;
    }

    /**
     * Connects dragging to the default-address request and sets up the refresh layout.
     */
    private void setupDragListView() {
        // In send mode, dragging a row onto row 0 asks the server to make that address the
        // default; on failure restoreDragOrder moves the row back to dragFromPosition.
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                // Turning refresh off for the length of the drag keeps a downward drag from being
                // read as pull-to-refresh.
                mRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Turned back on for every drag end, including drops that make no change.
                mRefreshLayout.setEnabled(true);
                // Only a real move onto row 0 changes the default. The entry at index 0 of
                // mItemArray when the drag ends is sent as the new default. If that entry is the
                // placeholder row, isEmailValid rejects it, the invalid-email snackbar shows and
                // the order is restored.
                if (fragmentMode == FragmentMode.MODE_SEND) {
                    if (fromPosition != toPosition && toPosition == 0) {
                        dragFromPosition = fromPosition;
                        updateDefaultSendEmailList(faxCSID, mItemArray.get(0).second);
                    }
                }
            }
        });

        // Gives the refresh layout the list's RecyclerView to check for scrolling, so
        // pull-to-refresh reacts only when the list is at the top.
        mRefreshLayout.setScrollingView(mDragListView.getRecyclerView());
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.app_color));
        // A pull makes no request; the spinner is just hidden after 2000 ms.
        mRefreshLayout.setOnRefreshListener(() -> mRefreshLayout.postDelayed(() -> {
            mRefreshLayout.setRefreshing(false);
        }, 2000));
        // drag accept
        DragListView.DragListCallbackAdapter dragListCallback = new DragListView.DragListCallbackAdapter() {
            // Together with canDropItemAtPosition, this allows only moves from row 1 or below onto
            // row 0, and only in send mode; in receive or NONE mode neither method allows
            // anything, so no row moves.
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {
                // can't drag 0 position
                return fragmentMode == FragmentMode.MODE_SEND && dragPosition != 0;
            }

            // Allowing only index 0 as a drop target means every allowed drag ends in
            // onItemDragEnded with toPosition 0.
            @Override
            public boolean canDropItemAtPosition(int dropPosition) {
                // can drop only 0 position
                return fragmentMode == FragmentMode.MODE_SEND && dropPosition == 0;
            }
        };
        mDragListView.setDragListCallback(dragListCallback);
    }

    /**
     * Builds the row adapter with the delete and resend callbacks and attaches it with a custom
     * floating drag view.
     */
    private void setupListRecyclerView() {
        EmailListAdapter.OnItemClickListener onItemClickListener = new EmailListAdapter.OnItemClickListener() {

            // Rules differ by mode: in send mode row 0 is protected and so is the last verified
            // address; in receive mode the last remaining row is protected.
            @Override
            public void deleteEmail(int deletePosition) {
                Log.d(LOG_TAG, "deleteEmail() called with: deletePosition = [" + deletePosition + "]");
                if (fragmentMode == FragmentMode.MODE_SEND) {
                    // Row 0 is the default address or the placeholder entry, neither of which can
                    // be deleted here.
                    if (deletePosition == 0) {
                        Toast.makeText(getActivity(), "Cannot delete default email address", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(LOG_TAG, "emailToDelete: " + mItemArray.get(deletePosition).second.getEmail());
                        Log.d(LOG_TAG, "getStatus: " + mItemArray.get(deletePosition).second.getStatus());

                        // A verified address may be deleted only if some other verified row holds
                        // a different address (ignoring case) that passes isEmailValid. The
                        // placeholder text contains spaces and never passes, so it never counts as
                        // that other address.
                        if (mItemArray.get(deletePosition).second.getStatus().equalsIgnoreCase("V")) {
                            boolean hasOtherVerified = false;
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if ("V".equalsIgnoreCase(mItemArray.get(i).second.getStatus())
                                        && !mItemArray.get(deletePosition).second.getEmail().equalsIgnoreCase(mItemArray.get(i).second.getEmail())
                                        && isEmailValid(mItemArray.get(i).second.getEmail())) {
                                    hasOtherVerified = true;
                                }
                            }
                            // The list changes only after the server confirms and the preferences
                            // are reloaded; on failure the rows stay as they were.
                            if (hasOtherVerified) {
                                deleteSendEmailList(mItemArray.get(deletePosition).second);
                            } else {
                                Toast.makeText(getActivity(), "At least should have one verified email address", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Pending or other non-"V" addresses can always be deleted, except at
                            // row 0.
                            deleteSendEmailList(mItemArray.get(deletePosition).second);
                        }
                    }
                } else {
                    // Receive mode keeps at least one address. The whole list without the row is
                    // sent as the new set; the row stays shown until the reload.
                    if (mItemArray.size() == 1) {
                        // Example: in receive mode with a single row, that row can't be deleted.
                        Toast.makeText(getActivity(), "At least should have one email address", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(LOG_TAG, "deleteEmail: " + mItemArray.get(deletePosition).second.getEmail());
                        // convertEmailListToMap runs synchronously inside updateReceiveEmailList,
                        // so the map sent is built while the row is gone.
                        Pair<Long, GetAccountInfoResponse.SendPendingSemail> removed = mItemArray.remove(deletePosition);
                        updateEmailList();
                        // Putting the row back at its old index means a failed request leaves the
                        // list unchanged; on success the reload replaces every row.
                        mItemArray.add(deletePosition, removed);
                    }
                }
            }

            // Resend is acted on only in send mode; in other modes the tap is just logged.
            @Override
            public void onResend(int resendPosition) {
                Log.d(LOG_TAG, "onResend() called with: resendPosition = [" + resendPosition + "]");
                // The request uses that row's email, pending key and id, so the row must be a
                // pending entry from the server.
                if (fragmentMode == FragmentMode.MODE_SEND) {
                    Log.d(LOG_TAG, "emailToResend: " + mItemArray.get(resendPosition).second.getEmail());
                    resendSendEmailList(mItemArray.get(resendPosition).second);
                }
            }
        };
        // Vertical linear layout; horizontal dragging is turned off below, so rows move only up
        // and down.
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The last adapter argument is 1 in receive and NONE mode and 0 in send mode.
        int itemCount = 1;
        if (fragmentMode == FragmentMode.MODE_SEND) {
            itemCount = 0;
        }
        // The adapter is given mItemArray and the delete/resend listener along with the row
        // layouts and the drag handle id.
        listAdapter = new EmailListAdapter(mItemArray, R.layout.email_list_item, R.layout.email_list_empty_item, R.id.image, false, onItemClickListener, itemCount);
        mDragListView.setAdapter(listAdapter, true);
        // Dragging is switched on for every mode, but the drag callbacks above still refuse every
        // move outside send mode.
        mDragListView.setDragEnabled(true);
        mDragListView.setCanDragHorizontally(false);
        // The floating view while dragging uses the same row layout; MyDragItem copies the pressed
        // row's text into it.
        MyDragItem dragItem = new MyDragItem(getContext(), R.layout.email_list_item);
        mDragListView.setCustomDragItem(dragItem);

    }

    /**
     * Finds the add field and button and sets the title and summary text for the mode; in NONE
     * mode the texts are left as the layout sets them.
     */
    private void setupEmailListViews(View view) {
        TextView textView_title = view.findViewById(R.id.textView_title);
        TextView textView_summary = view.findViewById(R.id.textView_summary);

        // Kept in fields because setupClickListener and enableEmailInput use them after this
        // method returns.
        addNewButton = view.findViewById(R.id.button_add_new);
        newEmailText = view.findViewById(R.id.et_new_email);

        if (fragmentMode == FragmentMode.MODE_RECEIVE) {
            textView_title.setText(R.string.settings_receive_email_address);
            textView_summary.setText(R.string.settings_receive_email_address_summary);
        } else if (fragmentMode == FragmentMode.MODE_SEND) {
            textView_title.setText(R.string.settings_send_email_address);
            textView_summary.setText(R.string.settings_send_email_address_summary);
        }
    }

    private boolean checkSameEmailExist(String newEmail) {
        boolean bSameEmail = false;
        for (int i = 0; i < mItemArray.size(); i++) {
            // The check stops at the first match.
            if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                bSameEmail = true;
                break;
            }
        }
        return bSameEmail;
    }

    /**
     * The address being added, kept after the click so the response handlers can find and remove
     * its row if the server rejects it; those handlers set it back to null.
     */
    private String newEmail = null;

    /**
     * Wires the add button and a text watcher that turns the button on only for empty or valid
     * input.
     */
    private void setupClickListener() {
        // Adds the row locally first, then saves through updateEmailList; the server's answer
        // either replaces the list on reload or removes the added row again.
        addNewButton.setOnClickListener(v -> {

            // Trimmed so leading or trailing spaces neither fail the pattern nor create a
            // different entry.
            newEmail = newEmailText.getText().toString().trim();

            // All three checks must pass, otherwise the click does nothing. Example: receive mode
            // with 5 rows and cap 5 ignores the click even when the address is valid.
            if (!newEmail.equals("") && mItemArray.size() != numOfEmail && isEmailValid(newEmail)) {

                // Duplicates are caught here without a request; the server may still answer
                // "ma_email_exists_error" for addresses it knows.
                boolean bSameEmailCheck = checkSameEmailExist(newEmail);

                if (bSameEmailCheck) {
                    Toast.makeText(getActivity(), newEmail + " is already registered.", Toast.LENGTH_SHORT).show();
                } else {
                    GetAccountInfoResponse.SendPendingSemail sendPendingSemail = new GetAccountInfoResponse.SendPendingSemail();
                    sendPendingSemail.setEmail(newEmail);

                    // The new row gets key 1 and no status; its final key and status come from the
                    // next reload.
                    mItemArray.add(new Pair<>((long) 1, sendPendingSemail));

                    // In send mode only newEmail is sent; in receive mode the whole list,
                    // including the new row, is sent.
                    updateEmailList();

                    // Clearing the text triggers onTextChanged with length 0, which turns the
                    // button back on before the next line sets its final state.
                    newEmailText.setText("");
                    // Disables input at once when this add filled the list to the cap.
                    enableEmailInput(mItemArray.size() != numOfEmail);
                }
            }
        });

        // Keeps the add button in step with what is typed.
        newEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit, so the pattern is compiled again for each keystroke.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field leaves the button on; the click handler itself ignores empty
                // input. This listener does not check the row cap.
                if (s.length() == 0)
                    addNewButton.setEnabled(true);
                else addNewButton.setEnabled(isEmailValid(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Saves the current rows with the request for the mode; in NONE mode nothing is sent.
     */
    private void updateEmailList() {
        if (fragmentMode == FragmentMode.MODE_SEND) {
            updateSendEmailList();
        } else if (fragmentMode == FragmentMode.MODE_RECEIVE) {
            updateReceiveEmailList();
        }
    }

    /**
     * Fetches the account preferences once, for the first fill of the list.
     */
    private void getAccountPreferences() {
        Log.d(LOG_TAG, "getAccountPreferences()");

        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        // Shown before the request; onCompleted closes it.
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // The response is observed on the main thread because onAccountPrefsResponse changes the
        // rows and the views.
        myAccountInterface.getAccountPrefs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    // Called only after a successful stream, so the dialog closing here depends on
                    // the request succeeding.
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "getAccountPreferences onCompleted() called");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // All failures go to the shared handler; the list is left empty.
                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    // Passes false because this load does not follow a default-address change.
                    @Override
                    public void onNext(GetAccountPrefsResponse model) {
                        Log.d(LOG_TAG, "getAccountPreferences onNext() called with: response = [" + model + "]");
                        onAccountPrefsResponse(model, false);
                    }

                });
    }

    /**
     * Saves the address now at row 0 as the default send address, then reloads the preferences;
     * any early exit or failure moves the dragged row back.
     */
    private void updateDefaultSendEmailList(String faxCsid, GetAccountInfoResponse.SendPendingSemail sendPendingSemail) {
        Log.d(LOG_TAG, "updateDefaultSendEmailList() called with: faxCsid = [" + faxCsid + "], sendPendingSemail = [" + sendPendingSemail + "]");
        // A missing CSID, for instance before the first reload, stops the request and undoes the
        // drag.
        if (faxCsid == null || sendPendingSemail == null || sendPendingSemail.getEmail() == null) {
            restoreDragOrder();
            return;
        }
        // Example: dropping a row reading "No default Send email address." fails the pattern
        // because of its spaces, so the snackbar shows.
        if (!isEmailValid(sendPendingSemail.getEmail())) {
            SnackbarHelper.snackbarAlert(getContext().getString(R.string.email_invalid)).show();
            Log.d(LOG_TAG, "isEmailValid not valid");
            restoreDragOrder();
            return;
        }

        // From here on the row stays at index 0 until the server answers.
        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // The first request sends only the CSID and the address; the preference reload is chained
        // after it.
        myAccountInterface.updateDefaultSendEmail(faxCsid, sendPendingSemail.getEmail())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(genericUpdateContactPrefsResponse -> {
                    Log.d(LOG_TAG, "updateDefaultSendEmailList() called with: faxCsid = [" + faxCsid + "], defaultEmailAddress = [" + defaultEmailAddress + "]");
                    // The message code decides the result; a code other than "ma_success" moves
                    // the row back.
                    if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_success")) {
                        // Cleared before the reload so a later onError or restoreDragOrder call
                        // doesn't move the row.
                        dragFromPosition = -1;
                        return myAccountInterface.getAccountPrefs()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    } else {
                        // The row is moved back before the lambda returns.
                        restoreDragOrder();
                        return null;

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    // Closes the progress dialog opened before the request.
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // Reports the failure event and moves the row back before the shared error
                    // handling runs.
                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure",
                                "Failure - Contact Email", "Failure", 0);
                        // Uses dragFromPosition, which is still set when the update request itself
                        // failed.
                        restoreDragOrder();
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    // Receives the reloaded preferences after a successful default change and
                    // rebuilds the list from them.
                    @Override
                    public void onNext(GetAccountPrefsResponse model) {
                        Log.d(LOG_TAG, "updateDefaultSendEmailList onNext() called with: response = [" + model + "]");
                        // The true flag reaches updateEmailListFromResponse; the shown code uses
                        // it only in log output.
                        onAccountPrefsResponse(model, true);
                    }

                });
    }

    /**
     * Sends the address held in newEmail to the send-address list and maps each message code to a
     * snackbar or a reload.
     */
    private void updateSendEmailList() {
        Log.d(LOG_TAG, "updateSendEmailList()");

        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        // Refreshes emailListMap; the send request below takes only newEmail.
        convertEmailListToMap();
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // Called right after the add button stores newEmail, so the request carries the address
        // just typed.
        myAccountInterface.updateSendEmails(newEmail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(genericUpdateContactPrefsResponse -> {
                    // Logging is wrapped in try/catch so a failing toString or getMessageCode in
                    // the logs doesn't stop the code check below.
                    AppLog.d(LOG_TAG, "result updateSendEmailList() called");
                    try {
                        AppLog.d(LOG_TAG, "result : " + genericUpdateContactPrefsResponse.toString());
                        AppLog.d(LOG_TAG, "getMessageCode : " + genericUpdateContactPrefsResponse.getMessageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only "ma_success" leads to a reload; each other code shows its own message.
                    if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_success")) {
                        return myAccountInterface.getAccountPrefs()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_domain_invalid_error") ||
                            genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                        // Both codes mean the address won't be kept, so the optimistic row is
                        // removed in either case.
                        if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_email_exists_error)).show();
                        } else {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.email_invalid)).show();
                        }

                        // Removes the first row whose address equals newEmail, ignoring case, then
                        // forgets newEmail.
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            // Cleared so later failure handlers don't remove another row with the
                            // same address.
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Uses < rather than !=, so the input is turned back on whenever there is
                        // room after the removal.
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;

                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_invalid_email_address")) {
                        // For these codes the added row stays shown until the next reload.
                        SnackbarHelper.snackbarAlert(Objects.requireNonNull(getContext()).getString(R.string.ma_invalid_email_address)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_validation")) {
                        // A validation failure shows the general error text.
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.toast_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_send_email_max_limit_error")) {
                        // The server's limit message; the local cap in numOfEmail did not stop
                        // this add.
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_send_email_max_limit_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else {
                        // Unknown codes are only reported as an analytics event, with no message
                        // and no change to the list.
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure",
                                "Failure - Send Email Addresses", "Failure", 0);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    // Closes the dialog after the reload or after a rejected code has been
                    // handled.
                    @Override
                    public void onCompleted() {
                        AppLog.d(LOG_TAG, "updateSendEmailList onCompleted() called");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // A network or parsing failure undoes the add the same way the rejection codes
                    // do.
                    @Override
                    public void onError(Throwable e) {
                        AppLog.d(LOG_TAG, "updateSendEmailList onError() called with: e = [" + e + "]");
                        // Wrapped in try/catch so a failure while undoing the add still reaches
                        // the shared error handler.
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            // Cleared so a later failure can't remove a different row.
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                            // Input is reopened because the failed add no longer counts towards
                            // the cap.
                            enableEmailInput(mItemArray.size() < numOfEmail);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    // Receives the reloaded preferences after a successful add.
                    @Override
                    public void onNext(GetAccountPrefsResponse model) {
                        Log.d(LOG_TAG, "updateSendEmailList onNext() called with: response = [" + model + "]");
                        // Cleared before the rebuild, since the added row now comes from the
                        // server's list.
                        newEmail = null;
                        onAccountPrefsResponse(model, false);
                    }

                });
    }

    /**
     * The request identifies the address by email, pending key and id. The failure paths below
     * match rows against newEmail, an added address awaiting its result.
     * String.equalsIgnoreCase(null) is false, so when newEmail is null no row is removed.
     */
    private void deleteSendEmailList(GetAccountInfoResponse.SendPendingSemail sendPendingSemail) {
        // Deletes one send address by email, pending key and id, then reloads the preferences on
        // success.
        Log.d(LOG_TAG, "deleteSendEmailList() called");
        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        convertEmailListToMap();
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // Each argument comes from the row entry; verified rows built from the address list have
        // only email and status set.
        myAccountInterface.deleteSendEmails(sendPendingSemail.getEmail(), sendPendingSemail.getPendingKey(), sendPendingSemail.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(genericUpdateContactPrefsResponse -> {
                    AppLog.d(LOG_TAG, "result deleteSendEmails() called");
                    try {
                        AppLog.d(LOG_TAG, "result : " + genericUpdateContactPrefsResponse.toString());
                        AppLog.d(LOG_TAG, "getMessageCode : " + genericUpdateContactPrefsResponse.getMessageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The same code mapping as the add request; only "ma_success" reloads the
                    // list.
                    if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_success")) {
                        return myAccountInterface.getAccountPrefs()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_domain_invalid_error") ||
                            genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                        if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_email_exists_error)).show();
                        } else {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.email_invalid)).show();
                        }

                        // Removes a row only when newEmail is set from an add still in progress; a
                        // plain delete leaves the rows unchanged.
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Turns input back on when the list has room below the cap.
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;

                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_invalid_email_address")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_invalid_email_address)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_validation")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.toast_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_send_email_max_limit_error")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_send_email_max_limit_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure",
                                "Failure - Send Email Addresses", "Failure", 0);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // Logged with the add method's name, but handled the same way as the add
                    // failure: any row matching newEmail is removed.
                    @Override
                    public void onError(Throwable e) {
                        AppLog.d(LOG_TAG, "updateSendEmailList onError() called with: e = [" + e + "]");
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                            enableEmailInput(mItemArray.size() < numOfEmail);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    // A successful delete shows up only through this reload, which rebuilds every
                    // row.
                    @Override
                    public void onNext(GetAccountPrefsResponse model) {
                        Log.d(LOG_TAG, "updateSendEmailList onNext() called with: response = [" + model + "]");
                        onAccountPrefsResponse(model, false);
                    }

                });
    }

    /**
     * Asks the server to send the verification mail again for a pending address, then reloads the
     * list on success.
     */
    private void resendSendEmailList(GetAccountInfoResponse.SendPendingSemail sendPendingSemail) {
        Log.d(LOG_TAG, "resendSendEmailList() called");
        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        convertEmailListToMap();
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // Uses the pending key and id from the server's pending entry for this row.
        myAccountInterface.resendSendEmails(sendPendingSemail.getEmail(), sendPendingSemail.getPendingKey(), sendPendingSemail.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(genericUpdateContactPrefsResponse -> {
                    AppLog.d(LOG_TAG, "result resendSendEmails() called");
                    try {
                        AppLog.d(LOG_TAG, "result : " + genericUpdateContactPrefsResponse.toString());
                        AppLog.d(LOG_TAG, "getMessageCode : " + genericUpdateContactPrefsResponse.getMessageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The same code mapping as add and delete, so a resend that succeeds refreshes
                    // the statuses shown.
                    if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_success")) {
                        return myAccountInterface.getAccountPrefs()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_domain_invalid_error") ||
                            genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                        if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_email_exists_error)).show();
                        } else {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.email_invalid)).show();
                        }

                        // Affects only a row matching newEmail; a resend on its own does not
                        // remove its row.
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;

                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_invalid_email_address")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_invalid_email_address)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_validation")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.toast_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_send_email_max_limit_error")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_send_email_max_limit_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure",
                                "Failure - Send Email Addresses", "Failure", 0);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    @Override
                    public void onCompleted() {
                        AppLog.d(LOG_TAG, "updateSendEmailList onCompleted() called");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // Same handling as the other send failures, then the shared error handler.
                    @Override
                    public void onError(Throwable e) {
                        AppLog.d(LOG_TAG, "updateSendEmailList onError() called with: e = [" + e + "]");
                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                            enableEmailInput(mItemArray.size() < numOfEmail);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    // Rebuilds the rows from the reloaded preferences.
                    @Override
                    public void onNext(GetAccountPrefsResponse model) {
                        Log.d(LOG_TAG, "updateSendEmailList onNext() called with: response = [" + model + "]");
                        onAccountPrefsResponse(model, false);
                    }

                });
    }

    /**
     * Saves the whole receive list in one request built from the current rows.
     */
    private void updateReceiveEmailList() {
        Log.d(LOG_TAG, "updateReceiveEmailList()");
        MyAccountInterface myAccountInterface = Main.getMyAccountInterface();
        // Builds the receive map from the rows now in the list, before the delete handler puts
        // back a removed row.
        convertEmailListToMap();
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_getting_info));

        // Unlike the send requests, the server gets the full set of receive addresses, not one
        // address.
        myAccountInterface.updateReceiveEmails(emailListMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(genericUpdateContactPrefsResponse -> {
                    AppLog.d(LOG_TAG, "result updateReceiveEmailList() called");
                    try {
                        AppLog.d(LOG_TAG, "result : " + genericUpdateContactPrefsResponse.toString());
                        AppLog.d(LOG_TAG, "getMessageCode : " + genericUpdateContactPrefsResponse.getMessageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A success reload replaces the local rows with the server's receive list.
                    if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_success")) {
                        return myAccountInterface.getAccountPrefs()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_domain_invalid_error") ||
                            genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                        if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_email_exists_error")) {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_email_exists_error)).show();
                        } else {
                            SnackbarHelper.snackbarAlert(getContext().getString(R.string.email_invalid)).show();
                        }

                        try {
                            for (int i = 0; i < mItemArray.size(); i++) {
                                if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                    mItemArray.remove(i);
                                    break;
                                }
                            }
                            newEmail = null;
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;

                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_invalid_email_address")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.ma_invalid_email_address)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else if (genericUpdateContactPrefsResponse.getMessageCode().equalsIgnoreCase("ma_validation")) {
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.toast_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        return null;
                    } else {
                        // Unknown codes here also show the general error and turn input back on,
                        // along with the analytics event.
                        SnackbarHelper.snackbarAlert(getContext().getString(R.string.toast_error)).show();
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure",
                                "Failure - Receive Email Addresses", "Failure", 0);
                        return null;
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountPrefsResponse>() {
                    @Override
                    public void onCompleted() {
                        AppLog.d(LOG_TAG, "updateReceiveEmailList onCompleted() called");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    // Removes the row added for newEmail, if any; here the removal is not wrapped
                    // in try/catch.
                    @Override
                    public void onError(Throwable e) {
                        AppLog.d(LOG_TAG, "updateReceiveEmailList onError() called with: e = [" + e + "]");
                        for (int i = 0; i < mItemArray.size(); i++) {
                            if (mItemArray.get(i).second.getEmail().equalsIgnoreCase(newEmail)) {
                                mItemArray.remove(i);
                                break;
                            }
                        }
                        // Cleared so later failures don't remove the wrong row.
                        newEmail = null;
                        listAdapter.notifyDataSetChanged();
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        enableEmailInput(mItemArray.size() < numOfEmail);
                        e.printStackTrace();
                    }

                    // Receives the preferences reloaded after a successful save.
                    @Override
                    public void onNext(GetAccountPrefsResponse account) {
                        AppLog.d(LOG_TAG, "updateReceiveEmailList onNext() called with: response = [" + account + "]");
                        // Cleared first because the reloaded list now has the added address, if
                        // the server kept it.
                        newEmail = null;
                        onAccountPrefsResponse(account, false);
                    }

                });
    }

    /**
     * Passes a response on to the list rebuild only when it is present and its message code is
     * exactly "ma_success"; otherwise the rows stay as they are.
     */
    private void onAccountPrefsResponse(GetAccountPrefsResponse response, boolean updateDefaultSendEmail) {
        Log.d(LOG_TAG, "onAccountPrefsResponse() called with: response = [], updateDefaultSendEmail = [" + updateDefaultSendEmail + "]");
        // A null response is ignored, which leaves the current rows and input state unchanged.
        if (response != null) {
            // A case-sensitive check, unlike the case-insensitive checks in the request handlers.
            if (response.getMessageCode().equals("ma_success")) {
                updateEmailListFromResponse(response, updateDefaultSendEmail);
            }
        }
    }

    /**
     * Rebuilds mItemArray from scratch: in send mode the default row, then verified addresses,
     * then pending entries; in receive mode the plain address list. It also resets the row cap and
     * the input state.
     */
    private void updateEmailListFromResponse(GetAccountPrefsResponse response, boolean updateDefaultSendEmail) {
        Log.d(LOG_TAG, "updateEmailListFromResponse() called with: response = [], updateDefaultSendEmail = [" + updateDefaultSendEmail + "]");

        // Collects send rows before mItemArray is cleared, so the list is changed only once.
        List<GetAccountInfoResponse.SendPendingSemail> rsmailList = new ArrayList<>();
        List<String> ermailList = null;

        AppLog.d(LOG_TAG, "fragmentMode: " + fragmentMode);
        // Send mode also saves the CSID and the first address for use elsewhere in the app.
        if (fragmentMode == FragmentMode.MODE_SEND) {
            // Stored for updateDefaultSendEmailList, which refuses to run while this is null.
            faxCSID = response.getData().getSendPrefs().getFaxCSID();
            try {
                // Any failure while reading the first list entry, such as an empty list throwing
                // IndexOutOfBoundsException, ends in the catch block and sets the address to null.
                if (response.getData().getSendPrefs() != null && response.getData().getSendPrefs().getEmailAddressList() != null && response.getData().getSendPrefs().getEmailAddressList().get(0) != null) {
                    // SendEmailAddressList
                    if (!TextUtils.isEmpty(response.getData().getSendPrefs().getEmailAddressList().get(0))) {
                        Main.sendEmailAddress = response.getData().getSendPrefs().getEmailAddressList().get(0).trim();
                    } else {
                        Main.sendEmailAddress = null;
                    }
                } else {
                    Main.sendEmailAddress = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Main.sendEmailAddress = null;
            }
            AppLog.d(LOG_TAG, "sendEmailAddress: " + Main.sendEmailAddress);


            // A null or blank default leaves defaultEmailAddress as it was before this response.
            if (response.getData().getSendPrefs().getDefaultEmailAddress() != null && response.getData().getSendPrefs().getDefaultEmailAddress().trim().length() > 0) {
                // Default Email
                Log.d(LOG_TAG, "getDefaultEmailAddress: " + response.getData().getSendPrefs().getDefaultEmailAddress());
                GetAccountInfoResponse.SendPendingSemail sendPendingSemail = new GetAccountInfoResponse.SendPendingSemail();
                sendPendingSemail.setEmail(response.getData().getSendPrefs().getDefaultEmailAddress());
                sendPendingSemail.setStatus("V");

                // Status "V" lets the delete rules count the default as a verified address.
                defaultEmailAddress = sendPendingSemail;
            }


            // Verified addresses come as plain strings; each is wrapped in an entry with status
            // "V".
            if (response.getData().getSendPrefs().getEmailAddressList() != null) {
                Log.d(LOG_TAG, "getEmailAddressList Size: " + response.getData().getSendPrefs().getEmailAddressList().size());
                for (String item : response.getData().getSendPrefs().getEmailAddressList()) {
                    // Entries of one character or less after trimming are skipped, as is any entry
                    // equal to the default, ignoring case, so the default isn't listed twice.
                    if (item != null && item.trim().length() > 1 && (defaultEmailAddress == null || !defaultEmailAddress.getEmail().equalsIgnoreCase(item))) {
                        GetAccountInfoResponse.SendPendingSemail sendPendingSemail = new GetAccountInfoResponse.SendPendingSemail();
                        Log.d(LOG_TAG, "sendEmail: " + item);
                        sendPendingSemail.setEmail(item);
                        sendPendingSemail.setStatus("V");
                        rsmailList.add(sendPendingSemail);
                    }
                }
            }
            // Pending entries come as full objects with their own status, pending key and id and
            // are added unchanged after the verified ones.
            if (response.getData().getSendPrefs().getSendPendingSemails() != null) {
                Log.d(LOG_TAG, "getSendPendingSemails Size: " + response.getData().getSendPrefs().getSendPendingSemails().size());
                for (GetAccountInfoResponse.SendPendingSemail sendPendingSemail : response.getData().getSendPrefs().getSendPendingSemails()) {
                    Log.d(LOG_TAG, "sendPendingSemail: " + sendPendingSemail.getEmail());
                    rsmailList.add(sendPendingSemail);
                }
            }


        } else if (fragmentMode == FragmentMode.MODE_RECEIVE) {
            // Receive mode takes the plain address list; a null list would make the loop below
            // throw.
            ermailList = response.getData().getReceivePrefs().getEmailAddressList();
        }

        // Clearing and refilling the same list object keeps the adapter's reference to it valid.
        if (mItemArray != null) {
            mItemArray.clear();
            int index = 0;
            if (fragmentMode == FragmentMode.MODE_SEND) {
                // Default Send email
                if (defaultEmailAddress != null && !TextUtils.isEmpty(defaultEmailAddress.getEmail())) {
                    AppLog.d(LOG_TAG, "defaultEmailAddress: " + defaultEmailAddress.getEmail());
                    mItemArray.add(new Pair<>((long) 0, defaultEmailAddress));
                    index = 1;
                    // With a default row the cap of 5 allows four more addresses.
                    numOfEmail = 5;
                } else {
                    AppLog.d(LOG_TAG, "No default Send email");
                    // A placeholder entry keeps index 0 reserved for the default in send mode; its
                    // text contains spaces, so isEmailValid rejects it as a drop target and as a
                    // delete check.
                    GetAccountInfoResponse.SendPendingSemail sendPendingSemail = new GetAccountInfoResponse.SendPendingSemail();
                    sendPendingSemail.setEmail("No default Send email address.");
                    mItemArray.add(new Pair<>((long) 0, sendPendingSemail));
                    index = 1;
                    // The placeholder takes a row, so the cap rises to 6, which still allows five
                    // real addresses.
                    numOfEmail = 6;
                }
            }

            // Row keys keep counting from index, so send rows after row 0 get keys 1, 2, and so
            // on.
            if (fragmentMode == FragmentMode.MODE_SEND) {
                // Send email list
                for (GetAccountInfoResponse.SendPendingSemail item : rsmailList) {
                    if (item != null) {
                        // Null entries are skipped without using up a key.
                        mItemArray.add(new Pair<>((long) index++, item));
                    }
                }
            } else {
                // receive email list
                for (String item : ermailList) {
                    // Receive rows start at key 0 and have no status.
                    if (item != null) {
                        GetAccountInfoResponse.SendPendingSemail sendPendingSemail = new GetAccountInfoResponse.SendPendingSemail();
                        sendPendingSemail.setEmail(item);
                        mItemArray.add(new Pair<>((long) index++, sendPendingSemail));
                    }
                }
            }
            // Turns the add field and button on when there is room, for example 4 receive rows
            // under a cap of 5, and off when the list is full.
            enableEmailInput(mItemArray.size() < numOfEmail);
        }
        // Called even when mItemArray is null, so listAdapter must already exist.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes a drop onto row 0 by moving the row at index 0 back to where the drag started.
     */
    private void restoreDragOrder() {
        // Example: rows [A, B, C], C dragged from 2 to 0 gives [C, A, B]; remove(0) takes C,
        // leaving [A, B], and add(2, C) gives [A, B, C]. The check is done before the removal, so
        // index size-1 becomes a valid append position afterwards.
        if (dragFromPosition > 0 && dragFromPosition < mItemArray.size()) {
            // The remove is evaluated first, as the argument to add, so the index refers to the
            // shortened list.
            mItemArray.add(dragFromPosition, mItemArray.remove(0));
            listAdapter.notifyDataSetChanged();
        }
        // Always reset, so a second call does nothing.
        dragFromPosition = -1;
    }

    /**
     * Turns the add field and button on or off together; the hint is shown only while adding is
     * possible.
     */
    private void enableEmailInput(boolean enable) {
        // The hint gives an example of the expected address format.
        if (enable) {
            newEmailText.setHint("user@domain.com");

        } else {
            newEmailText.setHint("");
        }
        // The text watcher can turn the button on again while the field is disabled only if text
        // changes, which a disabled field does not allow by typing.
        addNewButton.setEnabled(enable);
        newEmailText.setEnabled(enable);
    }

    /**
     * Turns the rows into numbered keys for the save request, replacing whatever the map held
     * before.
     */
    private void convertEmailListToMap() {
        // Cleared first so keys from a longer earlier list don't remain. Example: after 3 rows, a
        // list of 2 must not still carry a third key.
        emailListMap.clear();
        boolean containsDummy = false;
        for (int i = 0; i < mItemArray.size(); i++) {
            if (fragmentMode == FragmentMode.MODE_SEND) {
                if (mItemArray.get(i).second.equals("dummy")) {
                    containsDummy = true;
                    continue;
                } else {
                    emailListMap.put("sendEmail" + (i + 1 - (containsDummy ? 1 : 0)), mItemArray.get(i).second.getEmail());
                }
            } else if (fragmentMode == FragmentMode.MODE_RECEIVE) {
                emailListMap.put("receiveEmail" + (i + 1), mItemArray.get(i).second.getEmail());
            }
        }
    }

    /**
     * Used by the text watcher, the add button, the delete rules and the default-address drop.
     */
    private boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        // A null email would throw here, so callers pass non-null text.
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Floating view shown under the finger while a row is dragged.
     */
    private static class MyDragItem extends DragItem {

        /**
         * The layout id is the same row layout used by the adapter.
         */
        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * Copies the pressed row's address text into the floating view so it shows the row being
         * moved.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.email_text)).getText();
            ((TextView) dragView.findViewById(R.id.email_text)).setText(text);
            // Gives the floating view the list row background color; getColor(int) is the older
            // Resources call without a theme.
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.list_item_background));
            dragView.findViewById(R.id.item_layout).setClickable(true);
        }
    }
}
