package com.j2.fax.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.util.Keys;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Changes the account holder's first and last name (from settings). On success the caller gets
 * NAME_CHANGE_SUCCESS.
 */
public class ChangeUserNameActivity extends FaxActionBarActivity {

    private EditText firstName;
    private EditText lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name);
        setTitleAndHomeIconEnabled(getString(R.string.title_change_name));

        firstName = findViewById(R.id.et_first_name);
        lastName = findViewById(R.id.et_last_name);
        if (savedInstanceState == null) {
            firstName.setText(Main.accountFirstName);
            lastName.setText(Main.accountLastName);
        }
        findViewById(R.id.btn_save).setOnClickListener(v -> changeName());
    }

    private void changeName() {
        final String first = firstName.getText().toString().trim();
        final String last = lastName.getText().toString().trim();
        if (first.isEmpty() || last.isEmpty()) {
            ToastHelper.toastAlert(R.string.toast_change_name_missing).show();
            return;
        }
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        Main.getMyAccountInterface().changeName(first, last, "name", true)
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
                            Main.accountFirstName = first;
                            Main.accountLastName = last;
                            Main.accountName = first + " " + last;
                            ToastHelper.toastAlert(R.string.toast_change_name_success).show();
                            setResult(Keys.ScreenReturnValues.NAME_CHANGE_SUCCESS);
                            finish();
                        } else {
                            ToastHelper.toastAlert(R.string.toast_error).show();
                        }
                    }
                });
    }
}
