/*
 * Shows a form for adding a new contact or editing an existing one, and saves it to the account
 * service. onCreateView builds the views, then fills them from the launching intent's extras when
 * an "id" is present; that id later decides between an add call and an update call. The save menu
 * item first checks the fields locally, then saveContact posts a multipart form on an IO thread.
 * handleGenericMyAccountResponse reads the reply on the main thread and turns it into a toast, and
 * on success also into an activity result. A confirm-discard dialog guards leaving with unsaved
 * edits, and it is rebuilt after a configuration change through the retained instance array.
 */
package com.j2.fax.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.ContactUpdateEfaxActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.adapter.CountryDropdownAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.struct.KeyValuePair;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactUpdateEfaxFragment extends Fragment {

    private static final Pattern EMAIL_REGEXP = Pattern.compile("[a-zA-Z0-9\\.%\\+\\_\\-]+[@][a-zA-Z0-9\\.\\-]+[.][a-zA-Z]+");

    private EditText firstName;
    private EditText lastName;
    private EditText company;
    private EditText fax;
    private EditText email;
    private Spinner countrySelector;
    private CountryDropdownAdapter countryAdapter;
    private AlertDialog alertDialog;
    /**
     * Empty means add mode; it holds the contact's server id when the screen was opened for
     * editing, and saveContact picks addContact or updateContact from it.
     */
    private String id_2 = "";
    private String LOG_TAG = "ContactUpdateEfaxFrag";
    private static final String TAG = "ContactUpdateEfaxFragme";
    private LinearLayout nameContainer;
    /**
     * Kept so onDestroy can cancel a save that is still in flight.
     */
    private Subscription saveSubscription;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view =  inflater.inflate(R.layout.update_efax_contact, parent, false);

        setupViews(view);

        // Edit mode is chosen by the presence of the "id" extra alone; extras without it leave the
        // form in add mode with the default country.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("id")) {
            firstName.setText(extras.getString("firstName"));
            lastName.setText(extras.getString("lastName"));
            company.setText(extras.getString("company"));
            fax.setText(extras.getString("fax"));
            email.setText(extras.getString("email"));
            id_2 = extras.getString("id");
            // The country extra is a key, and it is resolved to a spinner position through the
            // adapter, which overrides the default country set in setupViews.
            countrySelector.setSelection(countryAdapter.getPosition(extras.getString("country")));
            ((ContactUpdateEfaxActivity)getActivity()).setTitleAndHomeIconEnabled(getString(R.string.title_edit_contact));
        } else {
            ((ContactUpdateEfaxActivity)getActivity()).setTitleAndHomeIconEnabled(getString(R.string.title_add_contact));
        }

        // Slot 1 holds the dialog reference saved by onRetainCustomNonConfigurationInstance; it
        // was dismissed before the configuration change and is rebuilt on this activity here.
        Object[] localData = (Object[]) this.getActivity().getLastCustomNonConfigurationInstance();
        // The length check guards against a retained object that is not this fragment's two-slot
        // array. Only a dialog that was open at the time of the change is shown again.
        if (localData != null && localData.length > 1) {
            UpdateEfaxContactInstanceInformation myInfo = (UpdateEfaxContactInstanceInformation) localData[1];
            if (myInfo.getAlertDialog() != null) {
                userTryingToLeaveScreen();
            }
        }

        return view;
    }

    /**
     * Shows the discard prompt only when userModifiedContactData reports a change; otherwise it
     * does nothing here.
     */
    public void onBackPressed() {
        if(userModifiedContactData()) {
            userTryingToLeaveScreen();
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops the save callbacks from running after the views are gone. Because
        // onCompleted will then never fire, the progress dialog is closed here instead.
        if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
            saveSubscription.unsubscribe();
            FaxActionBarActivity.closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Must run before any field access, since every other method reads the EditText and spinner
     * fields assigned here.
     */
    public void setupViews(View view) {
        firstName = (EditText) view.findViewById(R.id.first_name_input);
        lastName = (EditText) view.findViewById(R.id.last_name_input);
        company = (EditText) view.findViewById(R.id.company_input);
        fax = (EditText) view.findViewById(R.id.fax_input);
        email = (EditText) view.findViewById(R.id.email_input);
        nameContainer = (LinearLayout) view.findViewById(R.id.second_column);

        /* On each change, set an empty white span at the start of the changed range */
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                Spannable abc = email.getText();
                ForegroundColorSpan cs = new ForegroundColorSpan(Color.WHITE);
                abc.setSpan(cs, start, start, Spanned.SPAN_INTERMEDIATE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        countrySelector = (Spinner)view.findViewById(R.id.country_dropdown_input);
        countryAdapter = new CountryDropdownAdapter(getActivity(), R.layout.efax_contact_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySelector.setAdapter(countryAdapter);
        // The default selection is the app's current country; an edit's country extra replaces it
        // afterwards in onCreateView.
        countrySelector.setSelection(countryAdapter.getPosition(Main.getCountry()));

        // For Japan, firstName is removed and re-added, which places it last in nameContainer and
        // changes the order in which the name fields appear.
        if(Main.getCountryCode().equals(Locale.JAPAN.getCountry())) {
            nameContainer.removeView(firstName);
            nameContainer.addView(firstName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The save item is set visible only in this fragment.
        MenuItem saveMenuItem = menu.findItem(R.id.Signature_Save);
        saveMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected() called with: item = [" + item + "]");
        if (item.getItemId() == R.id.Signature_Save) {
            // Checks run in order: required fields first, then the email format, and only if an
            // email was typed. An empty email is allowed when the fax qualifies.
            if (validateFields()) {
                if (email.getText().toString().trim().length() > 0 && !validateEmailInput(email.getText().toString().trim())) {
                    ToastHelper.toastAlert(R.string.status_dialog_content_email_invalid, true).show();
                } else {
                    saveContactUpdates();
                }
            } else {
                ToastHelper.toastAlert(R.string.toast_update_efax_contact_need_more_info, true).show();
            }
        }
        // The super result is returned whichever item was chosen, including after a save has
        // started.
        return super.onOptionsItemSelected(item);
    }

    private boolean validateEmailInput(CharSequence email) {
        Matcher emailMatch = EMAIL_REGEXP.matcher(email);

        return emailMatch.matches();
    }

    public boolean validateFields() {
        // Both parts must hold, so a contact needs some kind of name and a way to reach it.
        return hasName() && hasContactInfo();
    }

    public boolean hasName() {
        // Any one of first name, last name or company is enough; whitespace-only text counts,
        // because the length is not trimmed.
        if(firstName.getText().length()>0 || lastName.getText().length()>0 || company.getText().length()>0) {
            return true;
        }
        return false;
    }

    public boolean hasContactInfo() {
        // The fax must be longer than seven characters, so "5551234" (7 characters) fails and
        // "55512345" (8) passes. Any non-empty email passes without a format check here.
        if(fax.getText().length()>7 || email.getText().length()>0) {
            return true;
        }
        return false;
    }

    public void saveContactUpdates() {
        Log.d(TAG, "saveContactUpdates() called");
        // The "cuskey" cookie value is read on every save. saveContact sends it only for adds.
        String key = Main.getRestClient().getPersistentCookieStore().getCookieValue("cuskey");
        saveSubscription = saveContact(firstName.getText().toString(),
                    lastName.getText().toString(),
                    company.getText().toString(),
                    ((KeyValuePair)countrySelector.getSelectedItem()).getKey(),
                    fax.getText().toString(),
                    email.getText().toString(),
                    key,
                    id_2);
    }

    /**
     * Returns false only when every field still equals its starting value. In edit mode, a field
     * whose extra is absent compares unequal and counts as changed.
     */
    public boolean userModifiedContactData() {
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras!=null) {
            // The country is compared by its key, the same form in which it arrived in the extras.
            if (firstName.getText().toString().equals(extras.getString("firstName")) &&
                    (lastName.getText().toString().equals(extras.getString("lastName"))) &&
                    (company.getText().toString().equals(extras.getString("company"))) &&
                    (fax.getText().toString().equals(extras.getString("fax"))) &&
                    (email.getText().toString().equals(extras.getString("email"))) &&
                    (((KeyValuePair)countrySelector.getSelectedItem()).getKey().equals(extras.getString("country")))) {
                      return false;
            }
        } else {
            // User is adding a contact - if at least one element is modified, assumes they are modifying the contact data
            if("".equals(firstName.getText().toString()) &&
               "".equals(lastName.getText().toString()) &&
               "".equals(company.getText().toString()) &&
               "".equals(fax.getText().toString()) &&
               "".equals(email.getText().toString()) &&
               Main.getCountry().equals(((KeyValuePair)countrySelector.getSelectedItem()).getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call builds a new dialog and stores it in alertDialog, which is what
     * onRetainCustomNonConfigurationInstance checks for an open prompt.
     */
    public void userTryingToLeaveScreen() {
        alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_dialog_alert_holo_light)
                .setMessage(getString(R.string.popup_confirm_lose_efax_contact_updates))
                .setNegativeButton(getString(R.string.no), loseEfaxContactUpdatesListener)
                .setPositiveButton(getString(R.string.yes), loseEfaxContactUpdatesListener).create();
        alertDialog.show();
    }

    /**
     * Both buttons clear alertDialog, so a later configuration change does not bring the prompt
     * back. Only "yes" finishes the activity and drops the edits.
     */
    private DialogInterface.OnClickListener loseEfaxContactUpdatesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    alertDialog = null;
                    getActivity().finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    alertDialog = null;
            }
        }
    };

    /**
     * Carries the dialog reference across a configuration change. Only whether it is null is used
     * afterwards, through getAlertDialog in onCreateView.
     */
    class UpdateEfaxContactInstanceInformation {
        AlertDialog alertDialog;

        public UpdateEfaxContactInstanceInformation(AlertDialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        public AlertDialog getAlertDialog() {
            return alertDialog;
        }
    }

    /**
     * Slot 0 keeps whatever the activity itself retains, and slot 1 carries this fragment's dialog
     * state. The open dialog is dismissed so that it does not outlive the activity being torn
     * down.
     */
    public Object[] onRetainCustomNonConfigurationInstance() {
        if(alertDialog != null) {
            this.alertDialog.dismiss();
        }
        return new Object[]{super.getActivity().onRetainCustomNonConfigurationInstance(), new UpdateEfaxContactInstanceInformation(this.alertDialog)};
    }

    /**
     * Shows the progress dialog before the request is built. The dialog is closed in onCompleted,
     * or in onDestroy if the subscription is cancelled.
     */
    private Subscription saveContact(final String firstName, final String lastName, final String company, final String country, final String fax, final String email, final String customerKey, final String id) {
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_update_efax_contact));
        boolean isAdd = true;
        // A null or empty id means add. For example, id_2 "" sends customerKey and calls
        // addContact, while id_2 "42" sends id and calls updateContact.
        if (id != null && !id.isEmpty()) {
            isAdd = false;
        }

        // No multipart type is set on the builder, so okhttp's default applies. Every field is
        // sent, including empty strings.
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.addFormDataPart("firstName", firstName);
        requestBuilder.addFormDataPart("lastName", lastName);
        requestBuilder.addFormDataPart("company", company);
        requestBuilder.addFormDataPart("country", country);
        requestBuilder.addFormDataPart("fax", fax);
        requestBuilder.addFormDataPart("email", email);
        if (isAdd) requestBuilder.addFormDataPart("customerKey", customerKey);
        else requestBuilder.addFormDataPart("id", id);

        Observable<GenericMyAccountResponse> observable;
        if(isAdd) {
            observable = Main.getMyAccountInterface().addContact(requestBuilder.build());
        } else {
            observable = Main.getMyAccountInterface().updateContact(requestBuilder.build());
        }

        // The network call runs on an IO thread, and the results are delivered on the main thread
        // because the handlers touch views and the activity.
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onNext(GenericMyAccountResponse genericMyAccountResponse) {
                        // The id argument passed on lets the handler tell add from edit for its
                        // success message.
                        handleGenericMyAccountResponse(genericMyAccountResponse, id);
                    }

                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
                        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity,"Failure","Failure - Create Contact" , "Failure", 0L);
                        // Error handling is left to the shared activity helper after the failure
                        // is logged and reported.
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }
                });
    }

    private void handleGenericMyAccountResponse(GenericMyAccountResponse genericMyAccountResponse, String id) {
        GenericMyAccountResponse.ApiResult apiResult = genericMyAccountResponse.getApiResult();

        // Success requires a non-null result with return code 200. The null check must come first,
        // because comparing the Integer to 200 unboxes it.
        if (apiResult != null && apiResult.getReturnCode() != null && apiResult.getReturnCode() == 200) {
            // The empty string means the contact was added; any other id means it was edited.
            if ("".equals(id)) {
                ToastHelper.toastAlert(R.string.toast_add_efax_contact_success).show();
            } else {
                ToastHelper.toastAlert(R.string.toast_update_efax_contact_success).show();
            }

            // The flag is set for other screens to read, so they know the contact list is stale.
            Main.refreashContact = true;
            Intent result = new Intent();
            result.putExtra("firstName", firstName.getText().toString());
            result.putExtra("lastName", lastName.getText().toString());
            result.putExtra("fax", fax.getText().toString());
            result.putExtra("email", email.getText().toString());
            result.putExtra("company", company.getText().toString());
            result.putExtra("country", ((KeyValuePair)countrySelector.getSelectedItem()).getKey());
            // The result code 1 goes back with the saved values, the country as its key, which
            // matches the extras format this screen reads on entry.
            getActivity().setResult(1, result);

            getActivity().finish();
        } else if (genericMyAccountResponse.getMessageCode() != null && genericMyAccountResponse.getMessageCode().equals("ma_duplicate_addedit_contact")) {
            ToastHelper.toastAlert(R.string.toast_update_efax_contact_success).show();
            getActivity().finish();
        } else if (genericMyAccountResponse.getMessageCode() != null && (genericMyAccountResponse.getMessageCode().equals("InvalidEmailFormat") || genericMyAccountResponse.getMessageCode().equals("MyFaxInvalidEmailFormat"))) {
            ToastHelper.toastAlert(R.string.toast_update_efax_contact_email_invalid).show();
        } else if (genericMyAccountResponse.getMessageCode() != null && (genericMyAccountResponse.getMessageCode().equals("InvalidFaxFormat") || genericMyAccountResponse.getMessageCode().equals("MyFaxInvalidFaxNumber"))) {
            ToastHelper.toastAlert(R.string.toast_update_efax_contact_fax_invalid).show();
        } else {
            ToastHelper.toastAlert(R.string.toast_update_efax_contact_error).show();
        }
    }
}
