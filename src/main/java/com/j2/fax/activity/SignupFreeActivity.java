package com.j2.fax.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.fragment.SignupFreeFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.util.EUCountries;
import com.j2.fax.util.Keys;

/**
 * Hosts SignupFreeFragment, the free receive signup.
 */
public class SignupFreeActivity extends AbstractSignupActivity {

    @Override
    protected Fragment createFragment() {
        return new SignupFreeFragment();
    }

    /**
     * A free account is activated by a push message. When none has come within
     * Keys.Constants.PUSH_TIMEOUT, the signup stops waiting and the user is sent to the
     * activation link in the email.
     */
    public void startPushTimeoutTimer() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (Main.isProvisioning) {
                Main.isProvisioning = false;
                ToastHelper.toastAlert(getString(R.string.toast_activate_free_signup_try_from_email)
                        .replace("%CS_NUMBER%", Main.getDefaultCsNumber()), true).show();
            }
        }, Keys.Constants.PUSH_TIMEOUT);
    }

    /**
     * Users located in the EU must opt in to marketing emails; elsewhere they can opt out. The
     * location is the geolocation country stored in "signupPreferences".
     */
    public String getMarketingEmailOption() {
        String geolocationCountry = getSharedPreferences("signupPreferences", Context.MODE_PRIVATE)
                .getString("GEOLOCATION_COUNTRY", "");
        if (new EUCountries().isEUCountry(geolocationCountry)) {
            return Keys.MarketingEmailOptions.OPT_IN;
        }
        return Keys.MarketingEmailOptions.OPT_OUT;
    }
}
