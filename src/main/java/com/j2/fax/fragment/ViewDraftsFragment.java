/*
 * Lists the saved fax drafts of the current eFax number and lets the user open or delete a draft,
 * or start a new fax. onResume reattaches the swipe listener and reloads draftList from the draft
 * cache, then shows either the adapter rows or the empty-state layout. Tapping a row opens the
 * composer with that draft's id, and swiping deletes the draft and its attachments from the cache
 * and reloads the list. The floating button sends a fax through the host activity when a send
 * email address is known. Otherwise it fetches account info, parses it and checks the address
 * again after 100 ms; if the address is still missing, a dialog asks the user to verify an email
 * address.
 */
package com.j2.fax.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.activity.ViewDraftsActivity;
import com.j2.fax.adapters.DraftMsgListAdapter;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dbcache.DraftEntity;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.view.ListViewSwipeGesture;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ViewDraftsFragment extends ListFragment {

    private static final String TAG = "ViewDraftsFragment";
    private static String LOG_TAG = ViewDraftsFragment.class.getSimpleName();
    private Context context;
    private View view;
    private LinearLayout noMessages;
    private ListView listView;
    private DraftMsgListAdapter messageListAdapter;
    /**
     * One list instance serves the fragment's whole life. Each load clears and refills it, and the
     * adapter is built over this same list, so changes show once notifyDataSetChanged is called.
     */
    public ArrayList<DraftEntity> draftList = new ArrayList<DraftEntity>();

    public ViewDraftsFragment() {

    }

    public static ViewDraftsFragment newInstance(Bundle bundle) {
        ViewDraftsFragment viewDraftsFragment = new ViewDraftsFragment();
        viewDraftsFragment.setArguments(bundle);
        return viewDraftsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is so we can update the action bar menu using onCreateOptionsMenu()
        setHasOptionsMenu(true);
        // Sets the static provision-dialog flag on Main and marks the user as logged in when not
        // already marked; both values live in static state outside this fragment.
        Main.isShowProvisionDialog = true;

        if (!LoginFragment.hasUserLoggedIn()) {
            LoginFragment.setHasLoggedIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the fax list layout; initViews turns off its pull-to-refresh and retitles its
        // empty state for drafts.
        view = inflater.inflate(R.layout.view_faxes, container, false);

        // Set current cached fax inbox mailbox eFax number
        CacheController.setCurrentMailbox(Main.getEfaxNumber());

        getActivity().setTitle(getResources().getString(R.string.nav_drawer_drafts));

        initViews();
        // The button is set up here once per view creation, whereas onResume reattaches the swipe
        // listener each time.
        initFlatingActionButton(true);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        setupSwipeGesture();
        showDraftFaxMessages();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drafts load in onResume, together with reattaching the swipe listener.

    }

    private void showDraftFaxMessages() {
        Log.d(LOG_TAG, "showDraftFaxMessages() called");
        // Any exception from the cache read is printed and treated like an empty result, so a
        // failed read shows the empty-state layout.
        ArrayList<DraftEntity> getResultFromDb = null;
        try {
            getResultFromDb = Main.getDraftCacheController().getDraftFaxes(Main.getEfaxNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //check if result from db is null and copy the drafts into the list
        draftList.clear();
        if (getResultFromDb != null && getResultFromDb.size() > 0) {
            draftList.addAll(getResultFromDb);
        }


        //show warning when there is no message
        if (draftList.size() == 0) {
            // The empty message is shown; an adapter of an earlier load (it wraps draftList) drops its rows.
            showEmptyMessage(true);
            if (messageListAdapter != null) messageListAdapter.notifyDataSetChanged();

        } else {//display result from database
            showEmptyMessage(false);
            // Each non-empty load builds a new adapter over the same draftList, which the clear
            // and addAll above have already refreshed.
            messageListAdapter = new DraftMsgListAdapter(getActivity(), draftList);
            listView.setAdapter(messageListAdapter);
            messageListAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Method to initiate views
     */
    private void initViews() {
        noMessages = (LinearLayout) view.findViewById(R.id.messageview_no_messages);
        listView = (ListView) view.findViewById(android.R.id.list);

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh stays off because drafts are read only from the local cache, in
        // onResume.
        swipeRefresh.setEnabled(false);

        TextView tvMsgTitle = (TextView) view.findViewById(R.id.tv_no_message_title);
        TextView tvMsgDes = (TextView) view.findViewById(R.id.tv_no_message_des);
        tvMsgTitle.setText(getString(R.string.upsell_custom_empty));
        // The empty state's description line is blanked, leaving only its title.
        tvMsgDes.setText("");
    }


    private void initFlatingActionButton(boolean isInbox) {
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fax_composer_float));
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccentRed)));
        // The button shows only when both the argument and the static send-enabled flag are true;
        // otherwise it is hidden.
        if (isInbox && Main.isSendEnabled) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(view -> {
                Log.d(TAG, "myFab.setOnClickListener");
                // With a non-empty send email address, the host activity sends at once. Otherwise
                // account info is fetched first, and its parsing may fill in that address.
                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                    ((ViewDraftsActivity) getActivity()).sendFax();
                } else {
                    getAccountInfo();


                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

    }

    /**
     * To show empty UI for mailbox
     *
     * @param isShowEmptyUi true to show
     */
    private void showEmptyMessage(boolean isShowEmptyUi) {
        if (isShowEmptyUi) {
            noMessages.setVisibility(View.VISIBLE);

        } else {
            noMessages.setVisibility(View.GONE);
        }
    }

    // For swipe implementation
    private final ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void OnClickListView(int index) {
            Bundle bundle = new Bundle();
            // index is the tapped row's position in draftList. The draft id, plus a flag that
            // hides the navigation drawer, go to the composer, which starts with request code 124;
            // on return, onResume reloads draftList from the cache.
            bundle.putInt("draftId", draftList.get(index).getDraftId());
            bundle.putBoolean("show_nav_drawer", false);
            Intent intent = new Intent(Main.currentActivity, FaxComposerActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 124);
        }

        @Override
        public void LoadDataForScroll(int count) {
        }

        @Override
        public void showMore(int position) {
        }

        @Override
        public void delete(int position) {
            // Looks up the swiped row's draft in the adapter by position and deletes it by its
            // draft id.
            DraftEntity draft = (DraftEntity) messageListAdapter.getItem(position);
            deleteDraft(draft.getDraftId());
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        }
    };

    private void setupSwipeGesture() {
        ListViewSwipeGesture touchListener =
                new ListViewSwipeGesture(listView, swipeListener, getActivity());
        touchListener.SwipeType = ListViewSwipeGesture.Single;
        getListView().setOnTouchListener(touchListener);
    }

    public void deleteDraft(int draftId) {
        // Delete draft message and its attachments from db.
        Main.getDraftCacheController().deleteDraftMessage(Main.getEfaxNumber(), draftId);
        // The attachments are deleted using the same number and draft id. The list is then rebuilt
        // from the cache, so the swiped row disappears, or the empty state shows if it was the
        // last draft.
        Main.getDraftCacheController().deleteDraftAttachments(Main.getEfaxNumber(), draftId);

        showDraftFaxMessages();

    }

    /**
     * Get user account information, then send the fax or ask the user to verify the send email address
     */
    private void getAccountInfo() {
        Log.d(TAG, "getAccountInfo() called");
        // onNext or onError closes the dialog; onCompleted only logs.
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));


        Observable<GetAccountInfoResponse> getAccountInfoObservable = Main
                .getRestClient()
                .getMyAccountService()
                .getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        getAccountInfoObservable.subscribe(new Subscriber<GetAccountInfoResponse>() {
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
            public void onNext(GetAccountInfoResponse getAccountInfoResponse) {
                Log.d(LOG_TAG, "getAccountInfoSubscriber onNext() called with: getAccountInfoResponse = [" + getAccountInfoResponse + "]");

                FaxActionBarActivity.closeProgressDialog();
                // A null response leaves result at 0. Only a result of 1 counts as success, and
                // any other value is just logged.
                int result = 0;
                if (getAccountInfoResponse != null) {
                    result = getAccountInfoResponse.getResult();
                }
                if (result == 1) {
                    try {
                        // A parse failure is printed, and the delayed recheck below still runs.
                        LoginFragment.rxParseGetAccountInfoResponse(getAccountInfoResponse, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The Handler binds to the current thread's looper, which here is the main
                    // thread because callbacks are observed there. 100 ms later, the send email
                    // address, possibly set by the parse, is checked again; if it is still empty,
                    // the verify dialog appears.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        Log.d(TAG, "getAccountInfoSubscriber run() called");
                        if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                            ( (ViewDraftsActivity) getActivity()).sendFax();
                        } else {
                            isSendEmailVerified();
                        }
                    }, 100L);
                } else {
                    Log.d(TAG, "onNext: error");
                }
            }
        });
    }

    /**
     * Display an alert dialog asking the user to verify the send email address.
     */
    private void isSendEmailVerified() {
        Log.d(TAG, "isSendEmailVerified() called");
        Log.d(TAG, "isFromSignup: " + Main.isFromSignup);
        Log.d(TAG, "openHomeScreen: if sendPendingSemails");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialog);
        builder.setTitle("Verify Email Address");
        String myMessage;
        // After signup, the message names the first pending send email address, or leaves the
        // address out when none is present. OK clears isFromSignup, so later taps reach the other
        // branch.
        if(Main.isFromSignup){

            if(Main.sendPendingSemails !=null &&Main.sendPendingSemails.size() >0 && Main.sendPendingSemails.get(0) !=null && Main.sendPendingSemails.get(0).getEmail() !=null)
                myMessage = "An email has been sent to "+Main.sendPendingSemails.get(0).getEmail()+" with instructions for how to enable sending faxes.";
            else
                myMessage = "An email has been sent to  with instructions for how to enable sending faxes.";
            builder.setMessage(myMessage);
            builder.setPositiveButton("OK", (dialog, id) -> {
                Log.d(TAG, "OK onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Main.isFromSignup = false;
            });
        }else {

            myMessage = "Please verify your email address to send a fax.";
            builder.setMessage(myMessage);
            // Verify Now opens the email manager with type "S" and request code 122.
            builder.setPositiveButton("Verify Now", (dialog, id) -> {
                Log.d(TAG, "Verify Now onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), SettingEmailManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "S");
                intent.putExtras(bundle);
                startActivityForResult(intent, 122);

            });
        }
        builder.show();
    }
}
