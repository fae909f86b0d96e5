package com.j2.fax.activity;

/**
 * Welcome screen of the paid-signup campaign link (Main.isAlternatePaidSignup): paid signup and
 * login only.
 */
public class WelcomeAlternateActivity extends WelcomeScreenActivity {

    @Override
    protected boolean offersFreeSignup() {
        return false;
    }
}
