/*
 * Hosts the free first-fax screen, which is made of a cover-page fragment and an attachment
 * fragment. Their validity results decide whether the Next button is enabled. Next sends an
 * analytics event and opens the email step for a result. The options menu shows a Clear item that
 * empties both fragments.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.fragment.AttachmentBuilder;
import com.j2.fax.fragment.FaxBuilder;
import com.j2.fax.helper.SendFaxHelper;

public class SignupFreeSend extends FaxActivity {

	private Button btnNext;

	private static final String LOG_TAG = SignupFreeSend.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setScreenName(31);
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Free Send");
		setContentView(R.layout.signup_free_send);

		setTitleAndHomeIconEnabled(getString(R.string.title_efax_free_send_signup));

		setupViews();
		setupListeners();
	}

	private void setupViews() {
		this.btnNext = (Button) findViewById(R.id.btn_signupSend_next);
		validateInputs(false);
	}

	/**
	 * isSubmitting is passed only to the cover-page check, and the attachment result matters only
	 * when the cover page reports NEEDS_ATTACHMENT. For example, NEEDS_ATTACHMENT plus a VALID
	 * attachment enables Next, while NEEDS_ATTACHMENT plus anything else disables it.
	 */
	public void validateInputs(boolean isSubmitting) {
		// Does nothing until setupViews has bound btnNext.
		if (this.btnNext != null) {
			SendFaxHelper.InputValidityStates coverPageFragmentValidity = ((FaxBuilder) getSupportFragmentManager().findFragmentById(R.id.fax_builder_fragment)).isFragmentValid(isSubmitting);
			SendFaxHelper.InputValidityStates attachmentFragmentValidity = ((AttachmentBuilder) getSupportFragmentManager().findFragmentById(R.id.attachment_builder_fragment)).isFragmentValid();

			if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.INVALID) {
				this.btnNext.setEnabled(false);
			} else if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.VALID) {
				this.btnNext.setEnabled(true);
			} else if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.NEEDS_ATTACHMENT) {
				if (attachmentFragmentValidity == SendFaxHelper.InputValidityStates.VALID) {
					this.btnNext.setEnabled(true);
				} else {
					this.btnNext.setEnabled(false);
				}
			} else {
				this.btnNext.setEnabled(false);
			}
		}
	}

	private void setupListeners() {
		// The click listener is the activity itself, and onClick also forwards every click to the
		// superclass.
		this.btnNext.setOnClickListener(this);
	}

	// implements OnClickListener
	public void onClick(View v) {

		if (v == this.btnNext) {
			GoogleAnalyticsTrackingHelper.sendEvent(this, "Send First Fax", "Send First Fax - Next", null, 0);
			startActivityForResult(new Intent(this, FreeSendEmail.class), 22);
		}

		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Log.d(LOG_TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Clear the cover page and attachment fields
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item reaches the superclass first, and the method returns true whatever was
		// selected.
		super.onOptionsItemSelected(item);

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.Send_Fax_Clear:
				((FaxBuilder) getSupportFragmentManager().findFragmentById(R.id.fax_builder_fragment)).clearFields();
				((AttachmentBuilder) getSupportFragmentManager().findFragmentById(R.id.attachment_builder_fragment)).clearFields();
				break;
		}

		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Makes the Clear item visible in the menu that the superclass call has already populated.
		menu.findItem(R.id.Send_Fax_Clear).setVisible(true);
		invalidateDefaultMenu(menu);

		return true;
	}

}
