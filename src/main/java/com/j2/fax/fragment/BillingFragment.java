/*
 * Collects card and billing-address input, checks it as the user types, and sends it to the server
 * either as a free-to-paid upgrade or as a new paid signup. The mode depends only on whether the
 * host activity's intent carries EXTRA_EMAIL: with it, submitPaidSignup builds a
 * GenericMapiSignupRequest object, and without it, submitUpgrade builds a multipart form. Country
 * and payment-method data come from SharedPreferences caches, or from network calls when a cache
 * is empty, and fill parallel lists: display names in the adapters and codes in the code lists.
 * These lists must stay index-aligned with the spinners and with getBillingCountriesResponse.
 * Every text change, checkbox change and country change reruns validateInputs to enable or disable
 * the submit button. Entered data survives recreation through the saved-instance bundle and
 * survives between sessions through the "upgradePreferences" file.
 */
package com.j2.fax.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.BillingActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.analytics.TrackingHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.request.GenericMapiSignupRequest;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Address;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Customer;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.PaymentMethod;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Phone;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Reseller;
import com.j2.fax.rest.models.request.paidSignupRequestClasses.Service;
import com.j2.fax.rest.models.response.GenericMapiSignupResponse;
import com.j2.fax.rest.models.response.GetBillingCountriesResponse;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;
import com.j2.fax.rest.models.response.GetPaymentMethodsResponse;
import com.j2.fax.rest.models.response.UpgradeFreeToPaidResponse;
import com.j2.fax.rest.models.response.upgradeFreeToPaidResponseClasses.UpdatedAccountInfo;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.StringUtils;
import com.j2.fax.view.ClickSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The host activity must be a BillingActivity, because the link listeners, both submit paths and
 * their error handlers cast getActivity() to it.
 */
public class BillingFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BillingFragment";

    /**
     * Keys of extras read from the host activity's intent; isPaidSignup switches the whole
     * fragment into paid-signup mode just from EXTRA_EMAIL being present.
     */
    public static final String EXTRA_OFFER_CODE = "EXTRA_OFFER_CODE";
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    public static final String EXTRA_PRICE = "EXTRA_PRICE";
    public static final String EXTRA_CURRENCY_CODE = "EXTRA_CURRENCY_CODE";
    public static final String EXTRA_RESERVED_DID = "EXTRA_RESERVED_DID";
    public static final String EXTRA_FREE_TRIAL_DURATION = "EXTRA_FREE_TRIAL_DURATION";

    private static final String LOG_TAG = "BillingFragment";


    // credit card constants
    private static final String INVALID = "invalid";
    /**
     * Card type codes that getCardType returns; isCardSupported and getPaymentType also use them
     * as keys into paymentsJSONObject, so a code with no matching entry there makes the card
     * unsupported.
     */
    private static final String VISA = "VISA";
    private static final String MC = "MC";
    private static final String AMEX = "AMEX"; // Identical to EXPRESS
    private static final String DINERS = "DINERS";
    private static final String DISC = "DISC";
    private static final String JCB = "JCB";
    private static final String MAESTRO = "IM";
    /**
     * Payment type that getPaymentType falls back to when the card type has no entry in
     * paymentsJSONObject.
     */
    private static final String CREDIT_CARD = "CC";

    private static final String UK = "UK";
    private static final String CA = "CA";

    /**
     * getCardType tries the card patterns in the order Visa, Mastercard, Amex, Diners, Discover,
     * JCB, Maestro, so a number that fits two patterns gets the earlier type. For example,
     * "4111111111111111" is a 4 followed by 15 digits, which fills regVisa's 12 required digits
     * plus the optional 3.
     */
    private final Pattern regVisa = Pattern.compile("^4[0-9]{12}(?:[0-9]{3})?$");
    private final Pattern regMaster = Pattern.compile("^5[1-5][0-9]{14}$");
    /**
     * A second Mastercard range, for numbers starting 22 to 27; getCardType maps this range and
     * regMaster alike to MC.
     */
    private final Pattern regNewMaster = Pattern.compile("^2[2-7][0-9]{14}$");
    private final Pattern regExpress = Pattern.compile("^3[47][0-9]{13}$");
    private final Pattern regDiners = Pattern.compile("^3(?:0[0-5]|[68][0-9])[0-9]{11}$");
    private final Pattern regDiscover = Pattern.compile("^6(?:011|5[0-9]{2})[0-9]{12}$");
    private final Pattern regJCB = Pattern.compile("^(?:2131|1800|35\\d{3})\\d{11}$");
    private final Pattern regMaestro = Pattern.compile("^(5[06-8]|6d)\\d{10,17}$");
    /**
     * Postal code patterns used by isPostalCodeValid. The US one accepts "12345", "123456789" and
     * "12345-6789", and rejects "1234".
     */
    private final Pattern regUS = Pattern.compile("^\\d{5}(-?\\d{4})?$");
    private final Pattern regIE = Pattern.compile("[0-9A-Z]{0,2}");
    private final Pattern regUK_GB = Pattern.compile("[A-Za-z]{1,2}[0-9Rr][0-9A-Za-z]? ?[0-9][ABDEFGHJLNPQRSTUWXYZabcdefghjlnpqrstuwxyz]{2}");
    /**
     * Needs exactly one space in the middle: "K1A 0B1" matches and "K1A0B1" does not.
     */
    private final Pattern regCA = Pattern.compile("^[a-zA-Z]\\d[a-zA-Z] \\d[a-zA-Z]\\d$");


    // save state values
    private static final String SAVED_COUNTRIES_JSON_ARRAY = "SAVED_COUNTRIES_JSON_ARRAY";
    /**
     * Bundle keys written by onSaveInstanceState and read by onActivityCreated; a bundle counts as
     * restorable only if it holds SAVED_COUNTRIES_JSON_ARRAY.
     */
    private static final String SAVED_PAYMENTS_JSON_ARRAY = "SAVED_PAYMENTS_JSON_ARRAY";
    private static final String SAVED_PAYMENTS_JSON_OBJECT = "SAVED_PAYMENTS_JSON_OBJECT";
    private static final String SAVED_CARD_NUMBER = "SAVED_CARD_NUMBER";
    private static final String SAVED_CARD_MM = "SAVED_CARD_MM";
    private static final String SAVED_CARD_YY = "SAVED_CARD_YY";
    private static final String SAVED_CARD_CVV = "SAVED_CARD_CVV";
    private static final String SAVED_FIRST_NAME = "SAVED_FIRST_NAME";
    private static final String SAVED_LAST_NAME = "SAVED_LAST_NAME";
    private static final String SAVED_ADDRESS = "SAVED_ADDRESS";
    private static final String SAVED_COUNTRIES_POSITION = "SAVED_COUNTRIES_POSITION";
    private static final String SAVED_REGIONS_POSITION = "SAVED_REGIONS_POSITION";
    private static final String SAVED_POSTAL_CODE = "SAVED_POSTAL_CODE";
    private static final String SAVED_CITY = "SAVED_CITY";
    private static final String SAVED_CHECK_BOX = "SAVED_CHECK_BOX";

    private static final String SAVED_COUNTRY_LIST = "SAVED_COUNTRY_LIST";
    private static final String SAVED_REGION_LIST = "SAVED_REGION_LIST";
    private static final String SAVED_COUNTRY_CODE_LIST = "SAVED_COUNTRY_CODE_LIST";
    private static final String SAVED_REGION_CODE_LIST = "SAVED_REGION_CODE_LIST";


    /**
     * Intent extra holding the pcityGroup value; both request builders read it, and the paid
     * signup sends it as the initial domain when there is no reserved DID.
     */
    private static final String EXTRA_PCITY_GROUP = "EXTRA_PCITY_GROUP";

    // member variables
    private View view;
    private EditText cardNumber;
    private EditText cardMM;
    private EditText cardYY;
    private EditText cardCVV;
    private EditText firstName;
    private EditText lastName;
    private EditText address;
    private EditText city;
    private EditText phoneNumber;
    private EditText postalCode;
    private Spinner countries;
    private Spinner regions;
    private ImageButton backBtn;
    private Button btnUpgrade;
    private CheckBox checkBox;
    private LinearLayout cardName;
    private TextView customerAgreementLabel;
    private TextView billingText, billingTextAddtional;
    /**
     * The adapters wrap countryList and regionList directly, so every add or clear on an adapter
     * changes those lists too, and onSaveInstanceState can store the lists as they are.
     */
    private ArrayAdapter<String> countriesAdapter;
    private ArrayAdapter<String> regionsAdapter;
    /**
     * The last countries response accepted. The country spinner listener indexes its country list
     * by spinner position, so this response must be in the same order as countriesAdapter; it
     * stays an empty object until a cached or fetched response arrives.
     */
    private GetBillingCountriesResponse getBillingCountriesResponse = new GetBillingCountriesResponse();
    private GetPaymentMethodsResponse getPaymentMethodsResponse = new GetPaymentMethodsResponse();
    /**
     * Maps each card code to an object with its payment method "code" and, when present,
     * "currencies" and "allowed_countries". handlePaymentMethods fills it, and isCardSupported and
     * getPaymentType read it.
     */
    private JSONObject paymentsJSONObject = new JSONObject();
    /**
     * Code lists parallel to the name lists: countryCodeList at index i holds the code for
     * countryList at index i, and regionCodeList pairs with regionList the same way.
     */
    private final ArrayList<String> countryCodeList = new ArrayList<>();
    private final ArrayList<String> regionCodeList = new ArrayList<>();
    private final ArrayList<String> countryList = new ArrayList<>();
    private final ArrayList<String> regionList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A Japanese default locale gets its own layout, which must still contain every id that
        // setupViews looks up.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) { // If ja, use custom layout
            view = inflater.inflate(R.layout.billing_ja, container, false);
        } else { // Else use normal layout
            view = inflater.inflate(R.layout.billing, container, false);
        }

        // setupViews has to run first, because the listeners and adapters set up next use the
        // views it finds.
        setupViews();
        setupListeners();
        setupAdapters();

        // In paid-signup mode the submit button gets the signup label; in upgrade mode it keeps
        // the layout's label.
        if (isPaidSignup()) {
            btnUpgrade.setText(getString(R.string.signup_free_receive_sign_up_button));
        }

        // Track Screen View
        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Billing");

        // Debug output of each intent extra the fragment reads; an extra that is absent prints as
        // null.
        Log.d("BillingFragment", "EXTRA_OFFER_CODE = " + getActivity().getIntent().getStringExtra(EXTRA_OFFER_CODE));
        Log.d("BillingFragment", "EXTRA_RESERVED_DID = " + getActivity().getIntent().getStringExtra(EXTRA_RESERVED_DID));
        Log.d("BillingFragment", "EXTRA_PCITY_GROUP = " + getActivity().getIntent().getStringExtra(EXTRA_PCITY_GROUP));
        Log.d("BillingFragment", "EXTRA_CURRENCY_CODE = " + getActivity().getIntent().getStringExtra(EXTRA_CURRENCY_CODE));
        Log.d("BillingFragment", "EXTRA_EMAIL = " + getActivity().getIntent().getStringExtra(EXTRA_EMAIL));
        Log.d("BillingFragment", "EXTRA_FREE_TRIAL_DURATION = " + getActivity().getIntent().getStringExtra(EXTRA_FREE_TRIAL_DURATION));

        return view;
    }// onCreateView()
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore State
        if (savedInstanceState != null && !savedInstanceState.isEmpty() && savedInstanceState.containsKey(SAVED_COUNTRIES_JSON_ARRAY)) {
            // Restore state here
            Gson gson = new Gson();
            try {
                // Restores the two responses from their Gson text and rebuilds the card-code map
                // from its JSON text; a JSONException here is only logged, and the remaining
                // fields are still restored.
                getBillingCountriesResponse = gson.fromJson(savedInstanceState.getString(SAVED_COUNTRIES_JSON_ARRAY), GetBillingCountriesResponse.class);
                getPaymentMethodsResponse = gson.fromJson(savedInstanceState.getString(SAVED_PAYMENTS_JSON_ARRAY), GetPaymentMethodsResponse.class);
                paymentsJSONObject = new JSONObject(savedInstanceState.getString(SAVED_PAYMENTS_JSON_OBJECT));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cardNumber.setText(savedInstanceState.getString(SAVED_CARD_NUMBER));
            cardMM.setText(savedInstanceState.getString(SAVED_CARD_MM));
            cardYY.setText(savedInstanceState.getString(SAVED_CARD_YY));
            cardCVV.setText(savedInstanceState.getString(SAVED_CARD_CVV));
            firstName.setText(savedInstanceState.getString(SAVED_FIRST_NAME));
            lastName.setText(savedInstanceState.getString(SAVED_LAST_NAME));
            address.setText(savedInstanceState.getString(SAVED_ADDRESS));
            city.setText(savedInstanceState.getString(SAVED_CITY));
            postalCode.setText(savedInstanceState.getString(SAVED_POSTAL_CODE));

            // The code lists are refilled before the adapters, so the spinner positions set below
            // point at matching codes.
            countryCodeList.clear();
            countryCodeList.addAll(savedInstanceState.getStringArrayList(SAVED_COUNTRY_CODE_LIST));

            regionCodeList.clear();
            regionCodeList.addAll(savedInstanceState.getStringArrayList(SAVED_REGION_CODE_LIST));

            countriesAdapter.clear();
            // addAll through the adapter also refills countryList, which the adapter wraps.
            countriesAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_COUNTRY_LIST));
            countriesAdapter.notifyDataSetChanged();

            regionsAdapter.clear();
            regionsAdapter.addAll(savedInstanceState.getStringArrayList(SAVED_REGION_LIST));
            regionsAdapter.notifyDataSetChanged();

            // Positions are applied only after the lists are refilled, so the saved indexes fall
            // within the new contents; passing false sets them without animation.
            countries.setSelection(savedInstanceState.getInt(SAVED_COUNTRIES_POSITION), false);
            regions.setSelection(savedInstanceState.getInt(SAVED_REGIONS_POSITION), false);

            checkBox.setChecked(savedInstanceState.getBoolean(SAVED_CHECK_BOX));
            // The button state is computed once more after everything, including the checkbox, has
            // been restored.
            btnUpgrade.setEnabled(validateInputs());
        } else {
            //Initial state here.
            getCachedCountriesForBilling();
            getCachedPaymentMethods();
            // Restore saved user data
            restoreSavedUserData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores both responses as Gson text, the card map as JSON text, every input field, the
        // checkbox, the spinner positions and all four parallel lists. This is everything
        // onActivityCreated reads back.
        super.onSaveInstanceState(outState);

        // Save fragment state here
        Gson gson = new Gson();
        outState.putString(SAVED_COUNTRIES_JSON_ARRAY, gson.toJson(getBillingCountriesResponse));
        outState.putString(SAVED_PAYMENTS_JSON_ARRAY, gson.toJson(getPaymentMethodsResponse));
        outState.putString(SAVED_PAYMENTS_JSON_OBJECT, paymentsJSONObject.toString());
        outState.putString(SAVED_CARD_NUMBER, cardNumber.getText().toString());
        outState.putString(SAVED_CARD_MM, cardMM.getText().toString());
        outState.putString(SAVED_CARD_YY, cardYY.getText().toString());
        outState.putString(SAVED_CARD_CVV, cardCVV.getText().toString());
        outState.putString(SAVED_FIRST_NAME, firstName.getText().toString());
        outState.putString(SAVED_LAST_NAME, lastName.getText().toString());
        outState.putString(SAVED_ADDRESS, address.getText().toString());
        outState.putString(SAVED_CITY, city.getText().toString());
        outState.putString(SAVED_POSTAL_CODE, postalCode.getText().toString());
        outState.putBoolean(SAVED_CHECK_BOX, checkBox.isChecked());

        // Positions are stored together with the lists they index, so on restore they refer to the
        // same entries.
        outState.putInt(SAVED_COUNTRIES_POSITION, countries.getSelectedItemPosition());
        outState.putInt(SAVED_REGIONS_POSITION, regions.getSelectedItemPosition());
        outState.putStringArrayList(SAVED_COUNTRY_LIST, countryList);
        outState.putStringArrayList(SAVED_REGION_LIST, regionList);
        outState.putStringArrayList(SAVED_COUNTRY_CODE_LIST, countryCodeList);
        outState.putStringArrayList(SAVED_REGION_CODE_LIST, regionCodeList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void setupViews() {
        // Finds every view in the inflated layout, then adjusts the name fields for the locale,
        // shows the phone field in paid-signup mode, and shows pricing text when details for the
        // offer code are cached.
        billingText = view.findViewById(R.id.billing_text);
        billingTextAddtional = view.findViewById(R.id.billing_text_additional);
        cardNumber = view.findViewById(R.id.card_number);
        cardMM = view.findViewById(R.id.card_mm);
        cardYY = view.findViewById(R.id.card_yy);
        cardCVV = view.findViewById(R.id.card_cvv);
        firstName = view.findViewById(R.id.first_name);
        lastName = view.findViewById(R.id.last_name);
        address = view.findViewById(R.id.address);
        city = view.findViewById(R.id.billing_city);
        phoneNumber = view.findViewById(R.id.phone_number);
        countries = view.findViewById(R.id.billing_country);
        regions = view.findViewById(R.id.billing_region);
        postalCode = view.findViewById(R.id.billing_postal_code);
        btnUpgrade = view.findViewById(R.id.button_upgrade);
        backBtn = view.findViewById(R.id.ib_status_backButton);
        checkBox = view.findViewById(R.id.cb_customer_agreement);
        cardName = view.findViewById(R.id.ll_card_name);
        customerAgreementLabel = view.findViewById(R.id.tv_customer_agreement_text);

        // If user is using Japanese, move firstName field to different field
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            // Removing firstName and adding it again moves it to the last position inside
            // cardName, after the last-name field.
            cardName.removeView(firstName);
            cardName.addView(firstName);
        }

        // Checks to see if we are on the get a free trial paid or upgrade UI.
        // Hide phone number field on upgrade
        // Show on paid signup
        if (isPaidSignup()) phoneNumber.setVisibility(View.VISIBLE);

        // Any failure while reading the offer detail from the database cache is logged and
        // skipped, and the billing text views stay hidden.
        try {
            String offerCode = requireActivity().getIntent().getStringExtra(EXTRA_OFFER_CODE);
            if (offerCode != null) {
                // Pricing text appears only when the intent has an offer code and the cache
                // returns details for it.
                GetOfferCodeDetailResponse getOfferCodeDetailResponse = Main.getDbCacheController().getOfferCodeDetailFromDb(offerCode);
                if (getOfferCodeDetailResponse != null)
                    showRoscaText(getOfferCodeDetailResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows both billing text views and fills them from string templates: the first gets the price
     * from EXTRA_PRICE, and the second gets the customer-service number and a trial end date.
     */
    private void showRoscaText(GetOfferCodeDetailResponse getOfferCodeDetailResponse) {
        boolean freeTrialDuration = false;
        String monthlyFee = getActivity().getIntent().getStringExtra(EXTRA_PRICE);
        String billingText;
        String billingTextAdditional;
        String trialEndDate;

        this.billingText.setVisibility(View.VISIBLE);

        this.billingTextAddtional.setVisibility(View.VISIBLE);

        try {
            // The trial wording is used only in paid-signup mode when the offer's free trial
            // duration equals 1. If reading the pricing throws, the standard wording is used.
            if ((isPaidSignup()) && (getOfferCodeDetailResponse.getPricing().getFreeTrialDuration() == 1)) {
                freeTrialDuration = true;
            }
        } catch (Exception e) { e.printStackTrace(); }

        // %MONTHLY_FEE% is replaced with the EXTRA_PRICE extra.
        billingText = this.getString(freeTrialDuration ? R.string.billing_text_trial : R.string.billing_text)
                .replace("%MONTHLY_FEE%", monthlyFee);
        // The trial end date comes from today's date plus a fixed count of days, not from the
        // offer details.
        trialEndDate = getFreeTrialEndDateBeforeSignup();
        billingTextAdditional = this.getString(freeTrialDuration ? R.string.billing_text_additional_trial : R.string.billing_text_additional)
                .replace("%CS_NUMBER%", Main.getDefaultCsNumber())
                .replace("%TRIAL_END_DATE%", trialEndDate);

        this.billingText.setText(billingText);
        this.billingTextAddtional.setText(billingTextAdditional);
    }

    /**
     * Returns the date 30 days after the current moment, formatted as MM/dd/yy in the default time
     * zone. Calendar.add carries the days over into the following months and years as needed.
     */
    private static String getFreeTrialEndDateBeforeSignup() {
        SimpleDateFormat sdfInput = new SimpleDateFormat("MM/dd/yy");
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int daysToAdd = 30;
        cal.add(Calendar.DAY_OF_MONTH, daysToAdd);
        now = cal.getTime();
        return sdfInput.format(now);
    }

    private void setupAdapters() {
        // Both adapters start empty and are filled later by handleCountriesForBilling, by the
        // country listener, or from the saved bundle.
        countriesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryList);
        countries.setAdapter(countriesAdapter);

        regionsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, regionList);
        regions.setAdapter(regionsAdapter);
    }

    private void setupLinkListeners() {
        // Each clickify call turns the matching substring of the agreement label into a link. One
        // link opens the customer agreement and the other opens the privacy policy, both through
        // BillingActivity.
        ClickSpan.clickify(customerAgreementLabel, this.getResources().getString(R.string.signup_free_receive_customer_agreement_clickable_text), () -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Billing", "Customer Agreement", null, 0);
            BillingActivity billingActivity = (BillingActivity) getActivity();
            billingActivity.showCustomerAgreement();
        });
        ClickSpan.clickify(customerAgreementLabel, this.getResources().getString(R.string.signup_free_receive_privacy_policy_clickable_text), () -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Billing", "Privacy", null, 0);
            ((BillingActivity)requireActivity()).showPrivacyPolicy();
        });
        // Colours both links with the app's link highlight colour.
        customerAgreementLabel.setLinkTextColor(ContextCompat.getColor(requireContext(), R.color.link_highlight_color));
    }

    private void setupListeners() {
        // Covers the two agreement links, the two buttons, the checkbox, the country spinner and a
        // text watcher on every input field.
        setupLinkListeners();
        btnUpgrade.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // Unchecking the agreement always disables the submit button; checking it enables the
        // button only if validateFields passes.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                btnUpgrade.setEnabled(validateInputs());
            else
                btnUpgrade.setEnabled(false);
        });

        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    // position indexes getBillingCountriesResponse's country list, which
                    // handleCountriesForBilling keeps in the same order as the spinner. An index
                    // outside that list throws, the exception is caught, and the regions are left
                    // unchanged.
                    GetBillingCountriesResponse.Country country = getBillingCountriesResponse.getCountries().get(position);
                    boolean hasRegions = country.getHasRegions();
                    boolean hasPostalCode = country.getHasPostalCode();

                    // The previous country's regions are cleared first so none remain. The code
                    // list and the adapter are cleared together so they stay parallel.
                    regionCodeList.clear();
                    regionsAdapter.clear();

                    // Only a country with regions shows the region spinner. A hidden spinner
                    // causes both request builders to send an empty region code.
                    if (hasRegions) {
                        for (GetBillingCountriesResponse.Region region : country.getRegions()) {
                            String regionTitle = region.getName();
                            String regionCode = region.getCode();
                            regionCodeList.add(regionCode);
                            regionsAdapter.add(regionTitle);
                        }
                        regions.setVisibility(View.VISIBLE);
                    } else {
                        regions.setVisibility(View.GONE);
                    }

                    regionsAdapter.notifyDataSetChanged();

                    // The postal hint comes from the country's own label. A hidden postal field is
                    // skipped by validation and sent as an empty string.
                    if (hasPostalCode) {
                        String postalLabel = country.getPostalCodeLabel();
                        postalCode.setHint(postalLabel);
                        postalCode.setVisibility(View.VISIBLE);
                    } else {
                        postalCode.setVisibility(View.GONE);
                    }

                    // Validation runs again because the postal code rules depend on which country
                    // is selected.
                    btnUpgrade.setEnabled(validateInputs());

                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Billing", "Change Billing Country", null, 0);
                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }

        });

        // One watcher is shared by every input field, so each keystroke in any of them checks the
        // whole form again.
        TextWatcher mTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { btnUpgrade.setEnabled(validateInputs()); }

            @Override
            public void afterTextChanged(Editable s) {}

        };

        cardNumber.addTextChangedListener(mTextWatcher);
        cardMM.addTextChangedListener(mTextWatcher);
        cardYY.addTextChangedListener(mTextWatcher);
        cardCVV.addTextChangedListener(mTextWatcher);
        firstName.addTextChangedListener(mTextWatcher);
        lastName.addTextChangedListener(mTextWatcher);
        address.addTextChangedListener(mTextWatcher);
        city.addTextChangedListener(mTextWatcher);
        postalCode.addTextChangedListener(mTextWatcher);
        phoneNumber.addTextChangedListener(mTextWatcher);

    }

    /**
     * Fills the billing fields from "upgradePreferences", written by saveUserData, but only if a
     * first name was stored there. Card fields are never stored there, so they stay empty.
     */
    private void restoreSavedUserData() {
        AppLog.d(LOG_TAG, "restoreSavedUserData() called");

        SharedPreferences settings = requireActivity().getSharedPreferences("upgradePreferences", Activity.MODE_PRIVATE);

        if (settings.contains("SIGNUP_BILLING_FIRST_NAME")) {
            Log.d(TAG, "restoreSavedUserData()");
            // The country is restored by its stored position. If that position is outside the
            // list, the setSelection call throws.
            countries.setSelection(settings.getInt("SIGNUP_BILLING_COUNTRY", 0), true);
            firstName.setText(settings.getString("SIGNUP_BILLING_FIRST_NAME", ""));
            lastName.setText(settings.getString("SIGNUP_BILLING_LAST_NAME", ""));
            address.setText(settings.getString("SIGNUP_BILLING_ADDRESS", ""));
            postalCode.setText(settings.getString("SIGNUP_BILLING_POSTAL_CODE", ""));
            city.setText(settings.getString("SIGNUP_BILLING_CITY", ""));
            phoneNumber.setText(settings.getString("SIGNUP_BILLING_PHONE_NUMBER", ""));
            // The region position is posted rather than set directly. Selecting a country clears
            // and refills the region list, so the region has to be selected after that happens.
            regions.post(() -> regions.setSelection(settings.getInt("SIGNUP_BILLING_REGION", 0), true));
        }
    }

    @Override
    public void onClick(View v) {
        // The submit button follows the same paid-signup test as the rest of the fragment. It logs
        // an analytics event and then starts either the signup flow or the upgrade flow.
        if (v == btnUpgrade) {
            if (isPaidSignup()) {
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Billing", "Paid Signup Button", null, 0);
                submitPaidSignup();
            } else {
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Billing", "Upgrade Button", null, 0);
                submitUpgrade();
            }
        } else if (v == backBtn) {
            requireActivity().onBackPressed();
        }
    }

    /**
     * Rebuilds the country names and codes in response order and preselects a country. If the
     * response or its country list is null, both lists stay empty and the stored response is kept.
     */
    public void handleCountriesForBilling(GetBillingCountriesResponse getBillingCountriesResponse) {
        try {
            int index;
            countryCodeList.clear();
            countriesAdapter.clear();

            if ((getBillingCountriesResponse != null) && (getBillingCountriesResponse.getCountries() != null)) {
                // The response is stored before the spinner is filled, so the selection listener
                // that fires after setSelection reads the matching country list.
                this.getBillingCountriesResponse = getBillingCountriesResponse;

                for (GetBillingCountriesResponse.Country country : getBillingCountriesResponse.getCountries()) {
                    String name = country.getName();
                    String code = country.getCode();
                    countriesAdapter.add(name);
                    countryCodeList.add(code);
                }

                countriesAdapter.notifyDataSetChanged();

                // Preselects the entry whose code equals Main.getCountry(), and falls back to the
                // first entry when there is no such code.
                index = countryCodeList.indexOf(Main.getCountry());

                if (index > -1) {
                    countries.setSelection(index);
                } else {
                    countries.setSelection(0);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Adds one entry per card to paymentsJSONObject, keyed by the card's code and holding the code
     * of the payment method the card belongs to. Methods with no cards add nothing.
     */
    public void handlePaymentMethods(GetPaymentMethodsResponse getPaymentMethodsResponse) {
        try {
            if ((getPaymentMethodsResponse != null) && (getPaymentMethodsResponse.getPaymentMethods() != null)) {
                this.getPaymentMethodsResponse = getPaymentMethodsResponse;

                for (GetPaymentMethodsResponse.PaymentMethod paymentMethod : getPaymentMethodsResponse.getPaymentMethods()) {
                    String code = paymentMethod.getCode();
                    List<GetPaymentMethodsResponse.Card> cards = paymentMethod.getCards();

                    if (cards != null && cards.size() > 0) {
                        for (GetPaymentMethodsResponse.Card card : cards) {
                            JSONObject jsonCardObject = new JSONObject();
                            List<String> currencies = card.getCurrencies();
                            List<String> allowedCountries = card.getAllowedCountries();
                            String cardName = card.getCode();
                            Gson gson = new Gson();

                            jsonCardObject.put("code", code);

                            // Currencies and allowed countries are stored as the text of a Gson
                            // JSON array, and only when their lists are non-empty.
                            if (currencies != null && currencies.size() > 0){
                                String currenciesJson = gson.toJson(currencies);
                                jsonCardObject.put("currencies", currenciesJson);
                            }

                            if (allowedCountries != null && allowedCountries.size() > 0){
                                String allowedCountriesJson = gson.toJson(allowedCountries);
                                jsonCardObject.put("allowed_countries", allowedCountriesJson);
                            }

                            // Earlier entries are never removed. A card code that appears again
                            // replaces its earlier entry, so the last method listing a card
                            // decides its payment type.
                            paymentsJSONObject.put(cardName, jsonCardObject);
                        }
                    }
                }
            }
            Log.d(TAG, "handlePaymentMethods() paymentsJSONObject" + paymentsJSONObject.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void getCountriesForBilling() {
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        // The request runs on the IO scheduler and delivers on the main thread. onNext closes the
        // progress dialog and applies the response, and onError passes the error to
        // FaxActionBarActivity.apiRequestExceptionHandle.
        Main.getMapiInterface().getBillingCountries(Main.getFormattedSupportedLocale())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetBillingCountriesResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GetBillingCountriesResponse getBillingCountriesResponse) {
                        FaxActionBarActivity.closeProgressDialog();
                        handleCountriesForBilling(getBillingCountriesResponse);
                    }
                });
    }

    public void getCachedCountriesForBilling() {
        AppLog.d(LOG_TAG, "getCachedCountriesForBilling() called");
        // Reads the cached countries response from "signupPreferences". A missing or empty entry
        // triggers the network fetch instead.
        String getBillingCountriesResponseCache = requireActivity().getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE).getString("UPGRADE_BILLING_COUNTRIES", "");

        if (getBillingCountriesResponseCache == null || getBillingCountriesResponseCache.isEmpty()) {
            getCountriesForBilling();
        } else {
            // If the cached text fails to parse, the error is logged and the country list stays
            // empty; no network fetch is made in that case.
            try {
                Gson gson = new Gson();
                getBillingCountriesResponse = gson.fromJson(getBillingCountriesResponseCache, GetBillingCountriesResponse.class);
                handleCountriesForBilling(getBillingCountriesResponse);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public void getPaymentMethods() {
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        // Same flow as getCountriesForBilling. The payments result goes through
        // handlePaymentMethods, which adds to paymentsJSONObject.
        Main.getMapiInterface().getPaymentMethods(Main.getFormattedSupportedLocale())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetPaymentMethodsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GetPaymentMethodsResponse getPaymentMethodsResponse) {
                        FaxActionBarActivity.closeProgressDialog();
                        handlePaymentMethods(getPaymentMethodsResponse);
                        FaxActionBarActivity.closeProgressDialog();
                    }
                });
    }

    public void getCachedPaymentMethods() {
        AppLog.d(LOG_TAG, "getCachedPaymentMethods() called");
        // Reads the cached payment methods from "signupPreferences"; when the entry is empty, the
        // payment methods are fetched from the network instead.
        String getPaymentMethodsResponseCache = requireActivity().getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE).getString("SIGNUP_PAYMENT_METHODS", "");

        if (getPaymentMethodsResponseCache == null || getPaymentMethodsResponseCache.isEmpty()) {
            getPaymentMethods();
        } else {
            try {
                Gson gson = new Gson();
                getPaymentMethodsResponse = gson.fromJson(getPaymentMethodsResponseCache, GetPaymentMethodsResponse.class);
                handlePaymentMethods(getPaymentMethodsResponse);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public void submitUpgrade() {
        // The Main flags are set before the request is built. upgradeFreeToPaid later sets
        // isShowProvisionDialog to true once the progress dialog is showing.
        Main.isProvisioning = true;
        Main.isUpgrading = true;
        Main.isShowProvisionDialog = false;
        MultipartBody.Builder getFreeToPaidRequest = getFreeToPaidRequest();
        this.upgradeFreeToPaid(getFreeToPaidRequest);
    }

    public MultipartBody.Builder getFreeToPaidRequest() {
        // Reads every input and intent extra into form fields of a multipart body. The card number
        // is reduced to its digits and its type is derived from those digits.
        Objects.requireNonNull(getActivity());
        Intent intent = requireActivity().getIntent();

        String cardType, countryCode, regionCode;
        String offerCode = intent.getStringExtra(EXTRA_OFFER_CODE);
        String creditCard  = StringUtils.cleanNumber(cardNumber.getText().toString());
        String month = cardMM.getText().toString();
        String year  = cardYY.getText().toString();
        String cvc   = cardCVV.getText().toString();
        String first = firstName.getText().toString();
        String last  = lastName.getText().toString();
        String streetAddress = this.address.getText().toString();
        String cityName = city.getText().toString();
        // A hidden postal field or region spinner is sent as an empty string instead of its
        // leftover content.
        String postal = postalCode.isShown() ? postalCode.getText().toString(): "";
        cardType   = this.getCardType(creditCard);
        countryCode = getSelectedCountryCode();
        regionCode  = regions.isShown() ? getSelectedRegionCode(): "";


        // If pcityGroup set it, else set to empty string
        String pcityGroup = intent.getStringExtra(EXTRA_PCITY_GROUP);
        // A missing pcityGroup or reservedDID extra is sent as an empty form part.
        if(pcityGroup == null) {
            pcityGroup = "";
        }

        // If reservedDID set it, else set to empty string
        String reservedDID = intent.getStringExtra(EXTRA_RESERVED_DID);
        if(reservedDID == null) {
            reservedDID = "";
        }

        MultipartBody.Builder requestBody = new MultipartBody.Builder();

        // Add the request params here.
        requestBody.addFormDataPart("newOfferCode", offerCode);
        requestBody.addFormDataPart("firstName", first);
        requestBody.addFormDataPart("lastName", last);
        requestBody.addFormDataPart("cardType", cardType);
        requestBody.addFormDataPart("cardNumber", creditCard);
        requestBody.addFormDataPart("verificationNumber", cvc);
        requestBody.addFormDataPart("expMonth", month);
        requestBody.addFormDataPart("expYear", year);
        requestBody.addFormDataPart("addressLine1", streetAddress);
        requestBody.addFormDataPart("city", cityName);
        requestBody.addFormDataPart("mailRegion", regionCode);
        requestBody.addFormDataPart("mailCode", postal);
        requestBody.addFormDataPart("countryISOCode", countryCode);

        // Pick the right did.
        requestBody.addFormDataPart("pcityGroup", pcityGroup);
        requestBody.addFormDataPart("reservedDID", reservedDID);

        // Building the request also saves, in "signupPreferences", the marketing email option for
        // the chosen country from BillingActivity.
        String marketingEmailOption = ((BillingActivity) getActivity())
                .getMarketingEmailOption(getBillingCountriesResponse, countryCode);
        getActivity().getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE)
                .edit().putString("SIGNUP_MARKETING_EMAIL_OPTION", marketingEmailOption).apply();

        // Save the data the user put into the signup fields.
        saveUserData();
        return requestBody;
    }

    private void upgradeFreeToPaid(MultipartBody.Builder upgradeRequestBody) {
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        Main.isShowProvisionDialog = true;

        // The upgrade call runs on the IO scheduler and delivers on the main thread. onCompleted
        // closes the progress dialog, and onError hands the error to BillingActivity after logging
        // a failure event.
        FetchMapi.getMyAccountInterface().upgradeFreeToPaid(upgradeRequestBody.build())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UpgradeFreeToPaidResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.e(TAG, "close progres dialog");
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Upgrade to Paid Account", null, 0);
                        ((BillingActivity) requireActivity()).handleRxMyaccountSignupErrors(e);
                    }

                    @Override
                    public void onNext(UpgradeFreeToPaidResponse upgradeFreeToPaidResponse) {
                        handleUpgradeFreeToPaidResponse(upgradeFreeToPaidResponse);
                    }
                });
    }

    public void handleUpgradeFreeToPaidResponse(UpgradeFreeToPaidResponse upgradeFreeToPaidResponse) {
        // A null response or null result only closes the dialog and leaves the activity open.
        FaxActionBarActivity.closeProgressDialog();

        if (upgradeFreeToPaidResponse == null || upgradeFreeToPaidResponse.getResult() == null) {
            return;
        }

        try {
            TrackingHelper.trackEvent(getContext(), "Upgrade Success", "UPGRADE UUID: " + UUID.randomUUID());
            Log.d(TAG, "upgradeFreeToPaidResponse:" + upgradeFreeToPaidResponse);

            // Logging the DID list before the null check on updatedAccountInfo means a null value
            // throws here, which ends in the catch block's toast.
            UpdatedAccountInfo updatedAccountInfo = upgradeFreeToPaidResponse.getUpdatedAccountInfo();
            Log.d(TAG, "upgradeFreeToPaidResponse:" + updatedAccountInfo.getDidlist());

            // Get the last DID so we assign it the default DID
            if (updatedAccountInfo.getDidlist().size() > 0) {
                // The last DID in the list is used for login. It is stored with the password
                // already kept in the login preferences, and BillingActivity then logs in with it.
                final String DID = updatedAccountInfo.getDidlist().get(updatedAccountInfo.getDidlist().size() - 1);
                String password = LoginFragment.getLoginPreferences(getActivity()).getString("pass", "");
                LoginFragment.rememberLogin(DID, password);
                ((BillingActivity) requireActivity()).AutoLogin(DID, password);
            }

            // Process upgrade.
            if (updatedAccountInfo != null) {
                Main.successfulApiRequest();
                // The activity returns result code 134 to its caller and finishes.
                getActivity().setResult(134);
                getActivity().finish();
            }
        } catch (Exception e) {
            // Any exception while processing the response shows a toast that has the
            // customer-service number in place of %CS_NUMBER%.
            e.printStackTrace();
            String doNotReply = Main.getDefaultCsNumber();
            ToastHelper.toastAlert(getString(R.string.toast_activate_free_signup_try_from_email).replace("%CS_NUMBER%", doNotReply)).show();
        }
    }

    public void submitPaidSignup() {
        // The flags and the contact email from EXTRA_EMAIL are set before the request is built and
        // sent.
        Main.isProvisioning = true;
        Main.isPaidSignup = true;
        Main.accountContactEmail = getActivity().getIntent().getStringExtra(EXTRA_EMAIL);

        Main.isShowProvisionDialog = false;
        paidSignup(getPaidSignupRequest());
    }

    public GenericMapiSignupRequest getPaidSignupRequest() {
        AppLog.d(LOG_TAG, "getPaidSignupRequest() called");
        // Builds the paid-signup object from the inputs and intent extras, saves the marketing
        // option and the billing fields, and then nests reseller, customer and service objects.
        Intent intent = requireActivity().getIntent();

        String reservedDID, cardType, paymentType, countryCode, regionCode, currencyCode;
        String initialDomain = null, providedDID = null;

        String offerCode = intent.getStringExtra(EXTRA_OFFER_CODE);
        String creditCard  = StringUtils.cleanNumber(cardNumber.getText().toString());
        String month = cardMM.getText().toString();
        String year  = cardYY.getText().toString();
        String cvc   = cardCVV.getText().toString();
        String first = firstName.getText().toString();
        String last  = lastName.getText().toString();
        String email  = intent.getStringExtra(EXTRA_EMAIL);
        String streetAddress = address.getText().toString();
        String cityName = city.getText().toString();
        String phone = StringUtils.cleanNumber(phoneNumber.getText().toString());
        String postal = postalCode.isShown() ? postalCode.getText().toString(): "";
        cardType   = getCardType(creditCard);
        paymentType = getPaymentType(cardType);
        countryCode = getSelectedCountryCode();
        regionCode  = regions.isShown() ? getSelectedRegionCode(): "";

        reservedDID = intent.getStringExtra(EXTRA_RESERVED_DID);
        reservedDID = StringUtils.cleanNumber(reservedDID);
        String pcityGroup = intent.getStringExtra(EXTRA_PCITY_GROUP);

        // Pick the right did.
        providedDID = reservedDID != null ? reservedDID : initialDomain;
        initialDomain = providedDID == null ? pcityGroup : initialDomain;

        currencyCode = intent.getStringExtra(EXTRA_CURRENCY_CODE);

        // Choose market install vid based on the market within the app.
        String marketInstallVid = getActivity().getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE).getString("market_install_vid",
                getString(R.string.android_vid));

        // Save the marketing email opt-in for the selected country.
        String marketingEmailOption = ((BillingActivity) getActivity()).getMarketingEmailOption(getBillingCountriesResponse, countryCode);
        getActivity().getSharedPreferences("signupPreferences", Activity.MODE_PRIVATE).edit().putString("SIGNUP_MARKETING_EMAIL_OPTION", marketingEmailOption).apply();

        Log.d(LOG_TAG, "getJsonPaidSignupParams() countryCode: " + countryCode);
        Log.d(LOG_TAG, "getJsonPaidSignupParams() MarketingEmailOption: " + ((BillingActivity) getActivity()).getMarketingEmailOption(getBillingCountriesResponse, countryCode));

        saveUserData();

        Reseller reseller = new Reseller(null, null, marketInstallVid);
        Phone phonee = new Phone(phone);
        Address addresss = new Address(streetAddress, null, cityName, countryCode, regionCode, postal, phonee);
        // The payment type is the method code that paymentsJSONObject holds for the detected card
        // type, or "CC" when that card type has no entry.
        PaymentMethod paymentMethod = new PaymentMethod(paymentType, cardType, creditCard, month, year, cvc, null, null, null);
        Customer customer = new Customer(first, last, email, null, null, null, null, addresss, paymentMethod);
        Service service = new Service(initialDomain, providedDID, offerCode, null, currencyCode, null, null, null, null);

        return new GenericMapiSignupRequest(reseller, customer, service);
    }

    private void paidSignup(GenericMapiSignupRequest genericMapiSignupRequest) {
        AppLog.d(LOG_TAG, "paidSignup() called with: genericMapiSignupRequest = [" + genericMapiSignupRequest + "]");
        // The button stays disabled until an error arrives or the delayed finish runs, which
        // blocks a second submission in between.
        btnUpgrade.setEnabled(false);
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));

        Main.getMapiInterface().paidSignup(genericMapiSignupRequest)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMapiSignupResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        FaxActionBarActivity.closeProgressDialog();
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Sign Up for Paid Account", null, 0);
                        ((BillingActivity) requireActivity()).handleRxMapiSignupErrors(e);
                        btnUpgrade.setEnabled(true);
                    }

                    @Override
                    public void onNext(GenericMapiSignupResponse genericMapiSignupResponse) {
                        // On success the flags are updated and the order number is tracked. After
                        // a 10,000 ms delay the intro screen is shown and the activity finishes.
                        Main.isProvisioning = false;
                        Main.isFromSignup = true;
                        TrackingHelper.trackEvent(getContext(), "Paid Signup Success", genericMapiSignupResponse.getOrderNumber());

                        Log.d(TAG, "new Handler()");
                        new Handler().postDelayed(() -> {
                            AppLog.d(LOG_TAG, "postDelayed");
                            FaxActionBarActivity.showIntroScreen(true);
                            btnUpgrade.setEnabled(true);
                            getActivity().finish();
                        }, 10000);
                    }
                });
    }

    public void saveUserData() {
        // Stores the name, address, city and the two spinner positions. The postal code and phone
        // number are stored only when their fields are shown, and are stored as empty strings
        // otherwise.
        SharedPreferences billingPreferences = getActivity().getSharedPreferences("upgradePreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = billingPreferences.edit();
        editor.putString("SIGNUP_BILLING_FIRST_NAME", firstName.getText().toString());
        editor.putString("SIGNUP_BILLING_LAST_NAME", lastName.getText().toString());
        editor.putString("SIGNUP_BILLING_ADDRESS", address.getText().toString());
        editor.putInt("SIGNUP_BILLING_COUNTRY", countries.getSelectedItemPosition());
        editor.putInt("SIGNUP_BILLING_REGION", regions.getSelectedItemPosition());
        editor.putString("SIGNUP_BILLING_POSTAL_CODE", postalCode.isShown() ? postalCode.getText().toString(): "");
        editor.putString("SIGNUP_BILLING_CITY", city.getText().toString());
        editor.putString("SIGNUP_BILLING_PHONE_NUMBER", phoneNumber.isShown() ? phoneNumber.getText().toString(): "");
        editor.apply();
    }

    public String getSelectedCountryCode() {
        // Looks up the code at the spinner's position in the parallel code list. When nothing is
        // selected the position is -1 and get throws IndexOutOfBoundsException.
        return countryCodeList.get(countries.getSelectedItemPosition());
    }

    public String getSelectedRegionCode() {
        return regionCodeList.get(regions.getSelectedItemPosition());
    }

    public boolean validateInputs() {
        // The submit button is enabled only when every field check passes and the agreement
        // checkbox is ticked.
        return validateFields() && checkBox.isChecked();
    }

    public boolean validateFields() {
        String reformattedCC = StringUtils.cleanNumber(cardNumber.getText().toString());
        String reformattedPhone = StringUtils.cleanNumber(phoneNumber.getText().toString());
        if (Main.isSnapshotBuild()) {
            Log.d(TAG, "Card Type = " + getCardType(reformattedCC));
            Log.d(TAG, "Card Valid = " + isCreditCardValid(reformattedCC));
        }

        // Needs more than 6 card digits, a non-empty month, a year of at least 4 characters, a CVV
        // of at least 3, and non-empty name, address and city fields. The phone and postal code
        // are checked only when shown, and the card must be of a recognised and supported type.
        return reformattedCC.length() > 6
                && cardMM.getText().length() > 0
                && cardYY.getText().length() > 3
                && cardCVV.getText().length() > 2
                && firstName.getText().length() > 0
                && lastName.getText().length() > 0
                && address.getText().length() > 0
                && city.getText().length() > 0
                && (!phoneNumber.isShown() || isPhoneNumberValid(reformattedPhone))
                && (!postalCode.isShown() || isPostalCodeValid(getSelectedCountryCode(), postalCode.getText().toString()))
                && isCreditCardValid(reformattedCC);
    }

    public String getCardType(String creditCard) {
        // The input is reduced to digits first, so spaces or dashes typed in the card number do
        // not stop a pattern from matching.
        String numbersOnly = StringUtils.cleanNumber(creditCard);

        if (regVisa.matcher(numbersOnly).matches()) {
            return VISA;
        } else if (regMaster.matcher(numbersOnly).matches() || regNewMaster.matcher(numbersOnly).matches()) {
            return MC;
        } else if (regExpress.matcher(numbersOnly).matches()) {
            return AMEX;
        } else if (regDiners.matcher(numbersOnly).matches()) {
            return DINERS;
        } else if (regDiscover.matcher(numbersOnly).matches()) {
            return DISC;
        } else if (regJCB.matcher(numbersOnly).matches()) {
            return JCB;
        } else if (regMaestro.matcher(numbersOnly).matches()) {
            return MAESTRO;
        } else {
            return INVALID;
        }
    }

    public boolean isCreditCardValid(String creditCard) {
        String cardType = getCardType(creditCard);
        // A card passes only if its type is recognised and isCardSupported accepts that type for
        // the current currency and country.
        return !cardType.equalsIgnoreCase(INVALID) && isCardSupported(cardType);
    }

    public boolean isCardSupported(String cardName) {
        try {
            if(Main.isSnapshotBuild()) {
                Log.d(LOG_TAG, "isCardSupported()card: " + cardName);
                Log.d(LOG_TAG, "isCardSupported() paymentsJSONObject: " + paymentsJSONObject.toString());
            }

            // A card type with no entry makes jsonObject null, so the next call throws and the
            // catch returns false. An unknown card is therefore always unsupported.
            JSONObject jsonObject = paymentsJSONObject.optJSONObject(cardName);
            JSONObject currencies = jsonObject.optJSONObject("currencies");
            JSONObject allowedCountries = jsonObject.optJSONObject("allowed_countries");

            // When a currency list is present, the EXTRA_CURRENCY_CODE extra must be one of its
            // keys.
            if (currencies != null && currencies.length() > 0) {
                String currencyCode = requireActivity().getIntent().getStringExtra(EXTRA_CURRENCY_CODE);
                if (!currencies.has(currencyCode)) {
                    return false;
                }
            }

            // When an allowed-countries list is present, the selected country's code decides the
            // result. When neither list is present, the card is accepted.
            if (allowedCountries != null && allowedCountries.length() > 0) {
                String countryCode = getSelectedCountryCode();
                return allowedCountries.has(countryCode);
            }
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    public boolean isPostalCodeValid(String countryCode, String postalCode) {
        // Country codes are compared ignoring case, and UK and GB share one pattern. Countries
        // without their own pattern need only a non-empty postal code.
        if (countryCode.equalsIgnoreCase("US"))
            return regUS.matcher(postalCode).matches();
        else if (countryCode.equalsIgnoreCase("IE"))
            return regIE.matcher(postalCode).matches();
        else if (countryCode.equalsIgnoreCase("UK") || countryCode.equalsIgnoreCase("GB"))
            return regUK_GB.matcher(postalCode).matches();
        else if (countryCode.equalsIgnoreCase("CA"))
            return regCA.matcher(postalCode).matches();
        else
            return postalCode.length() > 0;
    }

    public boolean isPhoneNumberValid(String phoneNumber) {
        // Needs to match Android's PHONE pattern and be 8 to 20 characters long after cleaning.
        // For example, a 7-digit number fails on length alone.
        return Patterns.PHONE.matcher(phoneNumber).matches()
                && phoneNumber.length() > 7 && phoneNumber.length() < 21;
    }


    public boolean isPaidSignup() {
        // Paid-signup mode means EXTRA_EMAIL is present in the host activity's intent. Every
        // mode-dependent branch in the fragment uses this test.
        Objects.requireNonNull(getActivity());
        Intent intent   = requireActivity().getIntent();
        String ext_email = intent.getStringExtra(EXTRA_EMAIL);
        return ext_email != null;
    }

    public String getPaymentType(String cardType) {
        try {
            // Returns the "code" of the payment method that lists this card, as stored by
            // handlePaymentMethods. A missing entry throws, is logged, and yields CREDIT_CARD.
            JSONObject jsonObject = paymentsJSONObject.getJSONObject(cardType);
            return jsonObject.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
            return CREDIT_CARD;
        }
    }
} // EOF
