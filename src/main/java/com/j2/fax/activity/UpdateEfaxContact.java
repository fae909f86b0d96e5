/*
 * Lets the user add a new eFax contact or edit an existing one, posts the fields to the server and
 * returns them to the caller. onCreate builds the views through setupViews. When the launching
 * intent carries an "id" extra, onCreate fills the fields from the extras and switches to edit
 * mode by storing that id in contactId. The save menu item runs validateFields and then
 * saveContactUpdates, whose API call comes back through apiRequestPostProcessing. Leaving with
 * unsaved changes raises a confirmation dialog held in alertDialog, which is dismissed and handed
 * across configuration changes so it can be shown again.
 */
package com.j2.fax.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapter.CountryDropdownAdapter;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateEfaxContact extends FaxActivity implements View.OnClickListener{

	private EditText firstName;
	private EditText lastName;
	private EditText company;
	private EditText fax;
	private EditText email;
	private Spinner countrySelector;
	/**
	 * Built in setupViews; its positions are used to preselect a country, and the selected
	 * KeyValuePair's key is what gets read back and sent.
	 */
	private CountryDropdownAdapter countryAdapter;
	
	// If the user changes any of the data fields, and then clicks the back button/home/etc.,
	// we ask the user if they really want to lose their modifications to the efax contact.
	private AlertDialog alertDialog;
	/**
	 * Empty means add mode; onCreate sets it from the "id" extra for edit mode, and
	 * saveContactUpdates and apiRequestPostProcessing both branch on whether it is still empty.
	 */
	private String contactId = "";
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_efax_contact);
        
        setupViews();
        
        // Edit mode needs the "id" key; extras without it leave the fields as setupViews left them
        // and title the screen for adding.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("id")) {
        	firstName.setText(b.getString("firstName"));
        	lastName.setText(b.getString("lastName"));
        	company.setText(b.getString("company"));
        	fax.setText(b.getString("fax"));
        	email.setText(b.getString("email"));
        	contactId = b.getString("id");
        	countrySelector.setSelection(countryAdapter.getPosition(b.getString("country")));
        	setTitleAndHomeIconEnabled(getString(R.string.title_edit_contact));
        }
        else {
        	setTitleAndHomeIconEnabled(getString(R.string.title_add_contact));
        }
        
        // Element 1 is the holder built in onRetainCustomNonConfigurationInstance; a non-null
        // dialog there means the discard prompt was open before the configuration change, so it is
        // shown again.
        Object[] objs = (Object[])getLastCustomNonConfigurationInstance();
        if (objs != null && objs.length > 1) {
        	UpdateEfaxContactInstanceInformation instanceInfo = 
        			(UpdateEfaxContactInstanceInformation) objs[1];
        	if (instanceInfo.getAlertDialog() != null) {
        		userTryingToLeaveScreen();
        	}
        }
    }
	
	public void onBackPressed(){
		// Back is only intercepted when something differs from the starting values; otherwise the
		// activity closes normally.
		if(userModifiedContactData()){
			userTryingToLeaveScreen();
		}
		else{
			super.onBackPressed();
		}
	}
	 
	public void setupViews() {
		firstName = (EditText)this.findViewById(R.id.first_name_input);
		lastName = (EditText)this.findViewById(R.id.last_name_input);
		company = (EditText)this.findViewById(R.id.company_input);
		fax = (EditText)this.findViewById(R.id.fax_input);
		email = (EditText)this.findViewById(R.id.email_input);
		
		email.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
		     //intentionally left blank
		    }

		    public void beforeTextChanged(CharSequence s, int start,
		                                  int count, int after) {
		    //intentionally left blank
		    }

		    public void onTextChanged(CharSequence s, int start,
		                              int before, int count) {
		        // Each change to the email text sets a zero-length composing span at the change
		        // position; the other two callbacks stay empty.
		        email.getText().setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, start, Spanned.SPAN_COMPOSING);
		    }
		});
		
		countrySelector = (Spinner)this.findViewById(R.id.country_dropdown_input);
		countryAdapter = new CountryDropdownAdapter(this, R.layout.efax_contact_spinner_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySelector.setAdapter(countryAdapter);
		// Preselects the app's current country, which userModifiedContactData treats as the
		// unchanged value in add mode; in edit mode onCreate overrides it, and it can do so only
		// because this runs first.
		countrySelector.setSelection(countryAdapter.getPosition(Main.getCountry()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Reuses the save item from the shared menu and makes it visible on this screen.
		MenuItem item = menu.findItem(R.id.Signature_Save);
		item.setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		final int itemId = item.getItemId();
		if (itemId == R.id.Signature_Save){
			if(validateFields()){
				saveContactUpdates();
			}
			else{
				ToastHelper.toastAlert(R.string.toast_update_efax_contact_need_more_info).show();
			}
		}
		// Reports every item as handled, including ones other than save.
		return true;
	}
	
	public boolean validateFields(){
		// Needs at least one of first name, last name or company and at least one of fax or email;
		// for example company and email alone pass, while a first name with no fax or email fails
		// and shows a toast.
		return (hasName() && hasContactInfo());
	}
	
	public boolean hasName(){
		return firstName.getText().length() > 0 ||
			   lastName.getText().length() > 0 ||
			   company.getText().length() > 0;
	}
	
	public boolean hasContactInfo(){
		return fax.getText().length() > 0 ||
			   email.getText().length() > 0;
	}
	
	public void saveContactUpdates(){
		// All six fields are sent on both paths; the country sent is the key of the selected
		// KeyValuePair, not the item itself.
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
    	postParams.add(new BasicNameValuePair("firstName", firstName.getText().toString()));
    	postParams.add(new BasicNameValuePair("lastName", lastName.getText().toString()));
    	postParams.add(new BasicNameValuePair("company", company.getText().toString()));
    	postParams.add(new BasicNameValuePair("country", ((KeyValuePair)countrySelector.getSelectedItem()).getKey()));
    	postParams.add(new BasicNameValuePair("fax", fax.getText().toString()));
    	postParams.add(new BasicNameValuePair("email", email.getText().toString()));

    	// An empty contactId selects the add endpoint, which also needs the customer key read from
    	// the "cuskey" cookie; otherwise the update endpoint receives the existing id.
    	if ("".equals(contactId)) {
    		postParams.add(new BasicNameValuePair("customerKey", Main.getHttpConnection().getCookieValue("cuskey")));
        	startApiCall(Url.getAddEfaxContactUrl(), getString(R.string.api_update_efax_contact), 20, postParams);
    	}
    	else {
    		postParams.add(new BasicNameValuePair("id", contactId));
    		startApiCall(Url.getUpdateEfaxContactUrl(), getString(R.string.api_update_efax_contact), 20, postParams);
    	}
	}
	
	public boolean userModifiedContactData(){
		// In edit mode current values are compared with the launch extras; a key missing from the
		// extras reads as null, and since no field string equals null, that field counts as
		// changed. In add mode the baseline is empty text plus the Main.getCountry() default
		// chosen in setupViews.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			return (!firstName.getText().toString().equals(b.getString("firstName"))) ||
				 (!lastName.getText().toString().equals(b.getString("lastName"))) ||
				 (!company.getText().toString().equals(b.getString("company"))) ||
				 (!fax.getText().toString().equals(b.getString("fax"))) ||
				 (!email.getText().toString().equals(b.getString("email"))) ||
				 (!((KeyValuePair)countrySelector.getSelectedItem()).getKey().equals(b.getString("country")));
		}
		else {
			// If we are adding a contact instead of editing one,
			// the fields should all be initially blank
			return (!"".equals(firstName.getText().toString())) ||
				   (!"".equals(lastName.getText().toString())) ||
				   (!"".equals(company.getText().toString())) ||
				   (!"".equals(fax.getText().toString())) ||
				   (!"".equals(email.getText().toString())) ||
				   (!Main.getCountry().equals(((KeyValuePair)countrySelector.getSelectedItem()).getKey()));
		}
			
	}
	
	// Ask user if they really want to leave screen without saving changes to contact.
	public void userTryingToLeaveScreen() {
		// A new dialog is built on each call, so the one shown after a configuration change is a
		// fresh instance; both buttons share loseEfaxContactUpdatesListener.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_dialog_alert_holo_light)
		    .setMessage(getString(R.string.popup_confirm_lose_efax_contact_updates))
			.setNegativeButton(getString(R.string.no), loseEfaxContactUpdatesListener)
			.setPositiveButton(getString(R.string.yes), loseEfaxContactUpdatesListener);
		
		// Stored in the field so onRetainCustomNonConfigurationInstance can dismiss it and
		// pass it on across a configuration change.
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Both buttons clear alertDialog so a later configuration change does not reopen the prompt;
	 * only the positive button closes the activity, dropping the unsaved edits.
	 */
	android.content.DialogInterface.OnClickListener loseEfaxContactUpdatesListener =  
		new DialogInterface.OnClickListener() {
	        public void onClick (DialogInterface dialog, int which) {
	            switch (which) { 
	            	case DialogInterface.BUTTON_POSITIVE:
	            	{
	            		alertDialog = null;
	            		finish();
	            		break; 
		            }
		            default: // includes DialogInterface.BUTTON_NEGATIVE
		            { 
		            	alertDialog = null;
		                break; 
		            }
	            }
	        }
	 };
	
	 @Override
	 public void apiRequestPostProcessing(ApiCallInfo apiResult) {
		 // There are three outcomes: no result at all, a result whose returnCode is not 200, or
		 // success. optInt yields 0 when the key is absent, so a missing returnCode also counts as
		 // failure.
		 JSONObject apiResults = apiResult.getApiResult();
			
		 if (apiResults == null) {
			 ToastHelper.toastAlert(R.string.toast_update_efax_contact_general_error).show();
		 }
		 else if (apiResults.optInt("returnCode") != 200) {
			 ToastHelper.toastAlert(R.string.toast_update_efax_contact_error).show();
		 }
		 else {
			if ("".equals(contactId)) {
				ToastHelper.toastAlert(R.string.toast_add_efax_contact_success).show();
			}
			else {
				ToastHelper.toastAlert(R.string.toast_update_efax_contact_success).show();
			}
			
			// The caller receives the saved values with result code 1; the contact id is not
			// included.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("firstName", firstName.getText().toString());
	    	returnIntent.putExtra("lastName", lastName.getText().toString());
	    	returnIntent.putExtra("fax", fax.getText().toString());
	    	returnIntent.putExtra("email", email.getText().toString());
	    	returnIntent.putExtra("company", company.getText().toString());
	    	returnIntent.putExtra("country", ((KeyValuePair)countrySelector.getSelectedItem()).getKey());
			setResult(1, returnIntent);
			
			finish();
		}
	 }
	
	/**
	 * Holds the dialog reference across a configuration change; onCreate only checks whether it is
	 * null.
	 */
	class UpdateEfaxContactInstanceInformation {
		
		AlertDialog alertDialog;
		
		public UpdateEfaxContactInstanceInformation (AlertDialog alertDialog) {
			this.alertDialog = alertDialog;
		}
		
		public AlertDialog getAlertDialog() {
			return alertDialog;
		}
	}
	
	/**
	 * Dismisses the open dialog before the activity is torn down. It is handed over so onCreate
	 * can show the dialog again.
	 */
	public Object[] onRetainCustomNonConfigurationInstance() {
		if (alertDialog != null) {
        	// The field keeps the dismissed reference, so the holder still signals that the prompt
        	// was open.
        	alertDialog.dismiss();
        }
		
		// Index 0 keeps the superclass's retained object and index 1 carries this screen's state,
		// matching the objs[1] read in onCreate.
		return new Object[] {
				super.onRetainCustomNonConfigurationInstance(),
				new UpdateEfaxContactInstanceInformation(alertDialog)
			};
	}

}
