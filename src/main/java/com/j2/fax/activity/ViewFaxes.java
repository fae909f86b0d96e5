/*
 * Shows the fax messages of one folder as a list that loads a page at a time, and keeps the list,
 * adapter, folder and paging in static fields so a later instance of the screen picks them up. A
 * page comes either from the fax-list cache, keyed by folder name and page index
 * currentStart/pageSize, or from a getMail API call. That call's reply returns through
 * apiRequestPostProcessing into handleGetMailResponse, which appends the messages, stores them in
 * the cache and updates the footer. Scrolling to the end moves currentStart on by one page. Move,
 * delete, tag and forward act on one row or on every row checked in edit mode. On a configuration
 * change, onRetainCustomNonConfigurationInstance packs paging, edit mode and dialog state into a
 * holder that onCreate unpacks.
 */
package com.j2.fax.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapters.FaxMsgListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.dialog.ForwardBySelectorPopup;
import com.j2.fax.dialog.TagPopup;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.AssetHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.struct.Folder;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.RateApp;
import com.j2.fax.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls helpers that are not defined in this class, such as startApiCall, showProgressDialog,
 * isBackgroundTaskRunning and enableContextualActionMode. Most list state is static, so it
 * outlives any one instance and is shared with the next.
 */
public class ViewFaxes extends FaxListActivity {

	private static String LOG_TAG = "ViewFaxes";

	/**
	 * The adapter is built over this same list object, so clearing or appending here changes what
	 * the list view shows once notifyDataSetChanged is called.
	 */
	public static ArrayList<FaxMessage> messageList = new ArrayList<FaxMessage>(); 
	private static FaxMsgListAdapter messageListAdapter;
	private static ListView listView;
	private TextView noMessages;
	private TextView footerPageNum;
	private RelativeLayout paginationButtonsRow;
	private static AlertDialog alertDialog;

	/**
	 * Page index is currentStart/pageSize. For example, currentStart 40 reads cache page 2 and
	 * sends start=40 with limit=20 to the API.
	 */
	private final int pageSize = 20;
	/**
	 * Folder total as reported by the last API reply or by the cache. It is reset to 0 before
	 * every load, so the footer stays empty until a page arrives.
	 */
	public static int totalMessageCount;
	/**
	 * Offset of the most recently requested page. clearUI and forceGetMessages put it back to 0.
	 */
	public static int currentStart = 0;
	/**
	 * Offset before the last scroll-triggered page request. handleApiResponseCode restores it on a
	 * network or server error, so the failed page can be requested again.
	 */
	private int previousStart = 0;

	private static String currentFolderPath;
	private static String currentFolderName;
	/**
	 * onCreate sets it to the localized inbox name when it is empty. getFolderData compares it
	 * with currentFolderName to detect a switch of folder.
	 */
	private static String lastViewedFolderName = "";

	/**
	 * Makes isCacheValid false and lets checkGetMessages ignore an inbox load already running in
	 * the background. It is cleared as soon as a network request starts.
	 */
	private static boolean forceReload = false;
	/**
	 * Blocks a second getMail request while one is in flight. It is cleared by
	 * apiRequestPostProcessing, handleApiResponseCode and onDestroy.
	 */
	private static boolean gettingMessages = false;
	
	private static boolean editMode = false;
	/**
	 * Tells onResume to keep the current page instead of reloading. onResume sets or clears it
	 * from getFolderData before reading it.
	 */
	private static boolean skipNextGetMessages = false;
	/**
	 * Set when the move popup is requested while folders are still loading.
	 * handleFoldersLoadedInBG consumes it and shows the popup or a toast.
	 */
	private static boolean tryingToShowFoldersPopup = false;
	private static boolean signingEnabled = false;
	/**
	 * -1 means an action applies to all checked rows, and a value of 0 or more means a single row
	 * at that position. It goes back to -1 after every API result and when the move popup is
	 * cancelled.
	 */
	private static int selectedMessageIndex = -1;
	/**
	 * Holds the row index across the permanent-delete confirmation dialog, so its Yes button can
	 * repeat the same request.
	 */
	private int savedSingleEditMessageIndex = -1;

	private boolean retrieved = false;
	/**
	 * Progress text for the next network load of messages. An empty value means the default
	 * getting-faxes text is used. A successful reply resets it.
	 */
	private String persistedLastLoadingMessage = "";
	/**
	 * First visible row, recorded before a download or a page load.
	 */
	private int positionTopListItem = 0;

	/**
	 * Holds state handed from the old instance to the new one across a configuration change.
	 * onRetainCustomNonConfigurationInstance builds it as element 1 of the retained array, and
	 * onCreate reads it back.
	 */
	class ViewFaxesInstanceInformation {
		public ViewFaxesInstanceInformation(Bundle extras, FaxMsgListAdapter currentAdapter, boolean editMode,
				boolean retrieved, int startIndex, int prevStartIndex, int count, boolean attemptingToShowFolders,
				AlertDialog alertDialog, boolean signEnable) {
			this.intentExtras = extras;
			this.adapter = currentAdapter;
			this.inEditMode = editMode;
			this.retrievedFaxes = retrieved;
			this.start = startIndex;
			this.prevStart = prevStartIndex;
			this.messageCount = count;
			this.tryingToShowFolders = attemptingToShowFolders;
			this.alertDialog = alertDialog;
			this.signingEnabled = signEnable;
		}

		int messageIndex;
		Bundle intentExtras;
		FaxMsgListAdapter adapter;
		boolean inEditMode;
		boolean retrievedFaxes;
		int start;
		int prevStart;
		int messageCount;
		boolean tryingToShowFolders;
		AlertDialog alertDialog;
		boolean signingEnabled;

		public Bundle getExtras() {
			return intentExtras;
		}

		public FaxMsgListAdapter getAdapter() {
			return adapter;
		}

		public boolean isEditMode() {
			return inEditMode;
		}

		public boolean isRetrieved() {
			return retrieved;
		}

		public int getStart() {
			return start;
		}

		public int getPrevStart() {
			return prevStart;
		}

		public int getMessageCount() {
			return messageCount;
		}

		public boolean isTryingToShowFolders() {
			return tryingToShowFolders;
		}

		public AlertDialog getAlertDialog() {
			return alertDialog;
		}
		
		public boolean isSigningEnabled() {
			return signingEnabled;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_faxes);
		super.setScreenName(5);

		// Set first because the static helpers here, such as isCurrentFolderSentFolder and
		// resetMessageList, and the lookup of the inbox string just below, resolve resources
		// through Main.currentActivity.
		Main.currentActivity = this;

		initViews();
		if(lastViewedFolderName.equals("")) {
			lastViewedFolderName = Main.currentActivity.getString(R.string.inbox);
		}

		// The message and folder caches are scoped to the current fax number, so they are pointed
		// at it before anything is read.
		CacheController.setCurrentMailbox(Main.getEfaxNumber());

		initNavDrawer();

		// Reads the folder from the intent extras before initListView builds the adapter, because
		// the adapter needs currentFolderName to decide on the sent-folder layout.
		setupViews();

		initListView();

		if(!Main.isProvisioning && !Login.hasUserLoggedIn())
			Login.setHasLoggedIn();
		
		// Non-null only when the screen is recreated after a configuration change. Element 0 is
		// the superclass's retained object and element 1 is the ViewFaxesInstanceInformation
		// holder.
		Object[] objs = (Object[])getLastCustomNonConfigurationInstance();

		if(objs == null) {
			// On a fresh start, folders and the first inbox page load in the background. The inbox
			// preload is skipped when the screen opens from a notification, because the later
			// getMessages call sends the notification event instead.
			loadFoldersInBackground();
			if (!getIntent().getBooleanExtra("notification_received", false))
				loadFirstPageOfInboxInBackground();
		}

		Intent intent = getIntent();
		if(intent.hasExtra("file_uri_string")) {

			Log.d(LOG_TAG, "File shared with eFax, isSendEnabled = " + Main.isSendEnabled);

			// files shared when user cannot send are not directed to the send screen; show the upsell popup instead
			if(Main.isSendEnabled) {

				// Passes the shared file on to the composer. The extra is removed from this intent
				// so that this instance does not handle the same file again. The return skips
				// loading the list.
				Intent faxComposerIntent = new Intent(this, FaxComposer.class);
				faxComposerIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
				faxComposerIntent.putExtra("file_uri_string", intent.getStringExtra("file_uri_string"));
				intent.removeExtra("file_uri_string");
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Send Fax");
				startActivityForResult(faxComposerIntent, 22);

				return;
			} else {
				// Removing the extra here as well keeps the upsell from appearing again for the
				// same shared file.
				intent.removeExtra("file_uri_string");
				startActivity(new Intent(this, UpsellPopup.class));
			}
		}


		if(objs != null && objs.length > 1) {

			ViewFaxesInstanceInformation instanceInfo = (ViewFaxesInstanceInformation) objs[1];
			// Restores the old extras into this intent so that initFolderData and later reloads
			// see the same folder and start.
			if(instanceInfo.getExtras() != null && instanceInfo.getExtras().size() > 0) {
				getIntent().putExtras(instanceInfo.getExtras());
			}

			// The saved start overrides the start read from the extras, so the restored list keeps
			// its scroll page.
			this.setupViews(instanceInfo.getStart());
			messageListAdapter = instanceInfo.getAdapter();
			setEditMode(instanceInfo.isEditMode(), true);

			totalMessageCount = instanceInfo.getMessageCount();
			retrieved = instanceInfo.isRetrieved();
			alertDialog = instanceInfo.getAlertDialog();
			signingEnabled = instanceInfo.isSigningEnabled();

			// Keeps onResume from reloading the page that was just restored.
			skipNextGetMessages = true;

			// The retained dialog belongs to the destroyed activity, so the same popup is built
			// again for this one: the move popup lists folders, the push question lists nothing.
			if(alertDialog != null) {
				if(alertDialog.getListView() != null)
					showMoveFoldersPopup();
				else
					showEnablePushPopup();
			}

			// If the superclass reattaches a running background task, that task's result drives
			// the screen, so nothing else is loaded here.
			if (objs[0] != null && attachBackgroundTask()) {
				return;
			}
			// Folders are still loading and the move popup was pending, so the progress dialog is
			// shown again. handleFoldersLoadedInBG closes it when the folders arrive.
			if(Main.bgGetFoldersApiInProgress && tryingToShowFoldersPopup) {
				showProgressDialog(getString(R.string.api_getting_folders));
			}
			// With no task running, the restored list stands as it is and the message fetch below
			// is skipped.
			if(!isBackgroundTaskRunning()) {
				skipNextGetMessages = true;
				return;
			}
		} else {
			// On first creation the signing flag comes from the intent. It is later handed to
			// downloadFax when a row is tapped.
			signingEnabled = getIntent().getBooleanExtra("is_signing_enabled",false);
		}

		// Load messages if none were retrieved yet or new fax notifications are pending for the inbox
		if(!retrieved || (getString(R.string.inbox).equalsIgnoreCase(currentFolderPath) && C2DMessaging.getNumPendingNewFaxMessageNotifications(this)>0)) {
			// A reload always starts from the first page.
			currentStart = 0;
			getMessages();
		}


		// When the adapter's checked-row counter is positive but no row is actually checked,
		// clearEditMode unchecks every row and resets the counter.
		if(messageListAdapter.getNumCheckedRows() > 0 && "".equals(getCheckedMessageIds())) {
			clearEditMode();
		}

		// Re-enters edit mode with persistData true, so existing checks are kept and the
		// contextual action bar returns with the right count.
		if(messageListAdapter != null && messageListAdapter.getNumCheckedRows() > 0) {
			setEditMode(true, true);
		}

		// Show Rate dialog if valid
		if(RateApp.attemptBuildRateDialog(this)) {
			if(RateApp.rateDialog != null) {
				// The rate dialog is only shown for the eFax brand, even when it was built.
				if(Main.isEfaxBrand()) RateApp.rateDialog.show();
			}
		}

	}

	/**
	 * Both buttons use this listener and do nothing beyond the dialog's own dismissal. The cancel
	 * listener below runs only when the dialog is cancelled.
	 */
	DialogInterface.OnClickListener enablePushClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	final DialogInterface.OnCancelListener enablePushCancelListener = new DialogInterface.OnCancelListener() {
		// Turns push off, records that the popup was seen, and drops the static reference so
		// onDestroy and the retain step do not touch this dialog again.
		@Override
		public void onCancel(DialogInterface dialog) {
			C2DMessaging.enableC2DM(Main.currentActivity, false);
			Login.enablePushPopupSeen();
			alertDialog = null;
		}
	};

	public void showEnablePushPopup()
	{
		// Built without a list, which lets onCreate tell it apart from the move-folders popup when
		// it rebuilds a retained dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.popup_enable_push))
		.setPositiveButton(getString(R.string.dialog_yes), enablePushClickListener)
		.setNegativeButton(getString(R.string.dialog_no), enablePushClickListener)
		.setOnCancelListener(enablePushCancelListener);

		// The dialog is kept in a static field so it can be retained and built again after a
		// rotation.
		alertDialog = builder.create();
		// A finishing activity cannot host the dialog's window, so the dialog is only shown while
		// this activity is still running.
		if(!isFinishing())
			alertDialog.show();
	}

	/**
	 * Only the single-row selection goes into the bundle. The rest of the state travels in static
	 * fields or in the retained holder.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putInt("selectedMessageIndex", selectedMessageIndex);

		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		selectedMessageIndex = savedInstanceState.getInt("selectedMessageIndex");

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * The menu is filled by the superclass call; here the Reload item is only made visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem reloadBtn = menu.findItem(R.id.Reload);
		reloadBtn.setVisible(true);

		return true;
	}

	/**
	 * Back first leaves edit mode. Otherwise the result is 24 outside the inbox and 23 in it,
	 * before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		if(editMode) {
			setEditMode(false);
		}
		else {
			if(!currentFolderName.equals(getString(R.string.inbox))){
				setResult(24);
			}else{
				setResult(23);	
			}

			super.onBackPressed();
		}
	}

	/**
	 * Registers tap, long-press and scroll handlers on the list returned by getListView.
	 */
	private void setListClickListener(ListView listView) {

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

				// Marks the message as viewed and writes it back at the same position so the
				// adapter redraws the row as read.
				FaxMessage fax = messageList.get(position);
				fax.justViewedFax();
				messageList.set(position, fax);


				// No download is started while Main.isSDCardMounted reports true; a toast explains
				// why instead.
				if(Main.isSDCardMounted()) {
					ToastHelper.toastAlert(getString(R.string.toast_cannot_write_fax_sd_card_mounted)).show();
				} else {
					// Remembers the top row before leaving for the fax viewer.
					positionTopListItem = ((ListView) lv).getFirstVisiblePosition();

					downloadFax(fax, 5, signingEnabled);
				}
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
				Log.d(LOG_TAG, "onItemLongClick Position: " + position);
				// A long press checks the row and enters edit mode. Returning true consumes the
				// event, so the tap handler does not also open the fax.
				setCheckInUIEditMode(position);

				return true;
			}
		});

		// onScroll only records the list geometry. The page check runs when the scroll state
		// changes.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private int currentScrollState;
			private int currentTotalItemCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;

				this.isScrollCompleted();

			}

			/**
			 * checks if the scroll is complete and its state is idle
			 * and if the scroll is near the end
			 */
			private void isScrollCompleted() {
				Log.d(LOG_TAG, "isScrollCompleted() totalMessageCount: " + totalMessageCount);


				// Loads the next page when the last visible row reaches the end, the list is not
				// empty, scrolling has stopped, and another page fits within the total. For
				// example, currentStart 20 with a total of 45 gives 40 ≤ 45, so the page at start
				// 40 is requested; at 40, 60 > 45 stops.
				if ((this.currentFirstVisibleItem+this.currentVisibleItemCount) >= this.currentTotalItemCount
						&& this.currentVisibleItemCount > 0
						&& this.currentScrollState == SCROLL_STATE_IDLE
						&& ((currentStart+pageSize) <= totalMessageCount) ) {

					Log.d(LOG_TAG, "isScrollCompleted() getting messages");
					previousStart = currentStart;
					currentStart += pageSize;
					positionTopListItem = currentFirstVisibleItem;
					// Passing false keeps the rows already shown, so the next page is appended
					// below them.
					getMessages(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.currentTotalItemCount = totalItemCount;

			}

		});


	}

	private void initViews() { 

		noMessages = (TextView)findViewById(R.id.messageview_no_messages);

		footerPageNum = (TextView)findViewById(R.id.messageview_footerpagenum);
		paginationButtonsRow = (RelativeLayout)findViewById(R.id.messageview_footer_pagebutton);
	}

	/**
	 * A value below 0 keeps the start read from the extras by initFolderData. The empty-folder
	 * label shows only after a load finished with no messages and no task running.
	 */
	private void setupViews(int overrideCurrentStart) {

		initFolderData();

		if(overrideCurrentStart >= 0)
			currentStart  = overrideCurrentStart;

		listView = (ListView)this.findViewById(android.R.id.list);

		if(messageList.isEmpty() && retrieved && !isBackgroundTaskRunning()) {
			noMessages.setVisibility(View.VISIBLE);
		} else {
			noMessages.setVisibility(View.GONE);
		}


		if(!messageList.isEmpty()) {
			showPageNumTextView();
		}



	}

	private void setupViews() {
		this.setupViews(-1);
	}

	/**
	 * When no adapter exists, setupAdapter creates and binds one. Nulling listView then makes the
	 * check below look up android.R.id.list again in this activity's layout and bind it.
	 */
	private void initListView() {
		if(messageListAdapter == null) {
			setupAdapter();
			listView = null;
		}

		if(listView == null || listView.getAdapter() == null) {
			setupListView();
		}
	}

	/**
	 * Rebuilds the adapter or the binding whenever the view, the adapter or the view's adapter is
	 * missing, so callers always get a bound list.
	 */
	private ListView getListView() {
		if(listView == null || messageListAdapter == null || listView.getAdapter()==null) {
			initListView();
		}
		return listView;
	}

	/**
	 * Returns false for the sent and signed-docs folders. It compares exact localized names.
	 */
	public boolean isMoveValidForFolder() {
		return (!getString(R.string.sent_folder).equals(currentFolderName) && !getString(R.string.signed_docs_folder).equals(currentFolderName));
	}

	/**
	 * Clearing gettingMessages lets the next instance start a request. On a configuration change,
	 * the retain step has already dismissed and nulled the dialog, so this cancel applies when the
	 * screen is really going away.
	 */
	@Override
	public void onDestroy() {
		gettingMessages = false;

		if(alertDialog != null) {
			alertDialog.cancel();
			alertDialog = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(noMessages == null) {
			setupViews();
		}

		// getFolderData re-reads currentStart from the extras, so the current offset is saved
		// first and restored when no reload is wanted.
		int onResumeCurrentStart = currentStart;
		// A switch of folder allows a reload; staying in the same folder keeps the current page.
		if(getFolderData()) {
			skipNextGetMessages = false;
		} else {
			skipNextGetMessages = true;
		}

		setTitleAndHomeIconEnabled(Folders.getLocalizedFolderName(currentFolderName));


		if(messageList.size() > 0) {
			if(messageList.isEmpty() && !isBackgroundTaskRunning()) {
				hidePageNumTextView();

				noMessages.setVisibility(View.VISIBLE);
			} else {
				noMessages.setVisibility(View.GONE);
			}

			// The skip flag is consumed once. Otherwise getMessages(true) clears the list, which
			// resets currentStart to 0, and reloads from the first page.
			if(this.skipNextGetMessages) {
				this.currentStart = onResumeCurrentStart;
				skipNextGetMessages = false;
			} else {
				this.getMessages(true);
			}
			messageListAdapter.notifyDataSetChanged();

		} else {
			// With an empty list, the no-messages label appears if a load already finished.
			// Otherwise the first page is fetched, unless a background task or the rate dialog is
			// showing.
			if(retrieved && !isBackgroundTaskRunning()) {
				hidePageNumTextView();
				noMessages.setVisibility(View.VISIBLE);
			} else if (messageList.size() == 0 && !isBackgroundTaskRunning() && !RateApp.isRateDialogShowing()) {
				currentStart = 0;
				hidePageNumTextView();
				getMessages();
			}
		}
	}

	/**
	 * Acts only if the move popup was asked for while folders were loading. A status of 1 shows
	 * the popup; any other status shows a no-network toast.
	 */
	public void handleFoldersLoadedInBG(int statusCode) {
		// popup folder list if it was requested
		if(tryingToShowFoldersPopup) {
			tryingToShowFoldersPopup = false;

			closeProgressDialog();

			if(statusCode==1)
				this.showMoveFoldersPopup();
			else
				ToastHelper.toastAlert(R.string.toast_nonetwork).show();
		}
	}

	public void showMoveFoldersPopup() {
		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Move Faxes");
		// While the folder load is still running, the popup is deferred: the flag and the progress
		// dialog wait for handleFoldersLoadedInBG.
		if(Main.bgGetFoldersApiInProgress) {
			tryingToShowFoldersPopup = true;
			showProgressDialog(getString(R.string.api_getting_folders));
		} else {
			final CharSequence[] folders = getFolderCharSequenceArrForMove();
			// With no movable folders cached, a folder fetch starts and no popup is shown now.
			if(folders == null || folders.length == 0) {
				startApiCall(Url.getViewFoldersUrl("Folders"),
						getString(R.string.api_getting_folders));				
			}else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_move_to_folder))
				.setItems(folders, new DialogInterface.OnClickListener() {
					// Moves either the single selected row or all checked rows into the chosen
					// folder, passing the folder's display string as the destination.
					public void onClick(DialogInterface dialog, int item) {
						alertDialog.cancel();
						alertDialog = null;
						if(selectedMessageIndex >= 0) {
							moveFax(selectedMessageIndex, folders[item].toString(), false);							
						} else {
							moveFaxes(folders[item].toString(), false);
						}
					}
				});
				// Cancelling the popup also drops any single-row selection.
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						selectedMessageIndex = -1;
						alertDialog = null;
					}
				});
				alertDialog = alertDialogBuilder.create();
				if(!isFinishing())
					alertDialog.show();
			} 
		}
	}

	/**
	 * The IDs go in the MessageIds extra. The popup's result comes back under request code 30 in
	 * onActivityResult.
	 */
	public void showTagFaxesPopup(String messageIdsToTag) {
		Bundle b = new Bundle();
		b.putString("MessageIds", messageIdsToTag);

		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Tag Faxes");
		Intent tagPopupIntent = new Intent(this, TagPopup.class);
		tagPopupIntent.putExtras(b);
		startActivityForResult(tagPopupIntent, 30);
	}

	public void showTagFaxesPopup() {
		String messageIds = getCheckedMessageIds();
		// With no row checked, only a toast is shown.
		if(messageIds.length() == 0) {
			ToastHelper.toastAlert(R.string.toast_edit_faxes_none_selected).show();
		} else {
			showTagFaxesPopup(messageIds);
		}

	}

	/**
	 * Accounts that can send choose fax or email in a selector, whose results 137 and 136 are
	 * handled under request code 35. Other accounts go straight to the composer with an email
	 * cover page, and any stamp_metadata extra is copied along.
	 */
	public void showForwardFaxesPopup(String messageIdsToForward) {
		GoogleAnalyticsTrackingHelper.sendEvent(this, "Folders", "Forward Fax", null, 0L);

		// users who cannot send go straight to forwarding by email
		if(Main.isSendEnabled) {
			Intent forwardByPopupIntent = new Intent(this, ForwardBySelectorPopup.class);
			forwardByPopupIntent.putExtra("MessageIds", messageIdsToForward);
			startActivityForResult(forwardByPopupIntent, 35);
		} else {
			Intent faxCoverPageIntent = new Intent(this, FaxComposer.class);
			faxCoverPageIntent.putExtra("MessageIds", messageIdsToForward);
			if(getIntent().hasExtra("stamp_metadata"))
				faxCoverPageIntent.putExtra("stamp_metadata", getIntent().getStringExtra("stamp_metadata"));
			faxCoverPageIntent.putExtra("useEmailCoverPage", true);
			faxCoverPageIntent.putExtra("forward_mode", true);
			GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Email");
			this.startActivityForResult(faxCoverPageIntent, 36);
		}
	}

	public void showForwardFaxesPopup() {
		String messageIds = getCheckedMessageIds();
		if(messageIds.length() == 0) {
			ToastHelper.toastAlert(R.string.toast_edit_faxes_none_selected).show();
		} else {
			showForwardFaxesPopup(messageIds);
		}
	}

	public String getCheckedMessageIds() {
		return this.getCheckedMessageIds(",");
	}

	/**
	 * Walks the adapter rows in order, appends the ID and the delimiter for each checked message,
	 * then drops the last character. For example, checked IDs 11 and 14 give "11,14," and then
	 * "11,14". The result is empty when nothing is checked.
	 */
	public String getCheckedMessageIds(String delimiter) {
		FaxMessage message;
		StringBuffer messageIds = new StringBuffer();
		int ct = messageListAdapter.getCount();
		for(int i = 0; i < ct; i++) {
			message = (FaxMessage)messageListAdapter.getItem(i);
			if(message.getIsCheckedInUI()) {
				messageIds.append(message.getId());
				messageIds.append(delimiter);
			}
		}
		if(messageIds.length() > 0)
			messageIds.deleteCharAt(messageIds.length()-1);
		return messageIds.toString();
	}

	private void showPageNumTextView() {
		setupPageNumTextView();
	}

	public void hidePageNumTextView() {
		if(footerPageNum != null) {
			footerPageNum.setText("");
		}
	}

	/**
	 * With a non-zero total, firstMessageIndex is always 1, so the text reads 1 through the number
	 * of loaded rows. For example, 40 loaded of 45 shows "1 - 40" followed by the string
	 * R.string.of and "45". A zero total leaves the text as it was.
	 */
	private void setupPageNumTextView() {
		if(totalMessageCount != 0) {

			int firstMessageIndex = ((totalMessageCount==0) ? 0 : 1);
			int lastMessageIndex = (messageList.size() - ((firstMessageIndex==1) ? 0 : firstMessageIndex));


			footerPageNum.setText(firstMessageIndex
					+ " - " 
					+ lastMessageIndex
					+ " " 
					+ this.getResources().getString(R.string.of) 
					+ " "
					+ totalMessageCount);
		}
	}

	/* move fax methods */
	public void deleteFaxes() {
		// A delete is a move to the trash folder name. The delete flag decides whether moveFaxes
		// asks for confirmation and which endpoint startMoveApiCall uses.
		moveFaxes(getString(R.string.trash_folder), true);
	}

	private void deleteFax(int messageIndex) {
		moveFax(messageIndex, getString(R.string.trash_folder), true);
	}

	private void moveFax(int messageIndex, String destFolder, boolean isDeleteRequest) {
		moveFaxes(messageIndex, destFolder, isDeleteRequest, false);
	}

	private void moveFaxes(String destFolder, boolean isDeleteRequest) {
		moveFaxes(-1, destFolder, isDeleteRequest, false);
	}

	/**
	 * A messageIndex of -1 means all checked rows. suppressConfirmationPopup is true only when the
	 * confirmation's Yes button calls back in.
	 */
	private void moveFaxes(int messageIndex, String destFolder, boolean isDeleteRequest, boolean suppressConfirmationPopup) {
		String loadingMessage;

		if(destFolder.equals(getString(R.string.trash_folder))) {
			// Confirmation is needed for any move to trash from the sent folder, and for a delete
			// made while viewing trash, since both go to the delete endpoint rather than a move.
			if( !suppressConfirmationPopup && ( isCurrentFolderSentFolder() || 
					(getString(R.string.api_trash_folder).equalsIgnoreCase(currentFolderName) && isDeleteRequest) 
					) ) {
				// Saves the row for permanentFaxDeletionListener. The dialog text is singular or
				// plural depending on whether one row is targeted.
				savedSingleEditMessageIndex = messageIndex;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(getString(messageIndex >= 0 
						? R.string.popup_confirm_delete 
								: R.string.popup_confirm_delete_multi))
								.setPositiveButton(getString(R.string.dialog_yes), permanentFaxDeletionListener)
								.setNegativeButton(getString(R.string.dialog_no), permanentFaxDeletionListener);
				alertDialog = alertDialogBuilder.create();
				if(!isFinishing())
					alertDialog.show();
				return;
			}
			loadingMessage = getString(R.string.api_delete_messages);
		} else {
			loadingMessage = getString(R.string.api_move_messages);
		}
		// A non-confirmed path clears the saved row before the request starts.
		savedSingleEditMessageIndex = -1;
		startMoveApiCall(messageIndex, destFolder, isDeleteRequest, loadingMessage);
	}



	/**
	 * Yes repeats the call with confirmation suppressed, so the dialog does not reopen. Any other
	 * button only drops the dialog reference.
	 */
	DialogInterface.OnClickListener permanentFaxDeletionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				alertDialog = null;
				moveFaxes(savedSingleEditMessageIndex, getString(R.string.trash_folder), true, true);
				break;

			default:
				alertDialog = null;
				break;
			}
		}
	};

	public void startMoveApiCall(int messageIndex, String destFolder, 
			boolean isDeleteRequest, String loadingMessage) {
		if(isDeleteRequest) {
			GoogleAnalyticsTrackingHelper.sendEvent(this, "Folders", "Delete Fax", null, 0L);
		} else {
			GoogleAnalyticsTrackingHelper.sendEvent(this, "Folders", "Move Fax", null, 0L);
		}

		// Converts the display name of the destination into the name the API expects.
		String toFolder = Folders.getApiFolderName(destFolder);

		// In trash and in the sent folder, the request goes to the delete endpoint. It takes the
		// IDs and the recipient of the selected row, or the recipient of the first listed message
		// when checked rows are used.
		if(isDeleteRequest && getString(R.string.api_trash_folder).equalsIgnoreCase(currentFolderName)) {
			startApiCall(Url.getDeleteFaxesUrl(messageIndex >= 0 ? messageList.get(messageIndex).getId() : getCheckedMessageIds(), messageIndex >= 0 ? messageList.get(messageIndex).getTo() : messageList.get(0).getTo()), loadingMessage);
		} else if(isCurrentFolderSentFolder()) {
			String url = Url.getDeleteFaxesUrl(messageIndex >= 0 ? messageList.get(messageIndex).getId() : getCheckedMessageIds(), messageIndex >= 0 ? messageList.get(messageIndex).getTo() : messageList.get(0).getTo());
			startApiCall(url, loadingMessage);
		} else {
			String messageIds = messageIndex >= 0 ? messageList.get(messageIndex).getId() : getCheckedMessageIds();
			// The sample fax is marked deleted through Main.isFakeFaxDeleted, and the list reloads
			// from a cleared cache without any network call.
			if((Main.isFreeSignupFromApp || Main.isFreeSendSignupFromApp) && messageIds.contains(String.valueOf(-23))) {//the sample fax is removed locally
				Main.isFakeFaxDeleted = true;
				clearEditMode();
				setEditMode(false);
				CacheController.getFaxMessageListCache().clearCache();
				getMessages();
				return;
			}
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("?did=", Main.getEfaxNumber()));
			postParams.add(new BasicNameValuePair("messageId", messageIds));
			postParams.add(new BasicNameValuePair("newFolder", toFolder));

			String url = Url.getMoveFaxesUrl(toFolder, isDeleteRequest);
			// A plain move is sent as POST parameters: number, message IDs and new folder.
			startApiCall(url, loadingMessage, 5, postParams);
		}

	}

	/**
	 * Compares with the localized sent name, ignoring case, through Main.currentActivity, so it
	 * needs that field to be set. The overload that takes an Activity also accepts the API sent
	 * name.
	 */
	public static boolean isCurrentFolderSentFolder() {
		return Main.currentActivity.getResources().getString(R.string.sent_folder).equalsIgnoreCase(currentFolderName);
	}

	public void forceGetMessages() {
		forceGetMessages("");
	}

	/**
	 * Resets paging and scroll, leaves edit mode without touching the action bar, drops the
	 * folder's cache so isCacheValid fails, and reloads. The loading message is kept until a
	 * successful reply clears it.
	 */
	public void forceGetMessages(String loadingMessage) {
		persistedLastLoadingMessage = loadingMessage;
		forceReload = true;
		currentStart = 0;
		positionTopListItem = 0;
		this.disableEditModeAndContextualActionBar();
		CacheController.getFaxMessageListCache().clearFolder(currentFolderName);
		getMessages();
	}

	public void getMessages() {
		this.getMessages(true);
	}

	/**
	 * Refuses in three cases. The account uses old storage, which shows a toast with the support
	 * number filled in. The background inbox load is still running and no reload was forced; a
	 * progress dialog then waits for that load's reply. A getMail request is already in flight.
	 */
	public boolean checkGetMessages() {
		if(!Main.isNewStorage) {
			String alertMessage = getString(R.string.toast_account_using_old_storage);
			alertMessage = alertMessage.replace("%CS_NUMBER%", Main.getDefaultCsNumber());
			ToastHelper.toastAlert(alertMessage).show();
			return false;
		} else if(!forceReload && Main.bgGetFirstPageOfInboxApiInProgress && isCurrentFolderInbox(this)) {
			Log.d(LOG_TAG, "getMessages() API still in progress");
			clearUI();
			persistedLastLoadingMessage = "";
			showProgressDialog(getString(R.string.api_getting_faxes));
			return false;
		} else if(gettingMessages) {
			return false;
		}
		return true;
	}

	public void getMessages(boolean clearCurrentList) {

		// While provisioning, or when the sent folder may not be viewed, a canned reply from
		// initFaxList fills the list instead of the API.
		if(Main.isProvisioning ||
				(currentFolderName.equalsIgnoreCase(getString(R.string.sent_folder)) &&
						!Main.allowViewSentFolder)) {
			totalMessageCount = 0;
			clearUI();
			initFaxList();//init sent folder view message
			return;
		}
		if(!checkGetMessages()) {
			return;
		}

		// clearUI also resets currentStart to 0, so getMessages(true) always starts again from the
		// first page.
		if(clearCurrentList || forceReload || messageList == null || messageListAdapter == null || listView == null || getListView().getAdapter()==null) {
			clearUI();
		}

		totalMessageCount = 0;

		setupPageNumTextView();

		Log.d(LOG_TAG, "getMessages() currentStart: " + currentStart + " messageList Size: " + messageList.size());
		Log.d(LOG_TAG, "getMessages() messageListAdapter Count: " + messageListAdapter.getCount());
		Log.d(LOG_TAG, "getMessages() listView Count: " + getListView().getCount());
		Log.d(LOG_TAG, "getMessages() listView childCount: " + getListView().getChildCount());
		Log.d(LOG_TAG, "getMessages() listView Adapter Count: " + getListView().getAdapter().getCount());

		// The cache is used only when no new-fax notifications are pending and the page at
		// currentStart/pageSize is still valid.
		if(C2DMessaging.getNumPendingNewFaxMessageNotifications(this) == 0 && isCacheValid()) {
			Log.d(LOG_TAG, "getMessages() Cached OR timeout has not expired.");

			int currentPage = currentStart/pageSize;
			ArrayList<FaxMessage> cachedPage = CacheController.getFaxMessageListCache().getPage(currentFolderName, currentPage);
			Log.d(LOG_TAG, "getMessages() Current Page: " + currentPage + " CachedPage Size: " + cachedPage.size());
			// Page 0 replaces the list and later pages are appended. For example, currentStart 20
			// reads page 1 and adds it below the first 20 rows.
			if(currentPage == 0) {
				messageList.clear();
			}
			messageList.addAll(cachedPage);
			totalMessageCount = CacheController.getFaxMessageListCache().getTotalMessageCount(currentFolderName);
			showPageNumTextView();
			messageListAdapter.notifyDataSetChanged();


		} else {
			Log.d(LOG_TAG, "getMessages() Not cached OR timeout expired.");

			// Marks a request in flight and consumes any forced reload before the network call.
			gettingMessages = true;
			forceReload = false;

			String loadingMessage;
			if(persistedLastLoadingMessage.equals(""))
				loadingMessage = getString(R.string.api_getting_faxes);
			else
				loadingMessage = persistedLastLoadingMessage;

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("folder", Folders.getApiFolderName(currentFolderPath)));
			postParams.add(new BasicNameValuePair("start", Integer.toString(this.currentStart)));
			postParams.add(new BasicNameValuePair("did", Main.getEfaxNumber()));
			postParams.add(new BasicNameValuePair("sort", "Date"));
			postParams.add(new BasicNameValuePair("limit", Integer.toString(pageSize)));

			// The event sent with the URL is 5 when answering a notification, 66 for an ordinary
			// first inbox page, and -1 otherwise.
			int event = -1;
			if(isHandlingNotification()) {
				event = 5;
			}

			// Removing the extra means later loads are not treated as coming from a notification.
			if(getIntent().hasExtra("notification_received"))
				getIntent().removeExtra("notification_received");

			if(event == -1 && currentStart == 0 && getString(R.string.inbox).equalsIgnoreCase(currentFolderPath)) {
				event = 66;
			} else if (isHandlingNotification()) {
				// leave dialog up
			}


			// Reloading the inbox clears the pending new-fax notifications.
			if(getString(R.string.inbox).equalsIgnoreCase(currentFolderPath)) {
				C2DMessaging.clearPendingNewMessageNotifications(this);
			}

			String url = Url.getViewFaxesInFolderUrl(Folders.getApiFolderName(currentFolderPath), "Message List", event);

			startApiCall(url, loadingMessage, 5, postParams);

		}



	}

	/**
	 * True only in the inbox, when the screen was opened from a notification or new-fax
	 * notifications are pending.
	 */
	public boolean isHandlingNotification() {
		return getString(R.string.inbox).equalsIgnoreCase(currentFolderPath) && (getIntent().getBooleanExtra("notification_received", false)
				|| C2DMessaging.getNumPendingNewFaxMessageNotifications(this) > 0);
	}

	public void handleGetMailResponse(JSONObject apiResponse, String folderName) {

		// set to false here in case message list call is being overriden by user

		if(!Main.isProvisioning && getString(R.string.api_inbox).equalsIgnoreCase(folderName))//only looking for inbox when using bg check
			Main.bgGetFirstPageOfInboxApiInProgress = false;


		DownloadUtils.pruneCache(this);

		// A null reply is reported as no network (-1); an error reply is reported as a server
		// error (0).
		if(apiResponse == null) {

			handleApiResponseCode(-1);

		} else {

			// if it's an proper error response
			if(Main.getHttpConnection().isEfaxErrorResponse(apiResponse) == true) {

				handleApiResponseCode(0);

			} else { /*call did not fail, handle response*/

				// Checked rows are saved by position so their checks can be restored after the
				// append.
				SparseBooleanArray checkedMessagesList = null;
				if(editMode) {
					checkedMessagesList = getCheckedIndices();
				}

				Main.successfulApiRequest();
				positionTopListItem = getListView().getFirstVisiblePosition();
				Log.d(LOG_TAG, "positionTopListItem: " + positionTopListItem);

				ArrayList<FaxMessage> extractFaxMessageList = Main.getHttpConnection().extractFaxMessages(apiResponse, getString(R.string.api_sent_folder).equalsIgnoreCase(folderName));
				// New messages are appended, and the same page is stored in the cache under index
				// currentStart/pageSize with the reported total.
				messageList.addAll(extractFaxMessageList);

				totalMessageCount = Main.getHttpConnection().getMessageCount(apiResponse);
				CacheController.getFaxMessageListCache().obtainedNewMessageList(currentFolderName, currentStart/pageSize, extractFaxMessageList, totalMessageCount);
				CacheController.saveCachedData(CacheController.FAX_MESSAGE_LIST_CACHE);

				if(currentFolderName.equals(getString(R.string.inbox))) {
					DownloadUtils.preCacheFirstFaxPages(this, getString(R.string.inbox));
				}


				// Success handling, which marks the folder as retrieved and shows the footer, runs
				// only when the folder in the reply's URL equals the URL-encoded API name of the
				// current folder.
				if(folderName != null && folderName.equalsIgnoreCase(Url.urlEncode(Folders.getApiFolderName(getCurrentFolderName())))) {
					handleApiResponseCode(1);
				}

				if(editMode) {
					setCheckedIndices(checkedMessagesList);
				}

				persistedLastLoadingMessage = "";

				if(this.messageListAdapter != null)
					messageListAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Sorts each finished call by URL: getMail, move or delete, forward, or anything else, which
	 * goes to the superclass.
	 */
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiResult) {

		gettingMessages = false;
		selectedMessageIndex = -1;

		JSONObject apiResponse = apiResult.getJsonResponse();

		if(apiResult.getUrl().contains("proxy/getMail")) {

			Log.d(LOG_TAG, "onPostProcessing() GET_MAIL_BASE");

			// Takes the folder from the URL text between "&folder=" or "postFolder=" and the next
			// "&". For example, "...&folder=Inbox&x=1" gives "Inbox".
			String folderName = apiResult.getUrl();
			if(folderName.contains("&folder=")) {
				folderName = folderName.substring(folderName.indexOf("&folder=")+"&folder=".length());
				folderName = folderName.substring(0,folderName.indexOf("&"));
			} else if(folderName.contains("postFolder=")) {
				folderName = folderName.substring(folderName.indexOf("postFolder=")+"postFolder=".length());
				folderName = folderName.substring(0,folderName.indexOf("&"));
			}

			handleGetMailResponse(apiResponse, folderName);
			closeProgressDialog();
		} else if (apiResult.getUrl().contains("proxy/moveMessage")
				|| apiResult.getUrl().contains("proxy/deleteMessage")) {

			Log.d(LOG_TAG, "onPostProcessing() MOVE_FAXES_BASE || DELETE_FAXES_BASE");

			if(apiResponse == null) {

				ToastHelper.toastAlert(R.string.toast_nonetwork).show();

			} else {

				if(Main.getHttpConnection().callSucceeded(apiResponse))
				{
					// The source folder's cache is dropped. For a move, the destination's cache is
					// dropped too, with the API inbox name mapped to the localized inbox name used
					// as the cache key.
					CacheController.getFaxMessageListCache().clearFolder(currentFolderName);

					String destFolderName;
					if(apiResult.getUrl().contains("proxy/moveMessage")) {
						destFolderName = apiResult.getUrl(); 
						if(destFolderName.contains("postFolder=")) {
							destFolderName = destFolderName.substring(destFolderName.indexOf("postFolder=")+"postFolder=".length());
							destFolderName  = destFolderName.substring(0, destFolderName.indexOf("&"));
						}
						if(getResources().getString(R.string.api_inbox).equalsIgnoreCase(destFolderName))
							destFolderName = getResources().getString(R.string.inbox);
						try {
							// The destination is URL-encoded in the URL, so it is decoded before
							// use as a key. The fallback uses the platform's default decoding.
							CacheController.getFaxMessageListCache().clearFolder(URLDecoder.decode(destFolderName, "UTF-8"));
						} catch(UnsupportedEncodingException e) {
							CacheController.getFaxMessageListCache().clearFolder(URLDecoder.decode(destFolderName));
						}
					}

					// step back a page when the last message on it was removed
					if(currentStart > 0 && (currentStart+1) == totalMessageCount) {
						currentStart -= pageSize;
					}

					// Leaves edit mode, empties the list and reloads, showing the progress text
					// that came with the move call.
					setEditMode(false);
					messageList.clear();
					forceGetMessages(apiResult.getLoadingMessage());
					getListView().setSelectionFromTop(positionTopListItem, 0);

				}
				else 
				{
					handleApiResponseCode(0);
				}
			}

		} else if(apiResult.getUrl().contains("proxy/forwardMessages")) {
			// A successful forward by email clears the checked rows.
			if(HttpConnection.isForwardByEmailRequestSuccessful(apiResult.getJsonResponse()))
				clearEditMode();
		} else {

			super.apiRequestPostProcessing(apiResult);
		}
	}

	public String parseDestFolderFromQueryString(String url) {
		String destFolder;
		// Returns the text between "newFolder=" and the next "&". For example,
		// "a=1&newFolder=Work&b=2" gives "Work". An empty value means the trash folder.
		destFolder = url.substring(url.indexOf("newFolder="));
		destFolder = destFolder.substring(("newFolder=").length(), destFolder.indexOf("&"));	

		if("".equals(destFolder))
			destFolder = getResources().getString(R.string.trash_folder);

		return destFolder;
	}

	public static boolean isInSentFolder() {
		// Exact, case-sensitive comparison with the localized sent name.
		return Main.currentActivity.getString(R.string.sent_folder).equals(currentFolderName);
	}

	/**
	 * Both failure codes roll the offset back to previousStart. Success marks the folder as
	 * retrieved. In every case the empty-folder label follows whether the list is empty.
	 */
	public void handleApiResponseCode(int statusCode) {
		gettingMessages = false;

		closeProgressDialog();

		switch(statusCode) {
		case -1:
			ToastHelper.toastAlert(R.string.toast_nonetwork).show();
			currentStart = previousStart;
			break;

		case 0:
			ToastHelper.toastAlert(R.string.toast_servererror).show();
			currentStart = previousStart;
			break;

		case 1:
			Log.d(LOG_TAG, "handleApiResponseCode(): " + "SUCCESS");
			showPageNumTextView();
			retrieved = true;
			break;
		}


		if(messageList.isEmpty()) {
			noMessages.setVisibility(View.VISIBLE);
		} else {
			noMessages.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets paging and scroll, empties the shared list, clears the footer, and rebinds the
	 * adapter through setupAdapter.
	 */
	public void clearUI() {
		currentStart = 0;
		positionTopListItem = 0;
		if(messageList != null && messageListAdapter != null) {
			messageList.clear();
			messageListAdapter.notifyDataSetChanged();
		}
		hidePageNumTextView();
		setupAdapter();
	}

	/**
	 * Static so code outside this screen can reset it. The adapter is notified on the UI thread
	 * through Main.currentActivity.
	 */
	public static void resetMessageList() {
		Log.d(LOG_TAG, "resetMessageList(): " + currentFolderName);
		currentStart = 0;
		if(messageListAdapter != null) {
			Main.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(messageList != null)
						messageList.clear();
					messageListAdapter.notifyDataSetChanged();
				}
			});
		} else if(messageList != null)
			messageList.clear();
	}

	public boolean isCacheValid() {
		return !forceReload && CacheController.getFaxMessageListCache().isCacheValid(currentFolderName, currentStart/pageSize);
	}

	/**
	 * Reuses the existing adapter when there is one, pointing it at this activity and the shared
	 * list. The sent-folder flag compares the API sent name with currentFolderName.
	 */
	private void setupAdapter() {

		if(messageList == null)
			messageList = new ArrayList<FaxMessage>();

		if(messageListAdapter == null) {
			messageListAdapter = 
					new FaxMsgListAdapter(this, 
							messageList, 
							false,
							editMode,
							getString(R.string.api_sent_folder).equals(currentFolderName));
			messageListAdapter.notifyDataSetChanged();
		} else {
			messageListAdapter.setFaxMsgListAdapter(this,
					messageList,
					false, 
					editMode,
					getString(R.string.api_sent_folder).equals(currentFolderName));
		}

		setupListView();

	}

	/**
	 * Binds the adapter and installs the list handlers each time it runs.
	 */
	public void setupListView() {
		if(listView == null)
			listView = (ListView)findViewById(android.R.id.list);

		listView.setAdapter(messageListAdapter);
		setListClickListener(listView);
	}

	/**
	 * Extras carrying folderPath supply the path, name and start; getInt gives 0 when currentStart
	 * is absent. Without them, the screen shows the inbox from the first page.
	 */
	private void initFolderData() {
		Bundle b = this.getIntent().getExtras();

		if(b != null && b.containsKey("folderPath")) { 
			Log.d(LOG_TAG, "initFolderData() Bundle: " + b.size() + " , " + b.containsKey("is_signing_enabled"));

			currentFolderPath = b.getString("folderPath");
			setCurrentFolderName(b.getString("folderName"));
			currentStart = b.getInt("currentStart");
		} else {
			Log.d(LOG_TAG, "initFolderData() Bundle is NULL");
			setCurrentFolderName(this.getResources().getString(R.string.inbox));
			currentFolderPath = this.getResources().getString(R.string.inbox);
			currentStart = 0;

		}

	}

	/**
	 * Re-reads the folder from the extras. On a change, it sends a tracking call and records the
	 * new folder. It returns true only on a change.
	 */
	private boolean getFolderData() {
		boolean isDifferentFolder = false;

		this.initFolderData();
		if(!lastViewedFolderName.equals(currentFolderName)) {
			Home.startBGTrackingAPICall("Folders", 65);
			lastViewedFolderName = currentFolderName;
			isDifferentFolder = true;
		}
		Log.d(LOG_TAG, "getFolderData() isDifferentFolder: " + isDifferentFolder);
		return isDifferentFolder;
	}

	public static String getCurrentFolderName() {
		return currentFolderName;
	}

	public static void setCurrentFolderName(String folderName) {
		currentFolderName = folderName;
	}

	public static void setCurrentFolderPath(String folderPath) {
		currentFolderPath = folderPath;
	}

	/**
	 * Matches either the API or the localized sent name, ignoring case.
	 */
	public static boolean isCurrentFolderSentFolder(final Activity activity) {
		return activity.getString(R.string.api_sent_folder).equalsIgnoreCase(getCurrentFolderName()) || activity.getString(R.string.sent_folder).equalsIgnoreCase(getCurrentFolderName());
	}

	/**
	 * Matches either the API or the localized inbox name, ignoring case.
	 */
	public static boolean isCurrentFolderInbox(final Activity activity) {
		return activity.getString(R.string.api_inbox).equalsIgnoreCase(getCurrentFolderName()) || activity.getString(R.string.inbox).equalsIgnoreCase(getCurrentFolderName());
	}

	/**
	 * Unchecks every row and resets the adapter's counter. It does not itself leave edit mode.
	 */
	public void clearEditMode() {
		if(messageListAdapter == null)
			setupAdapter();

		FaxMessage message;
		int count = messageListAdapter.getCount();
		for(int i = 0; i < count; i++) {
			message = (FaxMessage)messageListAdapter.getItem(i);
			message.setIsCheckedInUI(false);
		}
		messageListAdapter.clearNumCheckedRows();
	}

	/**
	 * Returns null without an adapter. Otherwise it returns the positions of checked rows, each
	 * mapped to true.
	 */
	public SparseBooleanArray getCheckedIndices() {

		if(messageListAdapter == null)
			return null;


		SparseBooleanArray checkedMessagesIndices = new SparseBooleanArray();

		FaxMessage message;
		int count = messageListAdapter.getCount();
		for(int i = 0; i < count; i++) {
			message = (FaxMessage)messageListAdapter.getItem(i);
			if(message.getIsCheckedInUI()) {
				checkedMessagesIndices.append(i, true);
			}
		}
		return checkedMessagesIndices;

	}

	/**
	 * Checks again the rows at the saved positions, if they still exist, and redraws.
	 */
	public void setCheckedIndices(SparseBooleanArray checkedMessagesIndices) {
		if(messageListAdapter == null || checkedMessagesIndices == null) {
			return;
		}

		FaxMessage message;
		int count = messageListAdapter.getCount();
		for(int i = 0; i < count; i++) {
			if(checkedMessagesIndices.get(i, false)) {
				message = (FaxMessage)messageListAdapter.getItem(i);
				message.setIsCheckedInUI(true);
			}
		}

		messageListAdapter.notifyDataSetChanged();
	}

	public void setEditMode(boolean toEditMode) {
		setEditMode(toEditMode, false);
	}

	public void setEditMode(boolean toEditMode, boolean persistData) {
		setEditMode(toEditMode, persistData, true);
	}

	/**
	 * persistData false wipes all checks first. allowContextualActionBar false leaves the action
	 * bar as it is; otherwise the bar follows the mode and the checked-row count.
	 */
	public void setEditMode(boolean toEditMode, boolean persistData, boolean allowContextualActionBar) {


		if(!persistData) {
			clearEditMode();
		}
		editMode = toEditMode;

		if(this.messageListAdapter == null)
			setupAdapter();

		messageListAdapter.setEditMode(toEditMode);
		messageListAdapter.notifyDataSetChanged();

		if(allowContextualActionBar) {
			enableContextualActionMode(toEditMode, messageListAdapter.getNumCheckedRows());
		}
	}

	public void disableEditModeAndContextualActionBar() {
		setEditMode(false, false, false);
	}

	public void toggleEditMode() {

		setEditMode(!editMode);

	}

	public void setCheckInUIEditMode(int position) {

		// Only the first check of a row raises the counter, so the counter stays equal to the
		// number of checked rows.
		if(!messageList.get(position).getIsCheckedInUI()) {
			messageList.get(position).setIsCheckedInUI(true);
			messageListAdapter.increaseNumCheckedRows();
			setEditMode(true, true);
		}

	}

	public void enablePaginationButtonsRow(boolean enabled) {

		Log.d(LOG_TAG, "enablePaginationButtonsRow: " + enabled);

		// Slides the row in or out only when its visibility actually changes; the final visibility
		// is set either way.
		if(enabled && paginationButtonsRow.getVisibility() != View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.abc_slide_in_bottom);
			paginationButtonsRow.startAnimation(animation);

		}
		else if(!enabled && paginationButtonsRow.getVisibility() != View.GONE && paginationButtonsRow.getVisibility() != View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.abc_slide_out_bottom);
			paginationButtonsRow.startAnimation(animation);
		}

		paginationButtonsRow.setVisibility((enabled) ? View.VISIBLE : View.GONE);
	}

	//folders popup for move
	private CharSequence[] getFolderCharSequenceArrForMove() {

		// Returns null when no folders are cached, which makes showMoveFoldersPopup fetch them.
		ArrayList<Folder> folderList = CacheController.getFolderListCache().getFolderList();
		CharSequence[] folders = null;

		int folderIndexOffset = 0;
		int folderListSize = folderList.size();

		if(folderListSize <= 0) 
			return null;

		// hide sent folder, signed docs folder and the current folder from the list (not moveable).
		// For example, 6 folders that include Sent, Signed Docs and the current one give an array
		// of 3.
		for (int i=0; i<folderList.size(); i++) {
			if( ( getString(R.string.sent_folder).equals(folderList.get(i).folderName())
					||
					getString(R.string.signed_docs_folder).equals(folderList.get(i).folderName()) 
					||
					currentFolderName.equalsIgnoreCase(Folders.getLocalizedFolderName(folderList.get(i).folderName()))
					) ) {
				folderListSize--;
			}
		}

		folders = new CharSequence[folderListSize];

		int count;
		int folderArrSize = folderList.size();
		String folderName;
		// The offset counts the folders skipped so far, so the kept ones are packed from index 0.
		// For example, [Inbox (current), Sent, Work] skips two and puts Work at index 0.
		for(count = 0; count < folderArrSize; count++) {

			folderName = folderList.get(count).folderName();
			if(getString(R.string.sent_folder).equals(folderName)
					||
					getString(R.string.signed_docs_folder).equals(folderName)) {
				folderIndexOffset++;
			} else if(currentFolderName.equalsIgnoreCase(Folders.getLocalizedFolderName(folderName))) {
				folderIndexOffset++;
			} else {
				if(((count-folderIndexOffset) < folders.length))
					folders[(count-folderIndexOffset)] = folderName;
			}

		}

		return folders;

	}

	public void swapToInbox() {
		// Uses the localized inbox name but the API inbox path, then reloads.
		this.setEditMode(false);
		setCurrentFolderName(this.getString(R.string.inbox));
		currentFolderPath = this.getString(R.string.api_inbox);
		getMessages();
	}

	/**
	 * Result codes 24 and 27 are checked before any request code, so they take effect whichever
	 * child returns them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result 24 is passed up and the screen closes, unless it was opened with is_home true,
		// which is the default.
		if(24 == resultCode && !getIntent().getBooleanExtra("is_home", true)) {
			setResult(24);
			finish();
		} else if(27 == resultCode) {
			// After a mailbox switch, the caches follow the new number, and both the inbox and the
			// folders reload in the background.
			CacheController.setCurrentMailbox(Main.getEfaxNumber());
			loadFirstPageOfInboxInBackground();
			loadFoldersInBackground(true);

			ToastHelper.toastAlert(
					getResources()
					.getString(R.string.toast_switched_mailboxes)
					.replace("%CURRENT_MAILBOX%", StringUtils.formatPhoneNumber(Main.getEfaxNumber()))
					).show();
			
		} else if(30 == requestCode) {

			// Tag results: -2 is an error whose text is matched against the duplicate-tag message,
			// 1 is success, and -1 is no network.
			if (resultCode == -2) {
				if (data != null) {
					String error = data.getStringExtra("error");
					if (error.equals("A tag with that name already exists")) {
						ToastHelper.toastAlert(R.string.toast_tag_fax_tag_exists).show();
					} else {
						// generic other error
						ToastHelper.toastAlert(R.string.toast_servererror).show();
					}
				} else {
					// generic other error
					ToastHelper.toastAlert(R.string.toast_servererror).show();
				}
			} else if (resultCode == 1) {
				setEditMode(false);
				ToastHelper.toastAlert(R.string.toast_tag_success).show();
			} else if (resultCode == -1) {
				ToastHelper.toastAlert(R.string.toast_nonetwork).show();
			}
		} else if (35 == requestCode) {

			// The selector can ask that the next resume keep the current page.
			if (data != null && data.hasExtra("skip_next_get_messages")) {
				skipNextGetMessages = true;
			}

			if(resultCode == 137) {
				// forward by fax
				Intent faxCoverPageIntent = new Intent(this, FaxComposer.class);
				faxCoverPageIntent.putExtra("forward_mode", true);
				// Forwarding by fax uses "|" between IDs. For example, "11,14" becomes "11|14".
				String messageIdList = data.getStringExtra("MessageIds").replace(",", "|");
				faxCoverPageIntent.putExtra("MessageIds", messageIdList);
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Fax");
				this.startActivityForResult(faxCoverPageIntent, 37);
			}else if(resultCode == 136) {
				Intent faxCoverPageIntent = new Intent(this, FaxComposer.class);
				faxCoverPageIntent.putExtra("useEmailCoverPage", true);
				faxCoverPageIntent.putExtra("forward_mode", true);
				faxCoverPageIntent.putExtra("MessageIds", data.getStringExtra("MessageIds"));
				GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Email");
				this.startActivityForResult(faxCoverPageIntent, 36);
			}


		} else if (36 == requestCode && resultCode != 24) {
			// Returning from either forward composer, with any result other than 24, keeps the
			// current page and leaves edit mode.
			skipNextGetMessages = true;
			setEditMode(false);
		} else if (37 == requestCode && resultCode != 24) {
			skipNextGetMessages = true;
			setEditMode(false);
		} else if (29 == resultCode) {
			// Result 29 switches the screen to the inbox.
			this.swapToInbox();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}


	@Override
	public Object[] onRetainCustomNonConfigurationInstance() {
		// Element 0 carries the superclass's retained object and element 1 the holder; onCreate
		// reads them at those positions.
		Object[] returnObj = new Object[2];

		returnObj[0] = super.onRetainCustomNonConfigurationInstance();
		returnObj[1] = new ViewFaxesInstanceInformation(getIntent() == null ? null : getIntent().getExtras(), 
				messageListAdapter, 
				editMode, 
				retrieved, 
				currentStart,
				previousStart,
				totalMessageCount,
				tryingToShowFoldersPopup,
				alertDialog,
				signingEnabled);

		// The dialog is dismissed so its window does not outlive this instance. The new instance
		// builds the same popup again in onCreate.
		if(this.alertDialog != null) {
			this.alertDialog.dismiss();
			this.alertDialog = null;
		}

		return returnObj;
	}

	public void finishedBackgroundTask() {
		closeProgressDialog();
	}

	/**
	 * After the sample fax has been deleted, the list is just marked loaded. Otherwise a canned
	 * reply read from an asset, with the contact email filled in, goes through
	 * handleGetMailResponse as if the API had sent it.
	 */
	public void initFaxList() {
		if(Main.isFakeFaxDeleted) {
			handleApiResponseCode(1);
			return;
		}
		String unprovisionedResponse = "";
		if((currentFolderName.equalsIgnoreCase(getString(R.string.api_inbox))) || 
				(currentFolderName.equalsIgnoreCase(getString(R.string.inbox)))) {
			unprovisionedResponse = AssetHelper.readFromAsset("unprovisionedGetMailResponse.txt");
			unprovisionedResponse = String.format(unprovisionedResponse, Main.accountContactEmail);
		} else if (currentFolderName.equalsIgnoreCase(getString(R.string.sent_folder))) {
			Log.d(LOG_TAG, "Loading fake Sent Folder response");
			unprovisionedResponse = AssetHelper.readFromAsset("unprovisionedSentFolderGetMailResponse.txt");
			unprovisionedResponse = String.format(unprovisionedResponse, Main.accountContactEmail);
		}
		JSONObject unprovisionedJSON;
		try {
			unprovisionedJSON = new JSONObject(unprovisionedResponse);
			handleGetMailResponse(unprovisionedJSON, getString(currentFolderName.equalsIgnoreCase(getString(R.string.sent_folder)) ? R.string.api_sent_folder : R.string.api_inbox));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception when parsing fake fax getmail: " + e);
		}

		handleApiResponseCode(1);
	}

	/**
	 * While provisioning, nothing loads. Otherwise the first inbox page is requested when its
	 * cache is invalid or new-fax notifications are pending. The in-progress flag makes
	 * getMessages wait until handleGetMailResponse clears it.
	 */
	public void loadFirstPageOfInboxInBackground() {
		if(Main.isProvisioning) {
			totalMessageCount = 0;
			if(messageListAdapter != null)
				messageListAdapter.notifyDataSetChanged();
		} else if(!CacheController.getFaxMessageListCache().isCacheValid(getString(R.string.inbox), 0) || C2DMessaging.getNumPendingNewFaxMessageNotifications(this) > 0) {
			Main.bgGetFirstPageOfInboxApiInProgress = true;
			if(this.messageList != null && this.messageListAdapter != null) {
				messageList.clear();
				messageListAdapter.notifyDataSetChanged();
			}
			hidePageNumTextView();
			startApiCall(Url.getViewFaxesInFolderUrl(getString(R.string.inbox),0,"Message List"), "");
			C2DMessaging.clearPendingNewMessageNotifications(this);
		}
	}

	public void loadFoldersInBackground() {
		loadFoldersInBackground(false);
	}

	/**
	 * While provisioning, folders come from a canned asset. Otherwise they are fetched only when
	 * the folder cache has expired. That fetch sets the flag that showMoveFoldersPopup checks,
	 * with a different code sent after a mailbox switch.
	 */
	public void loadFoldersInBackground(final boolean justSwitchedMailboxes) {

		if(Main.isProvisioning) {

			String unprovisionedResponse = AssetHelper.readFromAsset("unprovisionedGetFoldersResponse.txt");
			unprovisionedResponse = String.format(unprovisionedResponse, Main.accountContactEmail);
			JSONObject unprovisionedJSON;
			try {
				unprovisionedJSON = new JSONObject(unprovisionedResponse);
				handleGetFoldersApiResponse(unprovisionedJSON, "");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unable to parse unprovisioned folders response");
			}

		} else if(CacheController.getFolderListCache().isTimeoutExpired()) {
			CacheController.clearCachedData(CacheController.FOLDER_LIST_CACHE);
			this.clearFoldersList();

			Main.bgGetFoldersApiInProgress = true;

			startApiCall(Url.getViewFoldersUrl("Folders", (justSwitchedMailboxes ? 7 : 64)), "");
		}
	}
}
