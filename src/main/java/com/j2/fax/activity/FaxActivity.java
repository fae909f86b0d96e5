package com.j2.fax.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.j2.fax.Main;
import com.j2.fax.util.Keys;

/**
 * Base of Main and of the screens that are not fragment hosts. Besides what FaxActionBarActivity
 * gives, it knows whether the screen is in front and the free numbers reserved for signup.
 */
public class FaxActivity extends FaxActionBarActivity {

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
     * A screen started with request code EXIT_PROGRAM is the app's top screen: when it returns
     * (other than by logging out), this screen is left too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Keys.ScreenReturnValues.EXIT_PROGRAM
                && resultCode != Keys.ScreenReturnValues.USER_LOGGED_OUT) {
            finish();
        }
    }

    public boolean isVisible() {
        return visible;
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
