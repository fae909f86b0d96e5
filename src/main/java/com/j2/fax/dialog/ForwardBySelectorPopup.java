/*
 * A popup activity that asks whether to forward messages by fax or by email and returns the choice
 * to its caller as a result code: 137 for fax, 136 for email, 138 for cancel. Each result reuses
 * the launching intent with skip_next_get_messages set to true. The fax and email results also
 * carry MessageIds and stamp_metadata when the launching intent has them.
 */
package com.j2.fax.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActivity;
import com.j2.fax.activity.UpsellPopup;

public class ForwardBySelectorPopup extends FaxActivity {

	private Button forwardByFaxButton, forwardByEmailButton;
	private ImageButton cancelButton;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_forward_by_selector);
		initFields();
		initListeners();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	private void initFields(){
		forwardByFaxButton = (Button) findViewById(R.id.forward_by_fax_button);
		forwardByEmailButton = (Button) findViewById(R.id.forward_by_email_button);
		cancelButton = (ImageButton) findViewById(R.id.ib_status_dismissButton);

	}
	
	private void initListeners(){
		
		forwardByFaxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Free users who pick fax get the upsell popup instead, and this popup stays open
				// without setting a result.
				if(Main.isFree){
					startUpsellActivity();
				}else{
					Intent intent = getIntent();
					intent = addExtrasToIntent(intent);
					setResult(137, intent);
					finish();
				}
			}
		});
		
		forwardByEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				intent = addExtrasToIntent(intent);
				setResult(136, intent);
				finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				intent.putExtra("skip_next_get_messages", true);
				setResult(138, intent);
				finish();
			}
		});
	}
	
	/**
	 * Only extras present on the launching intent are copied, so an absent MessageIds or
	 * stamp_metadata stays absent.
	 */
	public Intent addExtrasToIntent(Intent intent){
		intent.putExtra("skip_next_get_messages", true);
		if(getIntent().hasExtra("MessageIds")){
			intent.putExtra("MessageIds", getIntent().getStringExtra("MessageIds"));
		}
		if(getIntent().hasExtra("stamp_metadata")){
			intent.putExtra("stamp_metadata", getIntent().getStringExtra("stamp_metadata"));
		}
		return intent;
	}
	
	public void startUpsellActivity() {
		Intent intent = new Intent(this, UpsellPopup.class);
		intent.putExtra("upsell_forward_mode", true);
		// The upsell popup starts in forward mode with request code 122.
		startActivityForResult(intent, 122);
	}
	
}
