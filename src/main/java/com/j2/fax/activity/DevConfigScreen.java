/*
 * Developer settings screen that points the app at a production, QA, development or typed server,
 * separately for the main API and the mobile API. It also toggles a set of signup and upsell flags
 * and overrides the rate-app popup timeout. onCreate wires the views, labels the buttons from
 * brand-dependent domains and fills the inputs from the "devConfig" preferences. onClick applies
 * the chosen domain to Url, then savePreferences persists both domains and empties the cache
 * tables. Leaving via Back runs applySavedPreferences, which saves again, refreshes the REST
 * client and finishes. The checkbox flags live as static fields on Main and are persisted as soon
 * as they change.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.InstanceStateHelper;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.http.Url;

import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This activity is where the user can specify which version of the API to use.
 */
public class DevConfigScreen extends Activity implements View.OnClickListener {
	private static final String TAG = "DevConfigScreen";

	/**
	 * Per-brand QA and dev base URLs; initQAServerDomain and initDevServerDomain copy one of each
	 * pair into the instance fields below.
	 */
	private static final String eFaxQA = "https://test.brand-one.example";
	private static final String eFaxDev = "https://build.brand-one.example";
	
	private static final String myFaxQA = "https://test.brand-two.example";
	private static final String myFaxDev = "https://10.160.110.78";
	
	private static final String metroFaxQA = "https://test.brand-three.example";
	private static final String metroFaxDev = "https://build.brand-three.example";
	
	/**
	 * Empty until the init methods in onCreate fill them; the QA and Dev button labels are built
	 * from these values.
	 */
	private String qaServerDomain = "";
	private String devServerDomain = "";

	private TextView currentUrl;
	private TextView mAPICurrentUrl;
	private TextView currentVersion;
	private TextView buildTime;
	
	private Button useProd;
	private Button useQA;
	private Button useDev;
	private Button useInput;
	private EditText urlInput;
	
	private Button mAPIUseProd;
	private Button mAPIUseQA;
	private Button mAPIUseDev;
	private Button mAPIUseInput;
	private EditText mAPIUrlInput;

	private Button useRateAppTimeoutOverride;
	private EditText ratePopupTimeoutOverride;

	private CheckBox hideSignupFreeSend;
	private CheckBox hidePlusUpsell;
	private CheckBox preRegisterSignupFreeNumber;
	private CheckBox allowDuplicateFreeSendSignups;
	private CheckBox forceFreeSignupSendGiftDepleted;
	private CheckBox forceFreeSignupSendGiftExpired;
	private CheckBox forceAlternateWelcomeScreen;

	/**
	 * The "devConfig" preferences file, opened with mode 0 (private), which
	 * getRateAppTimeoutOverride also reads; it holds serverDomain, mobileAPIServerDomain and
	 * rateAppTimeoutOverride.
	 */
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devconfigscreen);

		// Set the background for the whole screen.
		fixBackgroundRepeat(this);

		// Must run before the button labels are built below; with qaServerDomain still empty the
		// QA label would come out as "Use QA )".
		initQAServerDomain();
		initDevServerDomain();

		currentUrl = (TextView) findViewById(R.id.devconfig_currenturl);
		mAPICurrentUrl = (TextView) findViewById(R.id.devconfig_mapi_currenturl);
		currentVersion = (TextView)findViewById(R.id.devconfig_current_version);
		buildTime = (TextView) findViewById(R.id.devconfig_build_time);

		useProd = (Button) findViewById(R.id.devconfig_useProd);
		useQA = (Button) findViewById(R.id.devconfig_useQA);
		useDev = (Button) findViewById(R.id.devconfig_useDev);
		useInput = (Button) findViewById(R.id.devconfig_useInput);
		urlInput = (EditText) findViewById(R.id.devconfig_urlInput);
		
		mAPIUseProd = (Button) findViewById(R.id.devconfig_mapi_useProd);
		mAPIUseQA = (Button) findViewById(R.id.devconfig_mapi_useQA);
		mAPIUseDev = (Button) findViewById(R.id.devconfig_mapi_useDev);
		mAPIUseInput = (Button) findViewById(R.id.devconfig_mapi_useInput);
		mAPIUrlInput = (EditText) findViewById(R.id.devconfig_mapi_urlInput);

		ratePopupTimeoutOverride = findViewById(R.id.devconfig_ratePopupTimeoutOverride);
		useRateAppTimeoutOverride = findViewById(R.id.devconfig_useRateTimeoutOverride);

		hideSignupFreeSend = findViewById(R.id.chk_config_hide_signup_free_send);
		// Each flag checkbox is set from its static Main field before its listener is attached, so
		// this initial setChecked triggers no save; every later change updates the Main field and
		// immediately persists all app preferences.
		hideSignupFreeSend.setChecked(Main.hideSignupFreeSend);
		hideSignupFreeSend.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.hideSignupFreeSend = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		hidePlusUpsell = findViewById(R.id.chk_config_hide_plus_upsell);
		hidePlusUpsell.setChecked(Main.hidePlusUpsell);
		hidePlusUpsell.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.hidePlusUpsell = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		preRegisterSignupFreeNumber = findViewById(R.id.chk_config_pre_register_number_on_free_signup);
		preRegisterSignupFreeNumber.setChecked(Main.preRegisterSignupFreeNumber);
		preRegisterSignupFreeNumber.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.preRegisterSignupFreeNumber = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		allowDuplicateFreeSendSignups = findViewById(R.id.chk_config_allow_duplicate_free_send_signups);
		allowDuplicateFreeSendSignups.setChecked(Main.allowDuplicateFreeSendSignups);
		allowDuplicateFreeSendSignups.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.allowDuplicateFreeSendSignups = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		forceFreeSignupSendGiftDepleted = findViewById(R.id.chk_config_force_free_signup_send_gift_depleted);
		forceFreeSignupSendGiftDepleted.setChecked(Main.forceFreeSignupSendGiftDepleted);
		forceFreeSignupSendGiftDepleted.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.forceFreeSignupSendGiftDepleted = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		forceFreeSignupSendGiftExpired = findViewById(R.id.chk_config_force_free_signup_send_gift_expired);
		forceFreeSignupSendGiftExpired.setChecked(Main.forceSendGiftExpired);
		forceFreeSignupSendGiftExpired.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.forceSendGiftExpired = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		forceAlternateWelcomeScreen = findViewById(R.id.chk_config_force_enable_alternate_welcome_screen);
		// This box reads and writes Main.isAlternatePaidSignup, whatever its view id says.
		forceAlternateWelcomeScreen.setChecked(Main.isAlternatePaidSignup);
		forceAlternateWelcomeScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Main.isAlternatePaidSignup = isChecked;
			InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
		});

		useProd.setOnClickListener(this);
		useProd.setText("Use Production " + Url.getProdServerDomain().replace("https://","(")+")");

		useQA.setOnClickListener(this);
		useQA.setText("Use QA " + qaServerDomain.replace("https://","(")+")");

		useDev.setOnClickListener(this);
		useDev.setText("Use Dev " + devServerDomain.replace("https://","(")+")");

		useInput.setOnClickListener(this);
		
		mAPIUseProd.setOnClickListener(this);
		// The mobile API domains are literals here and are repeated in onClick, so a change must
		// be made in both places.
		mAPIUseProd.setText("Use Production " + "https://gateway.service-hub.example".replace("https://","(")+")");
		
		mAPIUseQA.setOnClickListener(this);
		mAPIUseQA.setText("Use QA " + "https://test-gateway.service-hub.example".replace("https://","(")+")");
		
		mAPIUseDev.setOnClickListener(this);
		mAPIUseDev.setText("Use Dev " + "https://build-gateway.service-hub.example".replace("https://","(")+")");
		
		mAPIUseInput.setOnClickListener(this);

		useRateAppTimeoutOverride.setOnClickListener(this);

		// These two labels reflect Url only at creation; onClick never updates them, and the
		// snackbar from savePreferences reports the new values instead.
		currentUrl.setText("Current API server: " + Url.getServerDomain());
		mAPICurrentUrl.setText("Current Mobile API server: " + Url.getMobileAPIServerDomain());
	
		currentVersion.setText(getResources().getString(R.string.heading_faq) + Main.appVersion);
		
		sp = getSharedPreferences("devConfig", 0);
		String spUrl = sp.getString("serverDomain", "");
		if (spUrl == null || "".equals(spUrl)) {
			urlInput.setText("https://");
		} else {
			urlInput.setText(spUrl);
		}
		spUrl = sp.getString("mobileAPIServerDomain", "");
		if (spUrl == null || "".equals(spUrl)) {
			mAPIUrlInput.setText("http://");
		} else {
			mAPIUrlInput.setText(spUrl);
		}
		spUrl = sp.getString("rateAppTimeoutOverride", "");
		// A missing or empty saved override is displayed as "0", which matches the default
		// getRateAppTimeoutOverride returns for a missing key.
		if (spUrl.equals("")) { // default
			spUrl = "0";
		}
		ratePopupTimeoutOverride.setText(spUrl);

		String strBuildTime;
		try {
			// Build time is the timestamp of the classes.dex entry inside the installed package
			// file at sourceDir, formatted in the default locale's short date and time style; any
			// failure, including a missing entry, leaves the label with its layout text.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			strBuildTime = SimpleDateFormat.getInstance().format(new java.util.Date(time));
			buildTime.setText("Build time: " + strBuildTime);
			zf.close();
		} catch (Exception e) {
		}
	}


	/**
	 * Chooses the QA domain by checking the brand flags in order; when neither of the first two
	 * checks matches, the remaining constant is the fallback.
	 */
	private void initQAServerDomain() {
		if (Main.isMyFaxBrand()) {
			qaServerDomain = myFaxQA;
		} else if (Main.isMetrofaxBrand()) {
			qaServerDomain = metroFaxQA;
		} else {
			qaServerDomain = eFaxQA;
		}
	}
	
	/**
	 * Uses the same brand order and fallback as initQAServerDomain, applied to the dev domains.
	 */
	private void initDevServerDomain() {
		if (Main.isMyFaxBrand()) {
			devServerDomain = myFaxDev;
		} else if (Main.isMetrofaxBrand()) {
			devServerDomain = metroFaxDev;
		} else {
			devServerDomain = eFaxDev;
		}
	}


	/**
	 * Public and static, so it takes any Activity and sets that window's background for the
	 * current brand. Only the first branch tiles the bitmap, and it calls mutate() first so the
	 * new tile mode does not change the shared drawable state seen by other users of that
	 * resource. Nothing is set if the resource is not a BitmapDrawable or no brand check matches.
	 */
	public static  void fixBackgroundRepeat(Activity activity) {
		if (Main.isEfaxBrand()) {
			Drawable bg = activity.getResources().getDrawable(R.drawable.background_theme);
            if(bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                activity.getWindow().setBackgroundDrawable(bmp);
            }		
		} else if (Main.isMyFaxBrand()) {
			Drawable bg = activity.getResources().getDrawable(R.drawable.myfax_background_theme);
            if(bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                activity.getWindow().setBackgroundDrawable(bmp);
            }				
		} else if (Main.isMetrofaxBrand()) {
			Drawable bg = activity.getResources().getDrawable(R.drawable.background_theme);
            if(bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                activity.getWindow().setBackgroundDrawable(bmp);
            }				
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it applies the preferences and finishes, and true reports the
		// event as handled; every other key returns false without reaching the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			applySavedPreferences();
		} else {
			return false;
		}
		return true;
	}


	@Override
	public void onBackPressed() {
		// Saves, refreshes the REST client and calls finish() before the superclass handler runs.
		applySavedPreferences();
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		// Runs for every button, including the rate-timeout one, so any click discards the
		// reserved signup numbers.
		clearReservedDID();

		if (v == useProd) {
			Url.setServerDomain(Url.getProdServerDomain());
		} else if (v == useQA) {
			Url.setServerDomain(qaServerDomain);
		} else if (v == useDev) {
			Url.setServerDomain(devServerDomain);
			// Only the Dev choice sets Url.ignoreSSL, and no branch in this class sets it back, so
			// choosing another server later leaves it true.
			Url.ignoreSSL = true;
		} else if (v == useInput) {
			// Empty input falls back to production. An untouched field still holds the scheme-only
			// text set in onCreate, so it counts as non-empty and is applied as typed.
			if (urlInput.getText().toString().length() != 0) {
				Url.setServerDomain(urlInput.getText().toString());
			} else {
				Url.setServerDomain(Url.getProdServerDomain());
			}
		} else if (v == mAPIUseProd) {
			Url.setMobileAPIServerDomain("https://gateway.service-hub.example");
		} else if (v == mAPIUseQA) {
			Url.setMobileAPIServerDomain("https://test-gateway.service-hub.example");
		} else if (v == mAPIUseDev) {
			Url.setMobileAPIServerDomain("https://build-gateway.service-hub.example");
		} else if (v == mAPIUseInput) {
			// Same rule as the main API input, with the mobile production gateway as the fallback.
			if (mAPIUrlInput.getText().toString().length() != 0) {
				Url.setMobileAPIServerDomain(mAPIUrlInput.getText().toString());
			} else {
				Url.setMobileAPIServerDomain("https://gateway.service-hub.example");
			}
		} else if (v == useRateAppTimeoutOverride) {
			// Stores the raw text without parsing, so an empty field is saved as "" and
			// getRateAppTimeoutOverride later returns "" rather than "0".
			final SharedPreferences.Editor editor = sp.edit();
			editor.putString("rateAppTimeoutOverride", ratePopupTimeoutOverride.getText().toString());
			editor.apply();

			SnackbarHelper.snackbarAlert("The popup will be shown either upon login or upon completing an event " +
					"(successfully viewing a fax or sending a fax).  To show, either: " +
					"( 5 logins AND " + ratePopupTimeoutOverride.getText().toString()
					+ " seconds elapsed since first successful login).  " +
					"OR 10 events mentioned earlier have occurred", this.findViewById(android.R.id.content)).show();
			// The cache is emptied here and again by savePreferences below, which also runs for
			// this button.
			Main.getDbCacheController().deleteAllTableContents();
		}

		// Every click ends by persisting both current domains, even when only the timeout override
		// changed.
		savePreferences();
	}


	/**
	 * Reads the override from the same "devConfig" file this screen writes; it returns "0" only
	 * when the key is missing.
	 */
	public static String getRateAppTimeoutOverride(Context context)
	{
		final SharedPreferences sp = context.getSharedPreferences("devConfig", 0);
		String rateAppTimeoutOverride = sp.getString("rateAppTimeoutOverride", "0");
		return rateAppTimeoutOverride;
	}


	/**
	 * Writes both current Url domains, reports them in a snackbar on this screen's content view,
	 * and empties every cache table through Main's controller.
	 */
	private void savePreferences() {
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString("serverDomain", Url.getServerDomain());
		editor.putString("mobileAPIServerDomain", Url.getMobileAPIServerDomain());
		editor.apply();

		SnackbarHelper.snackbarAlert("Using API Server: " + Url.getServerDomain() + "\n" +
				"Using mobile API Server: " + Url.getMobileAPIServerDomain(), this.findViewById(android.R.id.content)).show();
		Main.getDbCacheController().deleteAllTableContents();
	}

	
	/**
	 * Order matters: the domains are saved before Main.refreshRestClient() is called, and only
	 * then does the screen close.
	 */
	private void applySavedPreferences() {
		savePreferences();
		Main.refreshRestClient();
		finish();
	}

	
	private void clearReservedDID() {
		// Clears the reserved free numbers stored for the signup flow.
		final SharedPreferences sp = this.getSharedPreferences("signupPreferences", 0);

		// The keys are overwritten with empty strings rather than removed, so readers get ""
		// instead of a missing key.
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString("reservedFreeDidUS", "");
		editor.putString("reservedFreeDidAT", "");
		editor.putString("reservedFreeDidUS", "");
		editor.putString("reservedFreeDidFR", "");
		editor.putString("reservedFreeDidDE", "");
		editor.putString("reservedFreeDidIE", "");
		editor.putString("reservedFreeDidIT", "");
		editor.apply();
	}

}
