/*
 * Runs the screen for composing a new fax, sending shared content, editing a saved draft, or
 * forwarding existing messages by fax or email. The mode comes from the activity's intent. Cover
 * page and attachment input live in two child fragments, FaxBuilder and AttachmentBuilder, which
 * are found by id, while drafts and outgoing jobs are built from the shared outgoing fax cache in
 * CacheController. A send goes through validateInputs, then sendQueuedFax, then a background job,
 * and the result comes back as an EventBus event to one of the @Subscribe methods, which are
 * registered only between onStart and onStop. A static alertDialog holds the open popup so
 * onRetainCustomNonConfigurationInstance can keep it and onCreateView can rebuild it after a
 * configuration change.
 */
package com.j2.fax.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.dbcache.DraftEntity;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.helper.SendFaxHelper.InputValidityStates;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.jobqueue.ForwardByEmailFromListJob;
import com.j2.fax.jobqueue.ForwardByEmailFromViewerJob;
import com.j2.fax.jobqueue.ForwardByFaxJob;
import com.j2.fax.jobqueue.SendFaxJob;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GenericMyAccountResult;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.util.ApiResponseCodeMap;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.GoogleApiClientHelper;
import com.j2.fax.util.StringUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class FaxComposerFragment extends Fragment {

    private static final String LOG_TAG = FaxComposerFragment.class.getSimpleName();
    private static final String TAG = FaxComposerFragment.class.getSimpleName();
    /**
     * Static, so it outlives any one fragment instance. It is set by userTryingToLeaveScreen and
     * showLowResImageAlertDialog, cleared on cancel, in onDestroy and by nullifyAlertDialog, and
     * read when the instance is retained and restored.
     */
    private static Dialog alertDialog;
    /**
     * Set only in the forward branch of onCreateView, from the "useEmailCoverPage" extra. It picks
     * email over fax for the title and the forward job, and it stops the recipient from being
     * formatted as a phone number.
     */
    private boolean isEmailCoverPage = false;
    /**
     * Set from the "forward_mode" extra. When true, drafts are never written, and validation
     * passes once the recipient entry is accepted.
     */
    private boolean inForwardMode = false;
    /**
     * Becomes true only when the intent carries "draftId" and is never reset. It makes a send
     * delete the draft, and it keeps Clear from restarting the screen.
     */
    private boolean isViewingDraft = false;
    /**
     * Id of the draft being viewed. updateDraftFax reads it, and sendQueuedFax deletes the draft
     * under it. saveDraftFax uses its own local id instead.
     */
    private int draftId;
    /**
     * Read from the "forward_type" extra at the end of onCreateView and logged.
     */
    private String forwardType;

    public FaxComposerFragment() {
    }

    /**
     * The bundle becomes the fragment's arguments, but onCreateView reads its mode from the
     * activity's intent, not from these arguments.
     */
    public static FaxComposerFragment newInstance(Bundle bundle) {
        Log.d(TAG, "newInstance() called with: bundle = [" + bundle + "]");
        FaxComposerFragment fragment = new FaxComposerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * @return true if the composer was opened to view a saved draft,
     *         false otherwise.
     */
    public boolean isViewingDraft() {
        return isViewingDraft;
    }

    /**
     * Picks the mode by checking the intent in a fixed order: no extras means a new fax, then
     * "file_uri_string" means shared content, then "draftId" means a draft, and anything else
     * means forward mode. An intent with both a file uri and a draft id is therefore handled as
     * shared content.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreateView() called with: inflater = [" + layoutInflater + "], container = [" + viewGroup + "], savedInstanceState = [" + savedInstanceState + "]");

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, and the Send and Clear items would not appear.
        setHasOptionsMenu(true);
        View view = layoutInflater.inflate(R.layout.fax_composer, viewGroup, false);
        Intent i = getActivity().getIntent();
        Bundle extras = i.getExtras();

        // Normal fax, launched from main activity by user
        if (extras == null) {
            isEmailCoverPage = false;
            inForwardMode = false;
        }
        // Outside source created file and opened the app
        else if (i.hasExtra("file_uri_string")) {
            isEmailCoverPage = false;
            inForwardMode = false;

            // The uri is copied under "selected_file", and the same intent is handed to the
            // attachment builder to add the shared file.
            if (i.getStringExtra("file_uri_string") != null) {
                i.putExtra("selected_file", i.getStringExtra("file_uri_string"));
                getAttachmentBuilderFragment().attachmentSelected(i);
            }
            else {
                String webText = i.getStringExtra(Intent.EXTRA_TEXT);
                if (webText != null && (webText.contains("http:") || webText.contains("https:")
                        || webText.contains("www."))) {
                    Log.d(TAG, "Text received is a Web link: " + webText);
                    ToastHelper.toastAlert(R.string.toast_cannot_attach_web_link).show();
                }
            }

            // Removing the key and storing the intent back keeps the file from being attached
            // again when the view is recreated. On that pass the extras still exist but lack both
            // keys, so the forward branch runs, and getBoolean returns false for the missing keys,
            // leaving both flags false.
            i.removeExtra("file_uri_string");
            getActivity().setIntent(i);
        }
        // View Draft
        else if (i.hasExtra("draftId")) {
            isViewingDraft = true;
            draftId = extras.getInt("draftId");
            Log.d(TAG, "onCreateView: draftId: " + draftId);

            // Both child fragments get the same draft id.
            getFaxBuilderFragment().setDraftId(draftId);
            getAttachmentBuilderFragment().setDraftId(draftId);
        }
        // Forward mode, from either fax or email
        else {
            // A missing key yields false, so forwarding needs "forward_mode" set to true
            // explicitly.
            isEmailCoverPage = extras.getBoolean("useEmailCoverPage");
            inForwardMode = extras.getBoolean("forward_mode");
        }

        if (inForwardMode) {
            // "MessageIds" is a comma separated id string, and sendQueuedFax reads it again when
            // it picks the forward job.
            getAttachmentBuilderFragment().setForwardMessageIds(i.getStringExtra("MessageIds"));
        }

        int titleRsrc;
        // For example, forward mode with the email cover page shows the forward by email title,
        // forward mode without it shows forward by fax, and every other mode shows the send fax
        // title.
        if (inForwardMode) {
            titleRsrc = isEmailCoverPage ? R.string.title_forward_by_email : R.string.title_forward_by_fax;
        }
        else {
            titleRsrc = R.string.popup_send_fax;
        }

        getActivity().setTitle(this.getString(titleRsrc));
        // Index 1 holds the FaxComposerInstanceInformation built in
        // onRetainCustomNonConfigurationInstance. The dialog belongs to the destroyed activity, so
        // the same popup is built again, only when no background task was attached: the leave
        // screen popup lists its choices, the low resolution alert lists nothing.
        Object[] data = (Object[]) getActivity().getLastCustomNonConfigurationInstance();
        // attachBackgroundTask is the first operand, so it runs on every view creation, whether or
        // not any retained data exists. The length check makes sure slot 1 exists before it is
        // cast.
        if (!((FaxComposerActivity) getActivity()).attachBackgroundTask() && data != null && data.length > 1) {
            FaxComposerInstanceInformation information = (FaxComposerInstanceInformation) data[1];
            alertDialog = information.getAlertDialog();
            if (alertDialog instanceof AlertDialog && ((AlertDialog) alertDialog).getListView() != null) {
                userTryingToLeaveScreen();
            } else if (alertDialog != null) {
                showLowResImageAlertDialog(getActivity());
            }
        }

        // Read from the current intent, which in the shared file case has just been replaced
        // without its "file_uri_string" extra.
        forwardType = getActivity().getIntent().getStringExtra("forward_type");

        AppLog.d(TAG, "forwardType: " + forwardType);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts app indexing for the send fax screen. onStop ends it with identical arguments.
        GoogleApiClientHelper.startAppIndexApi(getActivity(), "http://schema.org/ViewAction",
                getString(R.string.app_index_send_fax_title), Uri.parse(getString(R.string.app_index_send_fax_uri)));
        // Registering here means send and forward results posted while the fragment is stopped are
        // not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        GoogleApiClientHelper.endAppIndexApi(getActivity(), "http://schema.org/ViewAction",
                getString(R.string.app_index_send_fax_title), Uri.parse(getString(R.string.app_index_send_fax_uri)));
        // Unregistered before super.onStop so that no subscriber runs on a stopping fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference so it stops holding a dialog built for this fragment's
        // activity.
        alertDialog = null;
        super.onDestroy();
    }

    /**
     * Shows a three item list popup, where index 0 is Save Draft, 1 is Delete Draft and 2 is
     * Cancel. Delete Draft only discards the cached outgoing fax and does not touch stored drafts.
     * Because the popup has a list view, onCreateView can recognise it and rebuild it after a
     * configuration change.
     */
    public void userTryingToLeaveScreen() {
        Log.d(TAG, "userTryingToLeaveScreen() called");
        String[] items = {"Save Draft", "Delete Draft", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(items, (dialog, item) -> {
                    if (item == 0) {
                        // saveDraftFax reads the outgoing fax cache, so it has to run before the
                        // cache is cleared on the next lines.
                        saveDraftFax();
                        getActivity().setResult(123);
                        CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
                        Main.openHomeScreen(getActivity());
                    } else if (item == 1) {
                        CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
                        getActivity().setResult(123);
                        Main.openHomeScreen(getActivity());
                    } else if (item == 2) {
                        // cancel() fires the cancel listener set below, which also clears the
                        // static field.
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
        // Back or outside-touch cancellation clears the field too, so a closed popup is not
        // retained or rebuilt.
        builder.setOnCancelListener(dialogInterface -> {
            alertDialog = null;
        });

        alertDialog = builder.create();
        // Avoids showing a dialog window for an activity that is already finishing. The field
        // stays set either way.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Used when leaving a draft. It writes the edits back to the existing draft before clearing
     * the cache, because updateDraftFax reads that cache.
     */
    public void userLeaveDraftScreen() {
        Log.d(TAG, "userLeaveDraftScreen() called");
        updateDraftFax();
        CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
        getActivity().setResult(123);
        getActivity().finish();
        Main.openHomeScreen(getActivity());
    }

    /**
     * Rewrites the stored draft under the field draftId, and does nothing in forward mode or when
     * the cache has nothing to fax. The attachments are replaced completely: all are deleted, then
     * each current page path is inserted in order, so pages removed in the editor disappear from
     * the draft.
     */
    private void updateDraftFax() {
        Log.d(TAG, "updateDraftFax() called");

        OutgoingFaxCacheObject cachedFax = CacheController.getOutgoingFaxCache();
        if (!inForwardMode && SendFaxHelper.hasDataToFax(cachedFax)) {
            // Each page plus one for an enabled cover page. For example, 3 pages with the cover
            // page on store 4.
            int numPages = (cachedFax.getFaxPageList().size() + (cachedFax.isCoverPageEnabled() ? 1 : 0));

            DraftEntity draft = new DraftEntity();
            draft.setDraftId(draftId);
            draft.setRecipientNumber(SendFaxHelper.getCleanRecipientNumber(getContext(),
                    cachedFax.getRecipientNumber()));
            // Strips the plus sign, so a cached country code "+44" is stored as "44".
            draft.setRecipientCountryCode(cachedFax.getCountryCode().replace("+", ""));
            draft.setFaxNum(Main.getEfaxNumber());
            draft.setFaxMode("FINE");
            draft.setIsCoverPageOn(cachedFax.isCoverPageEnabled());
            draft.setRecipientName(cachedFax.getRecipientName());
            draft.setRecipientCompany(cachedFax.getCompany());
            draft.setComments(cachedFax.getComments());
            draft.setSubject(cachedFax.getSubject());
            draft.setNumPages(numPages);

            Main.getDraftCacheController().updatetDraftFax(Main.getEfaxNumber(), draft);

            Main.getDraftCacheController().deleteDraftAttachments(Main.getEfaxNumber(), draftId);
            for (int x = 0; x < cachedFax.getFaxPageList().size(); x++) {
                Main.getDraftCacheController().insertDraftAttachment(Main.getEfaxNumber(), draftId,
                        ((FaxUploadPage) cachedFax.getFaxPageList().get(x)).getAttachmentPath());
            }
        }
    }

    /**
     * Inserts a new draft built from the cached outgoing fax, and only outside forward mode when
     * the cache has data to fax.
     */
    private void saveDraftFax() {
        Log.d(TAG, "saveDraftFax() called");

        OutgoingFaxCacheObject cachedFax = CacheController.getOutgoingFaxCache();
        Intent i = getActivity().getIntent();

        AppLog.d(TAG, "inForwardMode: " + inForwardMode);

        if (!inForwardMode) {
            AppLog.d(TAG, "hasDataToFax:" + SendFaxHelper.hasDataToFax(cachedFax));

            if (SendFaxHelper.hasDataToFax(cachedFax)) {
                int numPages = (cachedFax.getFaxPageList().size() + (cachedFax.isCoverPageEnabled() ? 1 : 0));

                DraftEntity draft = new DraftEntity();
                draft.setRecipientNumber(SendFaxHelper.getCleanRecipientNumber(getContext(),
                        cachedFax.getRecipientNumber()));
                draft.setRecipientCountryCode(cachedFax.getCountryCode().replace("+", ""));
                draft.setFaxNum(Main.getEfaxNumber());
                draft.setFaxMode("FINE");
                draft.setIsCoverPageOn(cachedFax.isCoverPageEnabled());
                draft.setRecipientName(cachedFax.getRecipientName());
                draft.setRecipientCompany(cachedFax.getCompany());
                draft.setComments(cachedFax.getComments());
                draft.setSubject(cachedFax.getSubject());
                draft.setNumPages(numPages);

                // The new id is kept in a local that shadows the field, so the fragment's draftId
                // does not change. It is narrowed to int to link each attachment.
                long draftId = Main.getDraftCacheController().insertDraftFax(draft);

                AppLog.d(TAG, "getFaxPageList size: " + cachedFax.getFaxPageList().size());

                for (int x = 0; x < cachedFax.getFaxPageList().size(); x++) {
                    Main.getDraftCacheController().insertDraftAttachment(Main.getEfaxNumber(),
                            (int) draftId, ((FaxUploadPage) cachedFax.getFaxPageList().get(x)).getAttachmentPath());
                }
            }
        }
    }

    /**
     * @return true if there is unsaved data that may be discarded when leaving the screen,
     *         false otherwise
     */
    public boolean userEnteredFaxData() {
        Log.d(TAG, "userEnteredFaxData() called");
        return getFaxBuilderFragment().userEnteredCoverPageData()
                || getAttachmentBuilderFragment().getFaxPageList().size() > 0
                || getAttachmentBuilderFragment().getTempFaxPageUploadedList().size() > 0;
    }

    /**
     * Static, so it can be called without a fragment. It stores the dialog in the shared field,
     * but the finishing check uses Main.currentActivity rather than the context that was passed
     * in.
     */
    public static void showLowResImageAlertDialog(Context context) {
        Log.d(TAG, "showLowResImageAlertDialog() called with: context = [" + context + "]");

        alertDialog = DialogHelper.getLowResImageAlertDialog(context);
        if (!Main.currentActivity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Finds the attachment builder through the current activity's support fragment manager, not
     * this fragment's child manager. It does nothing when the current activity is not a
     * FaxComposerActivity or the fragment is not found.
     */
    public static void notifyAdapterRefresh() {
        Log.d(TAG, "notifyAdapterRefresh() called");

        if (Main.currentActivity instanceof FaxComposerActivity) {
            AttachmentBuilder abf = (AttachmentBuilder) ((FaxComposerActivity) Main.currentActivity)
                    .getSupportFragmentManager().findFragmentById(R.id.attachment_builder_fragment);
            if (abf != null) {
                abf.notifyAdapterRefresh();
            }
        }
    }

    /*
     * Sets the static variable alertDialog to null.
     */
    public static void nullifyAlertDialog() {
        alertDialog = null;
    }

    public boolean isEmailCoverPage() {
        return isEmailCoverPage;
    }

    public boolean inForwardMode() {
        return inForwardMode;
    }

    /**
     * The checks run in order. A rejected recipient entry returns false with no toast from this
     * method, and forward or email cover mode then returns true. Otherwise the result depends on
     * the cover page state: INVALID toasts about the cover page, VALID passes, NEEDS_ATTACHMENT
     * passes only with a VALID attachment builder, and anything else toasts about attachments.
     */
    public boolean validateInputs() {
        Log.d(TAG, "validateInputs() called");

        FaxBuilder faxBuilder = getFaxBuilderFragment();
        AttachmentBuilder attachmentBuilder = getAttachmentBuilderFragment();
        InputValidityStates isBuilderValid = faxBuilder.isFragmentValid(true);
        // Computed on every call, though it is only consulted in the NEEDS_ATTACHMENT case.
        InputValidityStates isAttachmentBuilderValid = attachmentBuilder.isFragmentValid();

        if (isBuilderValid == InputValidityStates.INVALID_RECIPIENT_ENTRY) {
            return false;
        }

        if (inForwardMode || isEmailCoverPage) {
            //Can forward with or without attachments.
            return true;
        } else if (isBuilderValid == InputValidityStates.INVALID) {
            ToastHelper.toastAlert(R.string.toast_enter_cover_page_data_to_send_fax).show();
            return false;
        } else if (isBuilderValid == InputValidityStates.VALID) {
            //cover page is present, so attachment is optional.
            return true;
        } else if (isBuilderValid == InputValidityStates.NEEDS_ATTACHMENT &&
                   isAttachmentBuilderValid == InputValidityStates.VALID) {
            return true;
        } else {
            ToastHelper.toastAlert(R.string.toast_enter_attachment_data_to_send_fax).show();
            return false;
        }
    }

    public boolean isForwardErrorResponse(JSONObject response) {
        // optInt returns 0 for a missing or non-numeric key, so a response without "returnCode"
        // counts as an error. A returnCode of 1 or more counts as success.
        return (response == null || response.optInt("returnCode") < 1);
    }

    public Object[] onRetainCustomNonConfigurationInstance() {
        // The dialog is dismissed before the activity is torn down but is still retained in slot
        // 1, so onCreateView can build the same popup again.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Slot 0 holds the activity's own retained object, and slot 1 holds the popup that
        // onCreateView reads back.
        return new Object[]{getActivity().onRetainCustomNonConfigurationInstance(),
                new FaxComposerInstanceInformation(alertDialog)};
    }

    /**
     * Getter for Attachment Builder fragment from Fax Composer fragment.
     *
     * @return AttachmentBuilder reference
     */
    public AttachmentBuilder getAttachmentBuilderFragment() {
        // findFragmentById returns null when no fragment has this id, and most callers dereference
        // the result directly.
        return (AttachmentBuilder) getChildFragmentManager().findFragmentById(R.id.attachment_builder_fragment);
    }

    /**
     * @return the FaxBuilderFragment,
     */
    public FaxBuilder getFaxBuilderFragment() {
        return (FaxBuilder) getChildFragmentManager().findFragmentById(R.id.fax_builder_fragment);
    }

    /**
     * Chooses the job from the mode and the intent extras. In forward mode, non-empty overlay or
     * text lists take priority over the message ids. Otherwise it queues a SendFaxJob when the
     * cache has data, and if a draft is being viewed it deletes that draft and its attachments as
     * soon as the job is queued, before any result arrives.
     */
    private void sendQueuedFax() {
        Log.d(TAG, "sendQueuedFax() called");

        OutgoingFaxCacheObject cachedFax = CacheController.getOutgoingFaxCache();
        Intent emailToFax = getActivity().getIntent();

        String execIdCSV = emailToFax.getStringExtra("MessageIds");
        ArrayList<String> ovrlyList = emailToFax.getStringArrayListExtra("ovrlyList");
        ArrayList<String> txtList = emailToFax.getStringArrayListExtra("txtList");

        if (inForwardMode) {
            // Fills the %FAX_RECIPIENT% placeholder with the recipient string as it is for email,
            // and with the number formatted as a phone number for fax.
            FaxActionBarActivity.showProgressDialog(getString(R.string.api_forward_message).replace("%FAX_RECIPIENT%",
                    isEmailCoverPage ? cachedFax.getRecipientNumber() : StringUtils.formatPhoneNumber(cachedFax.getRecipientNumber())));

            if (isEmailCoverPage) {  // Forward by email
                /* Get the attachments that contain both txt and ovrly files if this Forward Email
                   originates from FaxViewerActivity. Open Messages IDs if this Forward Email
                   originates from FaxListActivity.
                 */
                if (((ovrlyList != null && !ovrlyList.isEmpty()) || (txtList != null && !txtList.isEmpty()))) {
                    Main.getJobManager().addJobInBackground(new ForwardByEmailFromViewerJob(cachedFax, ovrlyList,
                            txtList));
                } else {
                    // With no non-empty lists, the list job runs when message ids are present.
                    // Otherwise the viewer job is queued with whatever null or empty lists the
                    // intent held.
                    if (execIdCSV != null && !execIdCSV.isEmpty()) {
                        Main.getJobManager().addJobInBackground(new ForwardByEmailFromListJob(cachedFax, execIdCSV));
                    } else {
                        Main.getJobManager().addJobInBackground(new ForwardByEmailFromViewerJob(cachedFax, ovrlyList, txtList));
                    }
                }
            } else { // Forward by fax
                if ((ovrlyList != null && !ovrlyList.isEmpty()) || (txtList != null && !txtList.isEmpty())) {
                    // Viewer content is forwarded by list with an empty id string. Without lists,
                    // the message ids are sent and both lists are null.
                    Main.getJobManager().addJobInBackground(new ForwardByFaxJob(cachedFax, "", ovrlyList, txtList));
                } else {
                    Main.getJobManager().addJobInBackground(new ForwardByFaxJob(cachedFax, execIdCSV, null, null));
                }
            }
        } else {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Send Fax", "Send Fax - Send", null, 0L);

            if (SendFaxHelper.hasDataToFax(cachedFax)) {
                String faxNumber = cachedFax.getRecipientNumber();
                if (!isEmailCoverPage) {
                    faxNumber = StringUtils.formatPhoneNumber(faxNumber);
                }

                FaxActionBarActivity.showProgressDialog(getString(R.string.api_send_fax).replace("%FAX_RECIPIENT%", faxNumber));
                Main.getJobManager().addJobInBackground(new SendFaxJob(cachedFax));

                AppLog.d(TAG, "isViewingDraft: " + isViewingDraft());
                if (isViewingDraft()) {
                    Main.getDraftCacheController().deleteDraftMessage(Main.getEfaxNumber(), draftId);
                    Main.getDraftCacheController().deleteDraftAttachments(Main.getEfaxNumber(), draftId);
                }
            } else {
                // With no data to fax, the toast shown depends on whether the cover page is
                // enabled.
                ToastHelper.toastAlert(cachedFax.isCoverPageEnabled() ? R.string.toast_enter_cover_page_data_to_send_fax
                        : R.string.toast_enter_attachment_data_to_send_fax).show();
            }
        }
    }

    /*
     * Holds the alert dialog so the same popup can be built again after a configuration change.
     */
    class FaxComposerInstanceInformation {
        Dialog alertDialog;

        FaxComposerInstanceInformation(Dialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        public Dialog getAlertDialog() {
            return alertDialog;
        }
    }

    /**
     * EventBus sends each event type to its own subscriber, so this handles GenericMyAccountResult
     * only. A result of 0 or more counts as success. A negative result is mapped to a message by
     * endpoint and code, while a null event or null result shows the generic error.
     * Main.successfulApiRequest() is called in every branch, failures included.
     */
    @Subscribe
    public void onSendFaxEvent(GenericMyAccountResult result) {
        Log.d(TAG, "onSendFaxEvent() sendFaxSubscriber");
        if (result == null) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Send Fax", null, 0L);
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
            FaxActionBarActivity.closeProgressDialog();
        } else if (result.getResult() != null && result.getResult().intValue() > -1) {
            ToastHelper.toastAlert(R.string.toast_send_fax_success).show();
            // Sets the result before finishing, then removes the temporary image files and the
            // cached fax so the next composer starts empty.
            getActivity().setResult(153);
            SendFaxHelper.deleteTempFaxImageFiles();
            CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
            getActivity().finish();
            FaxActionBarActivity.openHomeScreen(getActivity());
        } else if (result.getResult() == null) {
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
            FaxActionBarActivity.closeProgressDialog();
        } else {
            ToastHelper.toastAlert(ApiResponseCodeMap.getResponseMessageKey(
                    "mobile/sendFaxImage?", result.getResult().intValue())).show();
            FaxActionBarActivity.closeProgressDialog();
        }

        Main.successfulApiRequest();
    }

    @Subscribe
    public void onForwardByEmailEvent(GenericVersionAndResultResponse response) {
        Log.d(TAG, "onForwardByEmailEvent() forwardByEmailFromFaxListSubscriber");
        if (response == null || response.getResult() == null || !response.getResult().contains("1:OK")) {
            FaxActionBarActivity.closeProgressDialog();
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
        } else {
            Main.successfulApiRequest();
            CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
            ToastHelper.toastAlert(R.string.toast_forward_message_success).show();
            getActivity().finish();
        }
    }

    @Subscribe
    public void onForwardByFaxAndEmailEvent(GenericMyAccountResponse response) {
        Log.d(TAG, "onForwardByFaxAndEmailEvent() forwardByEmailFromFaxViewerSubscriber");

        FaxActionBarActivity.closeProgressDialog();
        if (response == null || response.getApiResult() == null) {
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
        } else if (response.getApiResult().getReturnCode() != null &&
                response.getApiResult().getReturnCode().toString().equalsIgnoreCase("-9000")) {
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
        } else if (response.getApiResult().getReturnCode() != null &&
                response.getApiResult().getReturnCode().intValue() > 0) {

            Log.d(TAG, "!= null");

            Main.successfulApiRequest();
            getActivity().setResult(Activity.RESULT_OK);
            CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);

            int errorCode = response.getApiResult() != null
                    ? response.getApiResult().getReturnCode().intValue() : 0;

            ToastHelper.toastAlert(ApiResponseCodeMap.getResponseMessageKey(
                    "uiapi/myaccount/sendFax?", errorCode)).show();

            getActivity().finish();
        } else {
            Log.d(TAG, "else");
            ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem send = menu.findItem(R.id.Send);
        send.setVisible(true);

        MenuItem clear = menu.findItem(R.id.Send_Fax_Clear);
        clear.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected() called with: item = [" + item + "]");
        Log.d(TAG, "isViewingDraft: " + isViewingDraft);

        switch (item.getItemId()) {
            case R.id.Send:
                if (validateInputs()) {
                    sendQueuedFax();
                }
                return true;

            case R.id.Send_Fax_Clear:
                FaxBuilder faxBuilder = getFaxBuilderFragment();
                AttachmentBuilder attachmentBuilder = getAttachmentBuilderFragment();
                faxBuilder.clearFields();
                attachmentBuilder.clearFields();

                if (!isViewingDraft) {
                    getActivity().finish();
                    startActivity(getActivity().getIntent());
                    CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
