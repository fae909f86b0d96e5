/*
 * Shows a signup screen that collects an email address and a customer-agreement checkbox, then
 * submits a free-send signup request. onCreate builds the views, then pre-fills the email field.
 * The send button is meant to be enabled only when validateInputs passes, meaning a valid email
 * and a checked box. The checkbox listener and the state restore both re-apply that rule. On send,
 * the code sets static flags on Main, posts the signup call, returns result 56, closes the screen
 * and shows a welcome dialog.
 */
package com.j2.fax.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.view.ClickSpan;

import org.json.JSONObject;

public class FreeSendEmail extends ChangeEmail {
    private static final String           LOG_TAG = FreeSendEmail.class.getSimpleName();
    private Button                        btnSend;
    private CheckBox                      checkBox;
    private TextView                      customerAgreementLabel;
    private TextView                      emailEntryTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenName(29);
        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Send Email");
        setContentView(R.layout.send_email);
        setTitleAndHomeIconEnabled(getString(R.string.title_efax_free_send_signup));
        initViews();
        initEmailEntry();
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////
    // INITIALIZE VIEWS
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void initViews() {
        emailEntryTitle = ((TextView) findViewById(R.id.tv_editEmail_title));
        emailEntryTitle.setText(R.string.signup_free_send_email_label);
        btnSend = ((Button) findViewById(R.id.btn_freeSendEmail_send));
        btnSend.setOnClickListener(this);
        customerAgreementLabel = ((TextView) findViewById(R.id.tv_customer_agreement_text));
        // The same label gets two separate clickable phrases, one opening the customer agreement
        // and one opening the privacy policy.
        ClickSpan.clickify(customerAgreementLabel, getResources().getString(R.string.signup_free_receive_customer_agreement_clickable_text), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                showCustomerAgreement();
            }
        });
        ClickSpan.clickify(customerAgreementLabel, getResources().getString(R.string.signup_free_receive_privacy_policy_clickable_text), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                showPrivacyPolicy();
            }
        });
        checkBox = ((CheckBox) findViewById(R.id.cb_customer_agreement));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box does not by itself enable sending: the email must also pass, so
                // a checked box with a bad address still leaves the button disabled.
                if (isChecked) {
                    btnSend.setEnabled(validateInputs());
                } else {
                    btnSend.setEnabled(false);
                }
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // INITIALIZE EMAIL ENTRY
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void initEmailEntry() {
        emailEntry = (EditText) findViewById(R.id.et_editEmail_address);
        // The device email is only a fallback; a non-null, non-empty Main.accountContactEmail,
        // such as one saved by an earlier send, replaces it on the next line.
        emailEntry.setText(Main.getDeviceEmail());
        if (Main.accountContactEmail != null && Main.accountContactEmail.length() > 0) {
            emailEntry.setText(Main.accountContactEmail);
        }
        initTextEntry(emailEntry, btnSend);
        emailEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GoogleAnalyticsTrackingHelper.sendEvent(v.getContext(), "Send First Fax", "Send First Fax - Email Receipts", null, 0L);
                }
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ONCLICK
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Identity comparison against the stored button; super.onClick still runs afterwards for
        // every click, including this one.
        if (v == btnSend) {
            GoogleAnalyticsTrackingHelper.sendEvent(v.getContext(), "Send First Fax", "Send First Fax - Send", null, 0L);
            handleSendAttempt();
        }

        super.onClick(v);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        invalidateDefaultMenu(menu);
        return true;
    }

    @Override
    public boolean validateInputs() {
        // && binds tighter than ?:, so this reads (valid email && checked) ? true : false, which
        // is the same as the plain conjunction: a valid address with the box unchecked gives
        // false.
        return validateEmailInput(emailEntry.getText()) && checkBox.isChecked() ? true : false;
    }

    private void handleSendAttempt() {
        // Inputs are checked again at click time, so a click only submits when both conditions
        // hold at that moment.
        if (validateInputs()) {
            sendFax();
        }
    }

    private void sendFax() {
        sendFaxAttachmentTypeGAEvent();

        // These are static fields on Main, so they outlive this activity, which finishes below.
        // The typed email becomes accountContactEmail, which initEmailEntry prefers the next time
        // the screen opens.
        Main.isProvisioning = true;
        Main.isFreeSendSignupFaxQueued = true;
        Main.isFreeSendSignupFromApp = true;
        Main.accountContactEmail = emailEntry.getText().toString();
        
        SharedPreferences sp = getSharedPreferences("signupPreferences", MODE_PRIVATE);
        // Uses the vid stored under market_install_vid when present, otherwise the bundled
        // android_vid string.
        String vid = sp.getString("market_install_vid", getString(R.string.android_vid));

        JSONObject jsonParams = Url.buildSubmitFreeSendSignupParams(emailEntry.getText().toString(), vid);
        startApiCall(Url.getSubmitFreeSignupUrl(), "", 17, jsonParams);
        startPushTimeoutTimer();
        setResult(56);
        // The result is set before finish so the caller receives 56. The dialog goes to
        // Main.currentActivity rather than to this closing activity.
        finish();
        
        StatusDialogHelper.showWelcomeDialog(Main.currentActivity, true);

    }
    
    // Sends at most one analytics event per attachment type found in the outgoing fax
    private void sendFaxAttachmentTypeGAEvent(){
        boolean cameraAttachmentEventSent = false;
        boolean fileAttachmentEventSent = false;
        
        // Example: pages [camera, camera, file] send "Image Attached" on page one and
        // "File/Document Attached" on page three, then the loop breaks.
        for(FaxUploadPage page : CacheController.getOutgoingFaxCache().getFaxPageList()){
            if(!cameraAttachmentEventSent && page.isCameraAttachment()){
                GoogleAnalyticsTrackingHelper.sendEvent(this, "Attachments", "Image Attached", null, 0L);
                cameraAttachmentEventSent = true;
            }
            
            if(!fileAttachmentEventSent && page.isFileAttachment()){
                GoogleAnalyticsTrackingHelper.sendEvent(this, "Attachments", "File/Document Attached", null, 0L);
                fileAttachmentEventSent = true;
            }
            
            if(cameraAttachmentEventSent && fileAttachmentEventSent){
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onRestoreInstanceState.
        savedInstanceState.putBoolean("isBoxChecked", checkBox.isChecked());
        savedInstanceState.putString("emailEntry", emailEntry.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        checkBox.setChecked(savedInstanceState.getBoolean("isBoxChecked"));
        emailEntry.setText(savedInstanceState.getString("emailEntry"));
        // Re-evaluated only after both the checkbox and the email are restored, so the button
        // reflects the restored pair.
        btnSend.setEnabled(validateInputs());
    }
}
