/*
 * Holds static listeners that messaging dialogs attach to their keys and buttons. Most click
 * handlers pop the showing dialog from the DialogHelper queue and then act on Main.currentActivity
 * by opening a screen, logging out, dialing support or recording a preference.
 * Main.currentActivity is the shared reference to the foreground activity. Screens opened for a
 * result use request code 122, so the calling activity's onActivityResult sees upgrade, paid
 * signup and billing under one code. Listeners that use Main.currentActivity read it when clicked,
 * so it must point at the activity hosting the dialog at that moment.
 */
package com.j2.fax.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.BillingActivity;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.SignupFreeActivity;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.activity.UpgradeActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.fragment.SignupFreeFragment;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.util.PermissionUtil;

/**
 * Shared listeners used by the messaging dialogs.
 */
public class DialogListeners {
	
	/**
	 * Consumes the first press of Search and Menu so neither acts behind the dialog, and dismisses
	 * the dialog when Back goes down. Back returns false, so the event is not marked as consumed.
	 */
	public static final DialogInterface.OnKeyListener searchPreventedKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			// Only the initial press is consumed; a repeat (repeat count above zero) falls through
			// the later checks and returns false.
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
			{
				return true;
			}

			// Back acts only on ACTION_DOWN, so the matching key up does not dismiss again.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
			{
				dialog.dismiss();
			}
			else if (keyCode == KeyEvent.KEYCODE_MENU&& event.getRepeatCount() == 0)
			{
				return true;
				
			}
			
			return false;
		}
	};
    
	public static final View.OnClickListener helpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogHelper.popFromDialogQueueNew();
		    FaxActionBarActivity.startFaq(Main.currentActivity);			
		}
	};
	
	/**
	 * Pops the dialog, then calls logout on the current activity through FaxActionBarActivity.
	 */
	public static final View.OnClickListener signInListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            DialogHelper.popFromDialogQueueNew();
			FaxActionBarActivity.logout(Main.currentActivity);
		}
	};
	
	public static final View.OnClickListener changeEmailListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogHelper.popFromDialogQueueNew();
			FaxActionBarActivity.startChangeEmail(Main.currentActivity);
		}
	};
	
	public static final View.OnClickListener changeNumberListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogHelper.popFromDialogQueueNew();
			FaxActionBarActivity.startChangeNumber(Main.currentActivity);
		}
	};
    
	public static final View.OnClickListener emailSupportListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogHelper.popFromDialogQueueNew();
			
			// On the free signup screen, the fragment in list_fragment_container is cast to
			// SignupFreeFragment and told the country is invalid before the support email starts.
			// The cast requires that container to hold that fragment type.
			if(Main.currentActivity instanceof SignupFreeActivity){
				SignupFreeFragment tempFragment = (SignupFreeFragment) ((SignupFreeActivity)Main.currentActivity).getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
				tempFragment.invalidCountrySelected();
			}
            FaxActionBarActivity.emailSupport(Main.currentActivity);
		}
	};
	
	/**
	 * Records the send-limit upgrade entry point in analytics, then pops the dialog and opens
	 * UpgradeActivity with request code 122.
	 */
	public static final View.OnClickListener upgradeFunnelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Upgrade Entry Points", "Send Limit Reached Upgrade", null, 0L);
			DialogHelper.popFromDialogQueueNew();
			Intent intent = new Intent(Main.currentActivity, UpgradeActivity.class);
			Main.currentActivity.startActivityForResult(intent, 122);
			
		}
	};
	
	/**
	 * Same flow as upgradeFunnelListener, but it opens paid signup and logs the event under the
	 * Signup category.
	 */
	public static final View.OnClickListener paidFunnelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Signup", "Send Limit Reached Upgrade", null, 0L);
			DialogHelper.popFromDialogQueueNew();
			Intent intent = new Intent(Main.currentActivity, SignupPaidActivity.class);
			Main.currentActivity.startActivityForResult(intent, 122);
			
		}
	};
	
	public static final View.OnClickListener goToSendAFaxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When the composer is already the current activity nothing happens, and the dialog is
			// not popped either.
			if (!(Main.currentActivity instanceof FaxComposerActivity)) {
				DialogHelper.popFromDialogQueueNew();
				FaxActionBarActivity.showFaxComposerScreen(Main.currentActivity);
			}
		}
	};
	
	public static final View.OnClickListener callCSListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // For an upgrade complete or upgrade in progress dialog, the current activity is
            // finished with result code 124. Whoever started it for a result receives that code.
            // The pop, analytics and call below still run against the same Main.currentActivity
            // reference.
            if(DialogHelper.getCurrentDialog() != null && (DialogHelper.getCurrentDialog().getDialogType()
                    == DialogHelper.MESSAGING_DIALOGS.UPGRADE_COMPLETE
                    || DialogHelper.getCurrentDialog().getDialogType()
                    == DialogHelper.MESSAGING_DIALOGS.UPGRADE_IN_PROGRESS)) {
                Main.currentActivity.setResult(124);
                Main.currentActivity.finish();
            }
            DialogHelper.popFromDialogQueueNew();
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Inbox", "Call Customer Service Button", null, 0L);
			// The support number is dialed only when the phone permission check passes.
			if (PermissionUtil.checkPhonePermissionBeforeCall()) {
                PermissionUtil.CallPhoneNumber(Main.getDefaultCsNumber());
			}
		}
	};
	
	public static final View.OnClickListener startBillingListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Builds the billing intent from the private upgradePreferences file (mode 0). Offer
			// code and price are always added, as empty strings when missing. Reserved number,
			// currency and email are added only when non-empty, so their extras are absent rather
			// than blank.
			SharedPreferences upgradePrefs = Main.currentActivity.getSharedPreferences("upgradePreferences", 0);
			Intent billingIntent = new Intent(Main.currentActivity, BillingActivity.class);
			billingIntent.putExtra("EXTRA_OFFER_CODE", upgradePrefs.getString("UPGRADE_OFFER_CODE", ""));
			billingIntent.putExtra("EXTRA_PRICE", upgradePrefs.getString("SIGNUP_PRICE", ""));
			
			String reservedDid = upgradePrefs.getString("UPGRADE_RESERVED_DID", "");
			if(reservedDid != null && !reservedDid.isEmpty()){
                billingIntent.putExtra("EXTRA_RESERVED_DID",
                        reservedDid);
			}
			
			String currency = upgradePrefs.getString("PAID_CURRENCY_CODE", "");
			if(currency != null && !currency.isEmpty()){
                billingIntent.putExtra("EXTRA_CURRENCY_CODE",
                        currency);
			}
			
			String paidEmail = upgradePrefs.getString("PAID_EMAIL", "");
			if(paidEmail != null && !paidEmail.isEmpty()){
				billingIntent.putExtra("EXTRA_EMAIL", paidEmail);
			}
            // The dialog is popped only after the intent is fully built; billing then starts with
            // request code 122.
            DialogHelper.popFromDialogQueueNew();
            Main.currentActivity.startActivityForResult(billingIntent, 122);		
		}
	};
	
	public static final View.OnClickListener marketingEmailOptOut = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // The opt-out is stored before the dialog is popped; the opt-in listener below does
            // the same with true.
            FaxActionBarActivity.allowMarketingEmails(false);
            DialogHelper.popFromDialogQueueNew();
		}
	};
	
	public static final View.OnClickListener marketingEmailOptIn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FaxActionBarActivity.allowMarketingEmails(true);
            DialogHelper.popFromDialogQueueNew();
		}
	};
	
	/**
	 * Closes the showing dialog with no other action.
	 */
	public static final View.OnClickListener dismiss = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogHelper.popFromDialogQueueNew();					
		}
	};
}
