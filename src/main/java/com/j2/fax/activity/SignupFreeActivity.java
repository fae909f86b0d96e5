package com.j2.fax.activity;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.j2.fax.fragment.SignupFreeFragment;
import com.j2.fax.util.EUCountries;
import com.j2.fax.util.Keys;

/**
 * Hosts SignupFreeFragment, the free receive signup. The push timeout timer comes from
 * FaxActionBarActivity.
 */
public class SignupFreeActivity extends AbstractSignupActivity {

    @Override
    protected Fragment createFragment() {
        return new SignupFreeFragment();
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
