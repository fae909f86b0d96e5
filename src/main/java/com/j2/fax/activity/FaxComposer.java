package com.j2.fax.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.fragment.AttachmentBuilder;
import com.j2.fax.fragment.FaxBuilder;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.ApiResponseCodeMap;

import org.json.JSONObject;

/**
 * 
 * Main container activity that holds an attachment builder fragment and cover page builder fragment. This implementation
 * is also reused to send faxes by email.
 *
 */
public class FaxComposer extends FaxActivity
{
	private static final String LOG_TAG = FaxComposer.class.getSimpleName();

	/**
	 * Static so that static helpers such as showLowResImageAlertDialog and nullifyAlertDialog can
	 * reach the dialog, and so it is shared by every FaxComposer instance.
	 */
	private static Dialog alertDialog;

	private boolean isEmailCoverPage = false;
	private boolean inForwardMode = false;

	private Dialog leaveScreenDialog;
	private int leaveScreenResultCode;
	private Intent leaveScreenIntent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Static helpers in this class act on whatever activity is stored here.
		Main.currentActivity = this;

		setContentView(R.layout.fax_composer);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		if (b == null)
		{
			isEmailCoverPage = false;
			inForwardMode = false;
		}
		else if (intent.hasExtra("file_uri_string"))
		{
			isEmailCoverPage = false;
			inForwardMode = false;

			if (intent.getStringExtra("file_uri_string") != null)
			{
				// The attachment fragment reads the file from the "selected_file" extra, so the
				// shared URI is copied under that key.
				intent.putExtra("selected_file", intent.getStringExtra("file_uri_string"));
				getAttachmentBuilderFragment().attachmentSelected(intent);
			}
			else
			{
				// If the received text is a web link, ignore it and notify the user that it cannot be attached
				String textReceived = intent.getStringExtra(Intent.EXTRA_TEXT);

				// Only these substrings mark a web link; any other shared text is ignored without
				// a message.
				if (textReceived != null && (textReceived.contains("http:") || textReceived.contains("https:") || textReceived.contains("www.")))
				{
					Log.d(LOG_TAG, "Text received is a Web link: " + textReceived);
					ToastHelper.toastAlert(R.string.toast_cannot_attach_web_link).show();
				}
			}

			// The extra is removed once handled so that later reads of getIntent() do not attach
			// the same file again.
			intent.removeExtra("file_uri_string");
			setIntent(intent);
		}
		else
		{
			// getBoolean gives false when a key is absent, so a bundle without these flags means a
			// plain new fax.
			isEmailCoverPage = b.getBoolean("useEmailCoverPage");
			inForwardMode = b.getBoolean("forward_mode");
		}

		int screenName;

		if (inForwardMode)
		{
			if (isEmailCoverPage)
			{
				screenName = R.string.title_forward_by_email;
			}
			else
			{
				screenName = R.string.title_forward_by_fax;
			}
		}
		else
		{
			screenName = R.string.popup_send_fax;
		}

		setTitleAndHomeIconEnabled(getString(screenName));

		initNavDrawer();

		Object[] objs = (Object[]) getLastCustomNonConfigurationInstance();
		// The retained dialog belongs to the destroyed activity; a new one is built below.
		alertDialog = null;

		// If there is an AsyncTask currently running, then attach the activity to it
		if (!attachBackgroundTask())
		{
			// Retrieve information needed after orientation change for base activity and current activity
			if (objs != null && objs.length > 1)
			{
				// Slot 1 is the FaxComposerInstanceInformation built in
				// onRetainCustomNonConfigurationInstance; the length check skips retained arrays
				// that lack it.
				FaxComposerInstanceInformation instanceInfo = (FaxComposerInstanceInformation) objs[1];

				if (instanceInfo.getAlertDialog() != null)
				{
					if (instanceInfo.isLeaveScreenDialog)
						userTryingToLeaveScreen(instanceInfo.requestedResultCode, instanceInfo.intent);
					else
						showLowResImageAlertDialog(this);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class handling always runs first; this method then returns true whether or not
		// the item matched.
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();

		if (itemId == R.id.Send)
		{
			if (validateInputs())
			{
				SendFaxHelper.sendQueuedFax(this, inForwardMode, isEmailCoverPage);
			}
		}
		else if (itemId == R.id.Send_Fax_Clear)
		{
			getFaxBuilderFragment().clearFields();
			getAttachmentBuilderFragment().clearFields();

			// This clears the same cache entry as the back, discard and send-success paths.
			CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(LOG_TAG, "RequestCode: " + requestCode + " resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.findItem(R.id.Send).setVisible(true);
		menu.findItem(R.id.Send_Fax_Clear).setVisible(true);

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Result 24 is set before the check, so it also stands when the confirmation dialog is
		// accepted, because this path passes -1.
		setResult(24);

		// Check for user data to confirm deletion before closing activity
		if (userEnteredFaxData())
		{
			userTryingToLeaveScreen(-1, null);
		}
		else
		{
			// Safe to delete cache data and close FaxComposer activity
			CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);
			super.onBackPressed();
		}
	}

	/**
	 * User trying to leave activity, ask for confirmation before discarding the fax in progress
	 */
	public void userTryingToLeaveScreen(final int requestedResultCode, final Intent intent)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_holo_light).setTitle(getString(R.string.popup_confirm_entire_fax_in_progress_deletion_title)).setMessage(getString(R.string.popup_confirm_entire_fax_in_progress_deletion))
				.setNegativeButton(getString(R.string.no), new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;
					}
				}).setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog = null;

						// Delete cache data
						CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);

						// Only positive codes replace the result already set; -1 and 0 leave it
						// unchanged.
						if (requestedResultCode > 0)
							setResult(requestedResultCode);

						finish();

						if (intent != null)
						{
							// When the flag is missing it defaults to true, which gives request
							// code 33.
							if (intent.getBooleanExtra("hide_device_contacts", true))
								startActivityForResult(intent, 33);
							else
								startActivityForResult(intent, 22);
						}
					}
				});

		alertDialog = alertDialogBuilder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				alertDialog = null;
			}
		});
		leaveScreenDialog = alertDialog;
		leaveScreenResultCode = requestedResultCode;
		leaveScreenIntent = intent;
		alertDialog.show();
	}

	/**
	 * Returns true if the user entered any data (cover page or attachments) into the fax.
	 */
	public boolean userEnteredFaxData()
	{
		// Any cover page data, any added page or any pending temporary upload counts as data worth
		// confirming before it is discarded.
		return getFaxBuilderFragment().userEnteredCoverPageData() || getAttachmentBuilderFragment().getFaxPageList().size() > 0 || getAttachmentBuilderFragment().getTempFaxPageUploadedList().size() > 0;
	}

	public static void showLowResImageAlertDialog(Context context)
	{
		alertDialog = DialogHelper.getLowResImageAlertDialog(context);

		// The finishing check is made on Main.currentActivity, not on the context passed in.
		if(!Main.currentActivity.isFinishing())
			alertDialog.show();
	}

	public static void notifyAdapterRefresh()
	{
		// instanceof is also false when currentActivity is null.
		if (Main.currentActivity instanceof FaxComposer)
		{
			AttachmentBuilder attachmentFragment = (AttachmentBuilder) ((FaxComposer) Main.currentActivity).getSupportFragmentManager().findFragmentById(R.id.attachment_builder_fragment);

			if (attachmentFragment != null)
				attachmentFragment.notifyAdapterRefresh();
		}
	}

	public static void nullifyAlertDialog()
	{
		alertDialog = null;
	}

	public boolean isEmailCoverPage()
	{
		return isEmailCoverPage;
	}

	public boolean inForwardMode()
	{
		return inForwardMode;
	}

	/**
	 * Returns true if all input data is valid.
	 */
	public boolean validateInputs()
	{
		boolean isReady = false;

		FaxBuilder coverPageFragment = getFaxBuilderFragment();
		AttachmentBuilder attachmentFragment = getAttachmentBuilderFragment();

		SendFaxHelper.InputValidityStates coverPageFragmentValidity = coverPageFragment.isFragmentValid(true);
		SendFaxHelper.InputValidityStates attachmentFragmentValidity = attachmentFragment.isFragmentValid();

		// An invalid recipient entry ends validation with false, and no toast is shown here.
		if (coverPageFragmentValidity != SendFaxHelper.InputValidityStates.INVALID_RECIPIENT_ENTRY)
		{
			// Forward and email modes skip the cover page and attachment checks, since either may
			// legitimately be empty.
			if (inForwardMode || isEmailCoverPage)
			{
				// Cover page data may be incomplete
				// and/or the user has not entered any attachments
				// yet.
				// Continue with attempt to send the fax
				isReady = true;
			}
			else if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.INVALID)
			{
				// User didn't enter anything on the cover page
				// and didn't enter anything on the attachment
				// fragment.
				ToastHelper.toastAlert(R.string.toast_enter_cover_page_data_to_send_fax).show();
			}
			else if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.VALID)
			{
				// User entered data on the cover page and may or
				// may not have entered anything on the attachment
				// fragment.
				isReady = true;
			}
			else if (coverPageFragmentValidity == SendFaxHelper.InputValidityStates.NEEDS_ATTACHMENT && attachmentFragmentValidity == SendFaxHelper.InputValidityStates.VALID)
			{
				// User didn't enter anything on the cover page,
				// but did enter valid attachments on the
				// attachment fragment.
				isReady = true;
			}
			else
			{
				// Invalid data combination, notify user:
				// 1) User didn't enter anything on the cover page
				// 2) User entered invalid attachments
				// Ask for both cover page data and valid
				// attachments if the user wants to send a fax
				ToastHelper.toastAlert(R.string.toast_enter_attachment_data_to_send_fax).show();
			}
		}

		return isReady;
	}
	
	/**
	 * Checks whether the JSONObject response is an error response from the eFax engine
	 * @param json JSONObject response from the eFax engine
	 * @return true if the response is an error response
	 */
	public boolean isForwardErrorResponse(JSONObject json)
	{
		// A missing returnCode reads as 0 through optInt, so an apiResult without one counts as an
		// error, as does a null object.
		return json == null || json.optInt("returnCode") < 1;
	}

	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult)
	{
		// This restores the static reference if it was cleared while the request was running.
		if (Main.currentActivity == null)
			Main.currentActivity = this;

		JSONObject response = apiResult.getJsonResponse();

		if (response == null)
		{
			ToastHelper.toastAlert(R.string.toast_nonetwork).show();
		}
		else if (apiResult.getUrl().contains("mobile/sendFaxImage?"))
		{
			// Successfully retrieved the server's response
			if (!Main.getHttpConnection().isEfaxErrorResponse(response))
			{
				setResult(53);

				SendFaxHelper.deleteTempFaxImageFiles();
				CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);

				finish();

				ToastHelper.toastAlert(R.string.toast_send_fax_success).show();
			}
			else
			{
				// Mark this API call as a successful request
				Main.successfulApiRequest();

				// Handle the error
				ToastHelper.toastAlert(ApiResponseCodeMap.getResponseMessageKey("mobile/sendFaxImage?", response.optInt("result"))).show();
			}
		}
        else if(apiResult.getUrl().contains("proxy/forwardMessages"))
        {
			if(HttpConnection.isForwardByEmailRequestSuccessful(apiResult.getJsonResponse()))
			{
				// Mark this API call as a successful request
				Main.successfulApiRequest();

				CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);

				finish();

				ToastHelper.toastAlert(R.string.toast_forward_message_success).show();
			}
			else
				ToastHelper.toastAlert(getResources().getString(R.string.toast_error)).show();
        }
		else if (apiResult.getUrl().contains("uiapi/myaccount/sendFax?") || apiResult.getUrl().contains("digitizedSignature/sendEmailDoc?"))
		{
			// Successfully retrieved the server's response
			JSONObject forwardApiResult = response.optJSONObject("apiResult");

			if (!isForwardErrorResponse(forwardApiResult))
			{
				// Mark this API call as a successful request
				Main.successfulApiRequest();

				// -1 is Activity.RESULT_OK.
				setResult(-1);

				CacheController.clearCachedData(CacheController.OUTGOING_FAX_CACHE);

				finish();
			}

			// Stays 0 when the response has no apiResult object.
			int errorKey = 0;

			if (forwardApiResult != null)
				errorKey = forwardApiResult.optInt("returnCode");

			ToastHelper.toastAlert(ApiResponseCodeMap.getResponseMessageKey("uiapi/myaccount/sendFax?", errorKey)).show();
		}
		else
		{
			super.apiRequestPostProcessing(apiResult);
		}
	}

	@Override
	public Object[] onRetainCustomNonConfigurationInstance()
	{
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}

		// The open dialog is dismissed before the configuration change and then passed on in slot
		// 1, so the recreated activity can build it again. Slot 0 keeps whatever the base activity
		// retains.
		FaxComposerInstanceInformation instanceInfo = new FaxComposerInstanceInformation(alertDialog);
		instanceInfo.isLeaveScreenDialog = alertDialog != null && alertDialog == leaveScreenDialog;
		instanceInfo.requestedResultCode = leaveScreenResultCode;
		instanceInfo.intent = leaveScreenIntent;

		return new Object[] { super.onRetainCustomNonConfigurationInstance(), instanceInfo };
	}

	public AttachmentBuilder getAttachmentBuilderFragment()
	{
		return (AttachmentBuilder) getSupportFragmentManager().findFragmentById(R.id.attachment_builder_fragment);
	}

	public FaxBuilder getFaxBuilderFragment()
	{
		return (FaxBuilder) getSupportFragmentManager().findFragmentById(R.id.fax_builder_fragment);
	}

	class FaxComposerInstanceInformation
	{
		Dialog alertDialog;
		boolean isLeaveScreenDialog;
		int requestedResultCode;
		Intent intent;

		public FaxComposerInstanceInformation(Dialog dialog)
		{
			this.alertDialog = dialog;
		}

		public Dialog getAlertDialog()
		{
			return this.alertDialog;
		}
	}
}
