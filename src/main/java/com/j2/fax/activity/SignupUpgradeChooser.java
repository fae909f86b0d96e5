package com.j2.fax.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.StringUtils;

public class SignupUpgradeChooser extends FaxActivity implements View.OnClickListener{

	/**
	 * This is static so that the static removeAlertDialog can reach it. All instances of this
	 * activity share one dialog reference.
	 */
	private static AlertDialog alertDialog;

	private TextView keepNumberText;
	private Button keepNumberButton;
	private Button newNumberButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signup_upgrade_chooser);
		
		keepNumberButton = (Button) findViewById(R.id.signup_upgrade_keep_number_button);
		keepNumberText = (TextView) findViewById(R.id.signup_upgrade_keep_number_text);
		newNumberButton = (Button) findViewById(R.id.signup_upgrade_new_number_button);
		
		// The last login user is shown as a formatted number. It is an empty string when no login
		// has been saved.
		String lastLoginNumber = StringUtils.formatPhoneNumber(Login.getLoginPreferences(this).getString("user", ""));
		keepNumberText.setText(keepNumberText.getText().toString().replace("%EXISTING_NUMBER%", lastLoginNumber));
		
		keepNumberButton.setOnClickListener(this);
		newNumberButton.setOnClickListener(this);

		// Index 1 holds the dialog info saved by onRetainCustomNonConfigurationInstance; index 0
		// is the superclass's retained object.
		Object[] objs = (Object[])getLastCustomNonConfigurationInstance();

		if (objs != null && objs.length > 1){
			SignupUpgradeChooserInstanceInformation instanceInfo = (SignupUpgradeChooserInstanceInformation) objs[1];
			alertDialog = instanceInfo.getAlertDialog();

			if( alertDialog != null){
				// The dialog that was open before the configuration change is built again for this
				// activity and shown. The message view only exists once the dialog is shown, so the
				// auto-link mask is set after show and the text set again to create the links. A
				// mask of -1 turns on every link type.
				showCallCSPopup();
				TextView messageView = (TextView)alertDialog.findViewById(android.R.id.message);
				messageView.setAutoLinkMask(-1);
				messageView.setText(messageView.getText());
			}		
		}
		setTitleAndHomeIconEnabled(getString(R.string.title_signup));

	}

	public void onClick(View v) {

		if(v == keepNumberButton){
            GoogleAnalyticsTrackingHelper.sendEvent(this, "Signup", "Keep Current Number", null, 0);

			//track user keeping his/her current number
			Home.startBGTrackingAPICall("Signup Upgrade", 27);

			showCallCSPopup();
		}else if (v == newNumberButton){

			GoogleAnalyticsTrackingHelper.sendEvent(this,"Signup", "Get New Number", null, 0);

			//track user getting a new number
			Home.startBGTrackingAPICall("Signup Upgrade", 28);

			SharedPreferences sp = getSharedPreferences("signupPreferences", 0);

			// This builds the URL the same way as SignupPlanDetails.startWebSignupIntent, so a
			// change to one should be made in the other too.
			String vid = getString(R.string.android_vid_qs_param) + sp.getString("market_install_vid", getString(R.string.android_vid));

			Intent webSignupIntent = new Intent(this, WebViewContainer.class);
			String signupUrl = getString(R.string.paid_signup_url);		
			signupUrl = (signupUrl.contains("home.efax.com")?"http://":"https://") + signupUrl + vid + "&" + sp.getString("ga_referrer", ""); 			    						
			webSignupIntent.putExtra("url", signupUrl);
			webSignupIntent.putExtra("pageTitle",getResources().getString(R.string.title_efax_plus_signup));

            GoogleAnalyticsTrackingHelper.trackScreenView(this, "Signup Chooser");

			startActivityForResult(webSignupIntent,22);
		}
	}

    public void showCallCSPopup() {

		SpannableString popupString = new SpannableString(
				getString(R.string.popup_call_customer_service).replace("%CS_NUMBER%", Main.getDefaultCsNumber()));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Devices without telephony get only a close button, because no call can be placed from
		// them.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ){
			builder.setMessage(popupString)
					.setIcon(0)
					// Since its such a small icon, might as well not have one
					.setTitle(getString(R.string.popup_call_customer_service_title))
					.setPositiveButton(getString(R.string.signup_upgrade_call_button_text), callCSPopupListener)
					.setNegativeButton(getString(R.string.cancel), callCSPopupListener)
					.setOnCancelListener(popupCancelListener);
		}
		else {
			builder.setMessage(popupString)
					.setIcon(0)
					// Since its such a small icon, might as well not have one
					.setTitle(getString(R.string.popup_call_customer_service_title))
					.setNeutralButton(R.string.dialog_close, callCSPopupListener)
					.setOnCancelListener(popupCancelListener);
		}
		
		alertDialog = builder.create();
		// The dialog is not shown while the activity is finishing, because its window is going
		// away.
		if (!isFinishing())
		alertDialog.show();
	}
    
	final DialogInterface.OnClickListener callCSPopupListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button places a call. The negative and neutral buttons just close
			// the dialog.
			switch (which){

			case DialogInterface.BUTTON_POSITIVE:
				//call the user's customer service

                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup", "Keep Number And Call CS", null, 0);

				//track user keeping his/her current number and calling customer service
				Home.startBGTrackingAPICall("Signup Upgrade", 29);

				removeAlertDialog(true);

				String uri = "tel:"+Main.getDefaultCsNumber();
				// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);

				break;
			default:
				removeAlertDialog(true);
			}

		}
	};

	/**
	 * Pass false to dismiss the dialog but keep the reference for the next instance. Nothing
	 * happens unless the dialog is showing, so a hidden dialog keeps its reference even when
	 * nullify is true. An IllegalArgumentException from dismiss is swallowed.
	 */
	public static void removeAlertDialog(boolean nullify){
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			if (nullify) {
				alertDialog = null;
			}
		}
	}
	
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult) {
	}

	@Override
	public Object[] onRetainCustomNonConfigurationInstance() {
		// The dialog is dismissed but not nulled, so onCreate knows to build a new one.
		removeAlertDialog(false);
		return new Object[]{
				super.onRetainCustomNonConfigurationInstance(),
				new SignupUpgradeChooserInstanceInformation(alertDialog)
		};
	}

	// stores all of the information we need to restore the views after we re-orient
	class SignupUpgradeChooserInstanceInformation{

		AlertDialog alertDialog;

		public SignupUpgradeChooserInstanceInformation(AlertDialog dialog){
			alertDialog = dialog;
		}
		public AlertDialog getAlertDialog() {
			return alertDialog;
		}
	}

	final DialogInterface.OnCancelListener popupCancelListener = new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface dialog){
			SignupUpgradeChooser.removeAlertDialog(true);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		invalidateDefaultMenu(menu);
		return true;
	}
	
	
}
