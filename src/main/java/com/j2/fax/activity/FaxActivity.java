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
