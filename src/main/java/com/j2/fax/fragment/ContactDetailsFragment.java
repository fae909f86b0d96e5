/*
 * Shows one contact's details (name, company, photo or initial, country, fax numbers and email
 * addresses), filled from the hosting activity's intent extras. The contact comes either from the
 * device address book, when a "pid" extra is present, or from the account's own contact list.
 * Tapping an enabled row runs the account checks, formats the number and returns the chosen
 * recipient to the caller through setResult; when no send email address is known yet, account info
 * is fetched first and the same formatting runs afterwards. Editing goes through an update
 * activity with request code 140 whose result rebuilds the views. Deleting asks for confirmation,
 * then calls a REST removal; pending subscriptions are cancelled in onDestroy, and the
 * confirmation dialog is carried across configuration changes through the activity's retained
 * object.
 */
package com.j2.fax.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.ContactDetailsActivity;
import com.j2.fax.activity.ContactUpdateEfaxActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.SettingEmailManagerActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.ContactsHelper;
import com.j2.fax.helper.StatusDialogHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactDetailsFragment extends Fragment {
    private final String TAG = "ContactDetailsFragment";
    private LinearLayout llDetailImage;
    private TextView tvDetailInitial;
    private TextView tvContactCountry;
    private LinearLayout emailContainer;
    private LinearLayout phoneContainer;
    private LinearLayout contactCountryContainer;
    private LinearLayout contactFaxContainer;
    private LinearLayout contactEmailContainer;
    private String contactFirstName;
    private String contactLastName;
    private String contactPid;
    private String contactFax;
    private String contactEmail;
    private String contactId;
    /**
     * Stays -1 for address-book contacts; set from the "position" extra only for account contacts,
     * and saved and restored through the instance state bundle.
     */
    private int listPosition = -1;
    private String contactCompany;
    /**
     * True only when no "pid" extra was given; saved alongside listPosition.
     */
    private boolean isEfaxContact = false;
    private String contactCountry;
    private String contactDisplayCountry;
    private String contactName;
    private String contactInitial;
    /**
     * Last number passed to contactInforSelected, kept in a field so the delayed account-info
     * callback can format and return it after the fetch.
     */
    private String num;


    /**
     * Delete confirmation dialog; either button clears it, so a dialog the user has answered is
     * not shown again after a configuration change.
     */
    private AlertDialog alertDialog;
    /**
     * From the "forward_type" extra: null means a plain send, while "ForwardByFax" or
     * "ForwardByEmail" decide which rows get a click listener and whether the number is
     * reformatted.
     */
    private String forwardType;
    private Subscription removeContactSubscription;
    private Subscription accountInfoSubscription;

    /**
     * Parallel lists: entry i of a value list is labelled by entry i of the matching type list,
     * and the row builders index both with the same i.
     */
    private final ArrayList<String> contactNumbers = new ArrayList<>();
    private final ArrayList<String> contactNumberTypes = new ArrayList<>();
    private final ArrayList<String> contactEmails = new ArrayList<>();
    private final ArrayList<String> contactEmailsTypes = new ArrayList<>();
    /**
     * Root of the inflated layout; setupViews looks up every child view from it, so it must be set
     * before setupViews runs.
     */
    private View view;


    /**
     * Inflates the contact details layout and fills it from the hosting activity's intent extras.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the edit and
        // delete items stay hidden.
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.contact_details, container, false);
        // The extras are read without a null check, so this screen expects to be started with a
        // contact bundle.
        Bundle contactExtras = getActivity().getIntent().getExtras();

        String name;
        // This joined name is only used for the title here; the name shown in the body comes from
        // getFullContactName, which orders first and last name by country.
        if (contactExtras.containsKey("name")) {
            name = contactExtras.getString("name");
            this.contactName = name;
        } else {
            contactFirstName = contactExtras.getString("firstName");
            contactLastName = contactExtras.getString("lastName");
            name = contactFirstName + " " + contactLastName;
        }

        contactPid = contactExtras.getString("pid");
        contactId = contactExtras.getString("id");
        contactCompany = contactExtras.getString("company");
        contactCountry = contactExtras.getString("country");
        contactInitial = contactExtras.getString("initial");

        // The address book can hold several numbers and emails, so both lists are filled through
        // ContactsHelper, and the company extra is replaced by the contact's organization.
        if (contactPid != null) { //Loading a contact that was selected from the native contact book

            ContactsHelper contactsHelper = new ContactsHelper(getActivity());
            this.contactCompany = contactsHelper.getOrganization(contactPid);
            contactsHelper.populateContactInformation(false, contactPid, contactNumbers, contactNumberTypes);
            contactsHelper.populateContactInformation(true, contactPid, contactEmails, contactEmailsTypes);

        } else { //Loading a contact that was selected from efax contacts

            // An account contact has exactly one fax and one email, so each list gets one entry
            // with a fixed type label from resources.
            this.isEfaxContact = true;
            this.contactFax = contactExtras.getString("fax");

            this.contactEmail = contactExtras.getString("email");
            this.contactEmails.add(contactEmail);
            this.contactEmailsTypes.add(getString(R.string.contact_details_email_type));
            this.contactNumbers.add(contactFax);
            this.contactNumberTypes.add(getString(R.string.contact_details_fax_type));

            listPosition = contactExtras.getInt("position");

        }
        forwardType = getActivity().getIntent().getStringExtra("forward_type");
        ((ContactDetailsActivity) getActivity()).setTitleAndHomeIconEnabled(name);

        // Must run after the lists above are filled, because it builds one row per list entry.
        setupViews();

        // Element 0 is the activity's own retained object and element 1 is the
        // ContactDetailsInstanceInformation built in onRetainCustomNonConfigurationInstance; the
        // dialog it holds was dismissed there and is shown again here.
        final Object[] instanceList = (Object[]) getActivity().getLastCustomNonConfigurationInstance();
        if (null != instanceList && instanceList.length > 1) {
            ContactDetailsInstanceInformation restoredInformation = (ContactDetailsInstanceInformation)
                    instanceList[1];
            this.alertDialog = restoredInformation.getAlertDialog();
            if (null != this.alertDialog) {
                this.alertDialog.show();
            }
        }

        return view;
    }

    /**
     * Shows the edit and delete items when the contact data was passed in.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Log.d(TAG, "onCreateOptionsMenu() called with: menu = [" + menu + "], inflater = [" + inflater + "]");
        // Visibility is only switched on, never off, and only when the "contactData" extra exists;
        // the items must already be in the menu, or findItem returns null.
        if (getActivity().getIntent().getExtras().containsKey("contactData")) {
            menu.findItem(R.id.Edit_Contact).setVisible(true);
            menu.findItem(R.id.Delete_Contact).setVisible(true);
        }
    }

    /**
     * Returns the "name" extra when present; otherwise null if either part is missing. When Main's
     * country code is Japan's, the last name comes first: "Taro" and "Yamada" give "Yamada Taro"
     * there and "Taro Yamada" elsewhere. trim drops the separator when a part is empty, so "" and
     * "Lee" give "Lee".
     */
    private String getFullContactName() {
        if (this.contactName != null) {
            return this.contactName;
        }

        if (this.contactFirstName == null || this.contactLastName == null) {
            return null;
        }

        String contactName;

        if (Main.getCountryCode().equals(Locale.JAPAN.getCountry())) {
            contactName = this.contactLastName + " " + this.contactFirstName;
        } else {
            contactName = this.contactFirstName + " " + this.contactLastName;
        }

        return contactName.trim();
    }

    /**
     * Looks up the views, then fills the header and rebuilds the number, email and country
     * sections. It also runs after an edit, which is why the row containers are cleared before it
     * is called again.
     */
    private void setupViews() {
        Log.d(TAG, "setupViews() called");
        TextView nameTextView = view.findViewById(R.id.contactdetails_name);
        TextView companyNameTextView = view.findViewById(R.id.contactdetails_company);
        llDetailImage = view.findViewById(R.id.detail_image_container);
        tvDetailInitial = view.findViewById(R.id.detail_image_initial);
        emailContainer = view.findViewById(R.id.email_list_container);
        phoneContainer = view.findViewById(R.id.fax_list_container);
        tvContactCountry = view.findViewById(R.id.contact_country);
        contactCountryContainer = view.findViewById(R.id.contact_country_container);
        contactFaxContainer = view.findViewById(R.id.contact_fax_container);
        contactEmailContainer = view.findViewById(R.id.contact_email_container);
        // A null name hides the name view instead of showing an empty line.
        String name = getFullContactName();
        if (name != null) {
            nameTextView.setVisibility(View.VISIBLE);
            nameTextView.setText(name);
        } else {
            nameTextView.setVisibility(View.GONE);
        }

        if (this.contactCompany != null && contactCompany.length() > 0) {
            companyNameTextView.setVisibility(View.VISIBLE);
            companyNameTextView.setText(this.contactCompany);
        } else {
            companyNameTextView.setVisibility(View.GONE);
        }
        // An address-book contact gets its stored photo, looked up by the pid parsed as a long;
        // when the contact has no photo the generic picture is used. The drawable is built either
        // way but only applied when the bitmap is non-null.
        if (contactPid != null && !contactPid.equalsIgnoreCase("")) {
            android.content.ContentResolver cr = getActivity().getContentResolver();
            Bitmap bitmap = ContactsHelper.getContactPhoto(cr, Long.parseLong(contactPid));
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            if (bitmap == null) {
                llDetailImage.setBackgroundResource(R.drawable.ic_contact_picture);
            } else {
                llDetailImage.setBackgroundDrawable(drawable);
            }
        } else {
            // Account contacts have no photo, so their initial is drawn over a background; with no
            // initial the generic picture is shown and the initial view hidden.
            if (contactInitial != null && !contactInitial.isEmpty()) {
                llDetailImage.setBackgroundResource(R.drawable.ic_contact_picture_bg);
                tvDetailInitial.setVisibility(View.VISIBLE);
                tvDetailInitial.setText(contactInitial);
            } else {
                llDetailImage.setBackgroundResource(R.drawable.ic_contact_picture);
                tvDetailInitial.setVisibility(View.GONE);
            }
        }

        setupPhoneListMap();

        setupEmailListMap();

        setupCountry();
    }

    /**
     * The extra holds a country code that becomes a display name in the device's default language,
     * e.g. "DE" gives "Germany" on an English device; with no country the whole section is hidden.
     */
    private void setupCountry() {
        if (contactCountry != null) {
            Locale obj = new Locale("", contactCountry);
            contactDisplayCountry = obj.getDisplayCountry();
            tvContactCountry.setText(contactDisplayCountry);
            tvContactCountry.setVisibility(View.VISIBLE);
            contactCountryContainer.setVisibility(View.VISIBLE);
        } else {
            tvContactCountry.setVisibility(View.GONE);
            contactCountryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Saves whether this is an efax contact and its list position.
     *
     * @param saved for holding values.
     */
    @Override
    public void onSaveInstanceState(Bundle saved) {
        // Only these two values survive recreation; everything else is read again from the intent
        // extras in onCreateView.
        super.onSaveInstanceState(saved);

        saved.putBoolean("isEfaxContact", isEfaxContact);
        saved.putInt("position", listPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so restored values override what the extras set; an empty or
        // null bundle leaves them untouched.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            isEfaxContact = savedInstanceState.getBoolean("isEfaxContact");
            listPosition = savedInstanceState.getInt("position");
        }
    }

    /**
     * Checks run in a fixed order, and the first match shows a dialog and stops: a free account
     * that cannot send, a used-up or forced-used-up free send gift, an expired or forced-expired
     * gift, then the older used-up flag. The forced flags only count on snapshot builds. Only when
     * none apply is the recipient returned, or account info fetched if no send email address is
     * known.
     */
    private void contactInforSelected(String num, String forwardType) {
        this.num = num;
        if (Main.isEfaxBrand() && Main.isFree && !Main.isSendEnabled && Main.isAccountActivated()) {
            StatusDialogHelper.showSendFaxUpsellDialogNew(Main.currentActivity, true);
        } else if (Main.isEfaxBrand() && (Main.isFreeSendGiftDepletedNew || (Main.isSnapshotBuild() && Main.forceFreeSignupSendGiftDepleted))) {
            StatusDialogHelper.showFreeSendLimitDialogNew(Main.currentActivity, true);
        } else if (Main.isEfaxBrand() && (Main.isSendGiftExpired || (Main.isSnapshotBuild() && Main.forceSendGiftExpired))) {
            StatusDialogHelper.showSendGiftExpiredDialogNew(Main.currentActivity, true);
        } else if (Main.isEfaxBrand() && Main.isFreeSendGiftDepleted) {
            StatusDialogHelper.showFreeSendLimitDialogNew(Main.currentActivity, true);
        } else {
            Log.d(TAG, "contactInforSelected: ");
            if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                // Only fax sends are reformatted; email addresses passed with "ForwardByEmail" are
                // returned as they are.
                if (forwardType == null || forwardType.equals("ForwardByFax")) {
                    if (!Main.isUSLocale()) {
                        // Outside the US locale the number is cleaned first. In Japan a 10-digit
                        // domestic number like "0312345678" loses its leading 0 and gets the
                        // country dialing prefix resource and a space before "312345678".
                        num = StringUtils.cleanNumber(num, false, false);


                        if (Main.isJapanLocale() && num.length() == 10 && "0".equals(num.substring(0, 1))) {
                            num = getString(R.string.country_dialing_prefix) + " " + num.substring(1);
                        }
                    } else {
                        // In the US locale, numbers are only reformatted when the contact has no
                        // country or is in the US. A leading "+" becomes "011 ", so "+44 20 7946"
                        // becomes "011 44 20 7946" and is left there; "2125551234" does not start
                        // with 1 or 011, so it becomes "1 2125551234".
                        if (contactCountry == null || "".equalsIgnoreCase(contactCountry) || ("US".equals(contactCountry) && num.length() != 0)) {
                            if (num.length() > 0 && "+".equals(num.substring(0, 1))) {
                                num = "011 " + num.substring(1);
                            }

                            if (num.length() > 3 && !"1".equals(num.substring(0, 1)) && !"011".equals(num.substring(0, 3))) {
                                num = "1 " + num;
                            }
                        }
                    }
                }

                // The caller receives the formatted number with the forward type, name, company
                // and country, then this activity finishes with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("selected_recipient_number", num);
                intent.putExtra("forward_type", forwardType);
                intent.putExtra("selected_recipient_name", getFullContactName());
                intent.putExtra("selected_recipient_company", this.contactCompany);
                intent.putExtra("selected_recipient_country", this.contactCountry);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // With no send email address on record, the account is fetched first; its callback
                // repeats the formatting above using the num field.
                getAccountInfo();
            }

        }
    }

    /**
     * Needed before setupViews runs again, because the row builders only add rows and would
     * otherwise duplicate them.
     */
    private void clearMailListMap() {
        emailContainer.removeAllViews();
    }

    private void setupEmailListMap() {
        // An empty list hides the whole email section, heading included.
        if (contactEmails.size() > 0) {
            contactEmailContainer.setVisibility(View.VISIBLE);
        } else {
            contactEmailContainer.setVisibility(View.GONE);
        }
        for (int i = 0; i < this.contactEmails.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.contact_detail_row, null);
            TextView nameTextView = view.findViewById(R.id.contactdetailrow_phoneNumType);
            nameTextView.setText(this.contactEmailsTypes.get(i));
            nameTextView = view.findViewById(R.id.contactdetailrow_phoneNum);
            nameTextView.setText(this.contactEmails.get(i));

            // Email rows only become clickable when sending is enabled and the screen was opened
            // to forward by email; otherwise they are display only.
            if (Main.isSendEnabled) {
                if (forwardType != null && forwardType.equals("ForwardByEmail")) {
                    ImageView imageView = view.findViewById(R.id.contactdetails_image);
                    imageView.setImageResource(R.drawable.ic_contact_email);
                    view.setOnClickListener(new contactDetailOnClickListener(this.contactEmails.get(i), "ForwardByEmail"));
                }
            }
            // Each row is inserted at index 0, so rows appear in reverse list order, with the last
            // email on top.
            emailContainer.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void clearPhoneListMap() {
        phoneContainer.removeAllViews();
    }

    private void setupPhoneListMap() {
        if (contactNumbers.size() > 0) {
            // An empty list hides the whole fax section.
            contactFaxContainer.setVisibility(View.VISIBLE);
        } else {
            contactFaxContainer.setVisibility(View.GONE);
        }
        for (int i = 0; i < this.contactNumbers.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.contact_detail_row, null);
            TextView nameTextView = view.findViewById(R.id.contactdetailrow_phoneNumType);
            nameTextView.setText(this.contactNumberTypes.get(i));
            nameTextView = view.findViewById(R.id.contactdetailrow_phoneNum);
            nameTextView.setText(this.contactNumbers.get(i));

            if (Main.isSendEnabled) {
                // Fax rows are clickable for a plain send or a fax forward. The listener's type
                // stays null for a plain send, so the returned forward type is also null.
                if (forwardType == null || forwardType.equals("ForwardByFax")) {
                    ImageView imageView = view.findViewById(R.id.contactdetails_image);
                    imageView.setImageResource(R.drawable.ic_send_blue);
                    view.setOnClickListener(new contactDetailOnClickListener(this.contactNumbers.get(i), forwardType != null ? "ForwardByFax" : null));
                }
            }
            // Inserted at index 0 like the email rows, so the last number is shown first.
            phoneContainer.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Copies the current account-contact fields into the update screen; its result comes back to
     * onActivityResult under request code 140.
     */
    public void handleEditContact() {
        Intent contactUpdateIntent = new Intent(getActivity(), ContactUpdateEfaxActivity.class);

        Bundle contInfo = new Bundle();
        contInfo.putString("firstName", this.contactFirstName);
        contInfo.putString("lastName", this.contactLastName);
        contInfo.putString("fax", this.contactFax);
        contInfo.putString("email", this.contactEmail);
        contInfo.putString("company", this.contactCompany);
        contInfo.putString("country", this.contactCountry);
        contInfo.putString("id", this.contactId);
        contactUpdateIntent.putExtras(contInfo);

        GoogleAnalyticsTrackingHelper.trackScreenView(getActivity(), "Edit Contact");
        startActivityForResult(contactUpdateIntent, 140);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the dialog is not
     * shown while the activity is finishing, though it is still kept in the field.
     */
    public void handleDeleteContact() {
        alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.popup_confirm_delete_efax_contact))
                .setPositiveButton(getString(R.string.dialog_yes), deleteContactListener)
                .setNegativeButton(getString(R.string.dialog_no), deleteContactListener)
                .create();

        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Receives the edited contact from the update activity and refreshes the views.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from,
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the update activity has completed.
        if (requestCode == 140
                && data != null) {
            // Only the request code and a non-null data intent are checked, not the result code;
            // every field is replaced by the returned extras.
            this.contactFirstName = data.getStringExtra("firstName");
            this.contactLastName = data.getStringExtra("lastName");
            this.contactFax = data.getStringExtra("fax");
            this.contactEmail = data.getStringExtra("email");
            this.contactCompany = data.getStringExtra("company");
            this.contactCountry = data.getStringExtra("country");

            // The lists are rebuilt with the single edited email and the fax formatted by
            // StringUtils before the rows are redrawn.
            this.contactEmails.clear();
            this.contactNumbers.clear();

            this.contactEmails.add(this.contactEmail);
            this.contactNumbers.add(StringUtils.formatPhoneNumber(this.contactFax));
            // Both containers are emptied so that setupViews, which only appends rows, does not
            // show the old ones next to the new ones.
            this.clearPhoneListMap();
            this.clearMailListMap();
            ((ContactDetailsActivity) getActivity()).setTitleAndHomeIconEnabled(getFullContactName());
            setupViews();

            // Raised so other screens can notice that the contact changed.
            Main.refreashContact = true;
            ((ContactDetailsActivity) getActivity()).setTitleAndHomeIconEnabled(getFullContactName());

            // Recomputed from the edited names, since the initial from the original extras may no
            // longer match; this replaces the header image that setupViews just set.
            contactInitial = getContactInitial(contactFirstName, contactLastName, contactCompany);

            if (contactInitial != null && !contactInitial.isEmpty()) {
                llDetailImage.setBackgroundResource(R.drawable.ic_contact_picture_bg);
                tvDetailInitial.setVisibility(View.VISIBLE);
                tvDetailInitial.setText(contactInitial);
            } else {
                llDetailImage.setBackgroundResource(R.drawable.ic_contact_picture);
                tvDetailInitial.setVisibility(View.GONE);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Takes the first letter of the first and last names; only when both are empty does it fall
     * back to the company's first letter. "Ann" and "Lee" give "AL", while "", "" and "Acme" give
     * "A". All three arguments must be non-null.
     */
    private String getContactInitial(String contactFirstName, String contactLastName, String contactCompany) {
        String firstName = contactFirstName.isEmpty() ? "" : contactFirstName.substring(0, 1);
        String lastName = contactLastName.isEmpty() ? "" : contactLastName.substring(0, 1);
        String company = contactCompany.isEmpty() ? "" : contactCompany.substring(0, 1);
        String initial;
        String fullName = firstName + lastName;
        initial = fullName.isEmpty() ? company : fullName;

        return initial;
    }

    /**
     * Delete Contact Listener implementation
     */
    private final DialogInterface.OnClickListener deleteContactListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            // Any button clears the dialog field, so onRetainCustomNonConfigurationInstance will
            // not bring back a question that was answered.
            if (whichButton != DialogInterface.BUTTON_POSITIVE) {
                alertDialog = null;
            } else {
                // Ok clicked
                alertDialog = null;

                // The removal call is authenticated with the "cuskey" cookie from the REST
                // client's persistent cookie store, and its subscription is kept so onDestroy can
                // cancel it.
                String cuskey = Main.getRestClient().getPersistentCookieStore().getCookieValue("cuskey");
                removeContactSubscription = removeContact(cuskey, contactId);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        ((ContactDetailsActivity) getActivity()).setTitleAndHomeIconEnabled(this.getFullContactName());
        ((ContactDetailsActivity) getActivity()).getSupportActionBar().setTitle(this.getFullContactName());
    }

    @Override
    public void onDestroy() {
        // Both requests are cancelled so their callbacks cannot touch the activity after this
        // fragment is destroyed.
        cancelRequest(removeContactSubscription);
        cancelRequest(accountInfoSubscription);
        super.onDestroy();
    }

    private void cancelRequest(Subscription subscription) {
        // The progress dialog is closed only for a request that was still running; finished or
        // missing requests are skipped.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            FaxActionBarActivity.closeProgressDialog();
        }
    }

    /**
     * Dismisses the open dialog and returns the activity's retained state together with it,
     * so the dialog can be shown again after a configuration change.
     */
    public Object[] onRetainCustomNonConfigurationInstance() {
        // The dialog is dismissed here and shown again by the next onCreateView, which reads it
        // from element 1 of the returned array; element 0 keeps whatever the activity itself
        // retains.
        if (null != alertDialog) {
            alertDialog.dismiss();
        }

        return new Object[]{super.getActivity().onRetainCustomNonConfigurationInstance(),
                new ContactDetailsInstanceInformation(this.alertDialog)};
    }

    //<editor-fold desc="Contact Delete action">
    private Subscription removeContact(final String cookie, final String id) {
        // The progress dialog opens before the request; onCompleted closes it, while errors go to
        // the shared exception handler.
        FaxActionBarActivity.showProgressDialog(getString(R.string.api_delete_efax_contact));

        // The request runs on the io scheduler, and its callbacks are delivered on the main
        // thread, so they can show toasts and finish the activity.
        return FetchMapi.getMyAccountInterface()
                .removeContact(cookie, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenericMyAccountResponse>() {
                    @Override
                    public void onCompleted() {
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError() called removeContact with: e = [" + e + "]");
                        FaxActionBarActivity.apiRequestExceptionHandle(e);
                    }

                    @Override
                    public void onNext(GenericMyAccountResponse response) {
                        ContactDetailsFragment.this.handleGenericMyAccountResponse(response);
                    }
                });
    }

    private void handleGenericMyAccountResponse(GenericMyAccountResponse genericMyAccountResponse) {
        // A return code of 200 means success: a success toast, result code 1 and the activity
        // finishes. Any other code shows the error toast, and a missing result or code shows the
        // general error.
        GenericMyAccountResponse.ApiResult apiResult = genericMyAccountResponse.getApiResult();
        if (apiResult != null && apiResult.getReturnCode() != null) {
            if (apiResult.getReturnCode() != 200) {
                ToastHelper.toastAlert(R.string.toast_delete_efax_contact_error).show();
            } else {
                Main.successfulApiRequest();
                ToastHelper.toastAlert(R.string.toast_delete_efax_contact_success).show();
                getActivity().setResult(1);
                getActivity().finish();
            }
        } else {
            ToastHelper.toastAlert(R.string.toast_delete_efax_contact_general_error).show();
        }
    }

    /**
     * Each row gets its own listener holding the number or email and type as they were when the
     * row was built.
     */
    private class contactDetailOnClickListener implements View.OnClickListener {

        String num;
        String type;

        contactDetailOnClickListener(String num, String type) {
            this.num = num;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            contactInforSelected(this.num, this.type);
        }
    }

    /**
     * Fetches the account, and on a result of 1 parses it through LoginFragment, then retries the
     * recipient step. A null response or another result code only logs after closing the progress
     * dialog, so the tap is dropped. Parse exceptions are caught, so the retry still runs.
     */
    private void getAccountInfo() {

        Log.d(TAG, "getAccountInfo() called");
        FaxActionBarActivity.showProgressDialog(getString(R.string.loading));
        accountInfoSubscription = Main.getRestClient().getMyAccountService().getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetAccountInfoResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted() called getAccountInfoSubscriber");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError() called with: e = [" + e + "]");
                        Log.e(TAG, "Rx onError(): " + e.getMessage());
                        e.printStackTrace();
                        FaxActionBarActivity.closeProgressDialog();
                    }

                    @Override
                    public void onNext(GetAccountInfoResponse getAccountInfoResponse) {
                        Log.d(TAG, "getAccountInfoSubscriber onNext() called with: getAccountInfoResponse = [" + getAccountInfoResponse + "]");
                        FaxActionBarActivity.closeProgressDialog();

                        if (getAccountInfoResponse == null || getAccountInfoResponse.getResult() != 1) {
                            Log.d(TAG, "onNext: error");

                        } else {
                            try {
                                LoginFragment.rxParseGetAccountInfoResponse(getAccountInfoResponse, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The Handler is created on the main thread, since callbacks are
                            // observed there; the 100 ms delay lets the retry run after the parsed
                            // account values are stored in Main.
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                Log.d(TAG, "getAccountInfoSubscriber run() called");
                                if (Main.sendEmailAddress != null && !TextUtils.isEmpty(Main.sendEmailAddress)) {
                                    if (forwardType == null || forwardType.equals("ForwardByFax")) {
                                        if (!Main.isUSLocale()) {
                                            // Formats the num field that contactInforSelected
                                            // stored, using the same rules as there; see the
                                            // examples in that method.
                                            num = StringUtils.cleanNumber(num, false, false);
                                            if (Main.isJapanLocale() && num.length() == 10 && "0".equals(num.substring(0, 1))) {
                                                num = getString(R.string.country_dialing_prefix) + " " + num.substring(1);
                                            }
                                        } else {
                                            if (contactCountry == null
                                                    || "".equalsIgnoreCase(contactCountry)
                                                    || ("US".equals(contactCountry)
                                                    && num.length() != 0)) {
                                                if (num.length() > 0 && "+".equals(num.substring(0, 1))) {
                                                    num = "011 " + num.substring(1);
                                                }

                                                if (num.length() > 3
                                                        && !"1".equals(num.substring(0, 1))
                                                        && !"011".equals(num.substring(0, 3))) {
                                                    num = "1 " + num;
                                                }
                                            }

                                        }
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("selected_recipient_number", num);
                                    intent.putExtra("forward_type", forwardType);
                                    intent.putExtra("selected_recipient_name", getFullContactName());
                                    intent.putExtra("selected_recipient_company", contactCompany);
                                    intent.putExtra("selected_recipient_country", contactCountry);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                } else {
                                    // The account still has no send email address after the fetch,
                                    // so the user is asked to verify one instead of getting a
                                    // recipient.
                                    ContactDetailsFragment.this.isSendEmailVerified();
                                }
                            }, 100);

                        }
                    }
                });
    }

    /**
     * Shows one of two verification dialogs. Right after signup it names the first pending send
     * email when there is one, and OK clears isFromSignup. Otherwise "Verify Now" opens the email
     * manager with type "S" under request code 122, a code that onActivityResult hands to the
     * superclass.
     */
    private void isSendEmailVerified() {
        Log.d(TAG, "isSendEmailVerified() called");
        Log.d(TAG, "isFromSignup: " + Main.isFromSignup);
        Log.d(TAG, "openHomeScreen: if sendPendingSemails");

        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.alertDialog);
        alert.setTitle("Verify Email Address");
        if (Main.isFromSignup) {

            // Each step is checked in order, so a missing list, an empty list, a null entry or a
            // null email all fall back to the message without an address.
            if (Main.sendPendingSemails != null
                    && Main.sendPendingSemails.size() > 0
                    && Main.sendPendingSemails.get(0) != null
                    && Main.sendPendingSemails.get(0).getEmail() != null
            ) {

                alert.setMessage("An email has been sent to " + Main.sendPendingSemails.get(0).getEmail() + " with instructions for how to enable sending faxes.");
            } else {
                alert.setMessage("An email has been sent to  with instructions for how to enable sending faxes.");
            }

            alert.setPositiveButton("OK", (dialog, id) -> {

                Log.d(TAG, "OK onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();

                Main.isFromSignup = false;
            });
        } else {
            alert.setMessage("Please verify your email address to send a fax.");
            alert.setPositiveButton("Verify Now", (dialog, id) -> {

                Log.d(TAG, "Verify Now onClick() called with: dialog = [" + dialog + "], id = [" + id + "]");
                dialog.dismiss();

                Intent newIntent = new Intent(getActivity(), SettingEmailManagerActivity.class);
                Bundle b = new Bundle();
                b.putString("type", "S");
                newIntent.putExtras(b);
                startActivityForResult(newIntent, 122);

            });
        }
        alert.show();
    }

    /**
     * Carried as element 1 of the retained array so the delete confirmation can be shown again by
     * the recreated fragment.
     */
    private class ContactDetailsInstanceInformation {

        /**
         * The alert dialog.
         */
        AlertDialog alertDialog;


        /**
         * Parameterized Constructor
         */
        ContactDetailsInstanceInformation(AlertDialog sAlertDialog) {
            this.alertDialog = sAlertDialog;
        }

        public AlertDialog getAlertDialog() {
            return this.alertDialog;
        }
    }
    //</editor-fold>

}
