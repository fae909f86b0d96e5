/*
 * Shows a dialog-style screen where the user types a tag and saves it to the server for the
 * message whose IDs arrive in the "MessageIds" intent extra. Submit, the Enter key and the
 * keyboard's Go action all lead to saveTag(), which drops blank input and tags already cached for
 * that message before sending the request. The request runs on the io scheduler, and its outcome
 * comes back on the main thread. The activity result tells the caller what happened: 1 on success,
 * -2 with an "error" extra on failure, and 0 on cancel.
 */
package com.j2.fax.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxActivity;
import com.j2.fax.fragment.ViewFaxesFragment;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.struct.ApiCallInfo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows a Dialog box that lets the user tag a fax.
 */
public class TagPopup extends FaxActivity {

    private static final String TAG = "TagPopup";

    /**
     * The success path reads this field again when the response arrives, so the lowercased
     * "NewTag" extra holds whatever text is in the field at that moment.
     */
    private EditText tagEntryField;
    private Button submitButton;
    private Button cancelButton;

    /**
     * The order matters: the layout must be set before initFields() looks up views, and
     * initListeners() uses the buttons that initFields() assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_dialog);

        initFields();
        initListeners();
        attachBackgroundTask();
    }

    /**
     * Initializes the fields and assigns key listeners to them.
     */
    private void initFields() {
        tagEntryField = findViewById(R.id.tag_input);
        submitButton = findViewById(R.id.tag_submit_button);
        cancelButton = findViewById(R.id.tag_cancel_button);

        // The hardware Enter key and the soft keyboard's Go action both end in saveTag(), so the
        // user does not have to reach the button.
        tagEntryField.setOnKeyListener(enterListener);
        tagEntryField.setOnEditorActionListener(virtualEnterListener);
    }

    /**
     * Initializes the listeners for the submit and cancel buttons.
     */
    private void initListeners() {
        submitButton.setOnClickListener(v -> saveTag());
        cancelButton.setOnClickListener(v -> {
            // A result of 0 tells the calling screen that nothing was tagged.
            setResult(0);
            // close the TagPopup Dialog.
            finish();
        });
    }

    /**
     * Does post processing after a api request, which includes closing the dialog.
     */
    @Override
    public void apiRequestPostProcessing(ApiCallInfo info) {

        // When the URL or the JSON response is null, nothing happens and the dialog stays open;
        // otherwise the logout check runs first, and a result is set and the dialog closed only
        // when no logout is needed.
        JSONObject json = info.getJsonResponse();
        if (info.getUrl() != null && json != null) {
            if(Main.isLogoutNecessary(json)) {
                logout(Main.currentActivity);
            }else {
                // make this activity's result be the value representing a successful tag creation.
                if (!Main.getHttpConnection().isEfaxErrorResponse(json)) {
                    setResult(1);
                } else {
                    // The parsed server message goes back to the caller in the "error" extra with
                    // result -2.
                    String msg = HttpConnection.parseErrorMessage(info.getJsonResponse());
                    setResult(-2, new Intent().putExtra("error", msg));
                }
                // close the TagPopup Dialog.
                finish();
            }
        }
    }

    /**
     *
     * Saves the entered tag to the server.
     */
    private Subscription saveTag() {
        // This is the entry point for the button and both key listeners; it returns null whenever
        // no request is sent.
        Log.d(TAG, "saveTag() called");
        String newTag = tagEntryField.getText().toString();
        Log.d(TAG, "newTag: " + newTag);
        // Blank or whitespace-only input is ignored without feedback, and the dialog stays open.
        if(newTag.trim().equals("")){
            return null;
        }
        // The cached tags arrive as one comma-separated string: for example, "work,urgent" splits
        // into "work" and "urgent", so entering "urgent" shows the snackbar and sends nothing; the
        // comparison is exact and case-sensitive.
        String tagsString = Main.getDbCacheController().getMessageTag(Main.getEfaxNumber(),getIntent().getStringExtra("MessageIds"));
        String[] tag = tagsString.split(",");
        for (int i = 0; i < tag.length; i++) {
            if(newTag.equals(tag[i])){
                SnackbarHelper.snackbarAlert(getString(R.string.toast_tag_fax_tag_exists)).show();
                return null;
            }
        }
        // In the Sent folder the sending mailbox name identifies the account, and elsewhere the
        // fax number does; the same flag picks the sent or inbox endpoint below.
        String did = ViewFaxesFragment.isCurrentFolderSentFolder() ? Main.getSendMailboxName() : Main.getEfaxNumber();
        return saveTag(did, getIntent().getStringExtra("MessageIds"), newTag, ViewFaxesFragment.isCurrentFolderSentFolder());
    }

    private Subscription saveTag(String did, String messageId, String tag, boolean isSentFolder){

        Log.d(TAG, "saveTag() called with: did = [" + did + "], messageId = [" + messageId + "], tag = [" + tag + "], isSentFolder = [" + isSentFolder + "]");

        // The progress dialog shown here is closed in onCompleted after a normal response.
        showProgressDialog(getString(R.string.api_tag_messages));

        // The tag is sent as a raw text/plain body rather than wrapped in JSON.
        RequestBody body  = RequestBody.create(MediaType.parse("text/plain"), tag);

        Observable<GenericVersionAndResultResponse> myAccountServiceObservable = !isSentFolder ?
                Main.getMyAccountInterface().saveTagFromInbox(did,messageId,body, ViewFaxesFragment.getCurrentFolderName())
                : Main.getMyAccountInterface().saveTagFromSent(did,messageId,body, ViewFaxesFragment.getCurrentFolderName());
        // The call runs on the io scheduler, and its callbacks are delivered on the main thread
        // because they set the result and finish this activity.
        Subscription subscription =  myAccountServiceObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericVersionAndResultResponse>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        handMyAccountErrors(e);
                    }

                    @Override
                    public void onNext(GenericVersionAndResultResponse genericVersionAndResultResponse) {

                        handleGenericVersionAndResultResponse(genericVersionAndResultResponse);
                    }
                });

        return subscription;

    }

    public void handMyAccountErrors(Throwable e) {
        // Only HttpException is examined; the caller has already closed the progress dialog and
        // shown a toast. A parsed message closes the dialog with result -2, as an error result does.
        // A body that can't be read or parsed is only printed.
        if (e instanceof HttpException) {

            HttpException ex = (HttpException) e;
            try {

                // The error body is parsed as JSON and its "message" string becomes the "error"
                // extra; for example, {"message":"Tag too long"} closes the dialog with result -2
                // and that text.
                String errorString = ex.response().errorBody().string();
                JSONObject jObjError = new JSONObject(errorString);
                String errorMessage = (String) jObjError.get("message");
                setResult(-2, new Intent().putExtra("error", errorMessage));
                finish();

            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void handleGenericVersionAndResultResponse(GenericVersionAndResultResponse genericVersionAndResultResponse) {

        // The result string is parsed as an integer, and "1" means the tag was saved. Any other
        // value with an error object returns -2 with that error's message. Any non-empty result
        // closes the dialog, while a null or empty result only shows a toast and leaves the dialog
        // open.
        String result = genericVersionAndResultResponse.getResult();
        if (result != null && !result.isEmpty()) {
            int results = Integer.valueOf(genericVersionAndResultResponse.getResult());
            if (results == 1) {
                String newTag = tagEntryField.getText().toString().toLowerCase();
                Intent ret = new Intent();
                ret.putExtra("NewTag", newTag);
                setResult(1, ret);
                finish();
            } else if (genericVersionAndResultResponse.getError() != null) {
                closeProgressDialog();
                setResult(-2, new Intent().putExtra("error", genericVersionAndResultResponse.getError().getErrorMessage()));
            }
            finish();
        } else {
            ToastHelper.toastAlert(R.string.toast_servererror).show();
        }
    }


    /**
     * Saves tag, if the keyboard's go action is pressed.
     */
    private TextView.OnEditorActionListener virtualEnterListener = (v, keyCode, event) -> {
        // listening for the go action
        if (keyCode == EditorInfo.IME_ACTION_GO) {
            // Handling Go consumes the action; other editor actions return false and go on to
            // default handling.
            saveTag();
            return true;
        }
        return false;
    };

    /**
     * Saves tag, if enter key is pressed.
     */
    private View.OnKeyListener enterListener = (v, keyCode, event) -> {
        // listening for enter key
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only the key-down saves, so one press sends one request.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                saveTag();
            }
            // Both the down and up events of Enter are consumed, so neither reaches other handlers
            // of the field.
            return true;
        }
        return false;
    };

}
