package com.j2.fax.activity;

import android.content.Context;
import android.os.Bundle;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.fragment.BillingFragment;

/**
 * Signup for a new paid account: BillingFragment with EXTRA_EMAIL. The email is the one stored
 * for the paid signup ("upgradePreferences" PAID_EMAIL), else the contact email entered before.
 */
public class SignupPaidActivity extends BillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        putStoredOfferExtras();
        if (!getIntent().hasExtra(BillingFragment.EXTRA_EMAIL)) {
            String email = getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE).getString("PAID_EMAIL", "");
            if (email.isEmpty() && Main.accountContactEmail != null) {
                email = Main.accountContactEmail;
            }
            getIntent().putExtra(BillingFragment.EXTRA_EMAIL, email);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_signup_paid;
    }
}
