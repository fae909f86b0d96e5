package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.util.Keys;

/**
 * First screen for a new user (started by Main.startStartupActivity): sign up for a paid number,
 * get a free number, or log in.
 */
public class WelcomeScreenActivity extends FaxActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findViewById(R.id.btn_welcome_signup_paid).setOnClickListener(this);
        findViewById(R.id.btn_welcome_login).setOnClickListener(this);
        View freeSignup = findViewById(R.id.btn_welcome_signup_free);
        freeSignup.setOnClickListener(this);
        freeSignup.setVisibility(offersFreeSignup() ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether this welcome screen offers the free number.
     */
    protected boolean offersFreeSignup() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_welcome_login) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Login", null, 0L);
            Main.startStartupActivity(this, true);
        } else if (v.getId() == R.id.btn_welcome_signup_paid) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Paid Signup", null, 0L);
            startActivityForResult(new Intent(this, SignupPaidActivity.class), Keys.ScreenReturnValues.FORCE_HANDLER);
        } else if (v.getId() == R.id.btn_welcome_signup_free) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Get a Fax Number", null, 0L);
            startActivityForResult(new Intent(this, SignupFreeActivity.class), Keys.ScreenReturnValues.FORCE_HANDLER);
        }
    }

    /**
     * A screen started from here can send the user on to the login or straight to the inbox.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Keys.ScreenReturnValues.GO_TO_LOGIN) {
            Main.startStartupActivity(this, true);
        } else if (resultCode == Keys.ScreenReturnValues.RETURN_TO_HOME_SCREEN) {
            openHomeScreen(this);
        }
    }

    /**
     * Leaving the welcome screen leaves the app.
     */
    @Override
    public void onBackPressed() {
        setResult(Keys.ScreenReturnValues.EXIT_PROGRAM);
        super.onBackPressed();
    }
}
