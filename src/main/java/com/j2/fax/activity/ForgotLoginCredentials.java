/*
 * Screen for recovering either a fax number by email address or a PIN by username. The two fields
 * are kept mutually exclusive: inserting text into one while it is empty clears the other. Enter,
 * the Done action and the button all call submitForgotCredentials, which validates the input,
 * disables the button and starts the API call. apiRequestPostProcessing then maps the response
 * code to a toast, re-enables the button and closes the progress dialog.
 */
package com.j2.fax.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.ApiResponseCodeMap;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgotLoginCredentials extends FaxActivity {

  private static final Pattern emailRegexp = Pattern
      .compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");

  private Button submitButton;
  private EditText forgotNumberEntry;
  private EditText forgotPinEntry;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forgot_credentials);
    setTitleAndHomeIconEnabled(getString(R.string.login_forgot_credentials));

    // GA Tracking
    super.setScreenName(10);
    initFields();
    initListeners();
    attachBackgroundTask();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    invalidateDefaultMenu(menu);
    return true;
  }

  public void initFields() {
    submitButton = (Button) findViewById(R.id.forgot_credentials_submit);
    forgotNumberEntry = (EditText) findViewById(R.id.forgot_number_input);
    forgotPinEntry = (EditText) findViewById(R.id.forgot_pin_input);
  }

  public void initListeners() {
    this.forgotNumberEntry.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the release of Enter submits, so one press sends once; other keys return false and
        // reach the field's default handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
          submitForgotCredentials();
        } else {
          handled = false;
        }
        return handled;
      }
    });

    this.forgotNumberEntry.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // When text is about to be inserted into the email field while it is empty and the PIN
        // field holds text, the PIN field is cleared.
        if (!"".equals(s) && after > 0) {
          if (forgotPinEntry.getText().length() > 0 && forgotNumberEntry.getText().length() == 0) {
            forgotPinEntry.setText("");
          }
        }
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        forgotNumberEntry.getText().setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, start, 256);
      }
    });

    this.forgotNumberEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          submitForgotCredentials();
        }
        // Returning false lets the editor still run its default Done handling after the submit.
        return false;
      }
    });

    this.forgotPinEntry.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
          submitForgotCredentials();
        } else {
          handled = false;
        }
        return handled;
      }
    });

    this.forgotPinEntry.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!"".equals(s) && after > 0) {
          // Mirror of the email-field rule: inserting into an empty PIN field clears the email
          // field.
          if (forgotNumberEntry.getText().length() > 0 && forgotPinEntry.getText().length() == 0) {
            forgotNumberEntry.setText("");
          }
        }
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    this.forgotPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          submitForgotCredentials();
        }
        return false;
      }
    });

    this.submitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitForgotCredentials();
      }
    });
  }

  protected void submitForgotCredentials() {
    // Both fields empty gives a blank-entries toast, and a non-empty email that fails the pattern
    // gives an invalid-email toast; only otherwise is a request sent.
    if (forgotNumberEntry.getText().length() == 0 && forgotPinEntry.getText().length() == 0) {
      ToastHelper.toastAlert(R.string.toast_forgot_credentials_entries_blank).show();
    } else if (forgotNumberEntry.getText().length() > 0
        && !emailRegexp.matcher(forgotNumberEntry.getText().toString()).matches()) {
      ToastHelper.toastAlert(R.string.toast_email_invalid).show();
    } else {
      // Disabled before the call so repeated taps cannot start another request;
      // apiRequestPostProcessing enables it again.
      submitButton.setEnabled(false);
      String url;
      // The email field is checked first, so it decides the request whenever it has text.
      if (forgotNumberEntry.getText().length() > 0) {
        url = Url.getForgotNumberUrl(forgotNumberEntry.getText().toString());
      } else if (forgotPinEntry.getText().length() > 0) {
        url = Url.getForgotPinUrl(forgotPinEntry.getText().toString());
      } else {
        return;
      }
      startApiCall(url, getString(R.string.api_retrieving_credentials));
    }
  }

  @Override
  public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
    JSONObject apiResponse = apiCallInfo.getJsonResponse();
    int responseCode;

    // A missing JSON body becomes code -1 and is reported as no network instead of being looked up
    // in the message map.
    if (apiResponse == null) {
      responseCode = -1;
    } else {
      responseCode = Main.getHttpConnection().responseStatusCode(apiResponse);
    }

    boolean isForgotPin;
    // The request kind is taken from the PIN field's current text and chooses which endpoint key
    // ApiResponseCodeMap uses to pick the message for the code.
    if (forgotPinEntry.getText().length() > 0) {
      isForgotPin = true;
    } else {
      isForgotPin = false;
    }

    if (responseCode == -1) {
      ToastHelper.toastAlert(R.string.toast_nonetwork).show();
    } else {
      int messageStringKey = ApiResponseCodeMap.getResponseMessageKey(isForgotPin
          ? "forgotPin/forgotPin?username="
          : "forgotPhoneNumber/forgotPhoneNumber?email=", responseCode);
      ToastHelper.toastAlert(messageStringKey).show();
    }

    // Reached on every path, so the button becomes usable again and the dialog closes whatever the
    // outcome.
    submitButton.setEnabled(true);
    closeProgressDialog();
  }
}
