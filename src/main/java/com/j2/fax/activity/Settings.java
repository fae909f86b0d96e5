/*
 * A preference screen for notification, attachment-alert and cache-size settings, plus FAQ,
 * feedback, version and account rows. The alert flag and cache size are kept in the
 * "settingsPreferences" store, which the static getters read for other code. onCreate takes over
 * Main.currentActivity and remembers the previous activity so signup pushes can be forwarded to
 * it. A static progress dialog is set, shown and dismissed through static methods. Result codes
 * from child screens are passed on by finishing with the same code.
 */
package com.j2.fax.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.c2dm.C2DMessaging;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.StringUtils;

public class Settings extends PreferenceActivity {
	private static final String LOG_TAG = Settings.class.getSimpleName();
	/**
	 * Static fields, reassigned by every onCreate, so they always point at the most recently built
	 * screen.
	 */
	private static CheckBoxPreference enableNotificationsPreference;
    private static CheckBoxPreference enableAttachmentLowQualityAlertPreference;
	private static ListPreference maxCacheSizePreference;
	private static Preference faqPreference;
	private static Preference feedbackPreference;
	private static Preference versionPreference;
	private static Preference accountName;
	private static Preference accountContactEmail;
	private static Preference accountFaxNumbers;
	/**
	 * Static, so it outlives any single instance and is driven through the static set, clear, show
	 * and dismiss methods.
	 */
	private static Dialog progressDialog;
	private Activity previousActivity;

	public static boolean accountStartupOnHome = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The previous activity is saved before it is replaced, so receivedSignupPush can forward
		// to it.
		previousActivity = Main.currentActivity;
		Main.currentActivity = this;
		initActionBar();
		addPreferencesFromResource(R.layout.settings);
		Login.visitedSettingsScreen();

		enableNotificationsPreference = (CheckBoxPreference) findPreference("enable_c2dm");
		// The checkbox shows the inverse of the stored opt-out flag.
		enableNotificationsPreference.setChecked(!C2DMessaging.isPushOptedOut(this));
		enableNotificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (preference.getKey().equals("enable_c2dm")) {
					// The new checkbox value's text decides both calls: "false" marks the user as
					// opted out, and "true" enables C2DM. Returning true lets the checkbox keep
					// its new state.
					C2DMessaging.setPushOptedOut(Main.currentActivity, "false".equalsIgnoreCase(value.toString()));
					C2DMessaging.enableC2DM(Main.currentActivity, "true".equalsIgnoreCase(value.toString()), true);
				}
				return true;
			}
		});

        enableAttachmentLowQualityAlertPreference = (CheckBoxPreference) findPreference("show_attachment_low_quality_alert");
        // Read from "settingsPreferences" (default true) because the listener below writes there
        // rather than to the screen's default storage.
        enableAttachmentLowQualityAlertPreference.setChecked(isAttachmentLowQualityAlertEnabled(this));
        enableAttachmentLowQualityAlertPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                if (preference.getKey().equals("show_attachment_low_quality_alert")) {
                    final SharedPreferences settings =
                            Settings.this.getSharedPreferences("settingsPreferences", MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();

                    // Each toggle is tracked twice: an analytics event, and a background tracking
                    // call with code 38 for on or 39 for off.
                    if ("true".equalsIgnoreCase(value.toString())) {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
                                "Settings", "Quality Warning ON", "Settings", 0L);
                    } else {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
                                "Settings", "Quality Warning OFF", "Settings", 0L);
                    }

					// Track in background
                    Home
                    .startBGTrackingAPICall("Settings",
                    	("true".equalsIgnoreCase(value.toString())) ?
                    		38 :
                    			39);

                    // Writes the same key that isAttachmentLowQualityAlertEnabled reads. commit is
                    // synchronous, so FaxComposer's adapter refresh sees the new value.
                    editor.putBoolean("show_attachment_low_quality_alert",
                            "true".equalsIgnoreCase(value.toString()));
                    editor.commit();

                    FaxComposer.notifyAdapterRefresh();
                }
                return true;
            }
        });

        maxCacheSizePreference = (ListPreference) findPreference("max_cache_size");
		maxCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (preference.getKey().equals("max_cache_size")) {
					final SharedPreferences settings =
							Settings.this.getSharedPreferences("settingsPreferences", MODE_PRIVATE);
					final SharedPreferences.Editor editor = settings.edit();
					// The list's values must be numeric strings, because Integer.valueOf throws
					// otherwise. The cache is pruned only after the new limit is committed.
					editor.putInt("max_cache_size",
							Integer.valueOf(value.toString()));
					editor.commit();

					DownloadUtils.pruneCache(Main.currentActivity);
				}
				return true;
			}
		});
		// Sets the shown choice from the stored int, default 5. setValue does not invoke the
		// change listener, so this neither writes nor prunes.
		maxCacheSizePreference.setValue(String.valueOf(getMaxCacheSize(this)));

		faqPreference = findPreference("faq_preference");
		faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
						"FAQ", "FAQ - Settings", "Settings", 0L);

				// Opened from the FAQ list, the screen just finishes to return there. Opened from
				// FAQ details, it finishes with result 48. Otherwise it opens the FAQ with request
				// code 22 and forwards two flags. Removing an extra stops a later tap from taking
				// the same path.
				if (Settings.this.getIntent().getBooleanExtra("settings_from_faq", false)) {
					Settings.this.getIntent().removeExtra("settings_from_faq");
					finish();
				} else if(Settings.this.getIntent().getBooleanExtra("settings_from_faq_details", false)) {
					Settings.this.getIntent().removeExtra("settings_from_faq_details");
                    Settings.this.setResult(48);
					finish();
				} else {
					Intent faqIntent = new Intent(Main.currentActivity, FaqActivity.class);
					if (getIntent().getBooleanExtra("newScreenPushedOnFaxComposerWithFaxData", false)) {
						faqIntent.putExtra("newScreenPushedOnFaxComposerWithFaxData", true);
					}
					if ( getIntent().getBooleanExtra("newScreenPushedOnFaxViewerWithSignatureAdded", false)) {
						faqIntent.putExtra("newScreenPushedOnFaxViewerWithSignatureAdded", true);
					}
					faqIntent.putExtra("faq_from_settings", true);
					GoogleAnalyticsTrackingHelper.trackScreenView(
							Main.currentActivity, "FAQ List");
					Home.startBGTrackingAPICall("FAQ",
							-1);
					startActivityForResult(faqIntent, 22);
				}
				return true;
			}
		});


		feedbackPreference = findPreference("feedback_preference");
		// The feedback row works only for the US English locale and is removed otherwise.
		if(Main.isEnglishUS()) {
		    feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    	@Override
		    	public boolean onPreferenceClick(Preference preference) {

		    		GoogleAnalyticsTrackingHelper.sendEvent(
		    				Main.currentActivity, "Settings", "Compose Feedback Email", "Settings", 0L);
		    		GoogleAnalyticsTrackingHelper.trackScreenView(
		    				Main.currentActivity, "Feedback");
		    		Home.startBGTrackingAPICall("Settings",
		    				40);
					// Address, subject and body are each Uri.encode'd into a mailto URI. The body
					// is prefilled with the device model, app version and fax number, each on its
					// own line.
					StringBuilder uri =
					new StringBuilder("mailto:" + Uri.encode(
							Main.currentActivity.getString(R.string.rate_app_email_address)));
					uri.append("?subject=" + Uri.encode(Main.currentActivity.getString(R.string.rate_app_email_subject)))
							.append(
                            "&body=" + Uri.encode(Main.currentActivity.getString(R.string.rate_app_device_label)
                                         + Build.MODEL + "\n"
                                         + Main.currentActivity.getString(R.string.rate_app_mobile_version)
                                         + Main.appVersion + "\n"
                                         + Main.currentActivity.getString(R.string.rate_app_fax_number)
                                         + Main.getEfaxNumber() + "\n\n"
                                         + Main.currentActivity.getString(R.string.rate_app_email_content) + "\n\n"));
					// ACTION_SENDTO with a mailto URI is answered by email apps.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
					Main.currentActivity.startActivity(emailIntent);

		    		return true;
		    	}
		    });
		} else {
			// Remove feedback preference switch if locale is not english U.S
			getPreferenceScreen().removePreference(feedbackPreference);
		}

		versionPreference = findPreference("version_info");
		// Disabled so the version row is display-only.
		versionPreference.setTitle(getResources().getString(R.string.version) + Main.appVersion);
		versionPreference.setEnabled(false);

		accountName = findPreference("account_name");
		accountContactEmail = findPreference("account_email");
		accountFaxNumbers = findPreference("account_fax_numbers");

		// The name row is removed when the name is null or blank. The email row stays but gets a
		// summary only when the address is non-empty.
		if(Main.accountName == null || Main.accountName.trim().equals("")) {
			getPreferenceScreen().removePreference(accountName);
		}
		else {
			accountName.setSummary(Main.accountName);
		}

		if(Main.accountContactEmail != null && !Main.accountContactEmail.equals("")) {
			accountContactEmail.setSummary(Main.accountContactEmail);
		}

		// Reads index 0, so the list must hold at least one entry. An empty first entry removes
		// the row. One number switches to the singular title, and several numbers are formatted
		// and joined with newlines, one per line.
		Object[] faxNumbers = Main.mailboxDidList.toArray();
		String faxNumbersString = "";
		if ("".equals(faxNumbers[0].toString())) {
			getPreferenceScreen().removePreference(accountFaxNumbers);
		} else {
			if(faxNumbers.length == 1) {
				accountFaxNumbers.setTitle(getString(R.string.settings_fax_number_label));
			}
			for (int i=0; i< faxNumbers.length; i++) {
				if (i>0) {
					faxNumbersString += "\n";
				}
				faxNumbersString += StringUtils.formatPhoneNumber(faxNumbers[i].toString());
			}
			accountFaxNumbers.setSummary(faxNumbersString);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Updates queued dialogs' top margin for this screen and tries to show the current dialog
		// again.
		DialogHelper.updateQueuedDialogMarginTop(this);
		DialogHelper.tryReshowCurrentDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DialogHelper.updateQueuedDialogMarginTop(this);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// A showing dialog is dismissed first, and the dialog object or null is handed back.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		return (progressDialog == null) ? null : progressDialog;
	}


	@Override
	public boolean onSearchRequested() {
		// The search key closes settings with result 28, and returning false tells the system not
		// to start a search.
		setResult(28);
		finish();
		return false;
	}



	public static void setProgressDialog(Dialog theDialog) {
		progressDialog = theDialog;
	}

	public static void clearProgressDialog() {
		progressDialog = null;
	}

	/**
	 * Shows only when a dialog is set, not already showing and the current activity is not
	 * finishing.
	 */
	public static void showProgressDialog() {
		if (progressDialog != null &&
				!progressDialog.isShowing()
				&& !Main.currentActivity.isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * Dismiss dialog
	 */
	public static void dismissProgressDialog() {
		if (progressDialog != null &&
				progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}


    public static int getMaxCacheSize(Context context) {
		// Returns 5 when no size has been stored yet.
		return context
				.getSharedPreferences("settingsPreferences", MODE_PRIVATE)
				.getInt("max_cache_size", 5);
	}

    public static boolean isAttachmentLowQualityAlertEnabled(Context context) {
        // Enabled by default when the key is absent.
        return context
                .getSharedPreferences("settingsPreferences", MODE_PRIVATE)
                .getBoolean("show_attachment_low_quality_alert", true);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Result codes are checked before the request code. 24, 29 and 39 finish with the same
		// code, request or result 23 finishes with 23, and anything else goes to the superclass.
		if (resultCode == 24) {
			setResult(24);
			finish();
		} else if (resultCode == 29) {
			setResult(29);
			finish();
		} else if (resultCode == 39) {
		    setResult(39);
		    finish();
		} else if (requestCode == 23
				|| resultCode == 23) {
			setResult(23);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initActionBar(){
		// The action bar exists only from Honeycomb on. Failures while styling it are logged and
		// the screen carries on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
                try {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle(R.string.settings_title);
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_holo_light));
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "" + e);
                }
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon acts as back. true is returned for every item, handled or not.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	public void receivedSignupPush(String fax){
		// The instanceof test also excludes null, so only a previous FaxActionBarActivity receives
		// the push.
		if (previousActivity != null && previousActivity instanceof FaxActionBarActivity) {
			((FaxActionBarActivity) previousActivity).receivedSignupPush(fax);
		}
	}

}
