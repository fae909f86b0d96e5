/*
 * Writes Main's static account, session and developer-screen fields to a SharedPreferences file
 * and reads them back, using one Keys.AppPreferenceKeys entry per field. saveAppPreferences and
 * loadAppPreferences must cover the same keys with the same value types. A field written by one
 * and not read by the other is either lost or never restored. The two list fields are flattened
 * into one comma-joined string on save and split apart again on load.
 */
package com.j2.fax.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.j2.fax.Main;
import com.j2.fax.util.Keys;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps Main's account and session state in the "appPreferences" file, so it survives the process
 * being killed. Values that come from the build (name, version, brand) are not stored: they are
 * read anew at every start.
 */
public class InstanceStateHelper {

    /**
     * Both lists are joined with this separator and split on it, so ["123","456"] is stored as
     * "123,456" and read back as two elements. An element that contains a comma would come back as
     * separate elements.
     */
    private static final String LIST_SEPARATOR = ",";

    public static void saveAppPreferences(SharedPreferences appPreferences) {
        // With a null file nothing is written and the call simply returns.
        if (appPreferences == null) {
            return;
        }
        // Every put goes into this one editor and takes effect together at apply(), so readers
        // never see some fields from this save and others from an older one.
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(Keys.AppPreferenceKeys.IS_LOGGED_IN, Main.isLoggedIn);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_FREE, Main.isFree);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_ADMIN, Main.isAdmin);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_SEND_ENABLED, Main.isSendEnabled);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_STORAGE_ENABLED, Main.isStorageEnabled);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_NEW_STORAGE, Main.isNewStorage);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_SEARCH_VISIBLE, Main.isSearchVisible);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_FREE_SIGNUP_FROM_APP, Main.isFreeSignupFromApp);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_FREE_SEND_SIGNUP_FROM_APP, Main.isFreeSendSignupFromApp);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_FREE_SEND_GIFT_DEPLETED, Main.isFreeSendGiftDepleted);
        editor.putBoolean(Keys.AppPreferenceKeys.IS_FAKE_FAX_DELETED, Main.isFakeFaxDeleted);
        // Stored as a long, so the load side has to read it with getLong. Reading a key with a
        // different type than it was stored with throws a ClassCastException.
        editor.putLong(Keys.AppPreferenceKeys.LAST_SESSION_REFRESH_TIME, Main.lastSessionRefreshTime);

        editor.putString(Keys.AppPreferenceKeys.EFAX_NUMBER, Main.getEfaxNumber());
        editor.putString(Keys.AppPreferenceKeys.EFAX_NUMBER_DOMAIN, Main.efaxNumberDomain);
        editor.putString(Keys.AppPreferenceKeys.EFAX_NUMBER_AND_EXTENSION, Main.efaxNumberAndExtension);
        // An empty list is stored as "", which loadAppPreferences treats as nothing stored.
        editor.putString(Keys.AppPreferenceKeys.MAILBOX_DID_LIST, TextUtils.join(LIST_SEPARATOR, Main.mailboxDidList));
        editor.putString(Keys.AppPreferenceKeys.TEMP_QUEUED_FAX_PAGE_UPLOADED_LIST_STRING,
                TextUtils.join(LIST_SEPARATOR, Main.tempQueuedFaxPageUploadedList));
        editor.putString(Keys.AppPreferenceKeys.ACCOUNT_NAME, Main.accountName);
        editor.putString(Keys.AppPreferenceKeys.ACCOUNT_FIRST_NAME, Main.accountFirstName);
        editor.putString(Keys.AppPreferenceKeys.ACCOUNT_LAST_NAME, Main.accountLastName);
        editor.putString(Keys.AppPreferenceKeys.ACCOUNT_CONTACT_EMAIL, Main.accountContactEmail);
        editor.putString(Keys.AppPreferenceKeys.SEND_EMAIL_ADDRESS, Main.sendEmailAddress);

        // settings of the developer screen
        editor.putBoolean(Keys.AppPreferenceKeys.IS_ALTERNATE_PAID_SIGNUP, Main.isAlternatePaidSignup);
        editor.putBoolean(Keys.AppPreferenceKeys.HIDE_SIGNUP_FREE_SEND, Main.hideSignupFreeSend);
        editor.putBoolean(Keys.AppPreferenceKeys.HIDE_PLUS_UPSELL, Main.hidePlusUpsell);
        editor.putBoolean(Keys.AppPreferenceKeys.PRE_REGISTER_SIGNUP_FREE_NUMBER, Main.preRegisterSignupFreeNumber);
        editor.putBoolean(Keys.AppPreferenceKeys.ALLOW_DUPLICATE_FREE_SEND_SIGNUPS, Main.allowDuplicateFreeSendSignups);
        editor.putBoolean(Keys.AppPreferenceKeys.FORCE_FREE_SIGNUP_SEND_GIFT_DEPLETED, Main.forceFreeSignupSendGiftDepleted);
        // apply() updates the in-memory values at once and writes the file in the background
        // without reporting failures. A later load on the same SharedPreferences object therefore
        // already sees these values.
        editor.apply();
    }

    /**
     * Restores what saveAppPreferences stored; a value never stored keeps Main's current one.
     */
    public static void loadAppPreferences(SharedPreferences appPreferences) {
        // The argument must be non-null: unlike saveAppPreferences, this method reads from it
        // straight away without checking.
        Main.isLoggedIn = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_LOGGED_IN, Main.isLoggedIn);
        Main.isFree = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_FREE, Main.isFree);
        Main.isAdmin = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_ADMIN, Main.isAdmin);
        Main.isSendEnabled = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_SEND_ENABLED, Main.isSendEnabled);
        Main.isStorageEnabled = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_STORAGE_ENABLED, Main.isStorageEnabled);
        Main.isNewStorage = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_NEW_STORAGE, Main.isNewStorage);
        Main.isSearchVisible = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_SEARCH_VISIBLE, Main.isSearchVisible);
        Main.isFreeSignupFromApp = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_FREE_SIGNUP_FROM_APP, Main.isFreeSignupFromApp);
        Main.isFreeSendSignupFromApp = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_FREE_SEND_SIGNUP_FROM_APP, Main.isFreeSendSignupFromApp);
        Main.isFreeSendGiftDepleted = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_FREE_SEND_GIFT_DEPLETED, Main.isFreeSendGiftDepleted);
        Main.isFakeFaxDeleted = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_FAKE_FAX_DELETED, Main.isFakeFaxDeleted);
        Main.lastSessionRefreshTime = appPreferences.getLong(Keys.AppPreferenceKeys.LAST_SESSION_REFRESH_TIME, Main.lastSessionRefreshTime);

        Main.setEfaxNumber(appPreferences.getString(Keys.AppPreferenceKeys.EFAX_NUMBER, Main.getEfaxNumber()));
        Main.efaxNumberDomain = appPreferences.getString(Keys.AppPreferenceKeys.EFAX_NUMBER_DOMAIN, Main.efaxNumberDomain);
        Main.efaxNumberAndExtension = appPreferences.getString(Keys.AppPreferenceKeys.EFAX_NUMBER_AND_EXTENSION, Main.efaxNumberAndExtension);
        // The default is "" rather than the current list because the stored form is a joined
        // string. Empty means either that nothing was saved or that the list was empty, and in
        // both cases the list is left as it is.
        String mailboxes = appPreferences.getString(Keys.AppPreferenceKeys.MAILBOX_DID_LIST, "");
        if (!mailboxes.isEmpty()) {
            // Appends to the existing list instead of replacing it. Entries already present stay,
            // and loading twice adds the same numbers twice: for example, a stored "123,456"
            // loaded into ["123"] gives ["123","123","456"].
            Main.mailboxDidList.addAll(Arrays.asList(mailboxes.split(LIST_SEPARATOR)));
        }
        String queued = appPreferences.getString(Keys.AppPreferenceKeys.TEMP_QUEUED_FAX_PAGE_UPLOADED_LIST_STRING, "");
        if (!queued.isEmpty()) {
            // Unlike the mailbox list, this one is replaced, so its earlier contents are dropped.
            // It is wrapped in a new ArrayList because Arrays.asList alone returns a fixed-size
            // list that cannot grow.
            Main.tempQueuedFaxPageUploadedList = new ArrayList<>(Arrays.asList(queued.split(LIST_SEPARATOR)));
        }
        Main.accountName = appPreferences.getString(Keys.AppPreferenceKeys.ACCOUNT_NAME, Main.accountName);
        Main.accountFirstName = appPreferences.getString(Keys.AppPreferenceKeys.ACCOUNT_FIRST_NAME, Main.accountFirstName);
        Main.accountLastName = appPreferences.getString(Keys.AppPreferenceKeys.ACCOUNT_LAST_NAME, Main.accountLastName);
        Main.accountContactEmail = appPreferences.getString(Keys.AppPreferenceKeys.ACCOUNT_CONTACT_EMAIL, Main.accountContactEmail);
        Main.sendEmailAddress = appPreferences.getString(Keys.AppPreferenceKeys.SEND_EMAIL_ADDRESS, Main.sendEmailAddress);

        // The developer-screen flags are read like the account flags, each falling back to Main's
        // current value when its key is absent.
        Main.isAlternatePaidSignup = appPreferences.getBoolean(Keys.AppPreferenceKeys.IS_ALTERNATE_PAID_SIGNUP, Main.isAlternatePaidSignup);
        Main.hideSignupFreeSend = appPreferences.getBoolean(Keys.AppPreferenceKeys.HIDE_SIGNUP_FREE_SEND, Main.hideSignupFreeSend);
        Main.hidePlusUpsell = appPreferences.getBoolean(Keys.AppPreferenceKeys.HIDE_PLUS_UPSELL, Main.hidePlusUpsell);
        Main.preRegisterSignupFreeNumber = appPreferences.getBoolean(Keys.AppPreferenceKeys.PRE_REGISTER_SIGNUP_FREE_NUMBER, Main.preRegisterSignupFreeNumber);
        Main.allowDuplicateFreeSendSignups = appPreferences.getBoolean(Keys.AppPreferenceKeys.ALLOW_DUPLICATE_FREE_SEND_SIGNUPS, Main.allowDuplicateFreeSendSignups);
        Main.forceFreeSignupSendGiftDepleted = appPreferences.getBoolean(Keys.AppPreferenceKeys.FORCE_FREE_SIGNUP_SEND_GIFT_DEPLETED, Main.forceFreeSignupSendGiftDepleted);
    }
}
