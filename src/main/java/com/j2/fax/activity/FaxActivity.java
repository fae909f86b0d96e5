package com.j2.fax.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.rest.models.response.GetPhoneNumbersFromCityResponse;
import com.j2.fax.util.Keys;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Base of Main and of the screens that are not fragment hosts. Besides what FaxActionBarActivity
 * gives, it knows whether the screen is in front and the free numbers reserved for signup, and
 * it is the click listener of the views its screens register.
 */
public class FaxActivity extends FaxActionBarActivity implements View.OnClickListener {

    private boolean visible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any subclass code runs: static helpers such as Main.getContext() read it.
        Main.currentActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * A screen that answers EXIT_PROGRAM (the welcome screens' and the inbox's back) leaves the
     * app, so this screen is left too. On any other answer this screen comes back to the front:
     * Main then routes again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Keys.ScreenReturnValues.EXIT_PROGRAM) {
            finish();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Screens handle the clicks on their own views and pass every click on; the base has no views
     * of its own to handle.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * The screens before login keep only the items they showed themselves (Config on snapshot
     * builds, Clear on the first-fax form); the other items of the shared menu need an account.
     */
    public void invalidateDefaultMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() != R.id.Config && item.getItemId() != R.id.Send_Fax_Clear) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Config) {
            startActivity(new Intent(this, DevConfigScreen.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a request whose answer no screen waits for (its sctp parameter records the event), on
     * a background thread. The telesales and customer service numbers of a getTSCS answer are kept.
     */
    public static void startTrackingApiCall(final String url) {
        new Thread(() -> {
            JSONObject json = Main.getHttpConnection().doApiCall(url);
            if (json != null && url.contains("mobile/getTSCS")
                    && !json.optString("ts").isEmpty() && !json.optString("cs").isEmpty()) {
                Main.setDefaultTsNumber(json.optString("ts"));
                Main.setDefaultCsNumber(json.optString("cs"));
                Main.obtainedTsCsNumbers = true;
            }
        }).start();
    }

    /**
     * Reserves a free number of the country for a signup and stores it with the time in
     * signupPreferences. A free signup form in front that still shows the country gets the number
     * (or, when none is left, the empty choice and the not-available dialog).
     */
    public void reserveFreeDid(final String countryCode) {
        Main.getMapiInterface().reserveFreeDid(countryCode, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GetPhoneNumbersFromCityResponse>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showReservedFreeDid(countryCode, "");
                        apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(Response<GetPhoneNumbersFromCityResponse> response) {
                        GetPhoneNumbersFromCityResponse body = response.body();
                        String did = body == null || body.getPhoneNumbers() == null || body.getPhoneNumbers().isEmpty()
                                ? "" : body.getPhoneNumbers().get(0).getInternationalFormat();
                        if (!did.isEmpty()) {
                            getSharedPreferences("signupPreferences", MODE_PRIVATE).edit()
                                    .putString(Keys.AppPreferenceKeys.RESERVED_FREE_DID_KEY + countryCode, did)
                                    .putLong(Keys.AppPreferenceKeys.RESERVED_FREE_DID_TIME + countryCode, System.currentTimeMillis())
                                    .apply();
                        }
                        showReservedFreeDid(countryCode, did);
                    }
                });
    }

    private static void showReservedFreeDid(String countryCode, String did) {
        if ("US".equals(countryCode)) {
            Main.bgReserveUSFreeDidInProgress = false;
        }
        if (Main.currentActivity instanceof SignupFree
                && countryCode.equals(((SignupFree) Main.currentActivity).getSelectedCountryCode())) {
            SignupFree signupFree = (SignupFree) Main.currentActivity;
            if (did.isEmpty()) {
                signupFree.invalidCountrySelected();
                StatusDialogHelper.showErrorNumberNotAvailableDialogNew(signupFree, true);
            } else {
                signupFree.selectNumber(countryCode, did);
            }
        }
    }

    /**
     * Gives back every free number reserved for a signup: a user who has logged in needs none.
     */
    public void releaseAllReservedNumbers() {
        SharedPreferences signupPreferences = getSharedPreferences("signupPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = signupPreferences.edit();
        final List<String> reservedDids = new ArrayList<>();
        for (Map.Entry<String, ?> entry : signupPreferences.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(Keys.AppPreferenceKeys.RESERVED_FREE_DID_KEY)
                    && !key.startsWith(Keys.AppPreferenceKeys.RESERVED_FREE_DID_TIME) && !"".equals(entry.getValue())) {
                reservedDids.add(String.valueOf(entry.getValue()));
                editor.remove(key).remove(Keys.AppPreferenceKeys.RESERVED_FREE_DID_TIME
                        + key.substring(Keys.AppPreferenceKeys.RESERVED_FREE_DID_KEY.length()));
            }
        }
        editor.apply();
        new Thread(() -> {
            for (String did : reservedDids) {
                Main.getHttpConnection().doApiRequest(HttpConnection.HttpMethod.PUT,
                        Url.getReleaseReservedNumberUrl(did), Url.buildReleaseReservedNumberParams(), false);
            }
        }).start();
    }

    /**
     * True when a free number is stored for the country ("reservedFreeDid" + code in signupPreferences).
     */
    public static boolean alreadyReservedFreeDid(String countryCode) {
        return getReservedFreeDid(countryCode) != null;
    }

    /**
     * The free number reserved for the country, or null when there is none.
     */
    public static String getReservedFreeDid(String countryCode) {
        SharedPreferences signupPreferences = Main.currentActivity.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        String reservedDid = signupPreferences.getString(Keys.AppPreferenceKeys.RESERVED_FREE_DID_KEY + countryCode, "");
        return "".equals(reservedDid) ? null : reservedDid;
    }
}
