package com.j2.fax.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.fragment.BillingFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GetBillingCountriesResponse;
import com.j2.fax.util.Keys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts BillingFragment. The intent extras decide its mode: with EXTRA_EMAIL a new paid account is
 * signed up, without it the logged-in free account is upgraded (see BillingFragment.isPaidSignup).
 * DialogListeners.startBillingListener fills the extras from the stored upgrade offer.
 */
public class BillingActivity extends AbstractSignupActivity {

    @Override
    protected Fragment createFragment() {
        return new BillingFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleResId());
    }

    protected int getTitleResId() {
        return R.string.title_billing;
    }

    /**
     * Fills the offer extras the caller did not give from the stored upgrade offer
     * ("upgradePreferences"), as DialogListeners.startBillingListener does. Must run before the
     * fragment reads them, i.e. before super.onCreate.
     */
    protected void putStoredOfferExtras() {
        SharedPreferences upgradePrefs = getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (!intent.hasExtra(BillingFragment.EXTRA_OFFER_CODE)) {
            intent.putExtra(BillingFragment.EXTRA_OFFER_CODE, upgradePrefs.getString("UPGRADE_OFFER_CODE", getFetchedPaidOfferCode(this)));
        }
        if (!intent.hasExtra(BillingFragment.EXTRA_PRICE)) {
            intent.putExtra(BillingFragment.EXTRA_PRICE, upgradePrefs.getString("SIGNUP_PRICE", ""));
        }
        String reservedDid = upgradePrefs.getString("UPGRADE_RESERVED_DID", "");
        if (!intent.hasExtra(BillingFragment.EXTRA_RESERVED_DID) && !reservedDid.isEmpty()) {
            intent.putExtra(BillingFragment.EXTRA_RESERVED_DID, reservedDid);
        }
        String currency = upgradePrefs.getString("PAID_CURRENCY_CODE", "");
        if (!intent.hasExtra(BillingFragment.EXTRA_CURRENCY_CODE) && !currency.isEmpty()) {
            intent.putExtra(BillingFragment.EXTRA_CURRENCY_CODE, currency);
        }
    }

    /**
     * The offer of the paid plan fetched at start (FetchMapi caches it as PAID_PLAN_DETAIL_INFO in
     * "signupPreferences"), "" when there is none.
     */
    static String getFetchedPaidOfferCode(Context context) {
        String plan = context.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).getString("PAID_PLAN_DETAIL_INFO", "");
        try {
            return plan.isEmpty() ? "" : new JSONObject(plan).optString("offer_code");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The number chosen in NumberChooser (the "number not available" dialog's change number) is
     * the one the signup asks for.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Keys.ScreenReturnValues.SELECT_FAX_NUMBER && data != null) {
            getIntent().putExtra(BillingFragment.EXTRA_RESERVED_DID, data.getStringExtra("faxNumber"));
        }
    }

    /**
     * The marketing email option of the chosen billing country, or NONE when the country is not
     * in the list.
     */
    public String getMarketingEmailOption(GetBillingCountriesResponse countriesResponse, String countryCode) {
        if (countriesResponse != null && countriesResponse.getCountries() != null) {
            for (GetBillingCountriesResponse.Country country : countriesResponse.getCountries()) {
                if (country.getCode() != null && country.getCode().equalsIgnoreCase(countryCode)
                        && country.getMarketingEmailOption() != null) {
                    return country.getMarketingEmailOption();
                }
            }
        }
        return Keys.MarketingEmailOptions.NONE;
    }

    /**
     * The upgrade request failed: the upgrade is no longer in progress. A card or address error
     * the server reported (JSON body with "result") is shown, anything else goes to the common
     * handling.
     */
    public void handleRxMyaccountSignupErrors(Throwable throwable) {
        Main.isProvisioning = false;
        Main.isUpgrading = false;
        FaxActionBarActivity.closeProgressDialog();
        JSONObject errorBody = readErrorBody(throwable);
        int result = errorBody != null ? errorBody.optInt("result") : 0;
        switch (result) {
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.CC_PRE_AUTH_FAILED:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.GENERAL_CC_VALIDATION_ERROR:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_CC_NUMBER:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_CC_NUMBER:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_CVV:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_CVV:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_CC_EXPIRATION_DATE_FORMAT:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_EXPIRATION_MONTH:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_EXPIRATION_YEAR:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.REQUEST_MISSING_CARD_TYPE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_CARD_TYPE:
                ToastHelper.toastAlert(R.string.billing_error_card).show();
                break;
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_ADDRESS_1:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_REGION:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_CITY:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_MAIL_CODE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_MAIL_CODE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_COUNTRY_CODE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_COUNTRY_CODE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_HOME_PHONE:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_MAIL_REGION:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_FIRST_NAME:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_FIRST_NAME:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.MISSING_LAST_NAME:
            case Keys.Http.PostFreeToPaidUpgrade.Response.Error.INVALID_LAST_NAME:
                ToastHelper.toastAlert(R.string.billing_error_address).show();
                break;
            default:
                FaxActionBarActivity.apiRequestExceptionHandle(throwable);
        }
    }
}
