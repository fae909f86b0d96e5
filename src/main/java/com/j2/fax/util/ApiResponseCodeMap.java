/*
 * Turns a legacy call's result code into a string resource id. The URL key picks one of four
 * per-call switches, and the first matching test wins; the login and send-fax tests use
 * contains(), while the two forgot tests need the key to start with the prefix. Each switch ends
 * in a default message for that call, and a null or unmatched key gives the generic server error.
 * Because case labels must be distinct compile-time constants, two codes with the same value
 * cannot both appear in one switch.
 */
package com.j2.fax.util;

import com.j2.fax.R;

/**
 * The message (string resource) for a result code of a legacy API call. Codes mean different
 * things per call, so the call is named by its URL template (e.g. "mobile/login?...",
 * "forgotPin/forgotPin?username="); see Keys.ApiResponseCodes.
 */
public class ApiResponseCodeMap {

    /**
     * Example: ("forgotPin/forgotPin?username=", SUCCESS) passes the startsWith("forgotPin/") test
     * and returns toast_forgot_pin_sent, but a key with any text before "forgotPin/" would skip it
     * and get toast_servererror.
     */
    public static int getResponseMessageKey(String urlKey, int responseCode) {
        if (urlKey != null) {
            if (urlKey.contains("mobile/login")) {
                return getLoginMessage(responseCode);
            }
            // Both send endpoints share one message table; the "?" is part of the text matched.
            if (urlKey.contains("mobile/sendFaxImage?") || urlKey.contains("uiapi/myaccount/sendFax?")) {
                return getSendFaxMessage(responseCode);
            }
            if (urlKey.startsWith("forgotPin/")) {
                return getForgotPinMessage(responseCode);
            }
            if (urlKey.startsWith("forgotPhoneNumber/")) {
                return getForgotNumberMessage(responseCode);
            }
        }
        // Reached for a null key or one that no test above matches, whatever the code.
        return R.string.toast_servererror;
    }

    /**
     * Four different credential codes give one message; any code not listed, SUCCESS included,
     * gives toast_login_system_failure.
     */
    private static int getLoginMessage(int code) {
        switch (code) {
            case Keys.ApiResponseCodes.LOGIN_ERROR:
            case Keys.ApiResponseCodes.LOGIN_INVALID_PHONE:
            case Keys.ApiResponseCodes.LOGIN_USERNAME_INVALID:
            case Keys.ApiResponseCodes.LOGIN_PASSWORD_INVALID:
                return R.string.toast_login_invalid_credentials;
            case Keys.ApiResponseCodes.LOGIN_LOCKOUT:
                return R.string.toast_login_lockout;
            case Keys.ApiResponseCodes.LOGIN_LOCKOUT_WARNING:
                return R.string.toast_login_lockout_warning;
            case Keys.ApiResponseCodes.LOGIN_SECURE_NOT_ALLOWED:
                return R.string.toast_login_secure_not_allowed;
            case Keys.ApiResponseCodes.LOGIN_USERNAME_MISSING:
                return R.string.toast_login_username_missing;
            case Keys.ApiResponseCodes.LOGIN_PASSWORD_MISSING:
                return R.string.toast_login_password_missing;
            case Keys.ApiResponseCodes.LOGIN_USING_OLD_STORAGE:
                return R.string.toast_login_using_old_storage;
            case Keys.ApiResponseCodes.NOT_WHITELISTED_CORP_USER:
                return R.string.toast_login_not_whitelisted_corp_user;
            // TIMEOUT_NEED_RELOGIN maps to session_timed_out here and in the send-fax switch
            // alike.
            case Keys.ApiResponseCodes.TIMEOUT_NEED_RELOGIN:
                return R.string.session_timed_out;
            default:
                return R.string.toast_login_system_failure;
        }
    }

    private static int getSendFaxMessage(int code) {
        switch (code) {
            case Keys.ApiResponseCodes.SUCCESS:
                return R.string.toast_send_fax_success;
            case Keys.ApiResponseCodes.SEND_FAX_TOO_MANY_ATTACHMENTS:
                return R.string.toast_send_fax_reach_max_attachment;
            case Keys.ApiResponseCodes.SEND_FAX_WEB_SEND_NOT_AUTHORIZED:
                return R.string.toast_send_fax_not_authorized;
            case Keys.ApiResponseCodes.SEND_FAX_RECIPIENT_NAME_TOO_LONG:
                return R.string.toast_send_fax_recipient_name_too_long;
            case Keys.ApiResponseCodes.SEND_FAX_RECIPIENT_NAME_INVALID:
                return R.string.toast_send_fax_recipient_name_invalid;
            case Keys.ApiResponseCodes.SEND_FAX_COMPANY_NAME_TOO_LONG:
                return R.string.toast_send_fax_company_name_too_long;
            case Keys.ApiResponseCodes.SEND_FAX_COMPANY_NAME_INVALID:
                return R.string.toast_send_fax_company_name_invalid;
            case Keys.ApiResponseCodes.SEND_FAX_FILE_SIZE_TOO_LARGE:
                return R.string.toast_send_fax_file_too_large;
            case Keys.ApiResponseCodes.TIMEOUT_NEED_RELOGIN:
                return R.string.session_timed_out;
            default:
                return R.string.toast_send_fax_failed;
        }
    }

    /**
     * A missing and an invalid phone number give the same message; the default toast_forgot_failed
     * is shared with the forgot-number switch.
     */
    private static int getForgotPinMessage(int code) {
        switch (code) {
            case Keys.ApiResponseCodes.SUCCESS:
                return R.string.toast_forgot_pin_sent;
            case Keys.ApiResponseCodes.FORGOT_PIN_MISSING_PHONE_NUMBER:
            case Keys.ApiResponseCodes.FORGOT_PIN_INVALID_PHONE_NUMBER:
                return R.string.toast_forgot_pin_invalid_number;
            case Keys.ApiResponseCodes.FORGOT_PIN_PHONE_NUMBER_NOT_FOUND:
                return R.string.toast_forgot_pin_number_not_found;
            // Gives the same string as FORGOT_NUMBER_EMAIL_IN_QUEUE does in the forgot-number
            // switch.
            case Keys.ApiResponseCodes.FORGOT_PIN_EMAIL_IN_QUEUE:
                return R.string.toast_forgot_email_in_queue;
            default:
                return R.string.toast_forgot_failed;
        }
    }

    private static int getForgotNumberMessage(int code) {
        switch (code) {
            case Keys.ApiResponseCodes.SUCCESS:
                return R.string.toast_forgot_number_sent;
            // A missing and an invalid email give one message, as with the phone-number codes for
            // a forgotten pin.
            case Keys.ApiResponseCodes.FORGOT_NUMBER_MISSING_EMAIL:
            case Keys.ApiResponseCodes.FORGOT_NUMBER_INVALID_EMAIL:
                return R.string.toast_forgot_number_invalid_email;
            case Keys.ApiResponseCodes.FORGOT_NUMBER_EMAIL_NOT_FOUND:
                return R.string.toast_forgot_number_email_not_found;
            case Keys.ApiResponseCodes.FORGOT_NUMBER_EMAIL_IN_QUEUE:
                return R.string.toast_forgot_email_in_queue;
            default:
                return R.string.toast_forgot_failed;
        }
    }
}
