package com.j2.fax.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.http.Url;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen where the user enters an email address. The address is submitted to the free-signup call
 * and the screen then closes.
 */
public class ChangeEmail extends FaxActivity {
	private static final String LOG_TAG = ChangeEmail.class.getSimpleName();
	
	private static final Pattern EMAIL_REGEXP = Pattern.compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");
    
	/** Button to save the email address */
    private Button btnSave;
    
    /**
     * Input box where the user enters the email address.
     */
    protected EditText emailEntry;
    
    /**
     * Only IME_ACTION_GO submits, and only with no key event or on key-up. Other actions return
     * false so the editor keeps its default behaviour.
     */
    public final TextView.OnEditorActionListener virtualEnterListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean toReturn = true; // Do not hide keyboard if return TRUE
            if (actionId == EditorInfo.IME_ACTION_GO) {

                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    toReturn = true;
                    ChangeEmail.this.handleSubmitAttempt();
                } else {
                    toReturn = false;
                }
            } else {
                toReturn = false;
            }

            return toReturn;
        }
    };

    /**
     * Enter submits once per press, on key-up or when there is no event. Key-down and all other
     * keys return false and go to the EditText.
     */
    public final View.OnKeyListener enterListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

        	boolean toReturn = true; //Do not hide keyboard if return TRUE

            if (keyCode == KeyEvent.KEYCODE_ENTER && (event==null || event.getAction() == KeyEvent.ACTION_UP)) {
            	toReturn = true;
                ChangeEmail.this.handleSubmitAttempt();
            } else {
                toReturn = false;
            }
            return toReturn;
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setScreenName(28);
		setContentView(R.layout.change_email);
		
		setTitleAndHomeIconEnabled(getString(R.string.title_change_email));
		
		// initViews must run first, because initEmailEntry passes btnSave into initTextEntry.
		initViews();
		initEmailEntry();
	}

	@Override
	public void onResume() {
		super.onResume();
		emailEntry.requestFocus();
		emailEntry.requestFocusFromTouch();
	}

	@Override
	public void onClick(View v) {
		// Only btnSave is handled here, and super.onClick still runs for every view.
		if (v == btnSave ){
			handleSubmitAttempt();
		}
		super.onClick(v);
	}

	private void initViews(){
		btnSave = (Button) findViewById(R.id.btn_changeEmail_save);

		btnSave.setOnClickListener(this);
	}
	
    /**
     * Initialize the data for the Input boxes and check for if the forms are valid
     * 
     * @param textEntry The Input box
     * @param btn The button to enable if the form is valid
     */
    public void initTextEntry(final EditText textEntry, final Button btn) {
        // Enable or disable button based on whether the input is valid.
        btn.setEnabled(validateInputs());
        textEntry.setOnKeyListener(enterListener);
        textEntry.setOnEditorActionListener(virtualEnterListener);
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear the error from the field
                textEntry.setTextColor(ChangeEmail.this.getResources().getColor(R.color.signup_text));
                // Any edit clears the error marker and colour, so a stale error never outlives the
                // text it was about.
                textEntry.setError(null);

                // Enable or disable button based on whether the input is valid.
                btn.setEnabled(ChangeEmail.this.validateInputs());
            }

        });
    }

    private void initEmailEntry() {
        emailEntry = (EditText) findViewById(R.id.et_editEmail_address);
        // emailEntry is assigned before initTextEntry because validateInputs, called inside it,
        // reads emailEntry rather than its textEntry argument.
        initTextEntry(emailEntry, btnSave);
    }
    
    /**
     * Validate the format of the email.
     * 
     * @param textInput The text to check
     * @return If the input is valid
     */
    public boolean validateEmailInput(CharSequence textInput) {
        return EMAIL_REGEXP.matcher(textInput).matches();
    }

    public boolean validateInputs() {
        return validateEmailInput(emailEntry.getText());
    }
    
    /**
     * Submit the change email attempt if the input is valid.
     */
    private void handleSubmitAttempt() {
        // Enter and Go reach this path even while btnSave is disabled, so invalid input has to be
        // ignored here too.
        if (validateInputs()) {
            submitChangeEmail();
        }
    }
    
    /**
     * Submit the entered email address and close this screen.
     */
    private void submitChangeEmail() {
    	Log.d(LOG_TAG, "submitChangeEmail()");
    	
        SharedPreferences sp = getSharedPreferences("signupPreferences", MODE_PRIVATE);

        // Falls back to the android_vid string when no install vid was stored, and to country code
        // "US" when none was selected.
        String vid = sp.getString("market_install_vid", getString(R.string.android_vid));
        String selectedCountryCode = sp.getString("selectedCountryCode", "US");
        
        //update the contact info with the email the user submitted
        Main.accountContactEmail = emailEntry.getText().toString();

        // Disabled so a second tap cannot start another call before the screen closes.
        btnSave.setEnabled(false);

        JSONObject jsonParams = Url.buildSubmitFreeSignupParams(emailEntry.getText().toString(),
                Main.getCountry(), selectedCountryCode, getReservedFreeDid(selectedCountryCode), vid);
        startApiCall(Url.getSubmitFreeSignupUrl(), "", 17, jsonParams);
        
        // finish() runs right after startApiCall returns, and the caller receives result code 34.
        setResult(34);
        finish();
    }
}
