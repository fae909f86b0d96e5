package com.j2.fax.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.ContactsHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the details of a contact and lets the user pick one of its numbers or emails
 * 
 */
public class ContactDetails extends FaxListActivity {
	private TextView nameTv, companyTv;
	private ImageView contactImage;

	private ListView listView;
	private ArrayList<String> contactNumbers = new ArrayList<String>();
	private ArrayList<String> contactNumberTypes = new ArrayList<String>();
	
	private String contactName, contactFirstName, contactLastName, contactCompany, contactCountry, contactId,
	contactPid, contactFax, contactEmail;
	/**
	 * Stays -1 unless an eFax contact supplies "position". It is sent back on Back.
	 */
	private int listPosition = -1;
	private boolean chooseEmails = false;
	private boolean isEfaxContact = false;
	/**
	 * Static, so one dialog is shared across instances. It is carried over a configuration change
	 * through the retained object.
	 */
	private static AlertDialog alertDialog;

	/**
	 * Handles the delete call's response. No "apiResult" object gives the general error. optInt
	 * yields 0 when "returnCode" is absent, so anything but 200 is an error. Only 200 sets result
	 * 1 and closes.
	 */
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult) {
		JSONObject apiResults = apiResult.getApiResult();

		if (apiResults == null) {
			ToastHelper.toastAlert(R.string.toast_delete_efax_contact_general_error).show();
		} else if (apiResults.optInt("returnCode") != 200) {
			ToastHelper.toastAlert(R.string.toast_delete_efax_contact_error).show();
		}
		else {
			Main.successfulApiRequest();
			ToastHelper.toastAlert(R.string.toast_delete_efax_contact_success).show();
			setResult(1);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);
		super.setScreenName(16);

		// get the passed in values so they can be populated
		Bundle b = getIntent().getExtras();
		// Extras carry either a single "name" or separate first and last names. getFullContactName
		// prefers "name".
		if (b.containsKey("name")) {
			contactName = b.getString("name");
		} else {
			contactFirstName = b.getString("firstName");
			contactLastName = b.getString("lastName");
		}
		contactPid = b.getString("pid");
		contactId = b.getString("id");
		contactCompany = b.getString("company");
		contactCountry = b.getString("country");
		
		// Get whether the fax or send contact menu was used
		chooseEmails = b.getBoolean("useEmailCoverPage");

		// Device contacts, which have a pid, load their rows from ContactsHelper. eFax contacts
		// get one row from "contactData": formatted as a phone number, or left as-is when emails
		// are being chosen.
		if (contactPid != null) {
			getContactDetails();
		} else { // efax contacts have no pid
			isEfaxContact = true;
			contactFax = b.getString("fax");
			contactEmail = b.getString("email");
			contactNumbers.add(chooseEmails ? b.getString("contactData") : StringUtils.formatPhoneNumber(b.getString("contactData")));
			contactNumberTypes.add(getString(chooseEmails ? R.string.contact_details_email_type : R.string.contact_details_fax_type));
			// Bundle.getInt gives -1 here when "position" is absent.
			listPosition = b.getInt("position", -1);
		}
		setupViews();
		setupList();
		Object[] objs =
			(Object[])getLastCustomNonConfigurationInstance();
		// Index 1 holds the ContactDetailsInstanceInformation built in
		// onRetainCustomNonConfigurationInstance. Its dialog was dismissed there, and a new one is
		// built here in its place.
		if(objs!=null&&objs.length>1){
			if (((ContactDetailsInstanceInformation)objs[1]).getAlertDialog()!=null){
				handleDeleteContact();
			}
		}
		
		setTitleAndHomeIconEnabled(getFullContactName());
	}
	
	@Override
	public void onBackPressed() {
		// Back always returns result 1 with the current fields, so edits made in UpdateEfaxContact
		// reach the caller.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("firstName", contactFirstName);
		returnIntent.putExtra("lastName", contactLastName);
		returnIntent.putExtra("fax", contactFax);
		returnIntent.putExtra("email", contactEmail);
		returnIntent.putExtra("company", contactCompany);
		returnIntent.putExtra("country", contactCountry);
		returnIntent.putExtra("position", listPosition);
		setResult(1, returnIntent);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Edit and Delete appear only when the launch intent holds "contactData", which happens on
		// the eFax path and after an edit.
		if(getIntent().getExtras().containsKey("contactData")){
			menu.findItem(R.id.Edit_Contact).setVisible(true);
			menu.findItem(R.id.Delete_Contact).setVisible(true);
		}
		
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Re-inflating the layout drops the old views, so their references and contents must be
	    // set up again.
	    setContentView(R.layout.contact_details);
	    setupViews();
	    setupList();
	}
	
	/**
	 * Return the contact's full name.
	 * 
	 * @return the contact's full name
	 */
	private String getFullContactName() {
		// Both name parts must be non-null, or the result is null and setupViews hides the name.
		// For example, "Ann" and "" give "Ann" after trim().
		return (contactName != null) ? contactName
				: (contactFirstName != null && contactLastName != null) ?
						(contactFirstName + " " + contactLastName).trim() : null;
	}

	/**
	 * Initialize the views on this activity so the data can be added to them
	 */
	private void setupViews() {
		nameTv = (TextView) findViewById(R.id.contactdetails_name);
		companyTv = (TextView) findViewById(R.id.contactdetails_company);
		contactImage = (ImageView) findViewById(R.id.contactdetails_image);

		if (getFullContactName() != null) {
			nameTv.setText(getFullContactName());
		} else {
			nameTv.setVisibility(View.GONE);
		}
		if (contactCompany != null && contactCompany.length() > 0) {
			companyTv.setText(contactCompany);
		} else {
			companyTv.setVisibility(View.GONE);
		}

		// A non-empty pid must be numeric for parseLong. An empty or null pid shows the default
		// picture.
		if (contactPid != null && !contactPid.equalsIgnoreCase("")) {
			Bitmap contactPicture = ContactsHelper.getContactPhoto(getContentResolver(), Long.parseLong(contactPid));
			if (contactPicture == null) {
				contactImage.setImageResource(R.drawable.ic_contact_picture);
			} else {
				contactImage.setImageBitmap(contactPicture);
			}
		} else {
			contactImage.setImageResource(R.drawable.ic_contact_picture);
		}

	}

	/**
	 * Load the company and the numbers or emails of the device contact.
	 */
	private void getContactDetails() {
		ContactsHelper helper = new ContactsHelper(this);
		contactCompany = helper.getOrganization(contactPid);
		helper.populateContactInformation(chooseEmails, contactPid, contactNumbers,
				contactNumberTypes);
	}

	/**
	 * Only these two fields are saved. The rest are read from the intent again in onCreate, and
	 * onRestoreInstanceState then overwrites these two.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("isEfaxContact", isEfaxContact);
		savedInstanceState.putInt("position", listPosition);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isEfaxContact = savedInstanceState.getBoolean("isEfaxContact");
		listPosition = savedInstanceState.getInt("position");
	}
	
	/**
	 * Setup the list displayed by this activity when a phone number is clicked then select that
	 * phone number and return to the previous activity.
	 */
	private void setupList() {
		SimpleAdapter adapter = new SimpleAdapter(this, setupMap(), R.layout.contact_detail_row,
				new String[] { "num", "type" }, new int[] { R.id.contactdetailrow_phoneNum,
						R.id.contactdetailrow_phoneNumType });

		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

				// get the number from the array list
				String num = contactNumbers.get(position).trim();
				
				if (num != null && !chooseEmails) {
					if (Main.isUSLocale()){
						// && binds tighter than ||, so the length test covers only the "US" case.
						// With a null or empty country, the checks inside guard length. A US
						// locale with another country leaves the number unchanged.
						if ((contactCountry == null) || "".equalsIgnoreCase(contactCountry) ||
								"US".equals(contactCountry) && num != null && num.length() != 0)
							// For US locale, add a preceding "1" if needed.
							{if (num.length() > 0 && "+".equals(num.substring(0, 1))){
								// For example, "+44 20 1234" becomes "011 44 20 1234".
								num = "011 " + num.substring(1);
							} // Convert "+" to "011" for international numbers.
							// Numbers longer than three characters not already starting with "1"
							// or "011" get "1 ". For example, "(555) 123-4567" becomes "1 (555)
							// 123-4567".
							if (num.length() > 3 && !"1".equals(num.substring(0, 1)) && !"011".equals(num.substring(0, 3))) {
								num = "1 " + num;
							}
						}
					} else {
						// For non-US locales, strip all formatting.
						num = StringUtils.cleanNumber(num, false, false);
						// If this is a Japanese contact, prefix the number with the country dialing prefix (if the
						// number contains 10 digits and begins with zero)
						if (Main.isJapanLocale() && num.length() == 10 && "0".equals(num.substring(0, 1))) {
							// Only a cleaned 10-digit number starting with 0 qualifies. Its
							// leading 0 is replaced by the dialing prefix and a space, so
							// "0312345678" becomes prefix + " 312345678".
							num = getString(R.string.country_dialing_prefix) + " " + num.substring(1);
						}
					}
				}
				// Emails come back trimmed but otherwise unchanged.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("selected_recipient_number", num);
				returnIntent.putExtra("selected_recipient_name", getFullContactName());
				returnIntent.putExtra("selected_recipient_company", contactCompany);
				returnIntent.putExtra("selected_recipient_country", contactCountry);
				setResult(RESULT_OK, returnIntent);
				
				finish();
				
			}
		});
	}

	/**
	 * Get a list that consist of hashmaps that have the number and type of a contact
	 * 
	 * @return the list of hashmaps
	 */
	public List<HashMap<String, String>> setupMap() {
		List<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();

		// contactNumbers and contactNumberTypes are parallel: index i of each describes one row.
		// The loop is bounded by the types list.
		for (int i = 0; i < contactNumberTypes.size(); i++) {
			HashMap<String, String> hMap = new HashMap<String, String>();

			hMap.put("num", contactNumbers.get(i));
			hMap.put("type", contactNumberTypes.get(i));

			mapList.add(hMap);
		}
		return mapList;
	}
	
	/**
	 * Called when the Edit Contact menu item is selected. Displays Edit Contact page.
	 */
	public void handleEditContact() {
        Intent i = new Intent(this, UpdateEfaxContact.class);
        Bundle b = new Bundle();
        b.putString("firstName", contactFirstName);
        b.putString("lastName", contactLastName);
        b.putString("fax", contactFax);
        b.putString("email", contactEmail);
        b.putString("company", contactCompany);
        b.putString("country", contactCountry);
        b.putString("id", contactId);
        i.putExtras(b);
        
        GoogleAnalyticsTrackingHelper.trackScreenView(this, "Edit Contact");
        // Request code 40 is matched in onActivityResult.
        startActivityForResult(i, 40);
    }

	/**
	 * Called when the Delete Contact menu item is selected. Displays alert dialog asking if the
	 * user wants to confirm deleting this e/FAX Contact.
	 */
	public void handleDeleteContact() {
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(this).setMessage(
						getString(R.string.popup_confirm_delete_efax_contact)).setPositiveButton(getString(R.string.dialog_yes), deleteContactListener).setNegativeButton(
								getString(R.string.dialog_no), deleteContactListener).setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
												alertDialog = null;
											}
										});
		alertDialog = alertDialogBuilder.create();
		// A dialog shown on a finishing activity has no valid window to attach to.
		if(!isFinishing()){
			alertDialog.show();
		}
	}

	/**
	 * Listener for the Delete Contact alert dialog.
	 */
	DialogInterface.OnClickListener deleteContactListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Clearing the static reference keeps a handled dialog from being shown again
					// after a configuration change.
					alertDialog = null;
					startApiCall(Url.getDeleteEfaxContactUrl(Main.getHttpConnection()
							.getCookieValue("cuskey"), contactId), getString(R.string.api_delete_efax_contact));
					break;
				default:
					alertDialog = null;
					break;
			}

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 40 && data != null) {
			// getExtras() returns a copy, so the updated bundle is written back at the end. A
			// recreated activity and onCreateOptionsMenu then read the edited values.
			Bundle b = getIntent().getExtras();
			contactFirstName = data.getStringExtra("firstName");
			b.putString("firstName", contactFirstName);
			contactLastName = data.getStringExtra("lastName");
			b.putString("lastName", contactLastName);
			contactFax = data.getStringExtra("fax");
			b.putString("fax", contactFax);
			contactEmail = data.getStringExtra("email");
			b.putString("email", contactEmail);
			contactCompany = data.getStringExtra("company");
			b.putString("company", contactCompany);
			contactCountry = data.getStringExtra("country");
			b.putString("country", contactCountry);
			b.putString("contactData", chooseEmails ? contactEmail : contactFax);
			getIntent().putExtras(b);
			// An eFax contact has exactly one row, so the list is rebuilt with that single entry.
			contactNumbers.clear();
			contactNumbers.add(chooseEmails ? contactEmail : StringUtils.formatPhoneNumber(contactFax));
			setupViews();
			setupList();
			setTitleAndHomeIconEnabled(getFullContactName());
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object[] onRetainCustomNonConfigurationInstance() {
		// Dismissed before the old window goes away. The dialog object is kept so onCreate knows
		// to show a new one.
		if (alertDialog != null)
			alertDialog.dismiss();
		return new Object[]{super.onRetainCustomNonConfigurationInstance(),
				new ContactDetailsInstanceInformation(alertDialog)};
	}

	/**
	 * Carries the delete dialog across a configuration change.
	 */
	class ContactDetailsInstanceInformation {
		AlertDialog alertDialog;

		public ContactDetailsInstanceInformation(AlertDialog alertDialog) {
			this.alertDialog = alertDialog;
		}

		public AlertDialog getAlertDialog() {
			return alertDialog;
		}
	}
}
