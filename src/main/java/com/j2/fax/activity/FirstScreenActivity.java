/*
 * Welcome screen shown before login, with four text rows that lead to login, paid signup, free
 * receive signup or free send signup. On create it stores the login preferences in a static field
 * and, when Main's pre-registration flag is on and no US number is reserved yet, starts a
 * background reservation and marks it in progress on Main. Each resume re-applies the free-send
 * layout. Result codes 47 and 24 from child activities reopen Login; any other code goes to the
 * parent handler.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.struct.ApiCallInfo;

public class FirstScreenActivity extends FaxActivity implements View.OnClickListener {

  private static final String LOG_TAG = "FirstPageActivity";
  /**
   * Static so other classes can reach the preferences through the class; it stays null until
   * onCreate assigns it.
   */
  public static SharedPreferences loginPreferences;

  private TextView mLoginRow;
  private TextView mPlusSignupRow;
  private TextView mFreeSignupReceiveRow;
  private TextView mFreeSignupSendRow;
  private TextView mBrandTagline;
  private LinearLayout mFreeSendDividingLine;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.first_screen_layout);

    mLoginRow = (TextView) findViewById(R.id.tv_login_row);
    mPlusSignupRow = (TextView) findViewById(R.id.tv_plus_signup_row);
    mFreeSignupReceiveRow = (TextView) findViewById(R.id.tv_receive_first_fax_row);
    mFreeSignupSendRow = (TextView) findViewById(R.id.tv_send_first_fax_row);
    mBrandTagline = (TextView) findViewById(R.id.tv_tagline_label);
    mFreeSendDividingLine = (LinearLayout) findViewById(R.id.ll_free_send_account_dividing_line);

    mLoginRow.setOnClickListener(this);
    mPlusSignupRow.setOnClickListener(this);
    mFreeSignupReceiveRow.setOnClickListener(this);
    mFreeSignupSendRow.setOnClickListener(this);

    FirstScreenActivity.loginPreferences = this.getSharedPreferences("loginPreferences", MODE_PRIVATE);

    actionBar.hide();

    // pre reserve free US did!
    if (Main.preRegisterSignupFreeNumber && !alreadyReservedFreeDid("US")) {
      // The in-progress flag on Main is raised before reserveFreeDid starts the request.
      Main.bgReserveUSFreeDidInProgress = true;
      reserveFreeDid("US");
    }

  }

  @Override
  public void onResume() {

    super.onResume();
    // Done on each resume rather than once in onCreate, so the layout follows the current value of
    // Main.shouldHideFreeSend() whenever the screen returns to the foreground.
    toggleFreeSend(Main.shouldHideFreeSend());

  }

  @Override
  public void onClick(View v) {

    if (v == mLoginRow) {
      Log.d(LOG_TAG, "Clicked login row");
      GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Login", null, 0);
      Main.startStartupActivity(this, true);
    } else if (v == mPlusSignupRow) {
      // The plus row forces the paid signup path and both free rows clear that flag, so the
      // chooser opens in the mode of the last row tapped.
      Login.setForcePaidSignup(true);
      Login.startSignUpChooser(this, false);
    } else if (v == mFreeSignupReceiveRow) {
      Log.d(LOG_TAG, "Clicked Receive your first fax row");
      GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Get a Fax Number", null, 0);
      Login.setForcePaidSignup(false);
      Login.startSignUpChooser(this, false);
    } else if (v == mFreeSignupSendRow) {
      Log.d(LOG_TAG, "Clicked Send your first fax row");
      GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Welcome", "Send Your First Fax", null, 0);
      Login.setForcePaidSignup(false);
      // Free send signup skips the chooser and opens SignupFreeSend directly with request code 22.
      startActivityForResult(new Intent(this, SignupFreeSend.class), 22);
    }
  }

  /**
   * Hiding uses GONE so the send row and its divider take no space, and it swaps the tagline and
   * receive-row text to receive-only strings; showing restores both views and the receive-and-send
   * wording.
   */
  public void toggleFreeSend(boolean hideFreeSend) {

    if (hideFreeSend) {
      mFreeSendDividingLine.setVisibility(View.GONE);
      mFreeSignupSendRow.setVisibility(View.GONE);
      mBrandTagline.setText(getString(R.string.first_screen_tagline_receive_only));
      mFreeSignupReceiveRow.setText(getString(R.string.first_screen_receive_only_get_account));
    } else {
      mFreeSendDividingLine.setVisibility(View.VISIBLE);
      mFreeSignupSendRow.setVisibility(View.VISIBLE);
      mBrandTagline.setText(getString(R.string.first_screen_tagline_receive_and_send));
      mFreeSignupReceiveRow.setText(getString(R.string.first_screen_receive_first_fax));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    if (Main.isSnapshotBuild()) {
      menu.findItem(R.id.Config).setVisible(true);
    }

    invalidateDefaultMenu(menu);

    return true;
  }

  @Override
  public void onBackPressed() {
    setResult(23);
    setResult(23);

    super.onBackPressed();
  }

  @Override
  public void apiRequestPostProcessing(ApiCallInfo result) {

    super.apiRequestPostProcessing(result);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Both branches open Login with request code 22, so Login's result comes back here; only the
    // 24 branch adds goToHome.
    if (resultCode == 47) {
      GoogleAnalyticsTrackingHelper.trackScreenView(FirstScreenActivity.this, "Login");
      Intent stlt = new Intent(FirstScreenActivity.this, Login.class);
      startActivityForResult(stlt, 22);
    } else if (resultCode == 24) {
      // Go through Login directly to the home screen
      Intent stlt = new Intent(FirstScreenActivity.this, Login.class);
      stlt.putExtra("goToHome", true);
      startActivityForResult(stlt, 22);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }

  }

}
