/*
 * Popup that asks how to forward messages and returns the choice to the caller as a result code on
 * the intent that started it: 37 for fax, 36 for email, 38 for cancel. All three paths set
 * skip_next_get_messages on that intent, and the fax and email paths also carry MessageIds and
 * stamp_metadata. For free accounts the fax button opens an upsell popup instead, and this popup
 * stays open.
 */
package com.j2.fax.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.struct.ApiCallInfo;

public class ForwardBySelectorPopup extends FaxActivity {
  private Button forwardByFaxButton;
  private Button forwardByEmailButton;
  private Button cancelButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forward_by_selector_popup);

    initFields();
    initListeners();

  }

  @Override
  public void onResume() {
    super.onResume();

  }

  private void initFields() {
    this.forwardByFaxButton = (Button) findViewById(R.id.forward_by_fax_button);
    this.forwardByEmailButton = (Button) findViewById(R.id.forward_by_email_button);
    this.cancelButton = (Button) findViewById(R.id.forward_by_cancel_button);
  }

  private void initListeners() {

    forwardByFaxButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (Main.isFree) {
          startUpsellActivity();
        } else {
          // getIntent() is reused as the result, so the caller gets back every extra it sent plus
          // the ones added here.
          Intent returnIntent = getIntent();
          returnIntent = addExtrasToIntent(returnIntent);
          setResult(37, returnIntent);
          ForwardBySelectorPopup.this.finish();
        }
      }
    });

    forwardByEmailButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent returnIntent = getIntent();
        returnIntent = addExtrasToIntent(returnIntent);
        setResult(36, returnIntent);
        ForwardBySelectorPopup.this.finish();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("skip_next_get_messages", true);
        setResult(38, returnIntent);
        ForwardBySelectorPopup.this.finish();
      }
    });

  }

  @Override
  public void apiRequestPostProcessing(ApiCallInfo result) {
  }

  public Intent addExtrasToIntent(Intent intent) {

    // Each key is copied only when present, so keys the caller did not send are not written.
    intent.putExtra("skip_next_get_messages", true);
    if (getIntent().hasExtra("MessageIds")) {
      intent.putExtra("MessageIds", getIntent().getStringExtra("MessageIds"));
    }
    if (getIntent().hasExtra("stamp_metadata")) {
      intent.putExtra("stamp_metadata", getIntent().getStringExtra("stamp_metadata"));
    }

    return intent;
  }

  public void startUpsellActivity() {
    Intent upsellIntent = new Intent(this, UpsellPopup.class);
    // The upsell is started with upsell_forward_mode set and request code 22; this class does not
    // handle its result.
    upsellIntent.putExtra("upsell_forward_mode", true);

    startActivityForResult(upsellIntent, 22);
  }

}
