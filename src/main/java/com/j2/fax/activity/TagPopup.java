/*
 * Lets the user enter a tag and apply it to the messages whose IDs arrive in the "MessageIds"
 * intent extra. The tag can be sent with the submit button, the hardware Enter key or the
 * keyboard's Go action, and each of these calls startApiCall(). When the API call finishes,
 * apiRequestPostProcessing turns the response into a result code and closes the screen. Cancel
 * returns RESULT_CANCELED without any request.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TagPopup extends FaxActivity {

    private EditText tagEntryField;

    private Button submitButton;
    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_dialog);

        initFields();
        initListeners();

        attachBackgroundTask();

        hideActionBar();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void initFields() {
        tagEntryField = (EditText) findViewById(R.id.tag_input);
        submitButton = (Button) findViewById(R.id.tag_submit_button);
        cancelButton = (Button) findViewById(R.id.tag_cancel_button);

        tagEntryField.setOnKeyListener( enterListener );
        tagEntryField.setOnEditorActionListener( virtualEnterListener );
    }

    TextView.OnEditorActionListener virtualEnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if( actionId == EditorInfo.IME_ACTION_GO){
                // Start the API call
                startApiCall();
                return true;
            }
            // Other editor actions are not consumed, so their default handling still runs.
            return false;
        }
    };

    View.OnKeyListener enterListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Enter is consumed on both key down and key up, but only key down sends the request,
            // so one press makes one call.
            if( keyCode == KeyEvent.KEYCODE_ENTER){
                // Start the API call
                if( event.getAction() == KeyEvent.ACTION_DOWN){
                    startApiCall();
                }
                return true;
            }
            return false;
        }
    };

    private void initListeners() {
        submitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start the API call
                startApiCall();
            }
        });

        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    public void startApiCall() {
        Intent i = getIntent();
        // The tag text goes into the URL and is also sent as the "tag" POST parameter.
        String url = Url.getTagFaxesUrl(i.getStringExtra("MessageIds"), tagEntryField.getText().toString());

        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add( new BasicNameValuePair("tag", tagEntryField.getText().toString()));

        startApiCall(url, getString(R.string.api_tag_messages), 12, postParams);
    }

    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {

        // A missing JSON body gives result -1, a non-error response gives 1, and an error response
        // gives -2 with its parsed message in the "error" extra.
        JSONObject apiResponse = apiCallInfo.getJsonResponse();
        if (apiResponse == null) {
            setResult(-1);
        } else if (!Main.getHttpConnection().isEfaxErrorResponse(apiResponse)) {
            setResult(1);
        } else {
            String errorMessage = HttpConnection.parseErrorMessage(apiCallInfo.getJsonResponse());
            setResult(-2, new Intent().putExtra("error", errorMessage));
        }

        // The screen closes in every case, so the caller must read the outcome from the result
        // code.
        finish();
    }
}
