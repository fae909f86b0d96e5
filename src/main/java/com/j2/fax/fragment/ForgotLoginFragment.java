/*
 * Shows a form with an email field and a second field, and sends whichever is filled as a recovery
 * request: the email goes to forgotPhoneNumber, or else the second field's text goes to forgotPin.
 * Enter, the keyboard's Done action and the submit button all lead to submitForgotCredentials,
 * which validates the input, disables the button and starts one Rx request. Results come back on
 * the main thread into handleGenericMyAccountResult, which turns the numeric result code plus an
 * endpoint prefix into a toast. It then re-enables the button and closes the shared progress
 * dialog. Text watchers clear one field when the user starts typing into the other while it is
 * empty.
 */
package com.j2.fax.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.ForgotLoginActivity;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResult;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.ApiResponseCodeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotLoginFragment extends Fragment {
    private static final String TAG = "ForgotLoginFragment";
    private static final String LOG_TAG = "ForgotLoginFragment";
    private static final Pattern emailRegexp = Pattern
            .compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");
    private Button submitButton;
    /**
     * Read as the email address: its trimmed text is checked against emailRegexp and sent to
     * forgotPhoneNumber.
     */
    private EditText forgotNumberEntry;
    /**
     * Its trimmed text is sent to forgotPin only when the email field is blank. Any text here also
     * selects the forgotPin message prefix in apiRequestPostProcessing.
     */
    private EditText forgotPinEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_credentials, container, false);

        ((ForgotLoginActivity) getActivity()).setTitleAndHomeIconEnabled(getString(R.string.login_forgot_credentials));

        // initFields must run before initListeners, since the listeners are attached to the views
        // it looks up.
        initFields(view);
        initListeners();

        // Attach background task.
        ((ForgotLoginActivity) getActivity()).attachBackgroundTask();

        return view;
    }

    public void initFields(View view) {
        submitButton = (Button) view.findViewById(R.id.forgot_credentials_submit);
        forgotNumberEntry = (EditText) view.findViewById(R.id.forgot_number_input);
        forgotPinEntry = (EditText) view.findViewById(R.id.forgot_pin_input);
    }

    public void initListeners() {
        forgotNumberEntry.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only the key-up is consumed, so Enter submits once per press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitForgotCredentials();
                    return true;
                }
            }
            // Other keys, and the key-down of Enter, return false so the EditText still handles
            // normal typing.
            return false;
        });

        forgotNumberEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Sets a zero-length white span at the edit position on each change; any
                    // exception from setSpan is only printed, so editing carries on.
                    forgotNumberEntry.getText().setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, start,
                            Spannable.SPAN_INTERMEDIATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Acts only when characters are about to be inserted (after > 0), and lengths read
                // here are from before the edit. So if the second field has text and this one is
                // still empty, the first keystroke here clears the second field. For example, with
                // the second field at "555" and the email empty, typing "a" empties the second
                // field.
                if (!"".equals(s) && after > 0) {
                    int phoneInputLength = forgotPinEntry.getText().length();

                    if (phoneInputLength > 0) {
                        int emailLength = forgotNumberEntry.getText().length();
                        if (emailLength == 0) {
                            forgotPinEntry.setText("");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        forgotNumberEntry.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitForgotCredentials();
            }
            // Returning false leaves the Done action unconsumed after the submit.
            return false;
        });

        forgotPinEntry.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitForgotCredentials();
                    return true;
                }
            }
            return false;
        });

        forgotPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Mirror of the email watcher: the first character typed into an empty second
                // field clears a non-empty email field.
                if ((!"".equals(s)) && (after > 0)) {
                    int emailInputLength = forgotNumberEntry.getText().length();

                    if (emailInputLength > 0) {
                        int passwordLength = forgotPinEntry.getText().length();
                        if (passwordLength == 0) {
                            forgotNumberEntry.setText("");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        forgotPinEntry.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitForgotCredentials();
            }
            return false;
        });

        // The button is the third entry point to the same submit path; it is disabled while a
        // request is in flight.
        submitButton.setOnClickListener(v -> submitForgotCredentials());
    }

    protected void submitForgotCredentials() {
        // Check form.
        String emailInput = forgotNumberEntry.getText().toString().trim();
        String phoneInput = forgotPinEntry.getText().toString().trim();

        // Input check: Both forms can't be blank.
        if (emailInput.length() == 0
                && phoneInput.length() == 0) {
            ToastHelper.toastAlert(R.string.toast_forgot_credentials_entries_blank).show();
            return;
        }
        // Input check: Check for valid email if one is entered.
        else if (emailInput.length() > 0) {
            Matcher emailMatcher = emailRegexp.matcher(emailInput);
            if (!emailMatcher.matches()) {
                ToastHelper.toastAlert(R.string.toast_email_invalid).show();
                return;
            }
        }

        // Prevent multiple requests.
        submitButton.setEnabled(false);

        // Email takes priority: when both fields are filled, only forgotPhoneNumber is called and
        // the second field is ignored. The button stays disabled until a result or error callback
        // re-enables it.
        if (emailInput.length() > 0) {
            submitForgotPhoneNumber(emailInput);
        } else if (phoneInput.length() > 0) {
            submitForgotPin(phoneInput);
        }
    }

    /**
     * Handles a JSON-based call result. A missing response becomes status -1 and shows a
     * no-network toast; otherwise the status code read through the shared HTTP connection is
     * mapped to a message. The endpoint prefix is chosen from whether the second field has text
     * now, not from which request was sent.
     */
    public void apiRequestPostProcessing(ApiCallInfo callInfo) {
        JSONObject jsonResponse = callInfo.getJsonResponse();

        int responseStatusCode = -1;
        if (jsonResponse == null) {
            responseStatusCode = -1;
        } else {
            responseStatusCode = Main.getHttpConnection().responseStatusCode(jsonResponse);
        }

        boolean hasPin = (forgotPinEntry.getText().length() > 0 ? true : false);

        if (responseStatusCode == -1) {
            ToastHelper.toastAlert(R.string.toast_nonetwork).show();
        } else {
            String hardCodedURL = "";
            if (hasPin) {
                hardCodedURL = "forgotPin/forgotPin?username=";
            } else {
                hardCodedURL = "forgotPhoneNumber/forgotPhoneNumber?email=";
            }
            ToastHelper.toastAlert((ApiResponseCodeMap.getResponseMessageKey(hardCodedURL, responseStatusCode)))
                    .show();
        }

        // Runs on every path, undoing the disable done in submitForgotCredentials.
        submitButton.setEnabled(true);
        FaxActionBarActivity.closeProgressDialog();
    }

    public void submitForgotPhoneNumber(String email) {
        // subscribeOn(io) runs the network call off the UI thread, and observeOn(mainThread)
        // delivers callbacks where they may touch views and show toasts.
        Main.getMyAccountInterface().forgotPhoneNumber(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResult>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        // Only the button is reset in this callback; the progress dialog is not
                        // closed here.
                        submitButton.setEnabled(true);
                    }

                    @Override
                    public void onNext(GenericMyAccountResult genericMyAccountResult) {
                        // false selects the forgotPhoneNumber message prefix.
                        handleGenericMyAccountResult(genericMyAccountResult, false);
                    }
                });

    }

    public void submitForgotPin(String pin) {
        // Same pipeline as submitForgotPhoneNumber, but it calls forgotPin with the second field's
        // trimmed text.
        Main.getMyAccountInterface().forgotPin(pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResult>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        submitButton.setEnabled(true);
                    }

                    @Override
                    public void onNext(GenericMyAccountResult genericMyAccountResult) {
                        // true selects the forgotPin message prefix.
                        handleGenericMyAccountResult(genericMyAccountResult, true);
                    }
                });
    }

    private void handleGenericMyAccountResult(GenericMyAccountResult myAccountResult, boolean hasPin) {

        // A null result object or a null result code is treated like a network failure.
        if (myAccountResult == null || myAccountResult.getResult() == null) {
            ToastHelper.toastAlert(R.string.toast_nonetwork).show();
        } else {
            String hardCodedURL = "";
            if (hasPin) {
                hardCodedURL = "forgotPin/forgotPin?username=";
            } else {
                hardCodedURL = "forgotPhoneNumber/forgotPhoneNumber?email=";
            }
            // The message key comes from the endpoint prefix chosen by hasPin together with the
            // integer result code. For example, hasPin true with code 3 looks up the forgotPin
            // prefix with 3.
            ToastHelper.toastAlert((ApiResponseCodeMap.getResponseMessageKey(hardCodedURL,
                    myAccountResult.getResult().intValue()))).show();
        }

        // As in apiRequestPostProcessing, both the success and the failure branch re-enable submit
        // and close the progress dialog, so another request can be made.
        submitButton.setEnabled(true);
        FaxActionBarActivity.closeProgressDialog();
    }
}
