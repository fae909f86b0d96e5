package com.j2.fax.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.fragment.LoginFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.util.Keys;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Changes the login PIN (from settings): the current PIN and the new one twice. On success a
 * remembered PIN is replaced and the caller gets PASSWORD_UPDATE_SUCCESS.
 */
public class ChangeLoginStep1Activity extends FaxActionBarActivity {

    private EditText currentPin;
    private EditText newPin;
    private EditText confirmPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pin);
        setTitleAndHomeIconEnabled(getString(R.string.title_change_pin));

        currentPin = findViewById(R.id.et_current_pin);
        newPin = findViewById(R.id.et_new_pin);
        confirmPin = findViewById(R.id.et_confirm_pin);
        findViewById(R.id.btn_save).setOnClickListener(v -> changePin());
    }

    private void changePin() {
        final String current = currentPin.getText().toString();
        final String pin = newPin.getText().toString();
        String confirm = confirmPin.getText().toString();
        if (current.isEmpty() || pin.isEmpty()) {
            ToastHelper.toastAlert(R.string.toast_login_password_missing).show();
            return;
        }
        if (!pin.equals(confirm)) {
            ToastHelper.toastAlert(R.string.toast_change_pin_mismatch).show();
            return;
        }
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        Main.getMyAccountInterface().updatePassword(confirm, pin, current, true, "pin")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse response) {
                        FaxActionBarActivity.closeProgressDialog();
                        GenericMyAccountResponse.ApiResult apiResult = response.getApiResult();
                        if (apiResult != null && apiResult.getReturnCode() != null && apiResult.getReturnCode() == 200) {
                            // The remembered PIN is used for logging in again in the background.
                            SharedPreferences loginPreferences = LoginFragment.getLoginPreferences();
                            if (!loginPreferences.getString("pass", "").isEmpty()) {
                                loginPreferences.edit().putString("pass", pin).apply();
                            }
                            ToastHelper.toastAlert(R.string.toast_change_pin_success).show();
                            setResult(Keys.ScreenReturnValues.PASSWORD_UPDATE_SUCCESS);
                            finish();
                        } else {
                            ToastHelper.toastAlert(R.string.toast_error).show();
                        }
                    }
                });
    }
}
