/*
 * Builds the app's settings screen from an XML preference resource and wires each entry either to
 * a value in the private "settingsPreferences" store or to another activity started for result
 * with request code 122. onCreate reads cached account data (account info, offer code detail, fax
 * numbers) from the local database cache to fill summaries and to remove entries that do not
 * apply. When email changes are enabled, it also starts an RxJava request whose result
 * onAccountPrefsResponse applies on the main thread, and onDestroy unsubscribes it. Static helpers
 * expose the stored cache size and low-quality alert flag to other code and show or dismiss one
 * shared static dialog.
 */
package com.j2.fax.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.ChangeLoginStep1Activity;
import com.j2.fax.activity.ChangeUserNameActivity;
import com.j2.fax.activity.FaqActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.activity.SettingPlanDetailActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.dbcache.FaxIdentityEntity;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetAccountPrefsResponse;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;
import com.j2.fax.util.AppConfig;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.StringUtils;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "SettingsFragment";
    private static final String LOG_TAG = "SettingsFragment";

    /**
     * These preference references are static, so they are shared by every instance and reassigned
     * on each onCreate; onAccountPrefsResponse writes summaries into whichever preference objects
     * were found last.
     */
    private static CheckBoxPreference enableNotificationsPreference;
    private static CheckBoxPreference enableAttachmentLowQualityAlertPreference;
    private static ListPreference maxCacheSizePreference;
    private static Preference faqPreference;
    private static Preference feedbackPreference;
    private static Preference versionPreference;
    private static Preference accountFaxNumbers;
    private static Preference accountCurrentPlan;
    private static Preference accountName;
    private static Preference accountSendEmails;
    private static Preference accountReceiveEmails;
    private static Preference accountContactEmail;
    private static Preference accountChangePassword;

    public static boolean accountStartupOnHome = true;

    public SettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, because each
        // lookup searches the hierarchy this creates.
        addPreferencesFromResource(R.xml.settings);

        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // A failure here is only printed, so the rest of the screen still builds.
        try {
            LoginFragment.visitedSettingsScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

        enableNotificationsPreference = (CheckBoxPreference) findPreference("enable_c2dm");
        // The checkbox shows the inverse of the stored push opt-out flag.
        enableNotificationsPreference.setChecked(!FCMService.isPushOptedOut(getActivity()));

        enableNotificationsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            Log.d(TAG, "enableNotificationsPreference.setOnPreferenceChangeListener");

            String key = preference.getKey();
            if (key.equals("enable_c2dm")) {
                // Both flags come from the same new value: checking gives enabled true and
                // opted-out false, and unchecking gives enabled false and opted-out true.
                // Returning true lets the checkbox keep the new state.
                FCMService.setPushEnabled(Main.currentActivity,
                        "true".equalsIgnoreCase(newValue.toString()));
                FCMService.setPushOptedOut(Main.currentActivity, "false".equalsIgnoreCase(newValue.toString()));
            }

            return true;
        });

        enableAttachmentLowQualityAlertPreference = (CheckBoxPreference) findPreference("show_attachment_low_quality_alert");
        // The initial state comes from the stored flag, which is true when it has never been
        // saved.
        enableAttachmentLowQualityAlertPreference.setChecked(isAttachmentLowQualityAlertEnabled(getActivity()));

        enableAttachmentLowQualityAlertPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            String key = preference.getKey();

            if (key.equals("show_attachment_low_quality_alert")) {
                // The value is copied into "settingsPreferences" under the same key, because
                // isAttachmentLowQualityAlertEnabled reads it from there. An analytics event
                // records whether the warning was turned on or off.
                SharedPreferences settingsPreferences = getActivity().getSharedPreferences("settingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsPreferences.edit();
                if ("true".equalsIgnoreCase(newValue.toString())) {
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Settings", "Quality Warning ON", "Settings", 0L);
                } else {
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Settings", "Quality Warning OFF", "Settings", 0L);
                }
                editor.putBoolean("show_attachment_low_quality_alert",
                        "true".equalsIgnoreCase(newValue.toString()));
                editor.apply();
            }

            return true;
        });

        maxCacheSizePreference = (ListPreference) findPreference("max_cache_size");
        maxCacheSizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            String key = preference.getKey();

            if (key.equals("max_cache_size")) {
                SharedPreferences settingsPreferences = getActivity().getSharedPreferences("settingsPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsPreferences.edit();
                // The list entry value is parsed as an int, so a non-numeric entry would throw
                // NumberFormatException. DownloadUtils.pruneCache runs right after the new limit
                // is stored.
                editor.putInt("max_cache_size",
                        Integer.valueOf(newValue.toString()));
                editor.apply();

                DownloadUtils.pruneCache(Main.currentActivity);
            }

            return true;
        });
        // Setting the value in code does not fire the change listener. This line only makes the
        // list show the stored int, for example "5" when nothing has been saved yet.
        maxCacheSizePreference.setValue(String.valueOf(getMaxCacheSize(getActivity())));


        faqPreference = findPreference("faq_preference");
        faqPreference.setOnPreferenceClickListener(preference -> {
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "FAQ", "FAQ - Settings", "Settings", 0L);

            // There are three cases. If the screen came from the FAQ list, it just finishes to go
            // back. If it came from FAQ details, it finishes with result code 148. Otherwise it
            // opens FaqActivity, forwarding the composer and viewer flags. Each extra is removed
            // before finishing so that the same intent does not carry it again.
            if (getActivity().getIntent().getBooleanExtra("settings_from_faq", false)) {
                getActivity().getIntent().removeExtra("settings_from_faq");
                getActivity().finish();

            } else if (getActivity().getIntent().getBooleanExtra("settings_from_faq_details", false)) {
                getActivity().getIntent().removeExtra("settings_from_faq_details");
                getActivity().setResult(148);
                getActivity().finish();

            } else {
                Intent intent = new Intent(Main.currentActivity, FaqActivity.class);
                if (getActivity().getIntent().getBooleanExtra("newScreenPushedOnFaxComposerWithFaxData", false)) {
                    intent.putExtra("newScreenPushedOnFaxComposerWithFaxData", true);
                }
                if (getActivity().getIntent().getBooleanExtra("newScreenPushedOnFaxViewerWithSignatureAdded", false)) {
                    intent.putExtra("newScreenPushedOnFaxViewerWithSignatureAdded", true);
                }
                intent.putExtra("faq_from_settings", true);
                GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "FAQ List");
                // The host activity is finished before the FAQ screen is started, so FAQ replaces
                // settings rather than stacking above it.
                getActivity().finish();
                startActivityForResult(intent, 122);
            }
            return true;
        });

        feedbackPreference = findPreference("feedback_preference");
        // Feedback is offered only for US English; for any other locale the entry is removed from
        // the screen.
        if (Main.isEnglishUS()) {
            feedbackPreference.setOnPreferenceClickListener(preference ->
            {
                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Settings", "Compose Feedback Email", "Settings", 0L);
                GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Feedback");

                // The address, subject and body are each passed through Uri.encode so that spaces,
                // newlines and ampersands cannot break the mailto query. The body lists the device
                // model, app version, fax number and the app name under the plan label, followed
                // by the message text.
                StringBuilder stringBuilder = new StringBuilder("mailto:"
                        + Uri.encode(Main.currentActivity.getString(R.string.rate_app_email_address)));
                stringBuilder.append("?subject=");
                stringBuilder.append(Uri.encode(Main
                        .currentActivity.getString(R.string.rate_app_email_subject)));

                stringBuilder.append("&body=");
                String bodyText = Main.currentActivity.getString(R.string.rate_app_device_label) + Build.MODEL +
                        "\n" + Main.currentActivity.getString(R.string.rate_app_mobile_version) + Main.appVersion +
                        "\n" + Main.currentActivity.getString(R.string.rate_app_fax_number) + Main.getEfaxNumber() +
                        "\n" + Main.currentActivity.getString(R.string.rate_app_plan_details) + getString(R.string.app_name) +
                        "\n\n" + Main.currentActivity.getString(R.string.rate_app_email_content) +"\n\n";
                stringBuilder.append(Uri.encode(bodyText));

                // ACTION_SENDTO with a mailto URI is handled by email apps rather than by generic
                // share targets.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                        .parse(stringBuilder.toString()));

                Main.currentActivity.startActivity(emailIntent);

                return true;

            });
        } else {
            getPreferenceScreen().removePreference(feedbackPreference);
        }

        versionPreference = findPreference("version_info");
        versionPreference.setTitle(getResources().getString(R.string.version));
        versionPreference.setSummary(Main.appVersion);
        accountFaxNumbers=findPreference("account_fax_numbers");
        accountCurrentPlan=findPreference("account_current_plan");
        GetAccountInfoResponse getAccountInfoResponse = null;

        // A failed database read leaves the response null, which makes the plan entry be removed
        // below.
        try {
            getAccountInfoResponse= Main.getDbCacheController().getAccountInfoFromDB(Main.getEfaxNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        GetOfferCodeDetailResponse offerCodeDetailResponse = null;
        if(getAccountInfoResponse != null && getAccountInfoResponse.getOffercode() != null){
            try {
                offerCodeDetailResponse = Main.getDbCacheController().getOfferCodeDetailFromDb(getAccountInfoResponse.getOffercode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The plan entry is shown only for non-corporate accounts with cached offer code detail.
        // Its FREE/PAID summary comes from Main.isFree and may later be replaced by the product
        // name from the account prefs response.
        if(!Main.isCorporateAccount() && offerCodeDetailResponse != null){
            if(Main.isFree){
                accountCurrentPlan.setSummary("FREE");
            }else{
                accountCurrentPlan.setSummary("PAID");
            }
            accountCurrentPlan.setOnPreferenceClickListener(preference ->
            {
                Intent intent = new Intent(Main.currentActivity, SettingPlanDetailActivity.class);
                startActivityForResult(intent, 122);
                // Here the plan detail screen is started first and the host activity is finished
                // afterwards.
                getActivity().finish();
                return true;

            });
        }else{
           getPreferenceScreen().removePreference(accountCurrentPlan);
        }

        accountName = findPreference("account_name");
        // Opens the user name change screen with an empty extras bundle.
        accountName.setOnPreferenceClickListener(preference -> {
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Update Contact Email");
            Intent intent = new Intent(Main.currentActivity, ChangeUserNameActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 122);
            return true;
        });

        // Send and receive email preferences are only shown when changing emails is enabled.
        accountSendEmails = findPreference("account_send_emails");
        accountReceiveEmails = findPreference("account_receive_emails");
        if(AppConfig.isChangeEmailEnabled()) {
            accountSendEmails.setOnPreferenceClickListener(preference -> {
                GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Send Email Addresses");
                Intent intent = new Intent(Main.currentActivity, SettingEmailManagerActivity.class);
                Bundle bundle = new Bundle();
                // The "type" extra tells the shared email manager activity whether to edit send
                // ("S") or receive ("R") addresses.
                bundle.putString("type", "S");
                intent.putExtras(bundle);
                startActivityForResult(intent, 122);
                return true;
            });


            accountReceiveEmails.setOnPreferenceClickListener(preference -> {
                GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Receive Email Addresses");
                Intent intent = new Intent(Main.currentActivity, SettingEmailManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "R");
                intent.putExtras(bundle);
                startActivityForResult(intent, 122);
                return true;
            });

            // The account prefs request starts only inside this enabled branch, so the send and
            // receive summaries are filled only when those entries stay on screen.
            if(AppConfig.isChangeEmailEnabled()){
                getAccountPreferences();
           }
        }else{
            getPreferenceScreen().removePreference(accountReceiveEmails);
            getPreferenceScreen().removePreference(accountSendEmails);
       }

        accountChangePassword=findPreference("account_change_password");
        accountChangePassword.setOnPreferenceClickListener(preference -> {
            GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Update Contact Email");
            Intent intent = new Intent(Main.currentActivity, ChangeLoginStep1Activity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 122);
            return true;
        });

        // Password change is hidden for corporate accounts. The name entry is removed when the
        // name is null or only whitespace; otherwise its summary shows the name.
        if(Main.isCorporateAccount()){
            getPreferenceScreen().removePreference(accountChangePassword);
        }
        if(Main.accountName == null || Main.accountName.trim().equals("")){
            getPreferenceScreen().removePreference(accountName);
        }else{
            accountName.setSummary(Main.accountName);
        }

        accountContactEmail = findPreference("account_contact_emails");
        // The contact email summary is set only for a non-null, non-empty value; otherwise the
        // summary from the XML stays.
        if(Main.accountContactEmail != null && !Main.accountContactEmail.equals("")){
            accountContactEmail.setSummary(Main.accountContactEmail);
        }

        List<FaxIdentityEntity> faxIdentityList = null;
        try {
            faxIdentityList = Main.getDbCacheController().getAllFaxNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the first cached number is an empty string, the entry is removed. A null list (failed
        // read) leaves the entry as defined in the XML. An empty list falls into the second branch
        // and gets an empty summary.
        if(faxIdentityList != null && faxIdentityList.size() > 0 && "".equals(faxIdentityList.get(0).getFaxNumber())) {
            getPreferenceScreen().removePreference(accountFaxNumbers);
        } else if (faxIdentityList != null) {

            // With exactly one number, the title switches to the singular label.
            if(faxIdentityList.size() == 1){
                accountFaxNumbers.setTitle(getString(R.string.settings_fax_number_label));
            }
            String emails = "";
            // The numbers are formatted and joined with newlines but no trailing one: two numbers
            // A and B give "A\nB".
            for (int i = 0; i < faxIdentityList.size(); i++) {
                if (i > 0) {
                    emails = emails + "\n";
                }
                emails = emails + StringUtils.formatPhoneNumber(faxIdentityList.get(i).getFaxNumber());
            }
            accountFaxNumbers.setSummary(emails);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queued dialog's top margin is recomputed and any dialog that DialogHelper holds is
        // shown again when the screen returns.
        DialogHelper.updateQueuedDialogMarginTop(getActivity());
        DialogHelper.tryReshowCurrentDialog();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a late response from calling onAccountPrefsResponse after the
        // fragment is destroyed.
        if (accountPrefsSubscription != null) {
            accountPrefsSubscription.unsubscribe();
            accountPrefsSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The queued dialog's top margin is recomputed when the configuration changes, for example
        // on rotation.
        DialogHelper.updateQueuedDialogMarginTop(getActivity());
    }

    /**
     * This is one dialog shared by all callers through the static setters and show/dismiss
     * helpers; it stays null until setProgressDialog is called.
     */
    private static Dialog progressDialog;

    /**
     * A visible dialog is dismissed first, and then the same Dialog object, or null, is returned
     * to the caller.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        return progressDialog;
    }

    public static void setProgressDialog(Dialog dialog) {
        progressDialog = dialog;
    }

    public static void clearProgressDialog() {
        progressDialog = null;
    }

    public static void showProgressDialog() {
        // The dialog is shown only when it has been set, is not already showing, and the current
        // activity is not finishing, so it is never attached to an activity that is going away.
        if (progressDialog != null && !progressDialog.isShowing() && !Main.currentActivity.isFinishing())
            progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static int getMaxCacheSize(Context context) {
        SharedPreferences settingsPreferences = context.getSharedPreferences("settingsPreferences", Context.MODE_PRIVATE);
        // Returns 5 when nothing has been stored; the cache size list listener writes this key.
        return settingsPreferences.getInt("max_cache_size", 5);
    }

    public static boolean isAttachmentLowQualityAlertEnabled(Context context) {
        SharedPreferences settingsPreferences = context.getSharedPreferences("settingsPreferences", Context.MODE_PRIVATE);
        // Returns true when nothing has been stored, so the low-quality warning is on by default.
        return settingsPreferences.getBoolean("show_attachment_low_quality_alert", true);
    }

    public static Observable<GetAccountPrefsResponse> getAccountPrefs() {
        // FetchMapi builds the request; getAccountPreferences subscribes to it.
        return FetchMapi.getMyAccountInterface().getAccountPrefs();
    }

    private Subscription accountPrefsSubscription;

    public void getAccountPreferences() {
        Log.d(TAG, "getAccountPreferences()");

        // The request runs on the io scheduler and its callbacks come back on the main thread,
        // because onAccountPrefsResponse changes preference summaries. Errors are passed to
        // FaxActionBarActivity.apiRequestExceptionHandle. The subscription is kept so that
        // onDestroy can cancel it.
        accountPrefsSubscription = getAccountPrefs().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<GetAccountPrefsResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Rx onError(): " + e.getMessage());
                FaxActionBarActivity.apiRequestExceptionHandle(e);
            }

            @Override
            public void onNext(GetAccountPrefsResponse body) {
                onAccountPrefsResponse(body);
            }
        });
    }


    public void onAccountPrefsResponse(GetAccountPrefsResponse body) {
        // Only a body with message code "ma_success" is applied; its data, prefs and customer
        // objects are then read in chains.
        if (body != null && body.getMessageCode().equals("ma_success")) {

            List<String> sendEnabledFromEmails = body.getData().getSendPrefs().getEmailAddressList();
            List<String> receiveEnabledFromEmails = body.getData().getReceivePrefs().getEmailAddressList();

            String defaultFromAddress = body.getData().getSendPrefs().getDefaultEmailAddress();
            String product = body.getData().getCustomer().getProduct();

            if(!Main.isCorporateAccount()) {
                // For non-corporate accounts, the product name replaces the FREE/PAID summary set
                // in onCreate.
                accountCurrentPlan.setSummary(product);
            }

                // The send entry shows only the default from-address, not the whole send list.
                accountSendEmails.setSummary(defaultFromAddress);


            if (!(receiveEnabledFromEmails == null)) {
                // The receive summary is rebuilt from empty by appending each non-null address
                // plus a newline. For example, ["a@x", "b@y"] gives "a@x\nb@y\n". A null list
                // leaves the summary unchanged.
                accountReceiveEmails.setSummary("");
                for (String receiveFrom : receiveEnabledFromEmails) {
                    if (!(receiveFrom == null)) {
                        accountReceiveEmails.setSummary(accountReceiveEmails.getSummary() + receiveFrom + "\n");
                    }
                }

            }


        }
    }
}
