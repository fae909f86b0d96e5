/*
 * Shows the tags of one fax message as a list, lets a swipe delete a tag and lets the floating
 * button add one. The message id comes from the host activity's intent extra "MessageIds". On each
 * resume the comma-joined tag string is read from the local database cache. If that string is null
 * or empty, the tags are fetched from the server, joined, written back to the cache and shown. A
 * swipe records its row in tagPosition and sends the delete; the response handler removes that
 * entry from the shared list and rewrites the cache, while a tag added in the popup is appended to
 * the cached string that the next resume reads.
 */
package com.j2.fax.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.internal.LinkedTreeMap;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.TagListActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.dialog.TagPopup;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.rest.models.response.GetMessageTagsResponse;
import com.j2.fax.view.ListViewSwipeGesture;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TagListFragment extends ListFragment{
    private static String LOG_TAG = TagListFragment.class.getSimpleName();
    /**
     * Index of the row last swiped for deletion. The swipe callback sets it before the request,
     * and the handler reads it again when the response arrives, so a second swipe before that
     * response changes which row is removed.
     */
    private int tagPosition;

    /**
     * Static, so every instance of this fragment shares it. Each refreshTagListView call rebuilds
     * it from messageTags, and a delete edits it in place; tagAdapter observes this same list.
     */
    private static ArrayList<String> tagList;
    private static ArrayAdapter tagAdapter;


    private String messageId;
    /**
     * Comma-joined tags for messageId, for example "urgent,legal", mirroring the cached value; it
     * is null until onResume reads the cache.
     */
    private String messageTags;
    private LinearLayout noMessages;
    /**
     * Held so onDestroy can cancel an unfinished fetch; the delete request is not stored here.
     */
    private Subscription getTagSubscription;


    public TagListFragment() {
    }

    public static TagListFragment newInstance(Bundle bundle) {
       TagListFragment tagListFragment = new TagListFragment();
        tagListFragment.setArguments(bundle);
        return tagListFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Precondition: the host activity must be started with extras, since getExtras() returns
        // null when an intent carries none.
        messageId = getActivity().getIntent().getExtras().getString("MessageIds");
        messageTags = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_list, container, false);
        ((TagListActivity) getActivity()).setTitleAndHomeIconEnabled(getString(R.string.tag));
        initViews(view);
        return view;

    }
    @Override
    public void onResume() {
        super.onResume();
        setupSwipeGesture();
        initFlatingActionButton(true);
        // Cache first: a non-empty cached string is shown without a network call, and only null or
        // "" triggers a fetch with the progress dialog.
        messageTags = Main.getDbCacheController().getMessageTag(Main.getEfaxNumber(), messageId);
        if (messageTags != null && !messageTags.isEmpty()){
            refreshTagListView();
        }else{
            getTagSubscription = rxGetMessageTag(true);
        }
    }
    @Override
    public void onDestroy() {
        // Once unsubscribed, the subscriber's onCompleted never runs, so the dialog it would have
        // closed is closed here.
        if (getTagSubscription != null && !getTagSubscription.isUnsubscribed()) {
            getTagSubscription.unsubscribe();
            FaxActionBarActivity.closeProgressDialog();
        }
        super.onDestroy();
    }
    private void refreshTagListView(){
                // Example: "urgent,legal" splits into two rows. Both callers pass a non-empty
                // string, so the split yields at least one element.
                String[] tagArray = messageTags.split(",");
                tagList =  new ArrayList<>(tagArray.length);
                Collections.addAll(tagList, tagArray);
                // Each call replaces the old adapter with a new one over a fresh list, so no rows
                // carry over from an earlier load.
                tagAdapter = new ArrayAdapter<>(getActivity(), R.layout.tag_list_row ,R.id.text1, tagList);
                getListView().setAdapter(tagAdapter);
                // Switches between the list and the empty-state layout that initViews stored.
                if(!messageTags.equals("") && messageTags.length() != 0){
                    noMessages.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                }else{
                    getListView().setVisibility(View.GONE);
                    noMessages.setVisibility(View.VISIBLE);
                }
    }
    /**
     * The progress dialog is closed in onCompleted; onError leaves it to
     * apiRequestExceptionHandle, and onDestroy closes it when it cancels the request.
     */
    private Subscription rxGetMessageTag(boolean showProgress){
        if(showProgress)
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_get_msg_tags));

        messageId = getActivity().getIntent().getExtras().getString("MessageIds");
        // The request sends the URL-encoded eFax number, the message id and the folder name from
        // ViewFaxesFragment. It runs on the IO scheduler and delivers its callbacks on the main
        // thread, where views may be touched.
        return FetchMapi.getMyAccountInterface()
                .getMessageTags(Url.urlEncode(Main.getEfaxNumber()), messageId, ViewFaxesFragment.getCurrentFolderName())
        .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetMessageTagsResponse>() {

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
                    public void onNext(GetMessageTagsResponse getMessageTagsResponse) {
                        handleGetTagResponse(getMessageTagsResponse);
                    }
                });

    }
    private void handleGetTagResponse(GetMessageTagsResponse getMessageTagsResponse){
        // Each result entry is an untyped Gson map whose "tag" value is appended, with commas
        // between entries; for example [{tag:a},{tag:b}] gives "a,b". A null or empty result
        // leaves messageTags, the cache and the list unchanged.
        ArrayList tags = getMessageTagsResponse.getResult();
        if(tags != null && !tags.isEmpty()){
            messageTags = "";
            for (int i = 0; i < tags.size(); i++) {
                messageTags += ((LinkedTreeMap) tags.get(i)).get("tag");
                if(i != tags.size() -1)
                    messageTags += ",";
            }
            // The cache is written first, so the next onResume shows these tags without fetching
            // again.
            Main.getDbCacheController().updateMessageTag(Main.getEfaxNumber(), messageId, messageTags);
            refreshTagListView();
       }
    }
    private Subscription rxDeleteMessageTag(int position, boolean showProgress){
        if(showProgress)
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_delete_messages));

        messageId = getActivity().getIntent().getExtras().getString("MessageIds");
        // tagList must already be filled. The tag is lowercased before it is sent, so "Urgent" is
        // deleted as "urgent".
        String tagName = tagList.get(position).toLowerCase();
        return Main.getMyAccountInterface()
                .deleteMessageTag(Url.urlEncode(Main.getEfaxNumber()), messageId, tagName, ViewFaxesFragment.getCurrentFolderName())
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
                    public void onNext(GenericVersionAndResultResponse r) {
                        handleDeleteTagResponse(r);
                    }
                });

    }
    private void handleDeleteTagResponse(GenericVersionAndResultResponse delResponse){
        String response = delResponse.getResult();
        // A null or empty result string is treated as failure and leaves both the list and the
        // cache untouched.
        if (response != null && !response.isEmpty()) {
            // Removes by value, so the first entry equal to the one at tagPosition is dropped. The
            // adapter observes tagList, so notifying it redraws the rows without rebuilding the
            // adapter.
            tagList.remove(tagList.get(tagPosition));
            // Rejoins the remaining tags, for example ["a","c"] gives "a,c", and stores that
            // string in the cache. The field messageTags keeps its old value until the next
            // onResume reads the cache.
            String newTags = StringUtils.join(tagList, ',');
            tagAdapter.notifyDataSetChanged();
            Main.getDbCacheController().updateMessageTag(Main.getEfaxNumber(), messageId, newTags);
        }

    }
    /**
     * Only delete acts; taps, scroll loading, show-more and dismiss do nothing in this list.
     */
    private ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void OnClickListView(int index) {

        }

        @Override
        public void LoadDataForScroll(int count) {

        }

        @Override
        public void showMore(int position) {

        }

        @Override
        public void delete(int position) {
            tagPosition = position;
            rxDeleteMessageTag(tagPosition, true);
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {

        }
    };
    private void setupSwipeGesture() {
        // Rebuilt and reattached on every resume, with Single as the swipe mode passed to the
        // gesture class.
        ListViewSwipeGesture touchListener =
                new ListViewSwipeGesture(getListView(), swipeListener, getActivity());
        touchListener.SwipeType = ListViewSwipeGesture.Single;
        getListView().setOnTouchListener(touchListener);
    }
    private void initFlatingActionButton(Boolean add){
        // The button belongs to the activity layout, not to this fragment's view, so each resume
        // restyles it and replaces its click handler.
        FloatingActionButton fab = (FloatingActionButton)  getActivity().findViewById(R.id.fab);
        fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_fax_composer_float));
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccentRed)));
        if(add){
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTagFaxesPopup(messageId);
                }
            });
        }
        else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the tag popup for the same message ids and starts it with request code 130; its reply
     * arrives in onActivityResult.
     */
    private void showTagFaxesPopup(String messageId){
        Bundle bundle = new Bundle();
        bundle.putString("MessageIds", messageId);
        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Tag Faxes");
        Intent intent = new Intent(getActivity(), TagPopup.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 130);
    }
    private void initViews(View view){
        noMessages = (LinearLayout)view.findViewById(R.id.messageview_no_messages);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 marks a tag added in the popup, carried in the "NewTag" extra; the
        // request code is not checked. The new tag is appended to the freshly read cache value, so
        // "a" plus "b" gives "a,b", or it becomes the whole string when the cache is empty. The
        // list is redrawn later, when onResume reads the cached value.
        if(1 == resultCode){
            String newTag = data.getStringExtra("NewTag");
            messageTags = Main.getDbCacheController().getMessageTag(Main.getEfaxNumber(), messageId);
            if(messageTags == null || messageTags.equals("")) {
                messageTags = newTag;
            }
            else{
                messageTags += ("," + newTag);
            }
                Main.getDbCacheController().updateMessageTag(Main.getEfaxNumber(), messageId, messageTags);
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
