/*
 * Shows one of two plan-detail layouts, picked by a boolean intent extra: the paid layout or the
 * free one. The chosen mode sets the header, the title and the links that setupViews wires up. In
 * paid mode a link opens a web signup page inside WebViewContainer. In free mode a link opens the
 * in-app SignupFree form. Both screens are started for a result with the same request code, and no
 * result is handled here.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.view.ClickSpan;

/**
 * Simple view to show differences between free and plus versions
 * of efax. 
 *
 */
public class SignupPlanDetails extends FaxActivity implements View.OnClickListener{

	TextView signupPlusSignupDetails;
	TextView signupFreeSignupThroughApp;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_plan_details);

		boolean isPlusSignup = false;
		Bundle b = getIntent().getExtras();
		// Free mode is used when there are no extras or the key is absent, because getBoolean
		// returns false for a missing key.
		if( b != null && b.getBoolean("signupEfaxPlus")){
			isPlusSignup = true;
		}

		// Set header/additions for either premium or free signup
		if( isPlusSignup){
			((TextView)findViewById(R.id.signup_header)).setText(getResources().getString(R.string.signup_plus_header));
			// Only paid mode swaps the detail blocks; free mode relies on the layout's default
			// visibility.
			findViewById(R.id.signup_free_plan_details).setVisibility(View.GONE);
			findViewById(R.id.signup_plus_plan_details).setVisibility(View.VISIBLE);
			setTitleAndHomeIconEnabled(getString(R.string.title_efax_plus));
		}else {
			setTitleAndHomeIconEnabled(getString(R.string.title_efax_free));
		}

		setupViews(isPlusSignup);
	}

	public void setupViews(boolean isPlus){

		// Links for the plus version where it mentions the website or the phone number
		if( isPlus){
			signupPlusSignupDetails = (TextView)findViewById(R.id.signup_plus_ways_to_sign_up);

			String phoneNum = Main.getDefaultTsNumber();
			// The placeholder is replaced before Linkify runs, so the real number is what becomes
			// a phone link.
			signupPlusSignupDetails.setText(signupPlusSignupDetails.getText().toString().replace("%TELESALES_NUMBER%", phoneNum));

			Linkify.addLinks(signupPlusSignupDetails, Linkify.PHONE_NUMBERS);
			// Clicks on the part of the text matching the paid-signup URL string open the web
			// signup in paid mode rather than a browser.
			ClickSpan.clickify(signupPlusSignupDetails,
					getString(R.string.paid_signup_url),
					new ClickSpan.OnClickListener() {
				public void onClick() {
					startWebSignupIntent(true);
				}
			});									
		}
		
		// Signup link to sign up through the in-app free signup form
		else{
			signupFreeSignupThroughApp = (TextView) findViewById(R.id.signup_free_sign_up_through_app);

			ClickSpan.clickify(signupFreeSignupThroughApp,
					getResources().getString(R.string.signup_free_sign_up_through_app),
					new ClickSpan.OnClickListener() {
				public void onClick() {
					startInAppSignupFreeIntent();
				}
			});
		}
	}
	
	private void startInAppSignupFreeIntent() {

        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Receive");
        GoogleAnalyticsTrackingHelper.sendEvent(this, "Signup", "View Free Signup Form", null, 0);

		// track free signup form view
		Home.startBGTrackingAPICall("Free Signup Form", -1);

		// Request code 22 is also used by startWebSignupIntent.
		startActivityForResult(new Intent(this, SignupFree.class),22);		
	}

	
	// opens up the web signup page for the user to sign up
	private void startWebSignupIntent(boolean isPlusSignup){

		SharedPreferences sp = getSharedPreferences("signupPreferences", 0);
		// The vid query parameter uses the value saved as "market_install_vid" and falls back to
		// the default resource value when none is stored.
		String vid = getString(R.string.android_vid_qs_param) + sp.getString("market_install_vid", getString(R.string.android_vid));

		Intent webSignupIntent = new Intent(this, WebViewContainer.class);

		String signupUrl = getString(isPlusSignup?R.string.paid_signup_url:R.string.free_signup_url);		
		// The scheme is chosen by whether the URL contains one host name, then the vid and a
		// stored referrer are appended. For example, with no "ga_referrer" saved, the URL ends in
		// a bare "&".
		signupUrl = (signupUrl.contains("home.efax.com")?"http://":"https://") + signupUrl + vid + "&" + sp.getString("ga_referrer", "");
		webSignupIntent.putExtra("url", signupUrl);
		webSignupIntent.putExtra("pageTitle",getResources().getString(isPlusSignup?R.string.title_efax_plus_signup:R.string.title_efax_free_signup));

        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Paid Signup");

		startActivityForResult(webSignupIntent,22);
	}

	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		invalidateDefaultMenu(menu);
		return true;
	}


}
