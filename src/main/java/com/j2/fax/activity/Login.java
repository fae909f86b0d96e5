/*
 * Login screen that takes a phone number and password, checks them with the login API and then
 * loads account details before opening the home screen. A successful login response triggers the
 * account-info request. Its reply is parsed into Main's static fields, and handleApiResponseCode
 * then saves or forgets the credentials and moves on to ViewFaxes or FaxComposer. Static helpers
 * share one lazily created "loginPreferences" store, cached in a static field, that holds the
 * remembered credentials, the autologin and remember flags and several one-time popup flags. A
 * logout elsewhere calls calledLogout(), which clears stored secrets and sets a flag that onCreate
 * and onResume act on and then reset.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.ApiResponseCodeMap;
import com.j2.fax.util.RateApp;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields are static so that the static helpers, which other screens call without an instance,
 * and later instances of this screen see the same values; the two input fields are reassigned on
 * every onCreate.
 */
public class Login extends FaxActivity implements View.OnClickListener {
	public static final String LOG_TAG="Login";
	
	/**
	 * The free-signup activation prompt while it is showing, otherwise null; dialogClickListener
	 * clears it, and onRetainCustomNonConfigurationInstance hands it on across a configuration
	 * change.
	 */
	private static AlertDialog alertDialog;
	
	/**
	 * Cached handle to the "loginPreferences" store; getLoginPreferences fills it on first use and
	 * several methods reassign it.
	 */
	public static SharedPreferences loginPreferences;
	/**
	 * Set by calledLogout(); onCreate and onResume read it to blank the password and turn off
	 * autologin, and onResume and validateAndLogin reset it to false.
	 */
	public static boolean calledLogout = false;
	
	private Button 
		loginButton, 
		signupButton; 

	private static EditText
		phoneNumberInput,
		passwordInput;
						
	private TextView
		signupInfoText,
    	forgotCredentialsTV;
    
    /**
     * When true, startSignUpChooser skips free signup and goes to the paid web signup; onResume
     * recomputes it from the install and last-login state.
     */
    private static boolean forcePaidSignup= false;
    private CheckBox rememberMeCheckbox;
    /**
     * Set when the login button is tapped; it gates the "Login Successful" analytics event after
     * account info loads.
     */
    private static boolean manualLogin = false;

	
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        final int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        // On displays 480 pixels tall or shorter, the logo is given full width and a fixed
        // 115-pixel height, but only outside landscape.
        if (screenHeight <= 480) {
        	ImageView iv = (ImageView) findViewById(R.id.productLogo);     
        	int currentOrientation = getResources().getConfiguration().orientation;
    		if(Configuration.ORIENTATION_LANDSCAPE != currentOrientation){
    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        			     LinearLayout.LayoutParams.MATCH_PARENT,115);
            	iv.setLayoutParams(params);           		
    		}
        }
        
        super.setScreenName(2);
        // The terms request is sent only while Main reports it has not been obtained yet, and it
        // goes through the tracking call with no progress dialog.
        if (!Main.obtainedTsCsNumbers) {
        	getTsCs();
        }
		setTitleAndHomeIconEnabled(getString(R.string.title_login));
		
        phoneNumberInput = (EditText)findViewById(R.id.login_phonenumBox);
        passwordInput = (EditText)findViewById(R.id.login_passwordBox);
        
        // Below API level 11 both fields get a numeric raw input type, so the password field also
        // shows a numeric keyboard.
        if(Build.VERSION.SDK_INT < 11){
	        phoneNumberInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	        passwordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
        
        loginButton = (Button)findViewById(R.id.login_loginButton);
        signupButton = (Button)findViewById(R.id.login_signup);
        signupInfoText = (TextView)findViewById(R.id.login_signup_text);
        forgotCredentialsTV = (TextView)findViewById(R.id.login_forgot_credentials);
        rememberMeCheckbox  = 	(CheckBox)findViewById(R.id.login_remember_me);
        
        // The checkbox has not toggled yet when ACTION_UP arrives, so a checked box means it is
        // being turned off; returning false lets the normal toggle go ahead.
        rememberMeCheckbox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
				    if (rememberMeCheckbox.isChecked()) {
				    	GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Remember Me OFF", "Login", 0);
				    } else {
				    	GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Remember Me ON", "Login", 0);
				    }
				}
				return false;
			}
        });
        
        
        // The keyboard's Next action on the number field moves focus to the password field instead
        // of the default handling.
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        passwordInput.requestFocus();
			        handled = true;
			    }
			    return handled;				
			}
		});
        
        // The keyboard's Go action on the password field submits the form.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_GO) {
			        validateAndLogin();
			        handled = true;
			    }
			    return handled;				
			}
		});
        
        // A hardware Enter key submits only from the password field and only on key release, so
        // the down and up events do not send two logins; the listener is attached to both fields
        // but ignores the number field.
        View.OnKeyListener enterListener = new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		boolean handled=false;
        		if ((v == passwordInput) && (keyCode == KeyEvent.KEYCODE_ENTER)&& (event.getAction() == KeyEvent.ACTION_UP)) {
        			validateAndLogin();
        			handled = true;
        		} 
        		return handled;
        	}
        };
		phoneNumberInput.setOnKeyListener(enterListener);
		passwordInput.setOnKeyListener(enterListener);
		
		loginPreferences = getLoginPreferences();

    	// Autologin is switched off here, before the autologin check further down, so a screen
    	// opened after logout does not sign straight back in.
    	if ( calledLogout ){
    		disableAutoLogin();
    	}
		
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotCredentialsTV.setOnClickListener(this);
        
        final boolean rememberLogin = loginPreferences.getBoolean("remember", false);
    	rememberMeCheckbox.setChecked(rememberLogin);
    	
    	// With remember-me on, the number is restored; the password is restored only when no
    	// logout happened, and after a logout the stored password is blanked as well.
    	if(rememberLogin){
    		final String remUserNum = loginPreferences.getString("user", "");
    		final String remUserPass = loginPreferences.getString("pass", "");
    		
    		phoneNumberInput.setText(remUserNum);
    		if ( ! calledLogout){
    			passwordInput.setText(remUserPass);
    		} else {
    			loginPreferences.edit().putString("pass", "").commit();
    		}
    		
    	}
        // The extra is removed before the home screen opens, so a later recreation of this
        // activity does not jump home again.
        if (getIntent().getBooleanExtra("goToHome", false)) {   
        	getIntent().removeExtra("goToHome");
        	openHomeScreen();
        } else {
 	        Intent i = getIntent();
	        // An already logged-in user with a shared file or pending outgoing fax pages goes
	        // straight to ViewFaxes with the text and file URI forwarded; if the last session
	        // refresh is older than 600,000 ms (10 minutes), the stored credentials are resent
	        // first.
	        if (( i.hasExtra("file_uri_string") || (null != CacheController.getOutgoingFaxCache().faxPageList && CacheController.getOutgoingFaxCache().faxPageList.size() > 0)) && Main.isLoggedIn) {
	        	if (System.currentTimeMillis() - Main.lastSessionRefreshTime > 10*60*1000) { //10 minutes
	        		loginFromBackground();
	        	}
	        	Intent inboxIntent = new Intent(this, ViewFaxes.class);
	        	inboxIntent.putExtra(Intent.EXTRA_TEXT,i.getStringExtra(Intent.EXTRA_TEXT));
				inboxIntent.putExtra("file_uri_string",i.getStringExtra("file_uri_string"));
				i.removeExtra("file_uri_string");
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
				startActivityForResult(inboxIntent, 22);
	        } else {
		        // objs[1] is the LoginInstanceInformation built in
		        // onRetainCustomNonConfigurationInstance, present only when the activity is
		        // recreated after a configuration change.
		        Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
		        if (!attachBackgroundTask()) {
			        if (null != objs && objs.length > 1) {
			        	final LoginInstanceInformation instanceInfo = (LoginInstanceInformation) objs[1];
			        	alertDialog = instanceInfo.getAlertDialog();
			        	// The retained dialog was dismissed before the restart, so a non-null
			        	// reference only signals that it was showing; a new dialog with the same
			        	// message and listener replaces it.
			        	if (null != alertDialog) {
			        		alertDialog = new AlertDialog.Builder(this)
			        			   .setMessage(getString(R.string.popup_activate_free_account))
			        			   .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
			        			   .setNegativeButton(getString(R.string.dialog_no), dialogClickListener)
			        			   .create();
			        		alertDialog.show();
			        	}
			        	forcePaidSignup = instanceInfo.isForcePaidSignup();
			        } else if (i.hasExtra("free_signup_activation_url")) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        		builder.setMessage(getString(R.string.popup_activate_free_account))
		        			   .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
		        			   .setNegativeButton(getString(R.string.dialog_no), dialogClickListener);
		                alertDialog = builder.create();
		        		alertDialog.show();
			        } else if (i.hasExtra("launch_from_web")) {
			        	disableAutoLogin();
			        	i.removeExtra("launch_from_web");
			        	passwordInput.setText("");
			        	phoneNumberInput.setText("");
			        } else if (loginPreferences.getBoolean("autologin", false)) {
			        	autoLogin();
			        }
		        }
	        }
        }
    }
    
    public void onResume() {
      super.onResume();
	  // After logout the password is always cleared, but the number and checkbox are cleared only
	  // if remember-me was off in the stored preferences.
	  if (calledLogout) {
	    	passwordInput.setText("");
	    	if (!getLoginPreferences().getBoolean("remember", false)) {
	    		rememberMeCheckbox.setChecked(false);
	    		phoneNumberInput.setText("");
	    	}
	    	disableAutoLogin();
	  }
	  // Reset here so that the logout handling in onCreate and in this method runs once per
	  // logout.
	  calledLogout = false;
	  // Three cases decide the signup area. On a fresh install of the eFax brand it is hidden in
	  // the US locale and otherwise shows new-install text. When the last login was a free account
	  // it shows upgrade text and forces paid signup. In all other cases it is hidden.
	  if (!hasUserLoggedIn() && Main.isEfaxBrand()) { // if it is a fresh install
		  if (Main.isUSLocale()) { // if locale is US
			  signupInfoText.setVisibility(View.GONE);
			  signupButton.setVisibility(View.GONE);
		  } else {
			  signupInfoText.setText(getString(R.string.login_sign_up_info_text_new_install));
			  signupInfoText.setVisibility(View.VISIBLE);
			  signupButton.setText(getString(R.string.login_sign_up_button_text_new_install));
			  signupButton.setVisibility(View.VISIBLE);
		  }
		  forcePaidSignup = false;
	  } else if (isLastLoginEfaxFree() && Main.isEfaxBrand()) {
		  signupInfoText.setText(getString(R.string.login_sign_up_info_text_after_free_login));
		  signupInfoText.setVisibility(View.VISIBLE);
		  signupButton.setText(getString(R.string.login_sign_up_button_text_after_free_login));
		  signupButton.setVisibility(View.VISIBLE);
		  forcePaidSignup = true;		  
	  } else {
		  findViewById(R.id.login_signup_text).setVisibility(View.GONE);
		  signupButton.setVisibility(View.GONE);
		  forcePaidSignup = false;
	  }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		// The Config menu item is made visible only in snapshot builds.
		if (Main.isSnapshotBuild()) {
		    MenuItem configItem = menu.findItem(R.id.Config);
		    configItem.setVisible(true);
		}
		invalidateDefaultMenu(menu);
        return true;
    }
    
	public void onClick(View v) {
		// manualLogin is set only on this path, so autologin and background logins do not send the
		// success event.
		if (v == loginButton) {
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Login Attempt", "Login", 0);
			manualLogin  = true;
			validateAndLogin();
		} else if (v == forgotCredentialsTV) {
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Forgot DID/PIN?", "Login", 0);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forgot DID/PIN");
			startActivityForResult(new Intent(this, ForgotLoginCredentials.class), 22);			
		} else if (v == signupButton) {
			startSignUpChooser(this,true);
		}
	}
    
    /**
     * Three routes are tried in order: a last login on a free account opens the upgrade chooser,
     * enabled free signup without forcePaidSignup opens SignupFree, and anything else opens the
     * paid signup page in a WebViewContainer. track controls only the event and the background
     * tracking call; the screen view is sent on every route.
     */
    public static void startSignUpChooser(Activity activity,boolean track){
    	if(isLastLoginEfaxFree()){
    		if (track) {    		
    			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup","Upgrade From Login", "Login", 0);
    			Home.startBGTrackingAPICall("Login", 26);
    		}
			GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Signup Upgrade");
			activity.startActivityForResult(new Intent(activity, SignupUpgradeChooser.class), 22);
    	}
	    else if(Main.isFreeSignupEnabledInLocale() && ! forcePaidSignup){
			if (track) {
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup","Signup From Login", "Login", 0);
				Home.startBGTrackingAPICall("Login", 25);
			}
			GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity,"Free Receive");
			activity.startActivityForResult(new Intent(activity, SignupFree.class), 22);
		} else {
			if (track) {
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup","Signup From Login", "Login", 0);
	            Home.startBGTrackingAPICall("Login", 25);
			} 
            //Start paid signup
	        SharedPreferences sp = activity.getBaseContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
				
	        // The vid query text is the parameter prefix from resources followed by the install
	        // vid saved at market install time, or the default vid when none was saved.
	        String vid= activity.getString(R.string.android_vid_qs_param)+ sp.getString("market_install_vid", activity.getString(R.string.android_vid));
			Intent webSignupIntent = new Intent(activity, WebViewContainer.class);		
			String signupUrl = activity.getString(R.string.paid_signup_url);
			// The URL is the scheme, the resource URL, the vid text, "&" and the saved referrer;
			// with no referrer saved the URL simply ends in "&".
			signupUrl = (signupUrl.contains("home.example")?"http://":"https://") + signupUrl + vid + "&" + sp.getString("ga_referrer", "");
			webSignupIntent.putExtra("url", signupUrl);
			webSignupIntent.putExtra("pageTitle", activity.getString(R.string.title_efax_plus_signup));
			GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity,"Paid Signup");
            activity.startActivityForResult(webSignupIntent, 22);
		}
    }
	
	/**
	 * Resets Main's signup and provisioning flags before each attempt. If the typed number
	 * differs, ignoring case, from the stored user, the message list and cached account data are
	 * cleared even when validation then fails. With both fields filled, the button is disabled and
	 * the login call starts with a progress dialog; handleApiResponseCode re-enables the button.
	 */
	private void validateAndLogin() {
		Main.isProvisioning = false;
		Main.isFreeSignupFromApp = false;
		Main.isFreeSendSignupFromApp= false;
		Main.isFakeFaxDeleted = true;
		calledLogout = false;
		
		String userNameString = phoneNumberInput.getText().toString();
		String passwordString = passwordInput.getText().toString();
		
		if(! userNameString.equalsIgnoreCase(getLoginPreferences().getString("user", ""))){
			ViewFaxes.resetMessageList();
			CacheController.clearAllCachedAccountData();
		}

		if (userNameString.length() == 0) {
			// no username entered
			ToastHelper.toastAlert(R.string.toast_login_username_missing).show();
		} else if (passwordString.length() <= 0) {
			// no password entered
			ToastHelper.toastAlert(R.string.toast_login_password_missing).show();
		} else {
		    // disable the login button
			loginButton.setEnabled(false);
			// call login service
			startApiCall(Url.getLoginUrl(
					phoneNumberInput.getText().toString(),
					passwordInput.getText().toString(),
					11),
					getString(R.string.dialog_auth));
		}
	}

    // Fetch credentials from shared preferences
    public void loadCachedCredentials(boolean setRememberMe) {
    	// Fills the fields from the stored credentials, but sets the checkbox from the argument
    	// rather than from the stored remember flag.
    	loginPreferences = getLoginPreferences(this);
    	final String username = loginPreferences.getString("user", "");
    	final String password = loginPreferences.getString("pass", "");
		rememberMeCheckbox.setChecked(setRememberMe);
    	phoneNumberInput.setText(username);
    	passwordInput.setText(password);
    }

    /**
     * Resends the stored credentials with an empty progress message; the reply still goes through
     * apiRequestPostProcessing, so success leads to getAccountInfo and then to the home screen.
     */
    private void loginFromBackground() {
		loginPreferences = getLoginPreferences(this);
		String username = loginPreferences.getString("user", "");
		String password = loginPreferences.getString("pass", "");
    	
    	phoneNumberInput.setText(username);
    	passwordInput.setText(password);
		startApiCall(Url.getLoginUrl(username, password, -1),"");
    }

	/**
	 * Static, with no UI: sends the stored credentials through the tracking call, so no reply
	 * handling in this screen runs.
	 */
	public static void updatePushCredentials(Context context) {
		loginPreferences = getLoginPreferences(context);
		String loginPhone = loginPreferences.getString("user", "");
		String loginPass = loginPreferences.getString("pass", "");
		startTrackingApiCall(Url.getLoginUrl(loginPhone, loginPass, -1));
	}
	
	
	/**
	 * Writes the user, the password, remember and autologin together in one commit.
	 */
	public static void rememberLogin(Context context, String userNum, String userPass)
	{
    	// Update saved username and password
    	SharedPreferences.Editor editor = getLoginPreferences(context).edit();
    	editor.putString("user", userNum);
		editor.putString("pass", userPass);
		editor.putBoolean("remember", true);
		editor.putBoolean("autologin", true);
    	editor.commit();
	}

	public static void rememberLogin(String userNum, String userPass)
	{
		rememberLogin(Main.currentActivity, userNum, userPass);
	}

	
	/**
	 * Uses Main.currentActivity as the context, which matters only when the store has not been
	 * opened yet.
	 */
	public static SharedPreferences getLoginPreferences(){
		return getLoginPreferences(Main.currentActivity);
	}
	
	/**
	 * The store is opened once; later calls return the cached object whatever context is passed.
	 */
	public static SharedPreferences getLoginPreferences(Context context) {
		if (loginPreferences == null) {
			loginPreferences = context.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
		}
		return loginPreferences;
	}


	public static boolean isRememberMeEnabled() {
		return getLoginPreferences(Main.currentActivity).getBoolean("remember", false);
	}
	
	public static boolean isSignatureInfoPopupSeen() {
		return getLoginPreferences(Main.currentActivity).getBoolean("seen_signature_info_popup", false);
	}

	public static void signatureInfoPopupSeen() {
	    getLoginPreferences(Main.currentActivity).edit().putBoolean("seen_signature_info_popup", true).commit();
	}

	/**
	 * Written by parseGetAccountInfoResponse after each non-provisioning login; it drives the
	 * upgrade route in onResume and startSignUpChooser.
	 */
	public static boolean isLastLoginEfaxFree() {
		return getLoginPreferences(Main.currentActivity).getBoolean("is_last_login_efax_free", false);
	}
	
	/**
	 * Reads the "is_first_login" key, which becomes true once enablePushPopupSeen has run.
	 */
	public static boolean isEnablePushPopupSeen() {
		return getLoginPreferences(Main.currentActivity).getBoolean("is_first_login", false);	
	}
	
	public static void enablePushPopupSeen() {
	    getLoginPreferences(Main.currentActivity).edit().putBoolean("is_first_login", true).commit();
	}
	public static boolean hasUserLoggedIn() {
		return getLoginPreferences(Main.currentActivity).getBoolean("has_logged_in", false);
	}
	
	public static void setHasLoggedIn() {
	    getLoginPreferences(Main.currentActivity).edit().putBoolean("has_logged_in", true).commit();
	}
	
	public static boolean isViewSettingsPopupSeen() {
		return getLoginPreferences(Main.currentActivity).getBoolean("view_settings_popup", false);
	}
	
	public static void viewSettingsPopupSeen() {
	    getLoginPreferences(Main.currentActivity).edit().putBoolean("view_settings_popup", true).commit();
	}
	
	public static boolean isVisitedSettingsScreen() {
		return getLoginPreferences(Main.currentActivity).getBoolean("settings_screen_visited", false);
	}
	
	public static void visitedSettingsScreen() {
	    getLoginPreferences(Main.currentActivity).edit().putBoolean("settings_screen_visited", true).commit();
	}

	/**
	 * Returns an empty string when either the stored user or the stored password is empty,
	 * otherwise a login URL built from them.
	 */
	public static String getCachedLoginUrl(Context context) {
		loginPreferences = getLoginPreferences(context);
		String remUserNum = loginPreferences.getString("user", "");
		String remUserPass = loginPreferences.getString("pass", "");
		return ! ("".equals(remUserNum) || "".equals(remUserPass))? Url.getLoginUrl(remUserNum, remUserPass, -1) : "";
	}
	
	public static void setForcePaidSignup(boolean forcePaidSignup) {
		Login.forcePaidSignup = forcePaidSignup;
	}

	/**
	 * Cached account data is cleared only when the current mailbox matches neither the typed
	 * number nor the number with a leading "1"; for example mailbox "112345" with "12345" typed
	 * matches the second test and keeps the cache.
	 */
	public void autoLogin() {
		if(!CacheController.getCurrentMailbox().equalsIgnoreCase(
				phoneNumberInput.getText().toString())){
			if(!CacheController.getCurrentMailbox().equalsIgnoreCase("1"+phoneNumberInput.getText().toString())){
				ViewFaxes.messageList.clear();
				CacheController.clearAllCachedAccountData();
			}
		}

		startApiCall(Url.getLoginUrl(
				phoneNumberInput.getText().toString(),
				passwordInput.getText().toString(),
				11),
				getString(R.string.dialog_auth));
	}

	private void disableAutoLogin() {
	    SharedPreferences.Editor editor = getLoginPreferences().edit();
	    editor.putBoolean("autologin", false);
	    editor.commit();
	}
	
	
	protected static void enableAutoLogin() {
	    SharedPreferences.Editor editor = getLoginPreferences().edit();
	    editor.putBoolean("autologin", true);
	    editor.commit();
	}

	public static boolean isAutoLoginEnabled(){
		return getLoginPreferences().getBoolean("autologin", false);
	}
	
	
	/**
	 * Second step of a login, started only after the login call succeeds; its reply is handled in
	 * the getAccountInfo branch of apiRequestPostProcessing.
	 */
	private void getAccountInfo() {
		startApiCall(Url.getGetAccountInfoUrl("Login"), getString(R.string.api_getting_account_info));

	}

	/**
	 * Marks the session logged in and picks ViewFaxes when both new storage and storage are
	 * enabled, otherwise FaxComposer. Inbox, notification and shared-file extras are forwarded and
	 * then consumed on this intent (set false, removed or set to ""), so returning here does not
	 * repeat them.
	 */
	protected void openHomeScreen() {
		Main.isLoggedIn = true;
		Intent homeScreenIntent = null;
		// show home screen
		if (Main.isNewStorage && Main.isStorageEnabled) {
			homeScreenIntent = new Intent(this, ViewFaxes.class);
			if(getIntent().getBooleanExtra("go_to_inbox",false)){
				getIntent().putExtra("go_to_inbox",false);
				homeScreenIntent.putExtra("go_to_inbox", true);
				if(getIntent().getBooleanExtra("notification_received",false)){
					homeScreenIntent.putExtra("notification_received",true);
					getIntent().removeExtra("notification_received");
				}
			}
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
			homeScreenIntent.putExtra("settings_start_on_home", Settings.accountStartupOnHome);

			if(getIntent().hasExtra("file_uri_string")){
				homeScreenIntent.putExtra(Intent.EXTRA_TEXT,getIntent().getStringExtra(Intent.EXTRA_TEXT));
				homeScreenIntent.putExtra("file_uri_string",getIntent().getStringExtra("file_uri_string"));
				getIntent().putExtra("file_uri_string","");
			}
		} else {
			homeScreenIntent = new Intent(this, FaxComposer.class);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
			if(getIntent().getBooleanExtra("notification_received",false)){
				homeScreenIntent.putExtra("notification_received",true);
				getIntent().removeExtra("notification_received");
			}
		}
		homeScreenIntent.putExtra("is_home", true);

		startActivityForResult(homeScreenIntent, 23);
	}
	
	/**
	 * Always clears the stored password and autologin; the user and remember flag are also cleared
	 * when remember-me was off. getLoginPreferences fills the static field, so the field is set by
	 * the time it is used below.
	 */
	public static void calledLogout() {
		calledLogout = true;
		if (null != getLoginPreferences()) {
		    loginPreferences.edit().putString("pass", "").putBoolean("autologin", false).commit();
		    if (!loginPreferences.getBoolean("remember", false)) { //if remember me was not checked;clear out user and remember
		    	loginPreferences.edit().putString("user", "").commit();
		        loginPreferences.edit().putBoolean("remember", false).commit();
		    }
		}
	}
	
 	/**
 	 * Holds the dialog and forcePaidSignup across a configuration change; onCreate reads it back
 	 * from index 1 of the retained array.
 	 */
 	class LoginInstanceInformation {
 		AlertDialog alertDialog;
 		boolean forcePaidSignup;
 		
 		public LoginInstanceInformation(AlertDialog alertDialog, boolean forcePaidSignup) {
 			this.alertDialog = alertDialog;
 			this.forcePaidSignup = forcePaidSignup;
 		}

		public AlertDialog getAlertDialog() {
			return alertDialog;
		}
		
		public boolean isForcePaidSignup() {
			return forcePaidSignup;
		}
 		
 	}
	
	public void getTsCs(){
		super.startTrackingApiCall(Url.getTsCsUrl());
	}
	
	public void startSignupFreeReceiveActivity(){
		GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup", "Signup From Login", "Login", 0);
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Receive");
		startActivityForResult(new Intent(this, SignupFree.class), 22);
	}
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
		JSONObject apiResponse = apiCallInfo.getJsonResponse();
		
		if (apiCallInfo.getUrl().contains("mobile/login")) {
			if (null == apiResponse) {
				handleApiResponseCode(-1);
			} else {
				if (Main.getHttpConnection().callSucceeded(apiResponse)) {
					// Autologin is turned on only after the server accepts the credentials and the
					// box is checked; the credentials themselves are saved later in
					// handleApiResponseCode.
					releaseAllReservedNumbers();
					Main.successfulApiRequest();
					if (rememberMeCheckbox.isChecked()) enableAutoLogin();
					getAccountInfo();
				} else {
					handleApiResponseCode(0, Main.getHttpConnection().responseStatusCode(apiResponse));
				}
			}
		} else if (apiCallInfo.getUrl().contains("mobile/getAccountInfo?")) {
			if (null == apiResponse) {
				handleApiResponseCode(-1);
				return;
			}
			try {
				// Java evaluates && before ||, so this passes when both isSendEnabled and
				// isSecureStorageEnabled are present, when usingNewStorage is absent, or when
				// usingNewStorage is true.
				if (apiResponse.has("isSendEnabled") && apiResponse.has("isSecureStorageEnabled") || !apiResponse.has("usingNewStorage") || apiResponse.getBoolean("usingNewStorage")) { 
					// These values use false for missing keys; parseGetAccountInfoResponse sets
					// the same fields again, with missing storage and send flags counting as true.
					Main.isStorageEnabled = apiResponse.optBoolean("isStorageEnabled");
					Main.isSendEnabled = apiResponse.has("isSendEnabled") && apiResponse.getBoolean("isSendEnabled");
					Main.isNewStorage = apiResponse.optBoolean("usingNewStorage");
					Main.isSecureStorageEnabled = apiResponse.optBoolean("isSecureStorageEnabled"); 
					
					// The -2346 error is chosen when the account has neither new storage nor send,
					// has secure storage without send, or has neither storage nor send. For
					// example, new storage off, send on, storage off and secure off passes every
					// check.
					if (!Main.isNewStorage && !Main.isSendEnabled) {
						handleApiResponseCode(0, -2346);
					} else if ((Main.isStorageEnabled || Main.isSendEnabled)) {
						if (Main.isSecureStorageEnabled && !Main.isSendEnabled) {
							handleApiResponseCode(0, -2346);
						} else {
							parseGetAccountInfoResponse(apiResponse);
					    	Main.getHttpConnection().extractServiceKeys();
					    	
							RateApp.successfulLogin(this);
							if(manualLogin)  GoogleAnalyticsTrackingHelper.sendEvent(this, "Login", "Login Successful", "Login", 0);
							
							if (apiResponse.has("firstName"))
								Main.accountName = apiResponse.optString("firstName") + " ";  //variable stores first name, space and last name
							if (apiResponse.has("lastName"))
								Main.accountName = Main.accountName + apiResponse.optString("lastName");
							if (apiResponse.has("contactEmail"))         
								Main.accountContactEmail = apiResponse.optString("contactEmail");
								
							// The mailbox list is a sorted set; an empty list falls back to the
							// single number just parsed from "did".
							JSONArray didList = apiResponse.getJSONArray("didlist");
							Main.mailboxDidList = new TreeSet<String>();
							if(null == didList || didList.length()==0)
								Main.mailboxDidList.add(Main.getEfaxNumber());
							else{
								for(int i=0; i<didList.length(); i++){
									Main.mailboxDidList.add(didList.get(i).toString());
								}
							}
							
							// Only the first send address is kept, and an empty array leaves the
							// previous value in place.
							JSONArray sendEmails = apiResponse.getJSONArray("send_emails");
							if( null != sendEmails && sendEmails.length() != 0)
								Main.sendEmailAddress = sendEmails.get(0).toString();
						  
							// Code 1 makes handleApiResponseCode save or forget the credentials
							// and open the home screen.
							handleApiResponseCode(1);	
						}						
					} else {
						handleApiResponseCode(0, -2346);
					}
				} else {
					handleApiResponseCode(0, -2346);
				}
			} catch (JSONException e) {
				handleApiResponseCode(-1);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static, so it can be called without this screen. Missing isStorageEnabled or isSendEnabled
	 * count as true, and isStorageEnabled is compared as the text "true" ignoring case. It throws
	 * JSONException when "did", "search_visible", "didlist" or "send_emails" is absent.
	 */
	public static void parseGetAccountInfoResponse(JSONObject apiResponse) throws JSONException {
		Main.isStorageEnabled = !apiResponse.has("isStorageEnabled") || "true".equalsIgnoreCase(apiResponse.getString("isStorageEnabled"));
		Main.isSendEnabled = !apiResponse.has("isSendEnabled") || apiResponse.optBoolean("isSendEnabled");
		Main.isNewStorage = apiResponse.optBoolean("usingNewStorage");
		Main.isSecureStorageEnabled = apiResponse.optBoolean("isSecureStorageEnabled");
		Main.isFree =  "FREE".equalsIgnoreCase(apiResponse.optString("j2Role"));
		// The free-account flag is stored only outside provisioning, so only a real login changes
		// the signup area shown later.
		if(!Main.isProvisioning) {
			getLoginPreferences(Main.currentActivity).edit().putBoolean("is_last_login_efax_free", Main.isFree).commit();
		}

		final String did = apiResponse.getString("did");
		// Splits the did at its first "@": "12345@host" gives number "12345" and domain "@host",
		// with the "@" kept on the domain, and with no "@" the domain is "".
		Main.setEfaxNumber(did.contains("@") ? did.substring(0, did.indexOf("@")): did);
		Main.efaxNumberDomain = did.contains("@") ? did.substring(did.indexOf("@")) : "";
		Main.isSearchVisible = "true".equalsIgnoreCase(apiResponse.getString("search_visible"));
		
		// A homePage of "MessageCenter", ignoring case, sets accountStartupOnHome to false;
		// openHomeScreen passes the value on as settings_start_on_home.
		if (apiResponse.has("homePage") && apiResponse.optString("homePage").equalsIgnoreCase("MessageCenter")) {
			Settings.accountStartupOnHome = false;
		} else {
			Settings.accountStartupOnHome = true;
		}
		
		if (apiResponse.has("firstName"))
			Main.accountName = apiResponse.optString("firstName") + " ";  //variable stores first name, space and last name
		if (apiResponse.has("lastName"))
			Main.accountName = Main.accountName + apiResponse.optString("lastName");
		if (apiResponse.has("contactEmail"))         
			Main.accountContactEmail = apiResponse.optString("contactEmail");
			
		JSONArray didList = apiResponse.getJSONArray("didlist");
		Main.mailboxDidList = new TreeSet<String>();
		if(null == didList || didList.length()==0)
			Main.mailboxDidList.add(Main.getEfaxNumber());
		else{
			for(int i=0; i<didList.length(); i++){
				Main.mailboxDidList.add(didList.get(i).toString());
			}
		}
		
		JSONArray sendEmails = apiResponse.getJSONArray("send_emails");
		if( null != sendEmails && sendEmails.length() != 0)
			Main.sendEmailAddress = sendEmails.get(0).toString();
		
		// The gift flag is changed only when the key is present.
		if (apiResponse.has("isSendGiftDepleted")) Main.isFreeSendGiftDepleted = apiResponse.optBoolean("isSendGiftDepleted");
	}	
	
	/**
	 * Uses -23572 as the error code when no server status is available.
	 */
	public void handleApiResponseCode(int responseCode) {
		handleApiResponseCode(responseCode, -23572);
	}

	public void handleApiResponseCode(int responseCode, int responseErrorCode) {		
		// The progress dialog is closed first on every path.
		closeProgressDialog();
		switch (responseCode) {
			default: {				
				// Every code other than -1 and 1, including 0, lands here: autologin is turned off
				// and the message is looked up by the login endpoint template plus the error code;
				// for -2346 the %CS_NUMBER% placeholder is filled with the default support number.
				disableAutoLogin();
				String errorMessage = getString(ApiResponseCodeMap.getResponseMessageKey("mobile/login?app_version=%APP_VERSION%&username=%USER_NAME%&password=%USER_PASS%&handset_make=Android&rememberme=false&os_version=%OS_VERSION%&product=%PRODUCT%&",responseErrorCode));
				if (responseErrorCode == -2346) errorMessage = errorMessage.replace("%CS_NUMBER%", Main.getDefaultCsNumber()); 
				ToastHelper.toastAlert(errorMessage).show();
			} break;
			case -1: {							
				ToastHelper.toastAlert(R.string.toast_nonetwork).show();
				disableAutoLogin();
			} break;
			case 1: {	
				// With remember-me off only the remember flag is cleared; any stored user and
				// password stay.
				if(rememberMeCheckbox.isChecked()) {
					rememberLogin(phoneNumberInput.getText().toString(), passwordInput.getText().toString());
				} else {
					getLoginPreferences().edit().putBoolean("remember", false).commit();
				}				
				// The home screen opens only if this screen is still the current activity, so a
				// reply arriving after the user has left does not navigate.
				if (Main.currentActivity instanceof Login) {
	            	openHomeScreen(); 	
				}
			} break;
		}
		// Runs on every path, undoing the disable done in validateAndLogin.
		loginButton.setEnabled(true);
	}

    
    @Override
    public void onBackPressed() {
    	// Result 23 is set when the user has logged in before, the locale is not English-US or the
    	// brand is not eFax.
    	if(hasUserLoggedIn() || !Main.isEnglishUS() || !Main.isEfaxBrand()){
    		setResult(23);	
    		setResult(23);	
    	}
    	super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Result 24 opens home. Result 47 refills the fields and opens home when a "pass" key is
    	// stored. Result 39 is absorbed, and all other results go to the superclass.
    	if (resultCode == 24) {
    		openHomeScreen();
    	} else if (resultCode == 47){
    		if(loginPreferences.contains("pass")){
    			phoneNumberInput.setText(loginPreferences.getString("user", ""));
    			passwordInput.setText(loginPreferences.getString("pass", ""));
    			openHomeScreen();
    		}
    	} else if (resultCode != 39) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	/** Allows us to retain the alert dialog if the screen is rotated */
	@Override
	public Object[] onRetainCustomNonConfigurationInstance() {
		// A dialog bound to the old window cannot outlive the restart, so it is dismissed; the
		// reference is still handed on, and onCreate rebuilds a dialog when it is non-null.
		if (null != alertDialog) alertDialog.dismiss();
		return new Object[] {super.onRetainCustomNonConfigurationInstance(), new LoginInstanceInformation(alertDialog, forcePaidSignup)};
	}
	
	
	/**
	 * Yes starts the activation call with the URL from the intent, and any other button shows the
	 * activate-later toast. Either way the extra is removed and alertDialog is nulled, so the
	 * prompt is not rebuilt after a later rotation.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	startApiCall(Url.getActivateSignupUrl(getIntent().getStringExtra("free_signup_activation_url")),
						getString(R.string.api_activate_free_signup));
	            break;
	        default:
	        	ToastHelper.toastAlert(R.string.free_signup_activate_later).show();
	            break;
	        }
	        getIntent().removeExtra("free_signup_activation_url");
	        alertDialog = null;
	    }
	};
}
