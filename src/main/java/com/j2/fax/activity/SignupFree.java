/*
 * Collects an email address, a country and a required agreement checkbox, then submits a free
 * signup through the inherited API call path. The country dropdown drives selectCountry. When
 * Main.preRegisterSignupFreeNumber is set, that method shows a number cached in
 * "signupPreferences" or reserves one while a spinner shows. Otherwise the country label stands in
 * for the number. Every input change funnels into validateInputs, which gates the submit button.
 * Submitting stores the country, sets several Main flags, finishes the activity and then starts
 * the signup request.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapter.SignupCountryDropdownAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.dialog.TwoButtonDialog;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.KeyValueDrawableTrio;
import com.j2.fax.view.ClickSpan;
import com.j2.fax.view.MenuDropDown;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignupFree extends FaxActivity implements View.OnClickListener {

	private static final String LOG_TAG = SignupFree.class.getSimpleName();
	private EditText emailEntry;
	private Button submitButton;

	private SignupCountryDropdownAdapter didSignupCountriesAdapter;
	private TextView provisionedNumber;
	private MenuDropDown didSignupCountriesDropDown;
	private TextView customerAgreementLabel;
	private TextView upsellLabel;

	private ProgressBar loadingSpinner;
	private static final Pattern emailRegexp = Pattern.compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");
	private CheckBox checkBox;

	TextView.OnEditorActionListener virtualEnterListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only IME_ACTION_GO counts, and it attempts a submit. Every other action returns
			// false so the default editor handling still runs.
			boolean handled = false;

			// on devices that show the keyboard (not extract UI), the event passed will be non-null
			//   and on devices that show the POUP that takes up the whole screen (extract UI), the event passed is null

			switch (actionId) {
				case EditorInfo.IME_ACTION_GO:

					// Trigger on key up, or directly when there is no event.
					if ((event != null && event.getAction() == KeyEvent.ACTION_UP) || event == null) {

						handleSubmitAttempt();
						handled = true;
					}

					break;

				default:
					handled = false;
			}

			return handled;
		}
	};


	// Setup the listener for catching the enter key.
	View.OnKeyListener enterListener = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Returns true only when Enter is released or arrives without an event. An Enter
			// key-down therefore returns false and is not consumed.
			boolean handled = true;

			// on devices that show the keyboard (not extract UI), the event passed will be non-null
			//   and on devices that show the POUP that takes up the whole screen (extract UI), the event passed is null

			// Recognize the enter key on key up, or directly when there is no event.
			if (keyCode == KeyEvent.KEYCODE_ENTER && ((event != null && event.getAction() == KeyEvent.ACTION_UP) || event == null)) {

				handleSubmitAttempt();

			} else {
				handled = false;
			}

			return handled;
		}
	};

	/**
	 * The order matters. setupViews creates the adapter that initAdapterCountries fills, the
	 * dropdown can only pick a default once items exist, and initReservedDid reads that selection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_free);

		setupViews();

		initAdapterCountries();

		initDropDownSelection();

		initEmailField();

		initReservedDid();

		attachBackgroundTask();

		initConfigurationFields();
	}

	/**
	 * Main.hidePlusUpsell hides the upgrade label, and Main.hideSignupFreeSend picks which of two
	 * title strings is shown.
	 */
	public void initConfigurationFields() {
		upsellLabel.setVisibility(Main.hidePlusUpsell ? View.GONE : View.VISIBLE);

		setTitleAndHomeIconEnabled(getString(Main.hideSignupFreeSend ? R.string.title_efax_free_signup_get_account : R.string.title_efax_free_receive_signup));
	}

	@Override
	public void onResume() {

		super.onResume();

		emailEntry.requestFocus();
		emailEntry.requestFocusFromTouch();
	}

	/**
	 * A null JSON response is treated as a network failure and shown as a toast. Any non-null
	 * response goes on to the superclass handling.
	 */
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {

		JSONObject apiResponse = apiCallInfo.getJsonResponse();

		if (apiResponse == null) {
			ToastHelper.toastAlert(R.string.toast_nonetwork).show();
		} else {
			super.apiRequestPostProcessing(apiCallInfo);
		}
	}

	private void initEmailField() {
		// The device email is set before the watcher is attached, so it is validated once here
		// rather than through onTextChanged.
		emailEntry.setText(Main.getDeviceEmail());
		submitButton.setEnabled(validateInputs());
		emailEntry.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit resets the text color, clears any error marker and re-evaluates whether
			// the submit button may be enabled.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				emailEntry.setTextColor(getResources().getColor(R.color.signup_text));
				emailEntry.setError(null);
				submitButton.setEnabled(validateInputs());
			}
		});

		// Set after the watcher exists, so a stored account email replaces the device email and
		// triggers validation through onTextChanged.
		if (Main.accountContactEmail != null && Main.accountContactEmail.length() > 0) {
			emailEntry.setText(Main.accountContactEmail);
		}
	}

	public void initReservedDid() {
		selectCountry(getSelectedCountryCode());
	}

	public void selectCountry(String countryCode) {
		if (Main.preRegisterSignupFreeNumber) {
			provisionedNumber.setTextColor(getResources().getColor(R.color.signup_reserved_did));
			provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

			SharedPreferences currentPreferences = getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE);

			// The cached number lives under "reservedFreeDid" plus the country code, for example
			// "reservedFreeDidFR". An empty string means nothing is stored.
			String countryDid = currentPreferences.getString("reservedFreeDid" + countryCode, "");

			if (alreadyReservedFreeDid(countryCode)) {

				// Use the cached reserved number
				selectNumber(countryCode, countryDid);

			} else {
				// Show spinner
				if (!"US".equals(countryCode) || Main.bgReserveUSFreeDidInProgress == false) {
					submitButton.setEnabled(false);
					reserveFreeDid(countryCode);
				}
				provisionedNumber.setVisibility(View.GONE);
				loadingSpinner.setVisibility(View.VISIBLE);
			}
		} else {
			selectNumber(countryCode, getSelectedCountryLabel());
		}
	}

	/**
	 * Clears the displayed number and disables submit regardless of the other inputs.
	 */
	public void invalidCountrySelected() {

		selectNumber(getSelectedCountryCode(), "");
		submitButton.setEnabled(false);
	}

	/**
	 * Resets the number display before opening the country list, so nothing stale stays
	 * selectable.
	 */
	public void openDropdown() {

		invalidCountrySelected();
		didSignupCountriesDropDown.performClick();
	}

	public void selectNumber(String countryCode) {
		selectNumber(countryCode, getSelectedCountryLabel());
	}

	public void selectNumber(String countryCode, String number) {

		// The comparison is case-insensitive. With pre-registration off, selectCountry passes the
		// label itself, for example "France", so it matches and gets the plain 16sp style. A real
		// reserved number does not match and gets the larger 24sp highlighted style.
		if (getSelectedCountryLabel().equalsIgnoreCase(number)) {

			provisionedNumber.setTextColor(getResources().getColor(R.color.signup_text));
			provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			setProvisionedNumber(getSelectedCountryLabel());
		} else {

			provisionedNumber.setTextColor(getResources().getColor(R.color.signup_reserved_did));
			provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

			setProvisionedNumber(number);
		}
	}

	/**
	 * Hides the spinner and shows the number. It re-checks validateInputs last so the button state
	 * matches the final text, including when the number is empty.
	 */
	public void setProvisionedNumber(String number) {

		// If the country is valid, we should see a valid number to select.
		if (number != null && !"".equals(number)) {
			submitButton.setEnabled(validateInputs());
		}

		provisionedNumber.setText(number);

		loadingSpinner.setVisibility(View.GONE);
		provisionedNumber.setVisibility(View.VISIBLE);

		// Final check for correct internal state.
		submitButton.setEnabled(validateInputs());
	}

	/**
	 * Key and label come from the selected KeyValueDrawableTrio, for example "FR" and "France".
	 */
	protected String getSelectedCountryCode() {

		return didSignupCountriesDropDown.getSelectedItem().getKey();
	}

	protected String getSelectedCountryLabel() {

		return didSignupCountriesDropDown.getSelectedItem().getValue();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// The number text, whether loading was in progress and the checkbox state are saved.
		// onRestoreInstanceState uses these to rebuild the spinner and number visibility.
		savedInstanceState.putString("provisionedNumber", provisionedNumber.getText().toString());
		savedInstanceState.putBoolean("isLoading", loadingSpinner.getVisibility() == View.VISIBLE);
		savedInstanceState.putBoolean("isBoxChecked", checkBox.isChecked());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		provisionedNumber.setText(savedInstanceState.getString("provisionedNumber"));
		boolean wasLoading = savedInstanceState.getBoolean("isLoading");
		loadingSpinner.setVisibility(wasLoading ? View.VISIBLE : View.GONE);
		provisionedNumber.setVisibility(wasLoading ? View.GONE : View.VISIBLE);

		// Validation runs both before and after the checkbox is restored. setChecked can also fire
		// the checkbox listener, and the last call leaves the final state.
		submitButton.setEnabled(validateInputs());
		emailEntry.setTextColor(getResources().getColor(R.color.signup_text));
		checkBox.setChecked(savedInstanceState.getBoolean("isBoxChecked"));
		submitButton.setEnabled(validateInputs());
	}

	private void initDropDownSelection() {

		// Item 0 is selected first so a selection exists even if the loop returns early.
		didSignupCountriesDropDown.selectItem(0);
		int usIndex = 0;
		// Stops at the first label equal to Main.getCountry(); "Italy" selects index 3. With no
		// match, for example "Germany", the loop records "United States" at index 6 and selects it
		// afterwards. With an empty list it stays at index 0.
		for (int i = 0; i < didSignupCountriesAdapter.getCount(); i++) {
			String adapterCountry = didSignupCountriesAdapter.getItem(i).getValue();
			if (adapterCountry.equalsIgnoreCase("United States")) {
				usIndex = i;
			}
			if (adapterCountry.equalsIgnoreCase(Main.getCountry())) {
				didSignupCountriesDropDown.selectItem(i);
				return;
			}
		}
		didSignupCountriesDropDown.selectItem(usIndex);
	}

	private void setupViews() {
		this.emailEntry = (EditText) this.findViewById(R.id.et_email_address);
		this.provisionedNumber = (TextView) this.findViewById(R.id.tv_provisioned_free_number);
		this.customerAgreementLabel = (TextView) findViewById(R.id.tv_customer_agreement_text);
		this.upsellLabel = (TextView) findViewById(R.id.tv_plus_signup);
		this.loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

		// Without pre-registration the number label is retitled, since the field then shows the
		// chosen country rather than a reserved number.
		if (!Main.preRegisterSignupFreeNumber) {
			((TextView) findViewById(R.id.tv_efax_number_label)).setText(R.string.signup_free_receive_your_choose_country_label);
		}

		emailEntry.setOnKeyListener(enterListener);
		emailEntry.setOnEditorActionListener(virtualEnterListener);

		didSignupCountriesDropDown = (MenuDropDown) this.findViewById(R.id.spinner_free_country_chooser);
		didSignupCountriesAdapter = new SignupCountryDropdownAdapter(this, R.layout.spinner_item);
		didSignupCountriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		didSignupCountriesDropDown.setAdapter(didSignupCountriesAdapter);
		didSignupCountriesDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The event is sent first, then the dropdown is closed and the position selected, and
			// selectCountry runs for the new code. This may start a new reservation.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Free Receive", "Change Country", null, 0);
				didSignupCountriesDropDown.dismissDropDown();
				didSignupCountriesDropDown.selectItem(position);
				selectCountry(getSelectedCountryCode());
			}
		});

		this.submitButton = (Button) this.findViewById(R.id.button_signup);
		ClickSpan.clickify(customerAgreementLabel, getResources().getString(R.string.signup_free_receive_customer_agreement_clickable_text), new ClickSpan.OnClickListener() {
			public void onClick() {
				showCustomerAgreement();
			}
		});

		ClickSpan.clickify(customerAgreementLabel, getResources().getString(R.string.signup_free_receive_privacy_policy_clickable_text), new ClickSpan.OnClickListener() {
			public void onClick() {
				showPrivacyPolicy();
			}
		});

		ClickSpan.clickify(upsellLabel, getResources().getString(R.string.signup_free_receive_plus_upsell_clickable_text), new ClickSpan.OnClickListener() {
			public void onClick() {
				goToPlusSignup();
			}
		});

		customerAgreementLabel.setLinkTextColor(getResources().getColor(R.color.link_highlight_color));
		upsellLabel.setLinkTextColor(getResources().getColor(R.color.link_highlight_color));

		this.submitButton.setOnClickListener(this);

		this.checkBox = (CheckBox) this.findViewById(R.id.cb_customer_agreement);
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Unchecking always disables submit. Checking only enables it if the other inputs
				// also pass.
				if (isChecked) {
					submitButton.setEnabled(validateInputs());
				} else {
					submitButton.setEnabled(false);
				}
			}
		});
	}

	private void initAdapterCountries() {
		// The order fixes the dropdown indexes used by initDropDownSelection: "United States" ends
		// up last, at index 6.
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("AT", "Austria", R.drawable.flag_at));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("FR", "France", R.drawable.flag_fr));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("IE", "Ireland", R.drawable.flag_ir));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("IT", "Italy", R.drawable.flag_it));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("NL", "Netherlands", R.drawable.flag_nl));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("GB", "United Kingdom", R.drawable.flag_uk));
		didSignupCountriesAdapter.add(new KeyValueDrawableTrio("US", "United States", R.drawable.flag_us));
		didSignupCountriesAdapter.notifyDataSetChanged();
	}

	/**
	 * All three must hold. When pre-registration is on, the shown number must be non-empty; the
	 * email must fully match emailRegexp; and the agreement box must be checked.
	 */
	private boolean validateInputs() {

		return
		(!Main.preRegisterSignupFreeNumber || !"".equals(provisionedNumber.getText().toString()))
				&&
				emailRegexp.matcher(emailEntry.getText()).matches() &&
				checkBox.isChecked()
				;
	}

	public void goToPlusSignup() {

		SharedPreferences sharedPreferences = getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE);
		String vid = getString(R.string.android_vid_qs_param) + sharedPreferences.getString("market_install_vid", getString(R.string.android_vid) );

		Intent webSignupIntent = new Intent(this, WebViewContainer.class);
		String signupUrl = getString(R.string.paid_signup_url);
		// The paid URL is built as in SignupChooser: the scheme depends on a host check, then the
		// install id parameter, "&" and the stored referrer are appended. An upgrade analytics
		// event is also sent here.
		signupUrl = (signupUrl.contains("home.efax.com") ? "http://" : "https://") + signupUrl;
		signupUrl += vid + "&" + sharedPreferences.getString("ga_referrer","");

		webSignupIntent.putExtra("url", signupUrl);
		webSignupIntent.putExtra("pageTitle", getResources().getString(R.string.title_efax_plus_signup));

		GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Free Receive", "eFax Plus Upgrade", null, 0);
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Paid Signup");

		startActivityForResult(webSignupIntent, 22);
	}

	// implements OnClickListener
	public void onClick(View v) {

		if (v == this.submitButton) {

			handleSubmitAttempt();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		invalidateDefaultMenu(menu);
		return true;
	}

	/**
	 * Enter, IME Go and the button all route here, so invalid input never reaches submitSignup.
	 */
	private void handleSubmitAttempt() {

		if (validateInputs()) {
			submitSignup();
		}
	}

	private void submitSignup() {
		GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Free Receive", "Start Faxing", null, 0);

		// All validation complete. Now Sign up!
		SharedPreferences sharedPreferences = getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE);
		String vid = sharedPreferences.getString("market_install_vid", getString(R.string.android_vid));

		SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
		String selectedCountryCode = getSelectedCountryCode();
		// The selected code is committed to preferences before anything else. Main.isProvisioning,
		// Main.isFreeSignupFromApp and Main.accountContactEmail are shared state set for code that
		// runs after this activity.
		preferencesEditor.putString("selectedCountryCode", selectedCountryCode).commit();
		Main.isProvisioning = true;
		Main.isFreeSignupFromApp = true;
		Main.accountContactEmail = emailEntry.getText().toString();

		submitButton.setEnabled(false);

		// The device country from Main.getCountry() and the chosen signup country are sent
		// separately, together with the reserved number for that country and the install id.
		JSONObject jsonParams = Url.buildSubmitFreeSignupParams(emailEntry.getText().toString(), Main.getCountry(), selectedCountryCode, getReservedFreeDid(selectedCountryCode), vid);

		// The result is set and finish requested before the timer and API call are started, so the
		// call is issued as this activity is closing.
		setResult(34);
		finish();

		startPushTimeoutTimer();
		startApiCall(Url.getSubmitFreeSignupUrl(), "", 17, jsonParams);
	}

	private void selectAllAndShowKeyboard() {
		// Posting with a 10 ms delay runs the focus, select-all and soft keyboard request after
		// the current UI pass, rather than inside the dialog's click handling.
		emailEntry.postDelayed(new Runnable() {

			public void run() {
				emailEntry.requestFocus();
				emailEntry.requestFocusFromTouch();
				emailEntry.selectAll();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(emailEntry, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 10);
	}

	private void openConfirmPopup() {

		final TwoButtonDialog popupDialog = DialogHelper.createTwoButtonDialog(Main.currentActivity, getString(R.string.signup_free_receive_email_confirm_info_label), emailEntry.getText()
				.toString());

		// - "Edit": dismiss the dialog and select the address so the user can correct it.
		final View.OnClickListener leftButtonListener = new View.OnClickListener() {

			public void onClick(View view) {
				popupDialog.cancel();
				selectAllAndShowKeyboard();
			}
		};

		// - "Confirm": submit the signup with the entered address.
		final View.OnClickListener rightButtonListener = new View.OnClickListener() {

			public void onClick(View view) {
				// Confirm submits first and then dismisses. Edit dismisses and reselects the
				// address for correction.
				submitSignup();
				popupDialog.cancel();
			}
		};

		popupDialog.setLeftButton(getString(R.string.signup_free_receive_email_confirm_edit_button), leftButtonListener);

		popupDialog.setRightButton(getString(R.string.signup_free_receive_email_confirm_confirm_button), rightButtonListener);

		// The dialog is skipped if the activity is already finishing.
		if (!isFinishing()) {
			popupDialog.show();
		}
	}
}
