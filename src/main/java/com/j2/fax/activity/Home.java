/*
 * Drives the home screen menu: it sends rows and buttons to other screens, starts background
 * fetches of the folder list and of the first inbox page, and chains first-run popups. Fetches go
 * out through startApiCall and come back in apiRequestPostProcessing. That method tells the two
 * kinds apart by URL, skips answers for a mailbox that is no longer current, fills the caches and
 * passes a status to a Folders or ViewFaxes screen if one is in front. The popups share the static
 * alertDialog, and answering one marks it seen in Login and can open the next. Across a
 * configuration change the dialog references are retained, and onCreate builds the matching popup
 * again.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.Folder;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.RateApp;
import com.j2.fax.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for its own views; any other view falls through to FaxActivity's onClick.
 */
public class Home extends FaxActivity implements View.OnClickListener 
{
	private static final String LOG_TAG = "Home";
	
	private TableRow viewInboxRow;
	private TableRow viewFoldersRow;
	private TableRow sendFaxRow;
	private TableRow contactsRow;
	private Button searchFaxesButton;
	private Button logoutButton;
	
	/**
	 * Static so that a selector opened by showCreateSignatureSelectorPopup from any activity can
	 * be dismissed by removeCreateSignatureDialog and carried into the next Home instance.
	 */
	private static Dialog createSignatureDialog;
	
	/**
	 * Holds whichever of the signature-info, push or settings popups was shown last; the answer
	 * listeners set it to null, so a non-null value on recreation tells onCreate a popup was still
	 * open.
	 */
	private static AlertDialog alertDialog;
	
	/**
	 * Ok button of the signature-info popup; it and the cancel listener below do the same three
	 * steps, so Ok and back both mark the popup seen and lead to the push question.
	 */
	final DialogInterface.OnClickListener signingHowtoClickListener = 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				Login.signatureInfoPopupSeen();
				Home.removeAlertDialog(true);
				showEnablePushPopup();
			}
		};
		
	final DialogInterface.OnCancelListener signingCancelListener = 
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) 
			{
				Login.signatureInfoPopupSeen();
				Home.removeAlertDialog(true);
				showEnablePushPopup();
			}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.homescreen);
		
		super.setScreenName(3);
		
		Intent intent = getIntent();
		
		initFields();
		initListeners();
		
		// Null on a fresh start; after a configuration change it is the array built in
		// onRetainCustomNonConfigurationInstance, with FaxActivity's data at index 0 and
		// HomeInstanceInformation at index 1.
		Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
		
		// The mailbox reset and both background loads happen only on a fresh start, not after a
		// configuration change.
		if (objs == null) {
			CacheController.setCurrentMailbox(Main.getEfaxNumber());
			loadFoldersInBackground();
			
			// The inbox is loaded by the message list itself when opened from a notification
			if (!getIntent().getBooleanExtra("notification_received", false)) {
				loadFirstPageOfInboxInBackground();
			}
		}
		
		if (intent.getBooleanExtra("notification_received", false)) {
			// Removing the extra keeps a later read of this intent from opening the list again.
			intent.removeExtra("notification_received");
			
			final Intent i = new Intent(this, ViewFaxes.class);
			i.putExtra("notification_received", true);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
			startActivityForResult(i, 22);
		}
		else if (intent.getBooleanExtra("go_to_inbox", false) && !intent.getBooleanExtra("settings_start_on_home", true)) {
			intent.putExtra("go_to_inbox", false);
			intent.removeExtra("settings_start_on_home");
			
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
			startActivityForResult(
					new Intent(this, ViewFaxes.class),
					22);
		}
		else if (intent.hasExtra("file_uri_string")) {
			Intent i = new Intent(this, FaxComposer.class);
			i.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
			i.putExtra("file_uri_string", intent.getStringExtra("file_uri_string"));
			
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
			startActivityForResult(i, 22);
		}
		else {
			// Restore dialogs retained across a configuration change
			if (objs != null && objs.length > 1) {
				HomeInstanceInformation instanceInfo = (HomeInstanceInformation) objs[1];
				alertDialog = instanceInfo.getAlertDialog();
				RateApp.rateDialog = instanceInfo.getRateDialog();
				createSignatureDialog = instanceInfo.getCreateSignatureDialog();
				
				// The retained dialogs belong to the destroyed activity, so the same popup is built
				// again for this one. alertDialog is the push question until that is answered, as
				// in the first-run order below, and the settings question after it.
				if (alertDialog != null) {
					if (!Login.isEnablePushPopupSeen() && Main.isStorageEnabled) {
						showEnablePushPopup();
					}
					else {
						showViewSettingsPopup();
					}
				}
				else if (RateApp.rateDialog != null && Main.isEfaxBrand()) {
					// The rate dialog is built again for this activity and shown only if building
					// succeeds.
					if (RateApp.attemptBuildRateDialog(this)) {
						RateApp.rateDialog.show();
					}
				}
				else if (createSignatureDialog != null) {
					showCreateSignatureSelectorPopup(this);
				}
			}
			else if (!Login.isEnablePushPopupSeen() && Main.isStorageEnabled) {
				showEnablePushPopup();
			}
			else if (!Login.isViewSettingsPopupSeen()) {
				showViewSettingsPopup();
			}
			else if (intent.getBooleanExtra("settings_start_on_home", true)) {
				intent.removeExtra("settings_start_on_home");
				if (RateApp.attemptBuildRateDialog(this) && RateApp.rateDialog != null && Main.isEfaxBrand()) {
					RateApp.rateDialog.show();
				}
				else if (Main.showGoToSettingsReminderPopup(this)){
					showViewSettingsPopup();
				}
			}
			else if (!intent.getBooleanExtra("settings_start_on_home", true)) {
				intent.removeExtra("settings_start_on_home");
				startupInInbox();
			}
			else if (Main.showGoToSettingsReminderPopup(this)) {
				showViewSettingsPopup();
			}
		}
	}
	
	
	/**
	 * Must run after setContentView, since every lookup uses the homescreen layout, and before
	 * initListeners, which needs these fields set.
	 */
	public void initFields() {
		viewInboxRow = (TableRow) findViewById(R.id.home_view_faxes_row);
		viewFoldersRow = (TableRow) findViewById(R.id.home_view_folders_row);
		sendFaxRow = (TableRow) findViewById(R.id.home_send_fax_row);
		contactsRow = (TableRow) findViewById(R.id.home_contacts_row);
		searchFaxesButton = (Button) findViewById(R.id.home_searchFaxesButton);
		logoutButton = (Button) findViewById(R.id.home_logout);

		// Layout and logic for new signing features
		if (Main.isStorageEnabled && Main.isSigningAllowed()) {
			TextView textView = (TextView) findViewById(R.id.home_view_faxes_row_text);
			textView.setText(getString(R.string.home_view_sign_faxes));
		}

		// The search button needs both the search flag and storage.
		if (Main.isSearchVisible && Main.isStorageEnabled) {
			searchFaxesButton.setVisibility(View.VISIBLE);
		}
		else {
			searchFaxesButton.setVisibility(View.GONE);
		}
		
		if (!Main.isStorageEnabled) {
			// Without storage there is no folder list, so hide the inbox and folder rows
			viewInboxRow.setVisibility(View.GONE);
			viewFoldersRow.setVisibility(View.GONE);
		}
		else {
			viewInboxRow.setVisibility(View.VISIBLE);
			viewFoldersRow.setVisibility(View.VISIBLE);
		}
	}
	
	public void initListeners() {
		viewFoldersRow.setOnClickListener(this);
		viewInboxRow.setOnClickListener(this);
		sendFaxRow.setOnClickListener(this);
		contactsRow.setOnClickListener(this);
		searchFaxesButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
	}
	
	
	private void loadFoldersInBackground()
	{
		loadFoldersInBackground(false);
	}
	
	/**
	 * Fetches only when the folder cache has timed out: the stale list is cleared and the
	 * in-progress flag set before the call, and apiRequestPostProcessing clears the flag when the
	 * answer arrives. A mailbox switch passes 7 instead of -1 to the URL builder.
	 */
	private void loadFoldersInBackground(boolean justSwitchedMailboxes)
	{
		if (CacheController.getFolderListCache().isTimeoutExpired()) {
			CacheController.clearCachedData(CacheController.FOLDER_LIST_CACHE);
			Main.bgGetFoldersApiInProgress = true;
			startApiCall(Url.getViewFoldersUrl("Folders", (justSwitchedMailboxes ? 7 : -1)), "");
		}
	}
	
	/**
	 * Refetches page 0 of the inbox when its cache entry is no longer valid or when push messages
	 * announced new faxes; e.g. a valid cache with 2 pending notifications still triggers a fetch.
	 */
	private void loadFirstPageOfInboxInBackground()
	{
		if (
				CacheController.getFaxMessageListCache().isCacheValid(getString(R.string.inbox), 0) == false ||
				C2DMessaging.getNumPendingNewFaxMessageNotifications(this) > 0
		) {
			Main.bgGetFirstPageOfInboxApiInProgress = true;
			startApiCall(Url.getViewFaxesInFolderUrl(getString(R.string.inbox), 0, "Message List"), "");
			
			// The pending count is cleared once the fetch starts, so the next call won't refetch
			// for the same notifications.
			C2DMessaging.clearPendingNewMessageNotifications(this);
		}
	}
	
	@Override
	public void onClick(View v) 
	{	
		// Each screen here is started with request code 22, except the contact list, which uses 33
		// so onActivityResult can pick up the chosen recipient.
		if (v == viewInboxRow) {
			final Intent i = new Intent(this, ViewFaxes.class);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
			startActivityForResult(i, 22);
		}
		else if (v == viewFoldersRow) {
			final Intent i = new Intent(this, Folders.class);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Folder List");
			startActivityForResult(i, 22); 
		}
		else if (v == searchFaxesButton) {
			final Intent i = new Intent(this, SearchFaxes.class);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Search Faxes");
			startActivityForResult(i, 22);
		}
		else if (v == sendFaxRow) {
			// Free accounts get the upsell screen instead of the composer.
			if (Main.isFree) {
				startActivityForResult(new Intent(this, UpsellPopup.class), 22);
			}
			else {
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
				Intent i = new Intent(this, FaxComposer.class);
				startActivityForResult(i, 22);
			}
		}
		else if (v == contactsRow)
		{
			if (Main.isFree) {
				final Intent i = new Intent(this, UpsellPopup.class);
				// Tells the upsell screen to show its contacts variant.
				i.putExtra("upsell_efax_contacts_mode", true);
				startActivityForResult(i, 22);
			}
			else {
				Intent i = new Intent(this, ContactListActivity.class);
				// Asks the contact list to leave out device contacts.
				i.putExtra("hide_device_contacts", true);
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Contact List");
				startActivityForResult(i, 33);
			}
		}
		else if (v == logoutButton) {
			// Result 39 is set for the activity that started Home before the session ends and this
			// screen closes.
			setResult(39);
			Main.logout(this);
			finish();
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
        // Result 27 from any child screen is treated as a mailbox switch: the current mailbox is
        // reset, the inbox page and folders are refetched for it, and a toast shows the new
        // number.
        if (resultCode == 27) {
        	CacheController.setCurrentMailbox(Main.getEfaxNumber());
        	
			loadFirstPageOfInboxInBackground();
			// The folder refetch still happens only if the folder cache has timed out.
			loadFoldersInBackground(true);
			
			ToastHelper.toastAlert(
					getResources().getString(R.string.toast_switched_mailboxes).replace(
							"%CURRENT_MAILBOX%", StringUtils.formatPhoneNumber(Main.getEfaxNumber())
					)
			).show();
		}
	    else if (reqCode == 33 && data != null) {
	    	String selectedContactNumber = data.getStringExtra("selected_recipient_number");
	    	
	    	if (selectedContactNumber != null) {
	    		Intent i = new Intent(this, FaxComposer.class);
				i.putExtra("selected_recipient_number", selectedContactNumber);
				i.putExtra("selected_recipient_name", data.getStringExtra("selected_recipient_name"));
				i.putExtra("selected_recipient_company", data.getStringExtra("selected_recipient_company"));
				i.putExtra("selected_recipient_country", data.getStringExtra("selected_recipient_country"));
				
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
	            startActivityForResult(i, 33);
	    	}
		}
		else super.onActivityResult(reqCode, resultCode, data);
	}
	
	/**
	 * Returns true only after the folder array is read and the cache saved; an error response, a
	 * JSON failure or a null array give false. The cached list is cleared before the loop, and it
	 * is saved only on success.
	 */
	public boolean handleGetFoldersResult(JSONObject data) 
	{
		try {
			if (Main.getHttpConnection().isEfaxErrorResponse(data)) {
				return false;
			}

			final JSONArray foldersJsonArr = data.getJSONArray("result");

			CacheController.getFolderListCache().clearFolderList();
			
			if (foldersJsonArr != null) {
				for (int i = 0; i < foldersJsonArr.length(); i++) {
					Main.getHttpConnection().addToFolderArr(foldersJsonArr.getJSONObject(i));
				}
				
				// A trash folder, built here with 0 and an empty string, is appended after the
				// server's folders.
				CacheController.getFolderListCache().addToFolderList(new Folder(getResources().getString(R.string.trash_folder), 0, ""));
			}
			else {
				return false;
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		CacheController.saveCachedData(CacheController.FOLDER_LIST_CACHE);
		return true;
	}

	
	public void startupInInbox()
	{
		final Intent i = new Intent(this, ViewFaxes.class);
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Message List");
		startActivityForResult(i, 22);
	}
	
	/**
	 * Dismisses only a dialog that is showing, ignoring the IllegalArgumentException dismiss can
	 * throw once its window is gone. The reference is cleared only when the dialog was showing and
	 * nullify is true.
	 */
	public static void removeAlertDialog(boolean nullify) 
	{	
		if (alertDialog != null && alertDialog.isShowing()) {
			try{
				alertDialog.dismiss();
			}catch(IllegalArgumentException e){}
			if (nullify) {
				alertDialog = null;
			}
		}
	}
	
	/**
	 * Same rules as removeAlertDialog, for the signature selector.
	 */
	public static void removeCreateSignatureDialog(boolean nullify) 
	{	
		if (createSignatureDialog != null && createSignatureDialog.isShowing()) {
			try{
				createSignatureDialog.dismiss();
			}catch(IllegalArgumentException e){}
			if (nullify) {
				createSignatureDialog = null;
			}
		}
	}
	
	/**
	 * Static so any activity can start signature creation; either path ends with that activity
	 * receiving a result for request code 46.
	 */
	public static void startCreateSignature(final Activity activity)
	{	
		// Only show the camera signature popup for users with cameras
		if (!activity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
			// User doesn't have camera, no need to show popup.
			GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Create Finger Signature");
			activity.startActivityForResult(
					new Intent(activity, FingerSigningActivity.class),
					46);
		}
		else {		
			//User does have camera, pop up selection menu.
			showCreateSignatureSelectorPopup(activity);
		}
	}
	
	/**
	 * Starts the signing popup chain: Ok or back leads to the push question.
	 */
	public void showSignatureInfoPopup() 
	{
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage(getString(R.string.popup_signing_feature_intro))
	          .setIcon(0)
	          .setTitle(getString(R.string.popup_signing_feature_title))
	          .setNeutralButton(R.string.dialog_ok, signingHowtoClickListener)
	          .setOnCancelListener(signingCancelListener);
	          
	   alertDialog = builder.create();
	   alertDialog.show();
	}
	
	/**
	 * Any button but Yes turns push off; either way the question is marked seen and the settings
	 * question follows, so one answer moves the chain on.
	 */
	DialogInterface.OnClickListener enablePushClickListener = 
		new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
	    		switch (which) {
	    			case DialogInterface.BUTTON_POSITIVE:
	    				C2DMessaging.enableC2DM(Main.currentActivity, true);
		    			break;
	    			case DialogInterface.BUTTON_NEGATIVE:
	    			default:
	    				C2DMessaging.enableC2DM(Main.currentActivity, false);
	    				break;
	    		}
	    		
	    		Login.enablePushPopupSeen();
	    		
	    		// Release reference
	    		alertDialog = null;
	    		
	    		showViewSettingsPopup();
		    }
	};
	
	/**
	 * Back on the push question counts as No.
	 */
	final DialogInterface.OnCancelListener enablePushCancelListener = 
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) 
			{
				C2DMessaging.enableC2DM(Main.currentActivity, false);
				Login.enablePushPopupSeen();
	    		
	    		// Release reference
	    		alertDialog = null;
	    		
	    		showViewSettingsPopup();
			}
	};
	
	/**
	 * Reuses the static alertDialog slot, replacing any reference left by the previous popup.
	 */
	public void showEnablePushPopup() 
	{	
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage(getString(R.string.popup_enable_push))
	          .setPositiveButton(getString(R.string.dialog_yes), enablePushClickListener)
	          .setNegativeButton(getString(R.string.dialog_no), enablePushClickListener)
	          .setOnCancelListener(enablePushCancelListener);
	          
	   alertDialog = builder.create();
	   alertDialog.show();
	}
	
	/**
	 * Yes opens Settings with request 22; both buttons mark the settings question seen, which ends
	 * the popup chain.
	 */
	DialogInterface.OnClickListener goToSettingsClickListener = 
		new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
	    		switch (which) {
	    			case DialogInterface.BUTTON_POSITIVE:
	    				GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Settings");
	    				
	    				// The Intent uses Main.currentActivity as its context, but the launch and
	    				// its result go through this Home instance.
	    				startActivityForResult(
	    						new Intent(Main.currentActivity, Settings.class),
	    						22);
		    			break;
	    			case DialogInterface.BUTTON_NEGATIVE:
	    			default:
	    				break;
	    		}
	    		
	    		Login.viewSettingsPopupSeen();
	    		
	    		// Release reference
	    		alertDialog = null;
		    }
	};
	
	/**
	 * Back marks the settings question seen without opening Settings.
	 */
	final DialogInterface.OnCancelListener goToSettingsCancelListener = 
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) 
			{
				Login.viewSettingsPopupSeen();
				
				// Release reference
	    		alertDialog = null;
			}
	};
	
	public void showViewSettingsPopup() 
	{	
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage(getString(R.string.popup_go_to_settings))
	          .setPositiveButton(getString(R.string.dialog_yes), goToSettingsClickListener)
	          .setNegativeButton(getString(R.string.dialog_no), goToSettingsClickListener)
	          .setOnCancelListener(goToSettingsCancelListener);
	          
	   alertDialog = builder.create();
	   alertDialog.show();
	}
	
	/**
	 * The dialog is stored in the static field before its buttons are wired, so each button can
	 * dismiss it through removeCreateSignatureDialog; the two create buttons then launch the
	 * chosen screen on the given activity with request 46.
	 */
	public static void showCreateSignatureSelectorPopup(final Activity activity) 
	{	
		Log.d(LOG_TAG, "showCreateSignaturSelectorPopup()");
	   
		Dialog popupDialog = new Dialog(activity) {
			// Returning false keeps the search key from opening search over the selector.
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		createSignatureDialog = popupDialog;
		
		popupDialog.getContext().setTheme(R.style.eFaxDialog);
		popupDialog.setContentView(R.layout.create_signature_selector_popup);
		
		Button createSignatureWithCameraButton = (Button) popupDialog.findViewById(R.id.create_signature_with_camera_button);
		Button createSignatureWithFingerButton = (Button) popupDialog.findViewById(R.id.create_signature_with_finger_button);
		Button cancelButton = (Button) popupDialog.findViewById(R.id.sign_by_cancel_button);
		
		createSignatureWithCameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent i = new Intent(Main.currentActivity, CreateSignatureWithCameraActivity.class);
				removeCreateSignatureDialog(true);
				GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Create Camera Signature");
				activity.startActivityForResult(i, 46);
			}
		});
		createSignatureWithFingerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent i = new Intent(Main.currentActivity, FingerSigningActivity.class);
				removeCreateSignatureDialog(true);
				GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Create Finger Signature");
				activity.startActivityForResult(i, 46);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeCreateSignatureDialog(true);
			}
		});
		
		popupDialog.show();
	}
	
	/**
	 * Answers are told apart by URL path; anything else goes to FaxActivity.
	 */
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) 
	{
		JSONObject apiResponse = apiCallInfo.getJsonResponse();
		String apiUrl = apiCallInfo.getUrl();
		
		if (apiUrl.contains("proxy/getFolders")) {
			// The in-progress flag is cleared before any check, so an error answer also ends the
			// pending state.
			Main.bgGetFoldersApiInProgress = false;
			
			if (Main.getHttpConnection().isEfaxErrorResponse(apiResponse) == true) {
				return;
			}
			
			Main.successfulApiRequest();
			
			// Answers for a mailbox that is no longer current are neither stored nor passed on;
			// the status is 1 if the folders were stored and -1 if not.
			if (isApiRequestForCurrentMailbox(apiUrl)) {
				int statusCode = (handleGetFoldersResult(apiResponse)) ? 1 : -1;
				
				// Only the screen in front is told, and only if it is a folder list or a message
				// list.
				if (Main.currentActivity != null && Main.currentActivity instanceof Folders) {
					((Folders) Main.currentActivity).handleCompletedApiCall(statusCode);
				}
				else if (Main.currentActivity != null && Main.currentActivity instanceof ViewFaxes) {
					((ViewFaxes) Main.currentActivity).handleFoldersLoadedInBG(statusCode);
				}
			}
		}
		else if (apiUrl.contains("proxy/getMail")) {
			Main.bgGetFirstPageOfInboxApiInProgress = false;
			
			// The download cache is pruned on every mail answer, whichever mailbox it was for.
			DownloadUtils.pruneCache(this);
			
			if (isApiRequestForCurrentMailbox(apiUrl)) {
				int status;
				
				// Status is -1 for no response, 0 for an error response and 1 for success.
				if (apiResponse == null) {
					status = -1;
				}
				else if (!Main.getHttpConnection().isEfaxErrorResponse(apiResponse)) {
					Main.successfulApiRequest();
					
	    			status = 1;
	    			
	    			// The parsed page goes into the static ViewFaxes fields and into the inbox
	    			// page-0 cache entry, which is then saved.
	    			ViewFaxes.messageList = Main.getHttpConnection().extractFaxMessages(apiResponse, false);
	    			ViewFaxes.totalMessageCount = Main.getHttpConnection().getMessageCount(apiResponse);
	    			
	    			CacheController.getFaxMessageListCache().obtainedNewMessageList(getString(R.string.inbox), 0, ViewFaxes.messageList, ViewFaxes.totalMessageCount);
	    			CacheController.saveCachedData(CacheController.FAX_MESSAGE_LIST_CACHE);
				}
				else {
					status = 0;
				}
				
				// The message list is told only when it is in front and showing the inbox.
				if (Main.currentActivity != null && Main.currentActivity instanceof ViewFaxes && ViewFaxes.isCurrentFolderInbox(this)) {
					((ViewFaxes) Main.currentActivity).handleApiResponseCode(status);
				}
			}
		}
		else {
			super.apiRequestPostProcessing(apiCallInfo);
		}
	}
	
	/**
	 * Takes the text between "?did=" and the next "&" and checks that it contains the current eFax
	 * number; e.g. "...?did=15551234567&page=0" yields "15551234567". The URL must hold "?did="
	 * with an "&" somewhere after it.
	 */
	private boolean isApiRequestForCurrentMailbox(String requestUrl)
	{
		int beginningIndex = requestUrl.indexOf("?did=");
		int endingIndex = requestUrl.indexOf("&", beginningIndex);
		
		String requestedMailbox = requestUrl.substring(beginningIndex + "?did=".length(), endingIndex);

		return (requestedMailbox.contains(Main.getEfaxNumber()) == true);
	}
	
    /**
     * Sends a tracking call for a screen name and event type; static, so it needs no Home
     * instance.
     */
    public static void startBGTrackingAPICall(String screenName, int eventType) 
    {
    	startTrackingApiCall(Url.getTsCsUrl(screenName, eventType));
    }
	
	@Override
	public Object[] onRetainCustomNonConfigurationInstance() 
	{
		// Dialogs are dismissed with nullify false so that their references survive to be stored
		// below, and onCreate builds the same popups again.
		removeAlertDialog(false);
		RateApp.removeRateDialog(false);
		removeCreateSignatureDialog(false);
		
		// Index 0 keeps FaxActivity's retained data; index 1 carries the three dialog references,
		// any of which may be null.
		return new Object[] { super.onRetainCustomNonConfigurationInstance(), new HomeInstanceInformation(alertDialog, RateApp.rateDialog, createSignatureDialog) };
	}
	
	/**
	 * Holder for the dialog references handed from one Home instance to the next across a
	 * configuration change.
	 */
	class HomeInstanceInformation
	{		
		AlertDialog alertDialog;
		Dialog rateDialog;
		Dialog createSignatureDialog;
		
		public HomeInstanceInformation(AlertDialog alertDialog, Dialog rateDialog, Dialog createSignatureDialog)
		{
			this.alertDialog = alertDialog;
			this.rateDialog = rateDialog;
			this.createSignatureDialog = createSignatureDialog;
		}
		
		public AlertDialog getAlertDialog()
		{
			return alertDialog;
		}
		
		public Dialog getRateDialog()
		{
			return rateDialog;
		}
		
		public Dialog getCreateSignatureDialog()
		{
			return createSignatureDialog;
		}
	}
}
