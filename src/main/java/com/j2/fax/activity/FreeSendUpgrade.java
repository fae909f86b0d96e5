/*
 * Shows an upgrade screen whose text has the default telesales number substituted in and
 * highlighted. It also has a button that places a phone call to that same number. Clicking the
 * button logs an analytics event, sets result 24, finishes the activity and then starts the call.
 * No options menu is offered.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;

public class FreeSendUpgrade extends FaxActivity {
    private static final String LOG_TAG = FreeSendUpgrade.class.getSimpleName();
    private Button              btnCallToUpgrade;
    private TextView            upgradeDescriptionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenName(30);
        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Send Upgrade");
        setContentView(R.layout.free_send_upgrade_screen);
        setTitleAndHomeIconEnabled(getString(R.string.title_upgrade));
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to display an options menu for this screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == btnCallToUpgrade) {
           GoogleAnalyticsTrackingHelper.sendEvent(this, "Free Send Upgrade", "Call to Upgrade", null, 0L);
           setResult(24);
            // finish() only schedules the close, so the call intent started next is still launched
            // from this activity.
            finish();
            callToUpgrade();

        }

        super.onClick(v);
    }

    private void initViews() {

        btnCallToUpgrade = (Button) findViewById(R.id.btn_freeSend_upgrade);
        btnCallToUpgrade.setOnClickListener(this);

        upgradeDescriptionText = (TextView) findViewById(R.id.tv_freeSend_limitDescription);
        upgradeDescriptionText.setText(getUpgradeSpannableString(Main.getDefaultTsNumber()));
    }

    // Styles the whole text and highlights the telesales number inside it
    private SpannableStringBuilder getUpgradeSpannableString(String upgradeNumber) {
        // The %TELESALES_NUMBER% placeholder in the template is replaced with the actual number
        // before styling.
        String freeSendUpgradeContent = getString(R.string.status_dialog_content_free_send_limit).replace("%TELESALES_NUMBER%", upgradeNumber);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(freeSendUpgradeContent);
        TextAppearanceSpan faxNumberAssignedSpan = new TextAppearanceSpan(this, R.style.SignupText_Upgrade);
        TextAppearanceSpan yourFaxNumberSpan = new TextAppearanceSpan(this, R.style.SignupText_Upgrade_Number);
        // The base style spans the whole text.
        stringBuilder.setSpan(faxNumberAssignedSpan, 0, freeSendUpgradeContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The number style overlays the first occurrence of the number: if the number starts at
        // index 10 and is 3 characters long, the span covers 10 to 13.
        stringBuilder.setSpan(yourFaxNumberSpan, freeSendUpgradeContent.indexOf(upgradeNumber), freeSendUpgradeContent.indexOf(upgradeNumber) + upgradeNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // CALL TO UPGRADE
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void callToUpgrade() {
        String uri = "tel:" + Main.getDefaultTsNumber();
        // ACTION_CALL places the call immediately instead of only opening the dialer, which needs
        // the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }
}
