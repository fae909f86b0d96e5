package com.j2.fax.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.dialog.DialogListeners;
import com.j2.fax.fragment.SignupFreeFragment;
import com.j2.fax.helper.ToastHelper;

/**
 * First step of the signup for a new paid account: the e-mail the account is made with. Next
 * stores it for the paid signup ("upgradePreferences" PAID_EMAIL), with the paid number the startup
 * prefetch reserved and the fetched paid offer, and DialogListeners.startBillingListener opens the
 * billing form with them (BillingFragment with EXTRA_EMAIL). A signup that went through ends this
 * step too, handing the billing form's result to the caller.
 */
public class SignupPaidActivity extends FaxActionBarActivity implements View.OnClickListener {

    private EditText emailEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_paid);
        setTitle(R.string.title_signup_paid);
        emailEntry = findViewById(R.id.et_email_address);
        String email = getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE).getString("PAID_EMAIL", "");
        emailEntry.setText(email.isEmpty() && Main.accountContactEmail != null ? Main.accountContactEmail : email);
        findViewById(R.id.button_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = emailEntry.getText().toString().trim();
        if (!SignupFreeFragment.emailRegexp.matcher(email).matches()) {
            ToastHelper.toastAlert(R.string.email_invalid).show();
            return;
        }
        SharedPreferences upgradePrefs = getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE);
        SharedPreferences signupPrefs = getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        upgradePrefs.edit().putString("PAID_EMAIL", email)
                .putString("UPGRADE_RESERVED_DID", signupPrefs.getString("reservedPaidDid", ""))
                .putString("UPGRADE_OFFER_CODE", upgradePrefs.getString("UPGRADE_OFFER_CODE", BillingActivity.getFetchedPaidOfferCode(this)))
                .apply();
        DialogListeners.startBillingListener.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Main.isFromSignup) {
            setResult(resultCode, data);
            finish();
        }
    }
}
