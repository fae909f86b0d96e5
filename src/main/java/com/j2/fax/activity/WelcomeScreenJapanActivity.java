package com.j2.fax.activity;

/**
 * Welcome screen for Japan, where no free numbers are given: paid signup and login only.
 */
public class WelcomeScreenJapanActivity extends WelcomeScreenActivity {

    @Override
    protected boolean offersFreeSignup() {
        return false;
    }
}
