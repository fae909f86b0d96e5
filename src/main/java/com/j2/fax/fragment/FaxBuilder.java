/*
 * Builds the recipient and cover-page part of a fax composer, or an email address and message when
 * forwarding by email. A country list read from a raw JSON resource fills a spinner, and each
 * spinner choice copies its dial code into a code field. Recipients come from typing, from the
 * contact list (fields are stashed in shared preferences before it opens), from extras on the
 * activity intent, or from a stored draft. Every edit, checkbox toggle, spinner choice and contact
 * pick writes a snapshot of the code, recipient and cover fields into the outgoing fax cache and
 * saves it. Validation reports whether the screen is complete or still needs an attachment.
 */
package com.j2.fax.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.ContactListActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dbcache.DraftEntity;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.util.CountryOutboundDialingCodes;
import com.j2.fax.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the focus listener of the five text fields, so one analytics event is sent
 * each time one of them gains focus.
 */
public class FaxBuilder extends Fragment implements View.OnFocusChangeListener {

    private static final String TAG = "FaxBuilder";
    private static final String LOG_TAG = FaxBuilder.class.getSimpleName();


    private TextView toLabel;
    private EditText recipientEntry;
    private LinearLayout selectContact;

    private LinearLayout llFaxNumberCon;
    private EditText countryCodeEt;
    private Spinner countryCodeSpinner;
    private LinearLayout coverPageContent;
    private CheckBox coverPage;
    private EditText attention;
    private EditText company;
    private EditText subject;
    private EditText comments;
    /**
     * Used with matches(), so the whole string must be digits. It is applied only after
     * StringUtils.cleanNumber, and an empty string fails because of the "+".
     */
    private Pattern faxNumberRegexp = Pattern.compile("[\\d]+");
    private Pattern emailRegexp = Pattern.compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");
    /**
     * Kept in step with countryList: entry i is the spinner label "code name" for
     * countryList.get(i), so a spinner position indexes both lists.
     */
    private ArrayList<String> countryCodeList = new ArrayList<>();
    private ArrayList<Country> countryList = new ArrayList<>();
    /**
     * -1 means no draft. Any other value is a draft id looked up in the draft cache.
     */
    private int draftId = -1;
    /**
     * Keys under which the four cover fields are stored in the "preservePreferences" file while
     * the contact list is open.
     */
    private String attentionPreserve = "attention_preserve";
    private String companyPreserve = "company_preserve";
    private String subjectPreserve = "subject_preserve";
    private String commentPreserve = "comment_preserve";

    /**
     * Taken from the activity intent and passed on to the contact list. It is set to
     * "ForwardByEmail" before the contact list opens in email mode.
     */
    private String forwardType;
    private View coverPageDivider;
    private RelativeLayout coverPageRow;

    /**
     * One country entry read from JSON. The code may carry a leading "+", which selectDialingCode
     * strips before comparing.
     */
    public class Country {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        private String code;
    }

    /**
     * The first call made while no draft is set loads the draft into the fields at once. Later
     * calls only record the new id and do not reload.
     */
    public void setDraftId(int draftId) {
        if (this.draftId == -1) {
            this.draftId = draftId;
            loadDraftData(draftId);
        }
        this.draftId = draftId;
    }

    /**
     * The checkbox is checked before setupListeners runs, so that first change sends no analytics
     * event and writes no cache. The field visibility is therefore applied by hand right after.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fax_builder, container, false);
        setupViews(view);
        coverPage.setChecked(true);
        setupListeners();
        toggleCoverPageEntryFields(coverPage.isChecked() ? View.VISIBLE : View.GONE);

        // When the composer forwards existing messages with an email cover page, the cover content
        // is hidden from the start.
        if (getActivity() instanceof FaxComposerActivity && getActivity().getIntent().getBooleanExtra("useEmailCoverPage", false) &&
                getActivity().getIntent().hasExtra("MessageIds"))
            coverPageContent.setVisibility(View.GONE);

        forwardType = getActivity().getIntent().getStringExtra("forward_type");
        Log.d(LOG_TAG, "draftId:" + draftId);
        // Covers a draft id that was set before the view existed.
        if (draftId != -1)
            loadDraftData(draftId);
        return view;
    }

    /**
     * Position 0 is a placeholder with name "-" and an empty code, giving the label " -". Choosing
     * it therefore clears the code field. Each JSON country then adds, for example, code "44" and
     * name "X" as label "44 X".
     */
    private void prepopulateCountryCodes() {
        Country country = new Country();
        country.setName("-");
        country.setCode("");
        countryList.add(country);
        countryCodeList.add(country.getCode() + " " + country.getName());

        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArray = new JSONArray(obj.optString("countries"));
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                country = new Country();
                country.setName(jsonObject.optString("name"));
                country.setCode(jsonObject.optString("code"));
                countryList.add(country);
                countryCodeList.add(jsonObject.optString("code") + " " + jsonObject.optString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        countryCodeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, countryCodeList));
    }

    /**
     * Applies a recipient handed over in the activity intent. The number is shown first. Preserved
     * cover fields are then restored and cleared, and after that the contact's name and company
     * overwrite attention and company.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent passedData = getActivity().getIntent();

        if (passedData.hasExtra("selected_recipient_number")) {

            String countryCode = getContactCountryCode(passedData.getStringExtra("selected_recipient_country"));
            showFaxNumber(passedData.getStringExtra("selected_recipient_number"), countryCode);

            loadOutgoingFaxDataFromPref();
            clearOutgoingFaxDataInPref();

            attention.setText(passedData.getStringExtra("selected_recipient_name"));
            company.setText(passedData.getStringExtra("selected_recipient_company"));
            // Removing the extras keeps a later run over the same activity intent from applying
            // the contact again.
            passedData.removeExtra("selected_recipient_number");
            passedData.removeExtra("selected_recipient_name");
            passedData.removeExtra("selected_recipient_company");

        }

        if (isEmailCoverPage())
            showCreateEmailCoverPageContent();

        // Writes one snapshot after setup, so the cache holds the state reached here even if the
        // user edits nothing.
        cacheOutgoingFaxData();
    }

    /**
     * A null or empty country falls back to the user's own country. Both paths go through
     * CountryOutboundDialingCodes.getOutboundDialingCode.
     */
    private String getContactCountryCode(String country) {
        //---If a Fax number is coming from phone book show with it's country code---//
        //---If not available show default as user dialing code---//
        return (country == null || country.isEmpty()) ? CountryOutboundDialingCodes.getOutboundDialingCode(Main.getCountry())
                : CountryOutboundDialingCodes.getOutboundDialingCode(country);
    }

    /**
     * Binds the views and configures the country spinner. It reads the email cover-page flag from
     * the FaxComposerFragment in list_fragment_container to choose whether the checkbox and cover
     * content are shown.
     */
    private void setupViews(View v) {
        selectContact = (LinearLayout) v.findViewById(R.id.ll_get_contact_container);
        toLabel = (TextView) v.findViewById(R.id.tv_to_label);
        recipientEntry = (EditText) v.findViewById(R.id.et_recipient);
        llFaxNumberCon = (LinearLayout) v.findViewById(R.id.fax_num_con);
        coverPageContent = (LinearLayout) v.findViewById(R.id.rl_fax_cover_page_content);
        coverPage = (CheckBox) v.findViewById(R.id.cb_cover_page);
        coverPageRow = (RelativeLayout) v.findViewById(R.id.rl_cover_page_row);
        attention = (EditText) v.findViewById(R.id.et_attention);
        company = (EditText) v.findViewById(R.id.et_company);
        subject = (EditText) v.findViewById(R.id.et_subject);
        comments = (EditText) v.findViewById(R.id.et_comments);
        countryCodeEt = (EditText) v.findViewById(R.id.et_country_code);
        countryCodeSpinner = (Spinner) v.findViewById(R.id.sp_country_code);

        FaxComposerFragment fragmentList = (FaxComposerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);

        if (getActivity() instanceof FaxComposerActivity && fragmentList.isEmailCoverPage()) {
            coverPage.setVisibility(View.GONE);
            coverPageContent.setVisibility(View.GONE);
        } else {
            coverPage.setVisibility(View.VISIBLE);
            coverPageContent.setVisibility(View.VISIBLE);
        }

        recipientEntry.setOnFocusChangeListener(this);
        attention.setOnFocusChangeListener(this);
        company.setOnFocusChangeListener(this);
        subject.setOnFocusChangeListener(this);
        comments.setOnFocusChangeListener(this);

        // The lists must be filled before the spinner listener and the first selection, or
        // position lookups would find no entries.
        prepopulateCountryCodes();
        // The spinner appears only after the code field gains focus, and nothing here hides it
        // again.
        countryCodeEt.setOnFocusChangeListener((v1, hasFocus) -> {
            if (hasFocus) {
                countryCodeSpinner.setVisibility(View.VISIBLE);
            }
        });
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int id, long l) {
                // The position indexes countryList directly, so choosing position 0 writes an
                // empty code.
                countryCodeEt.setText(countryList.get(id).getCode());
                cacheOutgoingFaxData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        selectDialingCode(CountryOutboundDialingCodes.getOutboundDialingCode(Main.getCountry()));
    }

    /**
     * Selects the spinner entry whose code, with "+" removed, equals countryCode. For example,
     * list code "+44" matches "44". If nothing matches, pos stays 0, the placeholder. A null code
     * falls back to the user's country. The code "1" skips the scan and uses a fixed position.
     */
    private void selectDialingCode(String countryCode) {
        if (countryCode == null)
            countryCode = CountryOutboundDialingCodes.getOutboundDialingCode(Main.getCountry());
        Log.d("FaxBuilder", "countryCode : " + countryCode);
        int pos = 0;
        if (!countryCode.equals("1")) {
            // get country code position
            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).getCode().replace("+", "").equals(countryCode)) {
                    pos = i;
                    break;
                }
            }
        } else {
            // get default - US position
            pos = 225;
        }
        countryCodeSpinner.setSelection(pos);
    }

    private void prepopulateRecipientEntry() {
        String outboundCode = CountryOutboundDialingCodes.getOutboundDialingCode(Main.getCountry());
        countryCodeEt.setText(!outboundCode.equals("") ? outboundCode + " " : "");
    }

    /**
     * Clears the recipient and the four cover fields. The code field, spinner and checkbox keep
     * their values.
     */
    public void clearFields() {
        recipientEntry.setText("");
        attention.setText("");
        company.setText("");
        subject.setText("");
        comments.setText("");
    }

    /**
     * Because && binds tighter than ||, the recipient counts only when it is non-empty and differs
     * from the user's own dial code. Any non-empty cover field counts on its own. For example,
     * with user code "44", recipient "44" and other fields empty, this returns false. It is always
     * false while the checkbox is unchecked.
     */
    public boolean userEnteredCoverPageData() {
        if (coverPage.isChecked())
            return recipientEntry.getText().length() > 0 && !CountryOutboundDialingCodes.getOutboundDialingCode(
                    Main.getCountry()).equals(recipientEntry.getText().toString().trim()) ||
                    attention.getText().length() > 0 || company.getText().length() > 0 ||
                    subject.getText().length() > 0 ||
                    comments.getText().length() > 0;
        else
            return false;
    }

    private void showFaxNumber(String number) {
        if (number != null) {
            // canada or US
            if (number.substring(0, 2).equals("1 ") || number.substring(0, 2).equals("1-") ||
                    number.substring(0, 2).equals("+1")) {
                selectDialingCode("1");
                number = number.substring(2);
            }
            recipientEntry.setText(number);
        } else {
            recipientEntry.setText("");
        }
    }

    /**
     * Strips one international prefix, "+" or "011", and then the country code when the number
     * starts with it. For example, "+442071234567" with code "44" becomes "442071234567" and then
     * "2071234567". It selects the code in the spinner and shows the cleaned number. In email
     * mode, or with a null code, nothing changes. The number must be non-null.
     */
    private void showFaxNumber(String number, String countryCode) {
        if (!isEmailCoverPage() && countryCode != null) {
            if (number.startsWith("+")) {
                number = number.substring(1);
            } else if (number.startsWith("011")) {
                number = number.substring(3);
            }
            if (number.startsWith(countryCode))
                number = number.substring(countryCode.length());
            selectDialingCode(countryCode);
            recipientEntry.setText(StringUtils.cleanNumber(number));
        }
    }

    private void cacheOutgoingFaxData() {
        // The cached number is the code field followed by the trimmed recipient. For example, code
        // "44" and "2071234567" give "442071234567". The code is also stored separately.
        // An email address (forward by email) goes without the hidden code field.
        CacheController.getOutgoingFaxCache().updateOutgoingFaxCacheObject((isEmailCoverPage() ? "" : countryCodeEt.getText().toString()) + recipientEntry.getText().toString().trim(),
                coverPage.isChecked(), attention.getText().toString(), company.getText().toString(),
                subject.getText().toString(),
                comments.getText().toString(), countryCodeEt.getText().toString());
        CacheController.saveCachedData(CacheController.OUTGOING_FAX_CACHE);
    }

    /**
     * Keeps the cover fields while the contact list is open. onActivityCreated reads them back
     * when a selected recipient arrives in the activity intent. apply() writes in the background.
     */
    private void saveOutgoingFaxDataIntoPref() {
        SharedPreferences preferences = Main.currentActivity.getSharedPreferences("preservePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(attentionPreserve, attention.getText().toString());
        editor.putString(companyPreserve, company.getText().toString());
        editor.putString(subjectPreserve, subject.getText().toString());
        editor.putString(commentPreserve, comments.getText().toString());
        editor.apply();
    }

    /**
     * Writes empty strings instead of removing the keys, so a later load yields "" either way.
     */
    private void clearOutgoingFaxDataInPref() {
        SharedPreferences preferences = Main.currentActivity.getSharedPreferences("preservePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(attentionPreserve, "");
        editor.putString(companyPreserve, "");
        editor.putString(subjectPreserve, "");
        editor.putString(commentPreserve, "");
        editor.apply();
    }

    private void loadOutgoingFaxDataFromPref() {
        SharedPreferences preferences = Main.currentActivity.getSharedPreferences("preservePreferences", Context.MODE_PRIVATE);
        attention.setText(preferences.getString(attentionPreserve, ""));
        company.setText(preferences.getString(companyPreserve, ""));
        subject.setText(preferences.getString(subjectPreserve, ""));
        comments.setText(preferences.getString(commentPreserve, ""));
    }

    /**
     * The checkbox listener sends an analytics event, shows or hides the cover fields and
     * re-caches. Picking a contact stashes the cover fields before the contact list opens.
     */
    private void setupListeners() {
        coverPage.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d("FaxBuilder", "setupListeners() called" + " isChecked: " + isChecked);
            if (isChecked) {
                GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "Send Fax", "Send Fax - Cover Page ON", null, 0L);
            } else {
                GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "Send Fax", "Send Fax - Cover Page OFF", null, 0L);
            }
            toggleCoverPageEntryFields(isChecked ? View.VISIBLE : View.GONE);
            cacheOutgoingFaxData();
        });

        selectContact.setOnClickListener(v -> {
            GoogleAnalyticsTrackingHelper.sendEvent(getActivity(), "Send First Fax", "Send First Fax - Contacts", null, 0L);
            saveOutgoingFaxDataIntoPref();
            openContactsActivity();

        });

        // Adding text change watcher on edit-texts
        recipientEntry.addTextChangedListener(textChangedWatcher);
        attention.addTextChangedListener(textChangedWatcher);
        company.addTextChangedListener(textChangedWatcher);
        subject.addTextChangedListener(textChangedWatcher);
        comments.addTextChangedListener(textChangedWatcher);
    }

    /**
     * Request code 133 is the one onActivityResult accepts. In email mode the intent carries the
     * email flag and the forward type becomes "ForwardByEmail".
     */
    private void openContactsActivity() {
        Intent in = new Intent(Main.currentActivity, ContactListActivity.class);
        in.putExtra("getContactsForComposer", true);
        in.putExtra("show_nav_drawer", false);
        if (isEmailCoverPage()) {
            in.putExtra("useEmailCoverPage", isEmailCoverPage());
            forwardType = "ForwardByEmail";
        }
        in.putExtra("forward_type", forwardType);
        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Contact List");
        startActivityForResult(in, 133);
    }

    public void contactSelected(Intent data) {
        // No forward type (a plain send) or "ForwardByFax" is a fax contact; any other type is treated as an email contact.
        if (data.getStringExtra("forward_type") == null || data.getStringExtra("forward_type").equals("ForwardByFax")) {
            faxContactSelected(data);
        } else {
            emailContactSelected(data);
        }
    }

    /**
     * Puts the returned address in the recipient field as it is, without any number cleaning. Only
     * the number extra is read and removed.
     */
    public void emailContactSelected(Intent data) {
        String recipientNumber = data.getStringExtra("selected_recipient_number");
        recipientEntry.setText(recipientNumber);

        data.removeExtra("selected_recipient_number");
    }

    /**
     * Name and company replace the current fields only when present, so a contact without them
     * leaves earlier entries in place. All four recipient extras are removed afterwards.
     */
    public void faxContactSelected(Intent data) {
        String recipientNumber = data.getStringExtra("selected_recipient_number");
        String recipientName = data.getStringExtra("selected_recipient_name");
        String recipientCompany = data.getStringExtra("selected_recipient_company");

        String countryCode = getContactCountryCode(data.getStringExtra("selected_recipient_country"));

        showFaxNumber(recipientNumber, countryCode);
        if (recipientName != null) {
            attention.setText(recipientName);
        }
        if (recipientCompany != null) {
            company.setText(recipientCompany);
        }

        data.removeExtra("selected_recipient_number");
        data.removeExtra("selected_recipient_name");
        data.removeExtra("selected_recipient_company");
        data.removeExtra("selected_recipient_country");
    }

    /**
     * Only afterTextChanged acts. One shared instance serves all five fields, and each change
     * re-caches the whole form.
     */
    private TextWatcher textChangedWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            cacheOutgoingFaxData();
        }
    };

    /**
     * Uses the pattern from SendFaxHelper, not this class's faxNumberRegexp. It checks only the
     * upper bound of 18 characters after cleaning. The code field is not part of the length.
     */
    public boolean isRecipientValid() {
        String recipient = recipientEntry.getText().toString();
        recipient = StringUtils.cleanNumber(recipient);
        Matcher matcher = SendFaxHelper.faxNumberRegexp.matcher(StringUtils.cleanNumber(recipient));
        int length = recipient.length();

        if (matcher.matches()) {
            return length <= 18;
        } else
            return false;
    }

    /**
     * In email mode the trimmed entry must match emailRegexp. Otherwise the cleaned number must be
     * all digits and 7 to 18 characters long. Toasts appear only when asked, and the returned
     * state is the same either way. Once the entry passes, the result is VALID only with the
     * checkbox checked and comments non-empty. Otherwise it is NEEDS_ATTACHMENT. For example,
     * "2071234567" with comments "Hi" and the box checked gives VALID, and the same entry
     * unchecked gives NEEDS_ATTACHMENT.
     */
    public SendFaxHelper.InputValidityStates isFragmentValid(boolean showErrorMessageToUser) {

        String recipient = recipientEntry.getText().toString().trim();

        if (isEmailCoverPage()) {
            Matcher emailMatcher = emailRegexp.matcher(recipient);
            if (!emailMatcher.matches()) {
                if (showErrorMessageToUser) {
                    ToastHelper.toastAlert(R.string.toast_email_invalid).show();
                }
                return SendFaxHelper.InputValidityStates.INVALID_RECIPIENT_ENTRY;
            }
        } else {

            recipient = StringUtils.cleanNumber(recipient);
            Matcher faxNumberMatcher = faxNumberRegexp.matcher(StringUtils.cleanNumber(recipient));
            int recipientLengthWithoutSpaces = recipient.length();
            if (!faxNumberMatcher.matches()) {
                if (showErrorMessageToUser) {
                    ToastHelper.toastAlert(R.string.toast_fax_number_invalid).show();
                }
                return SendFaxHelper.InputValidityStates.INVALID_RECIPIENT_ENTRY;
            } else if (recipientLengthWithoutSpaces > 18) {
                if (showErrorMessageToUser) {
                    ToastHelper.toastAlert(R.string.toast_fax_number_too_long).show();
                }
                return SendFaxHelper.InputValidityStates.INVALID_RECIPIENT_ENTRY;
            } else if (recipientLengthWithoutSpaces < 7) {
                if (showErrorMessageToUser) {
                    ToastHelper.toastAlert(R.string.toast_fax_number_too_short).show();
                }
                return SendFaxHelper.InputValidityStates.INVALID_RECIPIENT_ENTRY;
            }
        }

        // INVALID remains for a non-email entry that passes the checks above but fails
        // SendFaxHelper's pattern in isRecipientValid.
        if (hasRecipientInfo() && (isEmailCoverPage() || isRecipientValid())) {
            if (coverPage.isChecked() && hasCoverPageComments()) {
                return SendFaxHelper.InputValidityStates.VALID;
            }
            return SendFaxHelper.InputValidityStates.NEEDS_ATTACHMENT;
        }

        return SendFaxHelper.InputValidityStates.INVALID;
    }

    public boolean isCoverPageEnabled() {
        return coverPage.isChecked();
    }

    /**
     * Comments count as present when non-empty, so whitespace alone passes.
     */
    private boolean hasCoverPageComments() {
        return comments.getText() != null && !"".equals(comments.getText().toString());
    }

    private boolean hasRecipientInfo() {
        return recipientEntry.getText() != null && !"".equals(recipientEntry.getText().toString());
    }

    /**
     * Reads the sibling fragment on each call, so the answer follows its current state rather than
     * one cached when this view was built.
     */
    private boolean isEmailCoverPage() {
        FaxComposerFragment fragmentList = (FaxComposerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
        return getActivity() instanceof FaxComposerActivity && fragmentList.isEmailCoverPage();
    }

    private String preformatContactsNumber(String number, String countryCode) {
        if (!isEmailCoverPage() && countryCode != null) {
            if (number.startsWith("+")) {
                number = number.substring(1);
            } else if (number.startsWith("011")) {
                number = number.substring(3);
            }
            if (!number.startsWith(CountryOutboundDialingCodes.getOutboundDialingCode(countryCode))) {
                number = CountryOutboundDialingCodes.getOutboundDialingCode(countryCode).replace("+", "") + " - " + number;
            }
        }
        return number;
    }

    /**
     * Affects only the four cover fields. The checkbox and the recipient stay visible.
     */
    private void toggleCoverPageEntryFields(int visibility) {
        attention.setVisibility(visibility);
        company.setVisibility(visibility);
        subject.setVisibility(visibility);
        comments.setVisibility(visibility);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying data for request 133 is applied, whatever its resultCode. A cache
        // write follows so the picked contact is stored.
        if (requestCode == 133 && data != null) {
            contactSelected(data);
            cacheOutgoingFaxData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Only gaining focus sends an event. Views other than the five fields are ignored.
        if (b) {
            FragmentActivity activity = this.getActivity();
            if (view == recipientEntry) {
                GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Send Fax - Number", null, 0L);
            } else if (view == attention) {
                GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Send Fax - Attention", null, 0L);
            } else if (view == company) {
                GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Send Fax - Company", null, 0L);
            } else if (view == subject) {
                GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Send Fax - Subject", null, 0L);
            } else if (view == comments) {
                GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Send Fax - Comments", null, 0L);
            }
        }
    }

    /**
     * Turns the recipient into an email field. The checkbox row, attention, company and the code
     * container are hidden, and subject and comments stay inside the shown cover content. The
     * checkbox's checked state is not changed here.
     */
    public void showCreateEmailCoverPageContent() {
        coverPage.setVisibility(View.GONE);
        coverPageRow.setVisibility(View.GONE);
        attention.setVisibility(View.GONE);
        company.setVisibility(View.GONE);
        coverPageContent.setVisibility(View.VISIBLE);
        recipientEntry.setHint(getString(R.string.email_label));
        llFaxNumberCon.setVisibility(View.GONE);

        recipientEntry.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        InputFilter[] FilterArray = new InputFilter[1];
        // Limits typed or pasted addresses to 100 characters.
        FilterArray[0] = new InputFilter.LengthFilter(100);
        recipientEntry.setFilters(FilterArray);
    }

    /**
     * Finds the raw resource "country_dialing_codes" by name and reads it into a buffer sized by
     * available(). The bytes are decoded as UTF-8. An IOException returns null, which makes the
     * JSON parse in prepopulateCountryCodes fail into its catch.
     */
    public String loadJSONFromAsset() {
        String json;
        try {
            int res = this.getResources().getIdentifier("country_dialing_codes", "raw", this.getActivity().getPackageName());

            InputStream is = getResources().openRawResource(res);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Loads the draft stored under the current eFax number and this id. The draft's country code
     * has "+" removed, and a missing code falls back to the user's country.
     */
    public void loadDraftData(int draftId) {
        DraftEntity draftEntity = Main.getDraftCacheController().getDraftFax(com.j2.fax.Main.getEfaxNumber(), draftId);

        String recipientNumber = draftEntity.getRecipientNumber();
        String countryCode;
        if (draftEntity.getRecipientCountryCode() == null) {
            countryCode = getContactCountryCode(Main.getCountry());
        } else {
            countryCode = draftEntity.getRecipientCountryCode().replace("+", "");
        }
        //---If a Fax number is coming from phone book show with it's country code---//
        //---If not available then show default as user country setting---//
        if (recipientNumber != null && !"".equals(recipientNumber)) {
            showFaxNumber(recipientNumber, countryCode);
        }

        // Changing the checkbox here runs its listener, which sends analytics, toggles field
        // visibility and writes the cache.
        coverPage.setChecked(draftEntity.getIsCoverPageOn());

        attention.setText(draftEntity.getRecipientName());
        company.setText(draftEntity.getRecipientCompany());
        subject.setText(draftEntity.getSubject());
        comments.setText(draftEntity.getComments());
        // Runs last so the spinner matches the draft's code even when the draft has no number.
        selectDialingCode(countryCode);
    }
}
