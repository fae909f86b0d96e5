/*
 * Offers two signup paths and routes each tap to one of them. The free row records analytics and a
 * background tracking call, then opens the free signup form. The paid row builds a web signup
 * address from string resources and values kept in the "signupPreferences" preferences, and opens
 * it in the in-app web view. Both targets are started for a result with the same request code.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TableRow;

import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.struct.ApiCallInfo;

public class SignupChooser extends FaxActivity implements View.OnClickListener {

	private TableRow signupFreeButton;
	private TableRow signupPlusButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_chooser);

		signupFreeButton = (TableRow) findViewById(R.id.signup_choose_free_signup_button);
		signupPlusButton = (TableRow) findViewById(R.id.signup_choose_plus_signup_button);
		
		signupFreeButton.setOnClickListener(this);
		signupPlusButton.setOnClickListener(this);

		setTitleAndHomeIconEnabled(getString(R.string.title_signup));
	}

	/**
	 * Nothing is done with API results on this screen.
	 */
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
		// Do nothing
	}
	
	@Override
	public void onClick(View v) {

		// Views are compared by identity against the two stored rows, so a tap on any other view
		// falls through and does nothing.
		if (v == signupFreeButton) {
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Receive");
			GoogleAnalyticsTrackingHelper.sendEvent(this, "Signup", "View Free Signup Form", null, 0);
			Home.startBGTrackingAPICall("Free Signup Form", -1);
			startActivityForResult(new Intent(this, SignupFree.class), 22);
		} else if (v == signupPlusButton) {
			startWebSignupIntent();
		}
	}
	
	private void startWebSignupIntent() {
		// The install id is read from preferences and falls back to the bundled default string
		// when nothing was stored. It is then prefixed with the query-parameter resource, for
		// example parameter "P" and stored id "V" give "PV".
		SharedPreferences sharedPreferences = getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE);
		String vid = getString(R.string.android_vid_qs_param) + sharedPreferences.getString("market_install_vid", getString(R.string.android_vid) );
		
		Intent webSignupIntent = new Intent(this, WebViewContainer.class);
		String signupUrl = getString(R.string.paid_signup_url);
		// The scheme is chosen from the resource's own content: plain http when it contains the
		// one host checked here, https otherwise.
		signupUrl = (signupUrl.contains("home.efax.com") ? "http://" : "https://") + signupUrl;
		signupUrl += vid + "&" + sharedPreferences.getString("ga_referrer","");
		
		webSignupIntent.putExtra("url", signupUrl);
		webSignupIntent.putExtra("pageTitle", getResources().getString(R.string.title_efax_plus_signup));
		
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Paid Signup");
		
		startActivityForResult(webSignupIntent, 22);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		invalidateDefaultMenu(menu);
		return true;
	}
}
