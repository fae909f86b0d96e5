/*
 * Runs the login screen: it checks the number and password fields, calls the login endpoint, and
 * on success fetches account info and copies it into static Main state and the login
 * SharedPreferences before opening the home screen. Data flows from the fields through
 * validateAndLogin to startLogin, then through the Rx chain to onGetAccountInfoResponse and
 * rxParseGetAccountInfoResponse. Many static helpers read and write flags such as remember,
 * has_logged_in and brand_cookie in one shared preferences object, cached in a static field.
 * onCreateView must build the views before the listeners and the intent-extra handling, because
 * both use the view fields. A corporate brand cookie turns a successful login into a redirect
 * popup that wipes the session.
 */
package com.j2.fax.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.ForgotLoginActivity;
import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMyAccount;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetFreeUpgradeInfoResponse;
import com.j2.fax.util.ApiResponseCodeMap;
import com.j2.fax.util.CorpCustomerSupport;
import com.j2.fax.util.EUCountries;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginFragment extends Fragment implements View.OnClickListener {
    public static final String LOG_TAG = "LoginFragment";
    /**
     * Written by setForcePaidSignup, restored from the saved non-configuration state, and reset to
     * false by two of the onResume branches; it is static, so every instance shares it.
     */
    private static boolean forcePaidSignup = false;
    /**
     * Shared by all instances and static helpers; getLoginPreferences fills it once, and later
     * reassignments get back the same object.
     */
    private static SharedPreferences loginPreferences;
    /**
     * userNameString and passwordString hold the typed values from the last login attempt or from
     * saved state; onResume gives them priority over the remembered username.
     */
    public String userNameString;
    public String passwordString;
    private TextView signupInfoText;
    private TextView forgotCredentialsTV;
    private Button loginButton;
    private CheckBox rememberMeCheckbox;
    private EditText phoneNumberInput;
    private EditText passwordInput;
    private Button signupButton;
    /**
     * Tracks the remember-me choice and is sent to the login request as the string "true" or
     * "false".
     */
    private boolean rememberme = false;
    /**
     * Holds the free-signup activation dialog so it can be handed back across a configuration
     * change; dialogClickListener clears it once the user answers.
     */
    private AlertDialog alertDialog;

    /**
     * Any button other than positive (here, "no") only shows a toast; "yes" passes the activation
     * URL from the intent to the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                ToastHelper.toastAlert(R.string.free_signup_activate_later).show();
            } else {
                ((FaxActionBarActivity) getActivity()).receivedSignupPush(getActivity().getIntent().getStringExtra("free_signup_activation_url"));
            }
            // The extra is removed in both cases, so handleActivityExtra does not rebuild the
            // dialog when the fragment is recreated.
            getActivity().getIntent().removeExtra("free_signup_activation_url");
            alertDialog = null;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never called, and the config item could not be
        // shown.
        setHasOptionsMenu(true);
        ((LoginActivity) getActivity()).setTitleAndHomeIconEnabled(getString(R.string.welcome_plan_sign_up_login));
        View view = inflater.inflate(R.layout.login, container, false);
        initViews(view);
        attachListeners();
        handleActivityExtra();
        // The keys match those written in onSaveInstanceState; the values are put back into the
        // fields later, in onResume.
        if (savedInstanceState != null) {
            userNameString = savedInstanceState.get("user").toString();
            passwordString = savedInstanceState.get("pass").toString();
        }
        requestNotificationPermission();
        return view;
    }

    /**
     * The result arrives at the activity's permission callback with request code 101, because the
     * request is made on the activity and not on the fragment.
     */
    private void requestNotificationPermission() {
        // Check if the Android version is 13 or higher
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the notification permission is granted
            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request the notification permission
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }
    }

    /**
     * Supplies the bundle as fragment arguments, which the platform keeps when it recreates the
     * fragment; a constructor argument would be lost.
     */
    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fields are filled in order of priority: values in memory first (both fields), then the
        // remembered username with a blank password, and otherwise nothing. For example, with no
        // saved values and remember on for user "123", only "123" is shown.
        if (userNameString != null && !userNameString.isEmpty()) {
            phoneNumberInput.setText(userNameString);
            passwordInput.setText(passwordString);
        } else if (getLoginPreferences().getBoolean("remember", false)) {
            String username = getLoginPreferences(getActivity()).getString("user", "");
            phoneNumberInput.setText(username);
            passwordInput.setText("");
        } else {
            phoneNumberInput.setText("");
            passwordInput.setText("");
        }

        // The signup area is hidden for a first-time user of the main brand. After a free login on
        // that brand it shows the upgrade text and caches upgrade info. In every other case it is
        // hidden.
        if (!hasUserLoggedIn() && Main.isEfaxBrand()) {
            signupInfoText.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
            forcePaidSignup = false;
        } else if (isLastLoginEfaxFree() && Main.isEfaxBrand()) {
            signupInfoText.setText(getString(R.string.login_sign_up_info_text_after_free_login));
            signupInfoText.setVisibility(View.VISIBLE);
            signupButton.setVisibility(View.GONE);
            // Passes isPaid=true, which startSignupApiCaching only logs; the request still runs
            // only when Main.isFree is set.
            startSignupApiCaching(((FaxActionBarActivity) Main.currentActivity), true);
        } else {
            // This finds the same view as signupInfoText, but looks it up through the activity
            // instead of the fragment's own view.
            getActivity().findViewById(R.id.login_signup_text).setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
            forcePaidSignup = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields that initViews set, so any other view
        // that uses this listener is ignored.
        if (v == loginButton) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Login Attempt", "Login", 0);
            validateAndLogin();
        } else if (v == forgotCredentialsTV) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Forgot DID/PIN?", "Login", 0);
            GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Forgot DID/PIN");
            // The forgot-credentials screen and the signup screen both use request code 122, so a
            // result cannot tell which one returned.
            startActivityForResult(new Intent(getActivity(), ForgotLoginActivity.class), 122);
        } else if (v == signupButton) {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Signup From Login", null, 0);
            startActivityForResult(new Intent(getActivity(), SignupPaidActivity.class), 122);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The password is saved in the bundle as well, so both fields survive recreation through
        // the restore in onCreateView.
        outState.putString("user", phoneNumberInput.getText().toString());
        outState.putString("pass", passwordInput.getText().toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only allow user to see config menu if app is snapshot build.
        if (Main.isSnapshotBuild()) {
            menu.findItem(R.id.Config).setVisible(true);
        }
    }

    /**
     * Does three things in order: it clears the cached DB when logged out, it forwards shared
     * content to the fax list when logged in, and it restores or creates the activation dialog.
     */
    private void handleActivityExtra() {
        if (Main.isLoggedIn == false) {
            // Don't show any previously loaded list if user is not logged in.
            Main.getDbCacheController().deleteAllTableContents();
        }

        Intent intent = getActivity().getIntent();
        // Forwarding happens when a shared file URI or pending outgoing fax pages exist and the
        // user is already logged in.
        if ((intent.hasExtra("file_uri_string") || (CacheController.getOutgoingFaxCache().faxPageList != null && CacheController.getOutgoingFaxCache().faxPageList.size() > 0))
                && Main.isLoggedIn) {
            // Refresh the session if it is older than 25 minutes
            if ((System.currentTimeMillis() - Main.lastSessionRefreshTime) > 1500000L) {
                // The refresh login runs asynchronously, so the fax list below opens without
                // waiting for it.
                loginFromBackground();
            }

            Intent launchIntent = new Intent(getActivity(), ViewFaxesActivity.class);
            launchIntent.putExtra(android.content.Intent.EXTRA_TEXT, intent.getStringExtra(android.content.Intent.EXTRA_TEXT));
            launchIntent.putExtra("file_uri_string", intent.getStringExtra("file_uri_string"));
            // Removing the extra stops the same file from being forwarded again when this method
            // runs after recreation.
            intent.removeExtra("file_uri_string");
            GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Message List");
            getActivity().startActivityForResult(launchIntent, 122);
        }

        // Slot 1 of the retained array is expected to hold a LoginInstanceInformation, so the
        // array needs at least two elements; slot 0 is not read here.
        Object[] savedState = (Object[]) getActivity().getLastCustomNonConfigurationInstance();
        if (savedState != null && savedState.length > 1) {
            LoginInstanceInformation savedInstance = ((LoginInstanceInformation) savedState[1]);
            alertDialog = savedInstance.getAlertDialog();
            if (alertDialog != null) {
                alertDialog.show();
            }
            forcePaidSignup = savedInstance.isForcePaidSignup();
        } else if (intent.hasExtra("free_signup_activation_url")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.popup_activate_free_account))
                    .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.dialog_no), dialogClickListener);
            alertDialog = builder.create();
            alertDialog.show();
        } else if (intent.hasExtra("launch_from_web")) {
            // The web-launch extra is removed after one use, so the fields are cleared only once
            // for that launch.
            intent.removeExtra("launch_from_web");
            passwordInput.setText("");
            phoneNumberInput.setText("");
        }
    }

    /**
     * Carries the dialog and the paid-signup flag across a configuration change. It is an inner
     * class, so each instance also holds a reference to its fragment.
     */
    class LoginInstanceInformation {
        AlertDialog alertDialog;
        boolean forcePaidSignup;

        public LoginInstanceInformation(AlertDialog alertDialog,
                                        boolean forcePaidSignup) {
            this.alertDialog = alertDialog;
            this.forcePaidSignup = forcePaidSignup;
        }

        public AlertDialog getAlertDialog() {
            return alertDialog;
        }

        public boolean isForcePaidSignup() {
            return forcePaidSignup;
        }

    }

    private void initViews(View view) {
        phoneNumberInput = (EditText) view.findViewById(R.id.login_phonenumBox);
        passwordInput = (EditText) view.findViewById(R.id.login_passwordBox);
        loginButton = (Button) view.findViewById(R.id.login_loginButton);
        signupButton = (Button) view.findViewById(R.id.login_signup);
        signupInfoText = (TextView) view.findViewById(R.id.login_signup_text);
        forgotCredentialsTV = (TextView) view.findViewById(R.id.login_forgot_credentials);
        rememberMeCheckbox = (CheckBox) view.findViewById(R.id.login_remember_me);

        TextView copyright = (TextView) view.findViewById(R.id.login_copyright_certificate_text);
        copyright.setText(String.format(getString(R.string.copyright_certificate), String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    private void attachListeners() {
        // A touch listener runs before the checkbox toggles, so isChecked still shows the old
        // state and the new choice is its opposite. Action 1 is MotionEvent.ACTION_UP. For
        // example, lifting the finger on an unchecked box sets rememberme to true and saves it.
        rememberMeCheckbox.setOnTouchListener((v, event) -> {
            if (1 == event.getAction()) {
                if (rememberMeCheckbox.isChecked()) {
                    rememberme = false;
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Remember Me OFF", "Login", 0);
                } else {
                    rememberme = true;
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Login", "Remember Me ON", "Login", 0);
                }
                // The remember flag is saved at once, before any login, so it stays in effect even
                // if login is never tried.
                SharedPreferences.Editor editor = getLoginPreferences(getActivity()).edit();
                editor.putBoolean("remember", rememberme);
                editor.apply();
            }
            // Returning false lets the checkbox go on with its normal toggle.
            return false;
        });

        // On next key of the keypad, go to next field.
        phoneNumberInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordInput.requestFocus();
                return true;
            } else {
                return false;
            }
        });

        // On Go click, attempt to login and validate the user.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                validateAndLogin();
                return true;
            }
            return false;
        });

        // On Enter key click make it same as on Go click
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            // Only the password field acts, and only on the key-up of ENTER, so one press cannot
            // start two logins from its down and up events.
            if ((v == passwordInput) && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                validateAndLogin();
                return true;
            }
            return false;
        };
        phoneNumberInput.setOnKeyListener(keyListener);
        passwordInput.setOnKeyListener(keyListener);

        loginPreferences = getLoginPreferences();

        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotCredentialsTV.setOnClickListener(this);

        // The checkbox and username come from the saved flag here; onResume runs later and may
        // overwrite the username field.
        boolean rememberPref = loginPreferences.getBoolean("remember", false);
        rememberMeCheckbox.setChecked(rememberPref);
        if (rememberPref) {
            String username = loginPreferences.getString("user", "");

            phoneNumberInput.setText(username);
            rememberme = true;
        } else {
            rememberme = false;
        }
    }

    private void validateAndLogin() {
        // Provisioning and free-signup flags are reset so that an earlier signup flow cannot
        // affect this login.
        Main.isProvisioning = false;
        Main.isFreeSignupFromApp = false;
        Main.isFreeSendSignupFromApp = false;

        userNameString = phoneNumberInput.getText().toString();
        passwordString = passwordInput.getText().toString();

        String cachedusername = getLoginPreferences().getString("user", "");

        // If the typed username differs from the remembered one (ignoring case), the message list
        // and cached account data are cleared so the previous account's data does not show. For
        // example, remembered "111" and typed "222" clears them.
        if (!phoneNumberInput.getText().toString().equalsIgnoreCase(cachedusername)) {
            ViewFaxesFragment.resetMessageList();
            CacheController.clearAllCachedAccountData();
        }

        // An empty username is reported first; the password is checked only when a username is
        // present.
        if (phoneNumberInput.getText().toString().length() == 0) {
            SnackbarHelper.snackbarAlert(getString(R.string.toast_login_username_missing)).show();

        } else if (passwordInput.getText().length() <= 0) {
            SnackbarHelper.snackbarAlert(getString(R.string.toast_login_password_missing)).show();


        } else {
            // Both fields must be non-empty to get here; the progress dialog is shown because this
            // is a login the user started.
            startLogin(phoneNumberInput.getText().toString(), passwordInput.getText().toString(), rememberme ? "true" : "false", true);
        }
    }

    /**
     * Disables the login button until the request chain ends in success, failure or error.
     */
    private void startLogin(String efaxNumber, String password, String remember, boolean showDialog) {
        loginButton.setEnabled(false);
        if (showDialog) FaxActionBarActivity.showProgressDialog(getString(R.string.dialog_auth));

        // The login call runs on an IO thread, and its result is handled on the main thread so the
        // UI can be updated.
        FetchMyAccount.login(getContext(), efaxNumber, password, remember)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    try {
                        Log.d(LOG_TAG, "Rx startLogin() flatMap()");

                        // Extract the service keys after the login request
                        Main.getHttpConnection().extractServiceKeys();

                        // Only the result string "1" counts as success; it chains into
                        // getAccountInfo, whose response reaches onNext below.
                        if (response != null && response.getResult() != null && response.getResult().equals(String.valueOf(1))) {
                            Log.d(LOG_TAG, "Rx GetLoginResponse Result: " + response.getResult());
                            Main.successfulApiRequest();
                            return Main.getMyAccountInterface().getAccountInfo()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread());
                        } else {
                            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Login", null, 0);
                            FaxActionBarActivity.closeProgressDialog();
                            // The code -9 gets the dedicated whitelist dialog, and every other
                            // code gets a snackbar message.
                            if (response.getResult().equals(String.valueOf(-9))) {
                                showNotInWhiteListError();
                            } else {
                                // The login endpoint template and the numeric result are looked up
                                // in ApiResponseCodeMap to get a string resource; a non-numeric
                                // result makes parseInt throw, which the catch turns into an Rx
                                // error.
                                SnackbarHelper.snackbarAlert(getString(ApiResponseCodeMap.getResponseMessageKey("mobile/login?app_version=%APP_VERSION%&username=%USER_NAME%&password=%USER_PASS%&handset_make=Android&rememberme=%REMEMBERME%&os_version=%OS_VERSION%&product=%PRODUCT%&", Integer.parseInt(response.getResult())))).show();
                            }
                            // Enable login button
                            loginButton.setEnabled(true);
                            return null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Exceptions become an error observable, so onError re-enables the button
                        // and reports the failure.
                        return Observable.error(ex);
                    }
                })
                .subscribe(new Subscriber<GetAccountInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "Rx onCompleted()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        // Reporting is left to the activity's shared API error handler.
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                        loginButton.setEnabled(true);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(final GetAccountInfoResponse getAccountInfoResponse) {
                        Log.d(LOG_TAG, "GetAccountInfoResponse onNext()");
                        Log.d(LOG_TAG, "GetAccountInfoResponse onNext() Result: " + getAccountInfoResponse.getResult());

                        // The brand cookie is saved before onGetAccountInfoResponse because that
                        // method reads it back from preferences; apply() updates the in-memory
                        // copy at once, so the read sees the new value.
                        String cookie = Main.getBrandCookie();
                        if (!cookie.isEmpty()) {
                            setBrandCookie(cookie);
                        }
                        onGetAccountInfoResponse(getAccountInfoResponse);

                        // Enable login button
                        loginButton.setEnabled(true);

                        FaxActionBarActivity.closeProgressDialog();
                    }
                });
    }

    /**
     * Returns the static flag that rxParseGetAccountInfoResponse sets from the account info
     * response.
     */
    private Boolean isFstorStorageCorpUser() {
        return Main.isFSTORStorage;
    }


    private void showNotInWhiteListError() {
        String msg = getString(R.string.toast_login_not_whitelisted_corp_user);
        String country = Main.getCountry();
        EUCountries euInfo = new EUCountries();
        CorpCustomerSupport supportInfo = new CorpCustomerSupport();
        String customerServiceNumber;
        String customerServiceEmail;
        // A country without its own corporate support contact falls back to "EU" if EUCountries
        // lists it, and otherwise to "US". The chosen number and email then replace the two
        // placeholders.
        if (supportInfo.getCorpCSNumber(country) == null) // Fall back to EU or US support when the country has no own contact
            if (euInfo.isEUCountry(country)) country = "EU";
            else country = "US";
        customerServiceNumber = supportInfo.getCorpCSNumber(country);
        customerServiceEmail = supportInfo.getCorpCSEmail(country);
        msg = msg.replace("%CS_NUMBER%", customerServiceNumber).replace("%CS_EMAIL%", customerServiceEmail);
        // The dialog is built on Main.currentActivity, not on this fragment's activity.
        AlertDialog alertDialog = new AlertDialog.Builder(Main.currentActivity)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.cancel();
                })
                .create();
        alertDialog.show();
        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams positiveBtnLL = (LinearLayout.LayoutParams) positiveBtn.getLayoutParams();
        // 0xffffffff is the int -1, which LinearLayout params read as MATCH_PARENT, so the OK
        // button spans the dialog's button row; this can only be set after show() has created the
        // button.
        positiveBtnLL.width = 0xffffffff;
        positiveBtn.setLayoutParams(positiveBtnLL);
    }

    private void onGetAccountInfoResponse(final GetAccountInfoResponse getAccountInfoResponse) {
        Log.d(LOG_TAG, "onGetAccountInfoResponse() called with: getAccountInfoResponse = [" + getAccountInfoResponse + "]");
        Log.d(LOG_TAG, "getIsFSTORStorage(): " + getAccountInfoResponse.getIsFSTORStorage());
        Log.d(LOG_TAG, "isCorporateBrandCookie(): " + LoginFragment.isCorporateBrandCookie());

        // Corporate accounts are not logged in here: the redirect popup wipes the session and the
        // fields.
        if (LoginFragment.isCorporateBrandCookie()) {
            showUserRedirectionPopup(getActivity(), getString(R.string.toast_login_user_redirect_to_corp_app));
        } else {
            rxParseGetAccountInfoResponse(getAccountInfoResponse, false);
            // Credentials are saved according to the checkbox state at the moment of success, not
            // the rememberme field; when it is unchecked, only the remember flag is turned off.
            if (rememberMeCheckbox.isChecked()) {
                rememberLogin(phoneNumberInput.getText().toString(), passwordInput.getText().toString());
            } else {
                getLoginPreferences().edit().putBoolean("remember", false).apply();
            }
            LoginActivity loginActivity = (LoginActivity) getActivity();
            LoginActivity.openHomeScreen(getActivity());
        }
    }

    /**
     * Marks the user as logged in and copies account info into static Main fields, the fax-number
     * table and preferences. With getAccountInfoOnly set to true, the follow-up upgrade caching
     * and plan-detail requests are skipped.
     */
    public static void rxParseGetAccountInfoResponse(final GetAccountInfoResponse getAccountInfoResponse, boolean getAccountInfoOnly) {
        Log.d(LOG_TAG, "rxParseGetAccountInfoResponse() called with: getAccountInfoResponse = [" + getAccountInfoResponse + "], isGetAccountInfoOnly = [" + getAccountInfoOnly + "]");
        Main.isLoggedIn = true;

        setHasLoggedIn();

        // Each Boolean from the response is read null-safely, so a missing value counts as false.
        Main.isStorageEnabled = ((getAccountInfoResponse.getIsStorageEnabled() != null) && getAccountInfoResponse.getIsStorageEnabled());
        Main.isSendEnabled = ((getAccountInfoResponse.getIsSendEnabled() != null) && getAccountInfoResponse.getIsSendEnabled());
        Main.isNewStorage = ((getAccountInfoResponse.getUsingNewStorage() != null) && getAccountInfoResponse.getUsingNewStorage());
        Main.isSecureStorageEnabled = ((getAccountInfoResponse.getIsSecureStorageEnabled() != null) && getAccountInfoResponse.getIsSecureStorageEnabled());
        Main.isFree = ((getAccountInfoResponse.getJ2Role() != null) && getAccountInfoResponse.getJ2Role().equalsIgnoreCase("FREE"));
        // An account is a trial only when it is not free and has a trial end date.
        Main.isTrialPlan = !Main.isFree && (getAccountInfoResponse.getFreeTrialEndDate() != null);

        // onResume reads this flag on the next visit to decide which signup text to show.
        getLoginPreferences(Main.currentActivity).edit()
                .putBoolean("is_last_login_efax_free", Main.isFree)
                .apply();

        String did = getAccountInfoResponse.getDid();
        // The DID is split at the first "@": for example "123@host" gives the number "123" and the
        // domain "@host" with its "@"; a DID without "@" keeps the whole value as the number and
        // an empty domain.
        Main.setEfaxNumber(did.contains("@") ? did.substring(0, did.indexOf("@")) : did);
        Main.efaxNumberDomain = did.contains("@") ? did.substring(did.indexOf("@")) : "";

        // Extract account search visible property
        Main.isSearchVisible = getAccountInfoResponse.getSearchVisible();

        // Extract account startup page property
        if (getAccountInfoResponse.getHomePage() != null && getAccountInfoResponse.getHomePage().equalsIgnoreCase("MessageCenter")) {
            SettingsFragment.accountStartupOnHome = false;
        } else {
            SettingsFragment.accountStartupOnHome = true;
        }

        //	Set account first name
        if (getAccountInfoResponse.getFirstName() != null && !getAccountInfoResponse.getFirstName().isEmpty()) {
            // When the country code is Japan's, the first-name slot takes the last name and the
            // last-name slot takes the first name, so with first "A" and last "B" accountName
            // becomes "B A".
            Main.accountFirstName = (Main.getCountryCode().equals(Locale.JAPAN.getCountry())) ? getAccountInfoResponse.getLastName() : getAccountInfoResponse.getFirstName();
            Main.accountName = Main.accountFirstName;
        }

        //	Set account last name
        if (getAccountInfoResponse.getLastName() != null && !getAccountInfoResponse.getLastName().isEmpty()) {
            Main.accountLastName = (Main.getCountryCode().equals(Locale.JAPAN.getCountry())) ? getAccountInfoResponse.getFirstName() : getAccountInfoResponse.getLastName();
            Main.accountName += (" " + Main.accountLastName);
        }

        //  Set account contact email
        if (getAccountInfoResponse.getContactEmail() != null && !getAccountInfoResponse.getContactEmail().isEmpty()) {
            Main.accountContactEmail = getAccountInfoResponse.getContactEmail();
        }

        //	Set account offer code
        if (getAccountInfoResponse.getOffercode() != null && !getAccountInfoResponse.getOffercode().isEmpty()) {
            Main.accountOfferCode = getAccountInfoResponse.getOffercode();
        }

        // Read corp user storage type
        if (getAccountInfoResponse.getIsFSTORStorage() != null) {
            Main.isFSTORStorage = getAccountInfoResponse.getIsFSTORStorage();
        }

        List<String> didList = getAccountInfoResponse.getDidlist();

        // The fax-number table is rebuilt each time. A null or empty list stores only the
        // account's own number and leaves mailboxDidList empty, while a full list stores and
        // mirrors every entry.
        Main.getDbCacheController().deleteFaxNumberTableContents();
        if (didList == null || didList.size() == 0) {
            Main.getDbCacheController().insertNewFaxNumber(Main.getEfaxNumber());

            Main.mailboxDidList.clear();
            if (didList != null) {
                Main.mailboxDidList.addAll(didList);
            }
        } else {
            for (int i = 0; i < didList.size(); i++) {
                Main.getDbCacheController().insertNewFaxNumber(didList.get(i));
            }
            Main.mailboxDidList.clear();
            Main.mailboxDidList.addAll(didList);
        }

        // Account send email
        List<String> sendEmails = getAccountInfoResponse.getSendEmails();
        // Only the first send email is used, trimmed; a missing or blank first entry leaves the
        // address null.
        if (sendEmails == null || sendEmails.size() == 0) {
            Main.sendEmailAddress = null;
        } else {
            if (sendEmails.get(0) == null || TextUtils.isEmpty(sendEmails.get(0))) {
                Main.sendEmailAddress = null;
            } else {
                Main.sendEmailAddress = sendEmails.get(0).trim();
            }
        }

        // Account pending semails
        Main.sendPendingSemails = getAccountInfoResponse.getSendPendingSemails();
        // The loop only logs; the catch keeps a null list from stopping the rest of the parse.
        try {
            for (GetAccountInfoResponse.SendPendingSemail semail : Main.sendPendingSemails) {
                Log.d(LoginFragment.LOG_TAG, "sendPendingSemail: " + semail.getEmail());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing gift flag counts as false.
        Main.isFreeSendGiftDepleted = (getAccountInfoResponse.getIsSendGiftDepleted() != null) ? getAccountInfoResponse.getIsSendGiftDepleted().booleanValue() : false;
        Main.isSendGiftExpired = (getAccountInfoResponse.getIsSendGiftExpired() != null) ? getAccountInfoResponse.getIsSendGiftExpired().booleanValue() : false;

        // Upgrade caching needs a free account, a known fax number and a current activity of type
        // FaxActionBarActivity; it is skipped when only account info is wanted.
        if (getAccountInfoOnly == false && Main.isFree && Main.getEfaxNumber().length() > 0 && Main.currentActivity instanceof FaxActionBarActivity) {
            Log.d(LOG_TAG, "startSignupApiCaching");
            startSignupApiCaching(((FaxActionBarActivity) Main.currentActivity), false);
        }

        // This runs after setEfaxNumber above, so the row is saved under the number just parsed.
        Main.getDbCacheController().updateAccountInfo(Main.getEfaxNumber(), getAccountInfoResponse);

        if (getAccountInfoOnly == false && Main.shouldGetCurrentOfferDetail()) {
            Log.d(LoginFragment.LOG_TAG, "shouldGetCurrentOfferDetail");
            FetchMyAccount.getCurrentPlanDetail(getAccountInfoResponse.getOffercode());
        }
    }

    /**
     * Puts the stored username and password into the fields and sets the checkbox from the
     * argument, not from the saved remember flag.
     */
    public void loadCachedCredentials(boolean rememberCheck) {
        loginPreferences = getLoginPreferences(getActivity());
        String username = loginPreferences.getString("user", "");
        String password = loginPreferences.getString("pass", "");

        rememberMeCheckbox.setChecked(rememberCheck);
        phoneNumberInput.setText(username);
        passwordInput.setText(password);

    }

    /**
     * Logs in silently with the stored credentials, with no progress dialog and remember set to
     * "true". It only runs when at least one stored value is non-empty, and it also fills the
     * fields with them.
     */
    private void loginFromBackground() {
        loginPreferences = getLoginPreferences(getActivity());
        String username = loginPreferences.getString("user", "");
        String password = loginPreferences.getString("pass", "");

        if (!username.equals("") || !password.equals("")) {
            phoneNumberInput.setText(username);
            passwordInput.setText(password);
            startLogin(phoneNumberInput.getText().toString(), passwordInput.getText().toString(), "true", false);
        }
    }

    /**
     * Stores both credentials and turns on the remember flag, which onResume and calledLogout then
     * honour.
     */
    private static void rememberLogin(Context context, String username, String password) {
        SharedPreferences.Editor editor = getLoginPreferences(context).edit();
        editor.putString("user", username);
        editor.putString("pass", password);
        editor.putBoolean("remember", true);
        editor.apply();
    }

    public static void rememberLogin(String username, String password) {
        rememberLogin(Main.currentActivity, username, password);
    }

    public static SharedPreferences getLoginPreferences() {
        return getLoginPreferences(Main.currentActivity);
    }

    /**
     * The first call with a usable context fixes the shared instance, and later calls return it
     * whatever context they pass; every context of the app opens the same "loginPreferences" file.
     */
    public static SharedPreferences getLoginPreferences(Context context) {
        if (loginPreferences == null) {
            if (context != null)
                loginPreferences = context.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
            else if (Main.currentActivity != null)
                loginPreferences = Main.currentActivity.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
            else
                loginPreferences = context.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
        }

        return loginPreferences;
    }

    /**
     * Any exception while reading is logged and counted as "not free".
     */
    private static boolean isLastLoginEfaxFree() {
        try {
            return getLoginPreferences(Main.currentActivity).getBoolean("is_last_login_efax_free", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports whether any login has finished since the last logout; rxParseGetAccountInfoResponse
     * sets the flag and calledLogout clears it.
     */
    public static boolean hasUserLoggedIn() {
        try {
            return getLoginPreferences(Main.currentActivity).getBoolean("has_logged_in", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setBrandCookie(String brandCookie) {
        Log.d(LoginFragment.LOG_TAG, "setBrandCookie() called with: brandCookie = [" + brandCookie + "]");
        try {
            getLoginPreferences(Main.currentActivity).edit().putString("brand_cookie", brandCookie).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an empty string instead of removing the key, so isCorporateBrandCookie then returns
     * false.
     */
    public static void clearBrandCookie() {
        try {
            getLoginPreferences(Main.currentActivity).edit().putString("brand_cookie", "").apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches "CORPORATE" anywhere in the stored cookie; an empty or missing cookie gives false.
     */
    public static boolean isCorporateBrandCookie() {
        return getLoginPreferences(Main.currentActivity).getString("brand_cookie", "").contains("CORPORATE");
    }

    public static void setHasLoggedIn() {
        try {
            getLoginPreferences(Main.currentActivity).edit().putBoolean("has_logged_in", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearHasLoggedIn() {
        try {
            getLoginPreferences(Main.currentActivity).edit().putBoolean("has_logged_in", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isCallLoggedOut() {
        try {
            return getLoginPreferences(Main.currentActivity).getBoolean("call_logged_out", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void setCallLoggedOut() {
        try {
            getLoginPreferences(Main.currentActivity).edit().putBoolean("call_logged_out", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Track if the user has visited settings screen.
    public static void visitedSettingsScreen() {
        try {
            getLoginPreferences(Main.currentActivity).edit().putBoolean("settings_screen_visited", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a login URL only when both stored values are non-empty, and otherwise returns "".
     */
    public static String getCachedLoginUrl(Context context) {
        loginPreferences = getLoginPreferences(context);
        String username = loginPreferences.getString("user", "");
        String password = loginPreferences.getString("pass", "");
        if (!"".equals(username) && !"".equals(password)) {
            return Url.getLoginUrl(username, password, "true", -1);
        }
        return "";
    }

    public static void setForcePaidSignup(boolean isForce) {
        forcePaidSignup = isForce;
    }

    /**
     * Always marks that logout was called and clears has_logged_in. Stored credentials are wiped
     * only when remember is off; with remember on, user and password stay for the next visit.
     */
    public static void calledLogout() {
        setCallLoggedOut();
        if (getLoginPreferences() != null && getLoginPreferences().getBoolean("remember", false) == false) {
            getLoginPreferences().edit().putString("user", "").apply();
            getLoginPreferences().edit().putString("pass", "").apply();
            getLoginPreferences().edit().putBoolean("remember", false).apply();
        }
        clearHasLoggedIn();
    }

    /**
     * <pre>
     * Perform API calls that are required for signup caching
     * @param activity
     * @param isPaid - True when we get user free status from last login from cache;
     *                 False when we get user free status from getAccountInfo
     * </pre>
     */
    public static void startSignupApiCaching(final FaxActionBarActivity activity, boolean isPaid) {
        Log.d(LOG_TAG, "startSignupApiCaching() isPaid: " + isPaid);
        // Only free accounts fetch upgrade info; the isPaid argument is used for logging only.
        if (Main.isFree) {
            cacheGetUpgradeOfferDetail(activity.getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE).edit());
        }
    }

    /**
     * The request is subscribed and observed on IO threads, so the editor writes happen off the
     * main thread. Each success saves the whole response as JSON under one key and replaces the
     * earlier value.
     */
    public static void cacheGetUpgradeOfferDetail(SharedPreferences.Editor signupPreferencesEditor) {
        Main.getMyAccountInterface().getFreeUpgradeInfo()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new Subscriber<GetFreeUpgradeInfoResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LoginFragment.LOG_TAG, "Rx onError(): " + e.getMessage());
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GetFreeUpgradeInfoResponse getFreeUpgradeInfoResponse) {
                        signupPreferencesEditor.putString("UPGRADE_FREE_UPGRADE_INFO", new Gson().toJson(getFreeUpgradeInfoResponse));
                        signupPreferencesEditor.apply();
                    }
                });
    }

    /**
     * Clears the session and the fields before the dialog appears, so the corporate account is
     * never left logged in. The dialog cannot be cancelled, so the user has to pick one of the two
     * buttons.
     */
    private void showUserRedirectionPopup(Context mContext, String aMsg) {
        Log.d(LOG_TAG, "showUserRedirectionPopup() called with: mContext = [" + mContext + "], aMsg = [" + aMsg + "]");
        clearData();
        userNameString = "";
        passwordString = "";
        phoneNumberInput.setText("");
        passwordInput.setText("");

        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setMessage(aMsg)
                .setPositiveButton("Download Corp App", (dialog, which) -> {
                    // Opens the corporate app if it is installed, and otherwise opens its store
                    // page through a market URI.
                    if (appInstalledOrNot("com.j2.efaxcorp")) {
                        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.j2.efaxcorp");
                        mContext.startActivity(launchIntent);
                    } else {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.j2.efaxcorp")));
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.cancel();
                    // Cancelling clears the data again, after the clear already done before the
                    // dialog.
                    clearData();
                })
                .create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Wipes cookies, caches, DB tables and the brand cookie, resets the session flags, and ends
     * with calledLogout. An exception in any step is logged and the steps after it are skipped.
     */
    private void clearData() {
        try {
            SignatureListFragment.initDirectoryPath(Main.getContext());
            Main.getHttpConnection().clearCookies();
            ViewFaxesFragment.resetMessageList();
            CacheController.clearAllCachedAccountData();
            Main.getDbCacheController().deleteAllTableContents();
            clearBrandCookie();
            Main.getRestClient().removeAllCookies();
            Main.isLoggedIn = false;
            Main.isFreeSignupFromApp = false;
            Main.isFreeSendSignupFromApp = false;
            Main.isFreeSendGiftDepleted = false;
            Main.isFreeSendGiftDepletedNew = false;
            Main.isSendGiftExpired = false;
            calledLogout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package cannot be found, and that case
     * is reported as not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        Log.d(LoginFragment.LOG_TAG, "appInstalledOrNot() called with: uri = [" + uri + "]");
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        Log.d(LoginFragment.LOG_TAG, "appInstalledOrNot() returned: " + app_installed);
        return app_installed;
    }

}
