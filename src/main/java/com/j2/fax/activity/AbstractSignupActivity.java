package com.j2.fax.activity;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.util.Keys;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Host of a signup form (free signup, paid signup, billing): the legal links and the handling of
 * a failed signup request. The customer agreement and privacy policy come from
 * FaxActionBarActivity.
 */
public abstract class AbstractSignupActivity extends AbstractActivityWithToolBar {

    /**
     * A signup request failed. The signup is no longer in progress (nor a paid one, which the
     * drawer reads); an error the server explained (JSON body with "error" and "developer_message")
     * is shown, anything else goes to the common handling.
     */
    public void handleRxMapiSignupErrors(Throwable throwable) {
        Main.isProvisioning = false;
        Main.isPaidSignup = false;
        FaxActionBarActivity.closeProgressDialog();
        JSONObject errorBody = readErrorBody(throwable);
        if (errorBody != null) {
            String error = errorBody.optString("error");
            if (Keys.Http.SignupFree.Response.NUMBER_NOT_AVAILABLE.equals(error)
                    || Keys.Http.SignupFree.Response.NO_AVAILABLE_DIDS.equals(error)
                    || Keys.Http.SignupFree.Response.DID_NOT_AVAILABLE.equals(error)) {
                StatusDialogHelper.showErrorNumberNotAvailableDialogNew(this, true);
                return;
            } else if (Keys.Http.SignupFree.Response.INVALID_EMAIL.equals(error)) {
                ToastHelper.toastAlert(R.string.email_invalid).show();
                return;
            } else if (Keys.Http.SignupFree.Response.DUPLICATED_EMAIL.equals(error)) {
                ToastHelper.toastAlert(R.string.ma_email_exists_error).show();
                return;
            } else if (Keys.Http.SignupFree.Response.DUPLICATED_MACHINE_UUID.equals(error)) {
                ToastHelper.toastAlert(R.string.signup_error_device_has_account).show();
                return;
            }
            String message = errorBody.optString("developer_message");
            if (!message.isEmpty()) {
                ToastHelper.toastAlert(message).show();
                return;
            }
        }
        FaxActionBarActivity.apiRequestExceptionHandle(throwable);
    }

    /**
     * The JSON body of an HTTP error, or null when there is none.
     */
    static JSONObject readErrorBody(Throwable throwable) {
        if (!(throwable instanceof HttpException)) {
            return null;
        }
        try {
            return new JSONObject(((HttpException) throwable).response().errorBody().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
