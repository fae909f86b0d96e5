package com.j2.fax.activity;

import android.os.Bundle;

import com.j2.fax.R;

/**
 * The page of fax sending rates (linked from the upgrade offer), in the in-app browser.
 */
public class SendRatesActivity extends WebViewContainer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", getString(R.string.send_rates_url));
        getIntent().putExtra("pageTitle", getString(R.string.title_send_rates));
        super.onCreate(savedInstanceState);
    }
}
