package com.j2.fax.activity;

import android.os.Bundle;

import com.j2.fax.R;

/**
 * Upgrade of the logged-in free account to the stored upgrade offer: BillingFragment without
 * EXTRA_EMAIL (see BillingFragment.isPaidSignup).
 */
public class UpgradeActivity extends BillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        putStoredOfferExtras();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_upgrade;
    }
}
