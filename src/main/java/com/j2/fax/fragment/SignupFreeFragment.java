/*
 * Runs the free-receive signup form: an email field, a country dropdown, a customer-agreement
 * checkbox and a fax number. When Main.preRegisterSignupFreeNumber is set, that number is reserved
 * per country through the MAPI reserveFreeDid call and cached with a timestamp in the
 * "signupPreferences" shared preferences. Choosing a country goes through selectCountry, which
 * either shows a cached unexpired number or starts a reservation whose reply handleReserveNumber
 * stores and displays. Each input change re-runs validateInputs to enable or disable the submit
 * button. Submitting sends demographics, then, if the inputs are valid, builds a
 * GenericMapiSignupRequest from the form and preferences and posts the free signup, handing errors
 * to the hosting SignupFreeActivity.
 */
package com.j2.fax.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxActivity;
import com.j2.fax.activity.SignupFreeActivity;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.adapter.SignupCountryDropdownAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.request.GenericMapiSignupRequest;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Customer;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Reseller;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Service;
import com.j2.fax.rest.models.response.GenericMapiSignupResponse;
import com.j2.fax.rest.models.response.GetPhoneNumbersFromCityResponse;
import com.j2.fax.struct.KeyValueDrawableTrio;
import com.j2.fax.util.GoogleApiClientHelper;
import com.j2.fax.util.StringUtils;
import com.j2.fax.view.ClickSpan;
import com.j2.fax.view.MenuDropDown;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The hosting activity must be a SignupFreeActivity, since several methods cast getActivity() to
 * it.
 */
public class SignupFreeFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "SignupFreeFragment";

    private EditText emailEntry;
    /**
     * Shows either the reserved number or, without pre-registration, the selected country's label;
     * its text is part of the submit check and of the saved instance state.
     */
    private TextView provisionedNumber;
    private Button submitButton;
    /**
     * Holds the server's developer_message from a failed demographics call; each submit click
     * hides it again.
     */
    private TextView errorText;

    /**
     * Entries are KeyValueDrawableTrio items whose key is the country code and whose value is the
     * English country label.
     */
    private MenuDropDown didSignupCountriesDropDown;
    private SignupCountryDropdownAdapter didSignupCountriesAdapter;
    /**
     * Visible in place of provisionedNumber while a reservation is pending; its visibility is
     * saved as the loading flag.
     */
    private ProgressBar loadingSpinner;
    /**
     * Customer-agreement box; submit stays disabled while it is unchecked.
     */
    private CheckBox checkBox;

    /**
     * The soft keyboard's Go action, on key-up or with no key event, only sends demographics and
     * consumes the action; it does not submit the signup.
     */
    @SuppressWarnings("Convert2MethodRef")
    private TextView.OnEditorActionListener virtualEnterListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                sendDemographics();
                return true;
            }
        }
        return false;
    };

    /**
     * Hardware Enter is handled like the Go action and acts on key-up only, so a single press
     * triggers the call once rather than on both down and up.
     */
    @SuppressWarnings("Convert2MethodRef")
    private View.OnKeyListener enterListener = (v, keyCode, event) -> {
        if (keyCode == KeyEvent.KEYCODE_ENTER
                && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
            sendDemographics();
            return true;
        }
        return false;
    };

    public static final Pattern emailRegexp = Pattern
            .compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.signup_free, container, false);
        // Starts a last-location lookup through GoogleApiClientHelper; getGenericMapiSignupRequest
        // later reads a country code from the same helper.
        GoogleApiClientHelper.getLastLocation(getActivity());
        // setupViews must run first: it creates the adapter that initAdapterCountries fills and
        // binds the checkbox that validateInputs reads.
        setupViews(view);

        ((SignupFreeActivity) getActivity()).setTitleAndHomeIconEnabled(
                getString(R.string.title_efax_free_receive_signup));
        // Countries are added before a selection is made, and the selection must exist before
        // initReservedDid reads the selected country code.
        initAdapterCountries();
        initDropDownSelection();
        initEmailField();
        initReservedDid();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        emailEntry.requestFocus();
        emailEntry.requestFocusFromTouch();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The text, spinner state and checkbox are restored in onActivityCreated, which runs after
        // onCreateView has already chosen a country and may have started a reservation.
        savedState.putString("provisionedNumber", provisionedNumber.getText().toString());
        savedState.putBoolean("isLoading", loadingSpinner.getVisibility() == View.VISIBLE);
        savedState.putBoolean("isBoxChecked", checkBox.isChecked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            provisionedNumber.setText(savedInstanceState.getString("provisionedNumber"));
            boolean isLoading = savedInstanceState.getBoolean("isLoading");
            loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            provisionedNumber.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            // Validation runs twice: first with the restored number but the checkbox still as
            // inflated, then after the checkbox is restored; setChecked also fires the checkbox
            // listener, which sets the button again.
            submitButton.setEnabled(validateInputs());
            emailEntry.setTextColor(ContextCompat.getColor(getContext(), R.color.signup_text));
            checkBox.setChecked(savedInstanceState.getBoolean("isBoxChecked"));
            submitButton.setEnabled(validateInputs());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            // Hides any earlier server error and sends demographics for whatever email is typed,
            // valid or not; only then does the signup go ahead, and only if validateInputs passes.
            errorText.setVisibility(View.GONE);
            sendDemographics();
            handleSubmitAttempt();
        }
    }


    private void initEmailField() {
        submitButton.setEnabled(validateInputs());
        // Each edit resets the text color, clears any error set on the field and re-evaluates the
        // submit button.
        emailEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailEntry.setTextColor(ContextCompat.getColor(getContext(), R.color.signup_text));
                emailEntry.setError(null);
                submitButton.setEnabled(validateInputs());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //pre-populate email from account contact
        if (Main.accountContactEmail != null && Main.accountContactEmail.length() > 0) {
            // setText fires the watcher above, so the button state is recomputed with the
            // pre-filled address.
            emailEntry.setText(Main.accountContactEmail);
        }
    }

    private void initReservedDid() {
        // Uses the country chosen by initDropDownSelection, so it must run after it.
        selectCountry(getSelectedCountryCode());
    }

    private void selectCountry(String countryCode) {

        if (Main.preRegisterSignupFreeNumber) {
            provisionedNumber.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.signup_reserved_did));
            provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);

            final SharedPreferences signupSettings = getActivity().getSharedPreferences(
                    "signupPreferences", Context.MODE_PRIVATE);
            // Same key and empty default that handleReserveNumber writes under, one entry per
            // country code.
            final String reservedFreeDid = signupSettings.getString(
                    "reservedFreeDid" + countryCode, "");

            // A cached number is reused only when FaxActivity reports one for this country and its
            // timestamp is under ten minutes old; IsReservedFreeNumberExpired checks the currently
            // selected country, which is the one every caller in this class passes here.
            if (FaxActivity.alreadyReservedFreeDid(countryCode)
                    && !IsReservedFreeNumberExpired()) { // was already reserved
                selectNumber(reservedFreeDid);
            } else { //new reserve attempt needed,may be in progress from a previous events
                // For the US, while Main.bgReserveUSFreeDidInProgress is set, no second request is
                // started; in every other case the button is disabled until a number arrives.
                if (!"US".equals(countryCode) || !Main.bgReserveUSFreeDidInProgress) {
                    submitButton.setEnabled(false);
                    reserveFreeDid(countryCode);
                }
                // In both cases the spinner replaces the number until setProvisionedNumber runs.
                provisionedNumber.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.VISIBLE);
            }
        } else {
            // Without pre-registration nothing is reserved; passing the label makes selectNumber
            // use the plain 16sp style.
            selectNumber(getSelectedCountryLabel());
        }
    }

    /**
     * Clears the number and disables submit; with pre-registration the empty text also keeps
     * validateInputs failing.
     */
    public void invalidCountrySelected() {
        selectNumber("");
        submitButton.setEnabled(false);
    }

    private void selectNumber(String reservedDid) {
        // is the reservedDid the selected country's label?
        final String userCountryLabel = getSelectedCountryLabel();
        // A value equal to the selected country's label, ignoring case, is shown as plain text;
        // any other value, including an empty one, gets the larger reserved-number style.
        if (userCountryLabel.equalsIgnoreCase(reservedDid)) {
            // change the color, set text
            provisionedNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.signup_text));
            provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            setProvisionedNumber(getSelectedCountryLabel());
        } else {
            provisionedNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.signup_reserved_did));
            provisionedNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            setProvisionedNumber(reservedDid);
        }
    }

    private void setProvisionedNumber(String number) {
        if (number != null && !"".equals(number)) {
            submitButton.setEnabled(validateInputs());
        }
        provisionedNumber.setText(number);
        loadingSpinner.setVisibility(View.GONE);
        provisionedNumber.setVisibility(View.VISIBLE);
        // This final check sees the new text, so with pre-registration an empty number disables
        // submit.
        submitButton.setEnabled(validateInputs());
    }

    /**
     * The key is the country code such as "US"; getSelectedCountryLabel returns the label such as
     * "United States".
     */
    private String getSelectedCountryCode() {
        return didSignupCountriesDropDown.getSelectedItem().getKey();
    }

    private String getSelectedCountryLabel() {
        return didSignupCountriesDropDown.getSelectedItem().getValue();
    }

    private void initDropDownSelection() {
        int defaultCountryIndex = 0;
        int userCountryIndex = 0;
        didSignupCountriesDropDown.selectItem(0);

        // Picks the entry whose label equals Main.getCountry(), ignoring case; if none does, it
        // picks the "United States" entry, or index 0 if that is absent too. With the list from
        // initAdapterCountries, "france" selects index 1 and "Germany" falls back to index 6.
        for (int i = 0; i < didSignupCountriesAdapter.getCount(); i++) {
            String label = didSignupCountriesAdapter.getItem(i).getValue();

            if (label.equalsIgnoreCase("United States"))
                defaultCountryIndex = i;

            if (label.equalsIgnoreCase(Main.getCountry())) {
                userCountryIndex = i;
                didSignupCountriesDropDown.selectItem(userCountryIndex);
                return;
            }
        }
        didSignupCountriesDropDown.selectItem(defaultCountryIndex);
    }

    private void setupViews(View view) {
        emailEntry = view.findViewById(R.id.et_email_address);
        provisionedNumber = view.findViewById(R.id.tv_provisioned_free_number);
        TextView natification = view.findViewById(R.id.tv_customer_agreement_text);
        TextView freePlusUpsell = view.findViewById(R.id.tv_plus_signup);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        errorText = view.findViewById(R.id.tv_email_error);

        if (!Main.preRegisterSignupFreeNumber) { //relabel the field
            TextView faxNumberLabel = view.findViewById(R.id.tv_efax_number_label);
            faxNumberLabel.setText(R.string.signup_free_receive_your_choose_country_label);
        }

        // Both listeners are set because hardware keyboards deliver Enter as a key event, while
        // soft keyboards report the Go action to the editor-action listener.
        emailEntry.setOnKeyListener(enterListener);
        emailEntry.setOnEditorActionListener(virtualEnterListener);

        didSignupCountriesDropDown = view.findViewById(R.id.spinner_free_country_chooser);

        // The adapter is empty here; initAdapterCountries fills it after setupViews returns.
        didSignupCountriesAdapter = new SignupCountryDropdownAdapter(getActivity(),
                R.layout.spinner_item);
        didSignupCountriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        didSignupCountriesDropDown.setAdapter(didSignupCountriesAdapter);
        // Picking a country reloads its number, which may start a reservation request for that
        // country.
        didSignupCountriesDropDown.setOnItemClickListener((parent, view1, position, id) -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
                    "Free Receive", "Change Country", null, 0L);
            didSignupCountriesDropDown.dismissDropDown();
            didSignupCountriesDropDown.selectItem(position);
            selectCountry(getSelectedCountryCode());
        });

        submitButton = view.findViewById(R.id.button_signup);

        ClickSpan.clickify(natification, getResources()
                .getString(R.string.signup_free_receive_customer_agreement_clickable_text), () -> {
            SignupFreeActivity activity = (SignupFreeActivity) getActivity();
            SignupFreeActivity.showCustomerAgreement();
        });
        ClickSpan.clickify(natification, getResources()
                .getString(R.string.signup_free_receive_privacy_policy_clickable_text), () -> {
            SignupFreeActivity activity = (SignupFreeActivity) getActivity();
            activity.showPrivacyPolicy();
        });
        ClickSpan.clickify(freePlusUpsell, getResources()
                .getString(R.string.signup_free_receive_plus_upsell_clickable_text), () -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
                    "Upgrade Entry Points", "Signup From Free Receive", null, 0L);
            startActivityForResult(new Intent(getActivity(), SignupPaidActivity.class),
                    122);
        });

        natification.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_new_highlight_color));
        freePlusUpsell.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_new_highlight_color));

        submitButton.setOnClickListener(this);

        checkBox = view.findViewById(R.id.cb_customer_agreement);
        // Unchecking disables submit at once; checking re-runs the full validation, so an invalid
        // email or a missing number still keeps it disabled.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (checkBox.isChecked()) {
                submitButton.setEnabled(validateInputs());
            } else {
                submitButton.setEnabled(false);
            }
        });
    }

    /**
     * The order here sets the adapter indexes that initDropDownSelection walks; "US" is the last
     * of seven, at index 6.
     */
    private void initAdapterCountries() {
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("AT", "Austria", R.drawable.flag_at));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("FR", "France", R.drawable.flag_fr));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("IE", "Ireland", R.drawable.flag_ir));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("IT", "Italy", R.drawable.flag_it));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("NL", "Netherlands", R.drawable.flag_nl));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("GB", "United Kingdom", R.drawable.flag_uk));
        didSignupCountriesAdapter.add(new KeyValueDrawableTrio("US", "United States", R.drawable.flag_us));
        didSignupCountriesAdapter.notifyDataSetChanged();
    }

    private boolean validateInputs() {
        // All three must hold: a non-empty number when pre-registering (ignored otherwise), an
        // email matching emailRegexp in full, and a checked agreement box.
        return !(Main.preRegisterSignupFreeNumber &&
                "".equals(provisionedNumber.getText().toString()))
                && emailRegexp.matcher(emailEntry.getText()).matches()
                && checkBox.isChecked();
    }

    private void handleSubmitAttempt() {
        if (validateInputs()) {
            submitSignup();
        }
    }

    /**
     * Submits demographics for the entered email address.
     */
    private void sendDemographics() {
        // Runs on every Enter key, Go action and submit click, so the same email can be sent
        // several times.
        FetchMapi.fetchSendDemographics(emailEntry.getText().toString(), "EFAX_FREE_MOBIL_USD_1MO_10PGIFT_10PGSEND",
                getSendDemographicsSubscriber());
    }

    /**
     * Logs the order numbers of the demographics submission and shows server errors.
     */
    private Subscriber getSendDemographicsSubscriber() {
        Subscriber sendDemographicsSubscriber = new Subscriber<GenericMapiSignupResponse>() {
            @Override
            public void onCompleted() {
                // ignore
            }

            @Override
            public void onError(Throwable e) {
                showRxMapiSignupErrors(e);
            }

            @Override
            public void onNext(GenericMapiSignupResponse signupResponse) {
                Log.d(LOG_TAG, "submitDemographics() Order Number: " + signupResponse.getOrderNumber()
                        + " , Encrypted Order Number = " + signupResponse.getEncryptedOrderNumber());
            }
        };
        return sendDemographicsSubscriber;
    }

    /**
     * Shows the server's signup error below the email field.
     */
    private void showRxMapiSignupErrors(final Throwable throwable) {
        // Only HTTP errors whose body is JSON with a developer_message field are shown; other
        // throwables, unreadable bodies and bad JSON leave errorText unchanged apart from a
        // printed stack trace.
        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            String developerMessage = "";
            try {
                // parse out the developer message from the error body
                String errorBody = e.response().errorBody().string();
                JSONObject errorPage = new JSONObject(errorBody);
                developerMessage = errorPage.get("developer_message").toString();
                errorText.setText(developerMessage);
                errorText.setVisibility(View.VISIBLE);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private GenericMapiSignupRequest getGenericMapiSignupRequest() {
        final SharedPreferences signupSettings = getActivity().getSharedPreferences(
                "signupPreferences", Context.MODE_PRIVATE);
        // market_install_vid falls back to the app's android_vid string when it was never stored.
        final String marketInstallVid = signupSettings.getString("market_install_vid", getString(R.string.android_vid));
        final SharedPreferences.Editor signupSettingsEditor = signupSettings.edit();
        String selectedCountryCode = getSelectedCountryCode();
        // Both puts go through one editor, so the single apply() at the end of the chain saves the
        // selected country code and the activity's marketing email option together.
        signupSettingsEditor.putString("selectedCountryCode", selectedCountryCode);
        signupSettingsEditor.putString("SIGNUP_MARKETING_EMAIL_OPTION",
                ((SignupFreeActivity) getActivity()).getMarketingEmailOption()).apply();

        final String email = emailEntry.getText().toString();
        // country comes from GoogleApiClientHelper, while selectedCountryCode comes from the
        // dropdown; the Customer receives both.
        final String country = GoogleApiClientHelper.getCountryCode(getActivity());

        String deviceId;
        // Snapshot builds that allow duplicate signups send the current time in milliseconds as
        // the device id, so each attempt looks like a new device; otherwise Main.getDeviceId_2()
        // is used.
        if (Main.isSnapshotBuild() && Main.allowDuplicateFreeSendSignups)
            deviceId = "" + System.currentTimeMillis();
        else
            deviceId = Main.getDeviceId_2();

        // Reads the number reserved for the dropdown's country through FaxActivity and passes it
        // through StringUtils.cleanNumber before it goes into the Service.
        final String reservedFreeDid = StringUtils
                .cleanNumber(FaxActivity.getReservedFreeDid(selectedCountryCode));

        final String language = Main.getLanguage();

        Reseller reseller = new Reseller(null, null, marketInstallVid);
        Customer customer = new Customer(null, null, email, null,
                country, selectedCountryCode, deviceId, null, null);

        String inboundTelephoneNumber; // set with reserved number
        Service service;

        inboundTelephoneNumber = null;
        // When reservedFreeDid is null, the first Service argument is "FREE-US-EFAX"; when a
        // number is present, that argument is null and the number is sent instead.
        // inboundTelephoneNumber is always null here.
        service = new Service(((reservedFreeDid != null) ? null : "FREE-US-EFAX"), reservedFreeDid, "EFAX_FREE_MOBIL_USD_1MO_10PGIFT_10PGSEND",
                "true", inboundTelephoneNumber, language, null, null, null);

        GenericMapiSignupRequest request = new GenericMapiSignupRequest(reseller, customer, service);

        return request;
    }

    private void submitSignup() {
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Free Receive", "Start Faxing", null, 0L);
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup", "Submit Free Signup", null, 0L);
        // These Main flags and the stored email are process-wide: the error path in freeSignup
        // resets isProvisioning, and initEmailField pre-fills the field from accountContactEmail
        // next time.
        Main.isProvisioning = true;
        Main.isFreeSignupFromApp = true;
        Main.accountContactEmail = emailEntry.getText().toString();
        // Only an edit to the email or the checkbox re-runs validateInputs and can enable submit
        // again.
        submitButton.setEnabled(false);

        // The timer and intro screen below start whether or not freeSignup returned early for lack
        // of network.
        freeSignup(getGenericMapiSignupRequest());

        ((SignupFreeActivity) getActivity()).startPushTimeoutTimer();
        FaxActionBarActivity.showIntroScreen(true);
    }

    private void reserveFreeDid(String countryCode) {
        // The request runs on the io scheduler and its reply arrives on the main thread, where
        // handleReserveNumber touches the views; errors are logged and passed to
        // FaxActionBarActivity.apiRequestExceptionHandle, leaving the spinner as it was.
        Main.getMapiInterface().reserveFreeDid(countryCode, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GetPhoneNumbersFromCityResponse>>() {
                    @Override
                    public void onCompleted() {
                        // ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Response<GetPhoneNumbersFromCityResponse> response) {
                        handleReserveNumber(response);
                    }
                });
    }

    private void handleReserveNumber(Response<GetPhoneNumbersFromCityResponse> response) {
        GetPhoneNumbersFromCityResponse body = response.body();
        // A missing body clears the number and shows a server-error snackbar;
        // Main.bgReserveUSFreeDidInProgress is left unchanged on this path.
        if (body == null) {
            setProvisionedNumber("");
            SnackbarHelper.snackbarAlert(getString(R.string.toast_servererror)).show();
            return;
        }

        // Cleared once any body arrives, so selectCountry no longer skips a US reservation
        // request.
        Main.bgReserveUSFreeDidInProgress = false;
        String url = response.raw().request().url().toString();
        // The country comes from the request URL's countryCode parameter rather than the dropdown,
        // because the user may have switched country while the reply was pending; the number is
        // stored under the country it was reserved for.
        String countryCode = StringUtils.getQueryStringParamValue(url, "countryCode");

        JSONObject resultObject = new JSONObject();
        // Treated as no number available when the body prints the same as an empty JSONObject, has
        // no phone list, an empty one, or its first entry is null.
        if (resultObject.toString().equals(body.toString()) || body.getPhoneNumbers() == null || body.getPhoneNumbers().isEmpty() || body.getPhoneNumbers().get(0) == null) {
            //show popup,avoid wrong response
            invalidCountrySelected();
            setProvisionedNumber("");
            StatusDialogHelper.showErrorNumberNotAvailableDialogNew(Main.currentActivity, true);
            return;
        }

        //store this information to shared prefs
        String formattedNumber = ((GetPhoneNumbersFromCityResponse.PhoneNumber) body.getPhoneNumbers().get(0))
                .getInternationalFormat();
        SharedPreferences signupSettings = getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor signupSettingsEditor = signupSettings.edit();
        signupSettingsEditor.putString("reservedFreeDid" + countryCode, formattedNumber);
        // This timestamp starts the ten-minute window that IsReservedFreeNumberExpired checks.
        signupSettingsEditor.putLong("reservedFreeDidTime" + countryCode, System.currentTimeMillis());
        signupSettingsEditor.apply();

        //Only display this country, so if user selected differently,do nothing
        if (!countryCode.equalsIgnoreCase(getSelectedCountryCode())) {
            return;
        }
        // Reads back the value just stored, since apply() updates the in-memory preferences at
        // once.
        formattedNumber = signupSettings.getString("reservedFreeDid" + countryCode, "");
        setProvisionedNumber(formattedNumber);
    }

    private void freeSignup(GenericMapiSignupRequest genericMapiSignupRequest) {
        // With no network nothing is sent and isShowProvisionDialog is left unchanged.
        if (Main.isNetworkunAvailable(true)) {
            return;
        }

        Main.isShowProvisionDialog = false;
        Main.getMapiInterface().freeSignup(genericMapiSignupRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<GenericMapiSignupResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(GenericMapiSignupResponse genericMapiSignupResponse) {
            }

            @Override
            public void onError(Throwable e) {
                // Failure resets the Main.isProvisioning flag set in submitSignup, logs an
                // analytics event and hands the error to
                // SignupFreeActivity.handleRxMapiSignupErrors; a successful reply does nothing in
                // this subscriber.
                Main.isProvisioning = false;
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,
                        "Failure", "Failure - Sign Up for Free Account", null, 0L);

                ((SignupFreeActivity) getActivity()).handleRxMapiSignupErrors(e);
            }
        });
    }

    private Boolean IsReservedFreeNumberExpired() {
        final SharedPreferences signupSettings = getActivity().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        String countryCode = getSelectedCountryCode();
        // With a reservation stored at 1,000,000 ms, the number counts as expired once the clock
        // passes 1,600,000 ms, ten minutes later; a missing timestamp reads as 0 and is always
        // expired.
        Long reservedMilliSecTime = signupSettings.getLong("reservedFreeDidTime" + countryCode, 0);
        // Expiration of 10 min
        if (reservedMilliSecTime <= 0 || reservedMilliSecTime + TimeUnit.MINUTES.toMillis(10) < System.currentTimeMillis()) {
            return true;
        }

        return false;
    }
}
