package com.j2.fax.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.http.Url;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;

import java.net.URLDecoder;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Asks before deleting the messages in MessageIds for good, then deletes them on the server. On
 * success it returns result 164 with the request URL in "delete_fax_url"; its messageId (or, in
 * the sent folder, sendMessageId) parameter names the deleted messages.
 */
public class DeleteConfirmPopup extends Activity {
    private static final String TAG = "DeleteConfirmPopup";
    private static final int RESULT_DELETED = 164;

    private String messageIds;
    private boolean isSentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.currentActivity = this;
        setContentView(R.layout.popup_delete_confirm);
        messageIds = getIntent().getStringExtra("MessageIds");
        isSentFolder = getIntent().getBooleanExtra("isSentFolder", false);

        TextView message = findViewById(R.id.delete_confirm_message);
        message.setText(messageIds.contains(",") ? R.string.popup_confirm_delete_multi : R.string.popup_confirm_delete);

        Button yesButton = findViewById(R.id.delete_confirm_yes_button);
        Button noButton = findViewById(R.id.delete_confirm_no_button);
        yesButton.setOnClickListener(v -> deleteMessages());
        noButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void deleteMessages() {
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_delete_messages));
        // Sent messages are addressed through the send mailbox, all others through the fax number.
        (isSentFolder
                ? Main.getMyAccountInterface().deleteSendMessage(Url.urlEncode(Main.getSendMailboxName()), messageIds)
                : Main.getMyAccountInterface().deleteMessage(Url.urlEncode(Main.getEfaxNumber()), messageIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GenericVersionAndResultResponse>>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        FaxActionBarActivity.closeProgressDialog();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onNext(Response<GenericVersionAndResultResponse> response) {
                        onDeleteResponse(response);
                    }
                });
    }

    /**
     * Only the result "1" counts as a successful delete.
     */
    private void onDeleteResponse(Response<GenericVersionAndResultResponse> response) {
        if (response.body() != null && "1".equals(response.body().getResult())) {
            Intent data = new Intent();
            // Decoded, so the caller can split the id parameter on plain commas.
            data.putExtra("delete_fax_url", URLDecoder.decode(response.raw().request().url().toString()));
            setResult(RESULT_DELETED, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
