/*
 * Shows one FAQ answer: the caller passes a title, a description and an optional text-mode flag as
 * intent extras. onCreate fills the text, and handleSpecialText then either linkifies web URLs or
 * attaches a click handler that opens the contact page in WebViewContainer. If a started screen
 * returns result code 48, this screen closes as well.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.j2.fax.R;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.view.ClickSpan;

public class FaqDetails extends FaxActivity {
	/**
	 * Intent extra keys that callers must use when starting this activity.
	 */
	public static final String FAQ_DETAIL_TITLE          = "FAQ Detail Title";
	public static final String FAQ_DETAIL_DESCRIPTION    = "FAQ Detail Description";
	public static final String FAQ_DETAIL_SPECIAL_TEXT   = "FAQ Detail Special Text";

	/**
	 * Allowed values for the FAQ_DETAIL_SPECIAL_TEXT extra.
	 */
	public static final int    FAQ_DETAIL_NORMAL_TEXT    = 0;
	public static final int    FAQ_DETAIL_LINKIFY_TEXT   = 1;
	public static final int    FAQ_DETAIL_CLICKIFY_TEXT  = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_details);

        Intent receivedIntent = getIntent();
        TextView faqDetailDescription = (TextView) findViewById(R.id.faq_details_text);
        faqDetailDescription.setText(receivedIntent.getStringExtra(FAQ_DETAIL_DESCRIPTION));
        // Runs after setText because linkifying works on the text already set; a missing extra
        // falls back to normal text.
        handleSpecialText(faqDetailDescription, receivedIntent.getIntExtra(FAQ_DETAIL_SPECIAL_TEXT, FAQ_DETAIL_NORMAL_TEXT));

        setTitleAndHomeIconEnabled(receivedIntent.getStringExtra(FAQ_DETAIL_TITLE));
    }

    @Override
    public void apiRequestPostProcessing(ApiCallInfo apiResult) {
        // Do nothing
    }

    /**
     * Any value other than 1 or 2 leaves the text unchanged.
     */
    private void handleSpecialText(TextView detailDescription, int textType) {
        if (textType == FAQ_DETAIL_LINKIFY_TEXT) {
            Linkify.addLinks(detailDescription, Linkify.WEB_URLS);
        } else if (textType == FAQ_DETAIL_CLICKIFY_TEXT) {
            ClickSpan.clickify(detailDescription, getString(R.string.clickified_contact_url), new ClickSpan.OnClickListener() {
                @Override
                public void onClick() {
                    showContactUsWebContent();
                }
            });
        }
    }

    private void showContactUsWebContent() {
        Intent webSignupIntent = new Intent(this, WebViewContainer.class);

        String url = getString(R.string.clickified_contact_url);
        if(!url.contains("http://") && !url.contains("https://")){
            url = "http://" + url;
        }
        webSignupIntent.putExtra("url", url);
        webSignupIntent.putExtra("pageTitle", getResources().getString(R.string.title_contact_us));
        webSignupIntent.putExtra("is_logged_in", true);

        startActivityForResult(webSignupIntent, 22);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so result 48 from any started screen closes this one.
        if (resultCode == 48) {
            // Close this screen as well
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
