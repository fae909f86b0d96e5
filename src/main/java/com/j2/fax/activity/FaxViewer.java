/*
 * Displays a multi-page fax as a swipeable pager of zoomable web views, each showing a page PNG
 * from a per-fax cache directory or from bundled assets, and lets the user add signatures or text,
 * save the signed result, forward it, or share a page range as a PDF. onCreate uses the cache
 * state to decide whether to show pages at once or to call the init API first.
 * apiRequestPostProcessing routes each API response by URL substring: the init response sets the
 * page count and queues page downloads, and page responses start file downloads, mark pages
 * finished, show the current page and start the next queued download. The static faxId,
 * totalNumPages and currentPageNum are shared with the static PDF helpers. The share path runs in
 * order createPDFPages, loadFaxPageToShare, loadNextPageToShare, then startCreatePDFProcessing,
 * and the printFax response opens the chooser; createPDF blocks on the pageReadyForSharing monitor
 * until each page has been downloaded.
 */
package com.j2.fax.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dialog.AnnotationPopup;
import com.j2.fax.dialog.SelectPagePopup;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.sign.DragScaleController;
import com.j2.fax.sign.DragScaleLayout;
import com.j2.fax.sign.FaxPager;
import com.j2.fax.sign.ScaleView;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxPageDownloadQueue;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.StringUtils;
import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FaxViewer extends FaxActivity implements View.OnClickListener {

	private static final String LOG_TAG = "FaxViewer";

	/**
	 * Monitor for PDF building: createPDF waits on it while a page is not cached or is still
	 * queued or downloading, and the page-download response notifies it after marking a page
	 * finished. notify wakes a single waiter, which then rechecks its loop condition.
	 */
	static Object pageReadyForSharing = new Object();

	/**
	 * Static, so onCreate creates it only once per process. It is acquired by getFaxPage and
	 * createPDFPages, and released when a page view finishes loading or when the printFax response
	 * arrives.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Set when createPDF starts and read only to log the elapsed time when the printFax response
	 * comes back.
	 */
	private static long createPDFStartTime = 0;
	/**
	 * Static so the static PDF helpers and getFaxId can read it; -1 until onCreate reads the
	 * intent extras. The value -23 makes every page load from bundled asset images instead of the
	 * download cache.
	 */
	private static int faxId = -1;

	/**
	 * Starts from the "numFaxPages" extra (default 1) and is replaced by the pageCount in the init
	 * response for this fax; it sets the adapter count, the offscreen page limit, the share range
	 * bounds and whether Select_Page is shown.
	 */
	private static int totalNumPages = -1;

	/**
	 * One-based number of the page being viewed or fetched; -1 until a page is chosen. Being
	 * static, it keeps its value when the activity is recreated.
	 */
	private static int currentPageNum = -1;

	private FaxPagerAdapter mFaxPagerAdapter;
	private FaxPageChangeListener mFaxPageChangeListener;
	private FaxPager mFaxPager;

	private ImageButton eraseButton;
	private ImageButton okButton;

	/**
	 * Mailbox added to the init URL, but only when the current folder is the sent folder and this
	 * string is non-empty.
	 */
	private String sendMailbox = "";
	/**
	 * Base name (no ".pdf") of the shared PDF. createPDFPages sets it, the chooser uses it to
	 * build the file path, and request code 51 uses it to revoke the read grant.
	 */
	private String sharedFilename = "";

	private Context mContext = null;

	/**
	 * Cleared by getFaxPage and set by onPageFinished. It is retained across configuration
	 * changes, and onCreate restores state only when it was true.
	 */
	private boolean doneLoading = false;
	/**
	 * Set when a save must first re-establish the session. The init response then requests
	 * signature image IDs, and the getOvrlys response then calls saveScaleViews. A successful
	 * saveNewDoc clears it.
	 */
	private boolean initFaxForSavingOnTimeout = false;
	private boolean signingEnabled = false;
	/**
	 * True while the share chain is walking through the page range; page-download responses then
	 * advance that chain instead of showing the current page.
	 */
	private boolean createPDFEnabled = false;
	/**
	 * When true and the pager holds signatures, back and search ask before leaving. A RESULT_OK
	 * for request code 50 clears it.
	 */
	private boolean checkIfUserTryingToLeave = true;

	/**
	 * Inclusive one-based share range, stored by createPDFPages and read by loadNextPageToShare,
	 * getFaxDocTitle and the chooser's PageCount.
	 */
	private int startPage = 0;
	private int endPage = 0;
	/**
	 * Zero-based pager position last picked by onPageSelected.
	 */
	private int mFaxPagePosition = 0;

	/**
	 * Any message posted to this handler logs it, closes the viewer and shows the view-fax error
	 * toast.
	 */
	public Handler faxErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(LOG_TAG, msg.toString());
			FaxViewer.this.finish();
			closeProgressDialog();
			ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
		}
	};

	/**
	 * Builds the pager, then either restores from the retained instance or reads the intent extras
	 * and picks a loading path based on which pages are already cached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_fax);
		super.setScreenName(6);

		if (wakeLock == null)
		{
			wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
					.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK), "WEB_CONTENT_WAKELOCK_KEY");
		}

		// Must run before the branches below, because they all use mFaxPager.
		initViews();

		// Restore the retained state after a configuration change such as a screen rotation
		Object[] objs = (Object[])getLastCustomNonConfigurationInstance();

		// A retained instance is used only if its page had finished loading; otherwise the intent
		// extras are read again and the fax is fetched again. totalNumPages and currentPageNum are
		// static, so they keep their values on the restore path.
		if (objs != null
				&& ((FaxViewerInstanceInformation) objs[1]).isDoneLoading()) {

			FaxViewerInstanceInformation instanceInfo = (FaxViewerInstanceInformation) objs[1];
			faxId = instanceInfo.getId();
			sendMailbox = instanceInfo.getSendMailbox();
			signingEnabled = instanceInfo.isSigningEnabled();
			checkIfUserTryingToLeave = instanceInfo.checkIfUserTryingToLeave();
		} else {
			Bundle b = getIntent().getExtras();

			// Without extras there is no fax id to show, so the activity closes.
			if (b == null) {
				finish();
				return;
			}
			faxId = b.getInt("messageId");
			totalNumPages = b.getInt("numFaxPages",1);
			sendMailbox = b.getString("sendMailbox");

			currentPageNum = -1;
			signingEnabled = true;

			// Cases in order: the asset fax shows page 1 with no API call; if all pages or only
			// page 1 are cached, page 1 is shown from disk while init runs silently; if page 1 is
			// already downloading, a progress dialog covers a visible init; otherwise a visible
			// init runs.
			if (faxId == -23) {
				currentPageNum = 1;
				loadCachedFaxPage(currentPageNum,true);
			} else if (faxPagesAllCached(totalNumPages)) {
				currentPageNum = 1;
				initFax(true);
				loadCachedFaxPage(currentPageNum,true);
			} else if(firstFaxPageCached()) {
				currentPageNum = 1;
				initFax(true);
				loadCachedFaxPage(1,true);
			} else if(DownloadUtils.isDownloadInProgress(faxId, 1)) {
				currentPageNum = 1;
				showProgressDialog(getResources().getString(
						R.string.api_getting_fax_page).replace("%PAGENUM%",
								Integer.toString(currentPageNum)));
				initFax(false);
			} else {
				currentPageNum = 1;
				initFax(false);
			}

			// Uses a limit at least as large as the page count, so each page view stays attached
			// once created; loadCachedFaxPage and onPageSelected look up page views by pager child
			// index.
			mFaxPager.setOffscreenPageLimit(totalNumPages);
		}

		// A retained instance that had not finished loading also took the extras path above, so
		// this dialog covers that fresh fetch.
		if (objs != null
				&& !((FaxViewerInstanceInformation) objs[1]).isDoneLoading()) {

			showProgressDialog(getResources().getString(R.string.api_getting_fax_contents));
		}

		setTitleAndHomeIconEnabled(getString(R.string.title_view_fax));

		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Send is hidden for the asset fax. Edit and Save are hidden when signing is not allowed, for
	 * corporate accounts, and in the signed-documents or sent folders. Select_Page is hidden for
	 * faxes of fewer than 2 pages.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.findItem(R.id.Edit).setVisible(true);
		menu.findItem(R.id.Send_Fax).setVisible(faxId != -23);
		menu.findItem(R.id.Share_Fax).setVisible(true);
		menu.findItem(R.id.Select_Page).setVisible(true);
		menu.findItem(R.id.Fax_Save).setVisible(true);

		if(!Main.isSigningAllowed() || Main.isCorporateAccount()
				|| Main.currentActivity.getString(R.string.signed_docs_folder).equalsIgnoreCase(ViewFaxes.getCurrentFolderName())
				|| Main.currentActivity.getString(R.string.sent_folder).equalsIgnoreCase(ViewFaxes.getCurrentFolderName())) {
			menu.findItem(R.id.Edit).setVisible(false);
			menu.findItem(R.id.Fax_Save).setVisible(false);
		}

		if(totalNumPages < 2) {
			menu.findItem(R.id.Select_Page).setVisible(false);
		}

		return true;
	}

	/**
	 * Save is enabled only when the pager holds at least one added signature or text view.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if(userAddedSignature()) {
			menu.findItem(R.id.Fax_Save).setEnabled(true);
		} else {
			menu.findItem(R.id.Fax_Save).setEnabled(false);
		}
		return true;
	}

	/**
	 * Edit opens the signature/text chooser and, on API 11 and above, invalidates the menu so
	 * onPrepareOptionsMenu re-checks Save. Select_Page starts SelectPagePopup with request code
	 * 26; that popup's result code is the page to jump to.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();
		if (itemId == R.id.Edit) {
			showSignBySelectorPopup();
			if (Build.VERSION.SDK_INT >= 11) {
				invalidateOptionsMenu();
			}
		} else if (itemId == R.id.Send_Fax) {

			doSendFax();
		} else if (itemId == R.id.Share_Fax) {
			//for usage tracking
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share", null, 0L);
			showSharePopup();
		} else if (itemId == R.id.Select_Page) {
			if (totalNumPages != 1) {
				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Go To Page", null, 0L);
				Intent intent = new Intent(this, SelectPagePopup.class);
				Bundle bundle = new Bundle();
				bundle.putInt("newScreenPushedOnFaxViewerCurrentPage",
						getCurrentPageNum());
				bundle.putInt("newScreenPushedOnFaxViewerTotalPages",
						getTotalNumPages());
				intent.putExtras(bundle);
				startActivityForResult(intent, 26);
			}
			else {
				Toast.makeText(this, "This fax only contains one page.", Toast.LENGTH_SHORT).show();
			}
		} else if (itemId == R.id.Fax_Save) {
			GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Android Menu - Save", null, 0L);
			doSaveFax();
		}

		return true;
	}

	/**
	 * Creates a new adapter and page listener each time it runs; it is called from onCreate and
	 * again when the pager has lost its views or controller. The offscreen limit uses
	 * totalNumPages as it is at call time, and onCreate sets it again after reading the extras.
	 */
	public void initViews() {
		mContext = this;

		mFaxPagerAdapter = new FaxPagerAdapter();
		mFaxPageChangeListener = new FaxPageChangeListener();
		mFaxPager = (FaxPager) findViewById(R.id.view_fax_pager);
		mFaxPager.setFaxViewer(this);
		mFaxPager.setAdapter(mFaxPagerAdapter);
		mFaxPager.setOnPageChangeListener(mFaxPageChangeListener);
		mFaxPager.setPageMargin(10);
		mFaxPager.setOffscreenPageLimit(totalNumPages);

		mFaxPager.setBackgroundDrawable(null);
	}

	/**
	 * Pages outside 1..totalNumPages are ignored; valid pages are fetched from the server.
	 */
	public void viewPage(int pageNum) {

		Log.i(LOG_TAG, "viewPage Num: " + pageNum);

		if (pageNum > 0 && pageNum <= totalNumPages) {
			getFaxPage(pageNum);
		}
	}

	/**
	 * Page numbers below 1 are clamped to 1. The page view is found by pager lookup, falling back
	 * to the child at that index. History and content are cleared before loading. The asset name
	 * uses the zero-based position and the cache file uses the one-based page, so page 1 maps to
	 * fake_fax_page_0.png or to <dir>1.png.
	 */
	public void loadCachedFaxPage(int pageNum, boolean changeToPage) {

		Log.d(LOG_TAG,"loadCachedFaxPage from Page Num: " + pageNum);
		Log.d(LOG_TAG,"loadCachedFaxPage from Change to Page: " + changeToPage);

		if(pageNum < 1) {
			pageNum = 1;
		}

		if (mFaxPager != null) {
			int position = pageNum-1;

			DragScaleLayout dragScaleLayout = mFaxPager.getDragScaleLayoutAt(position);
			if(dragScaleLayout == null) {
				dragScaleLayout = (DragScaleLayout) mFaxPager.getChildAt(position);
			}

			if (dragScaleLayout != null) {
				Log.d(LOG_TAG,"loadCachedFaxPage DragScaleLayout Cached");
				dragScaleLayout.getSettings().setLoadWithOverviewMode(true);
				dragScaleLayout.getSettings().setUseWideViewPort(true);
				dragScaleLayout.clearHistory();
				dragScaleLayout.clearView();

				if(faxId == -23) {
					String faxUrl = "file:///android_asset/fake_fax_page_" + position + ".png";
					dragScaleLayout.loadUrl(faxUrl);
				} else {
					dragScaleLayout.loadUrl("file://" + DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNum + ".png");
				}
			}

			// The pager switches pages even if no view was found to load into.
			if (changeToPage) {
				mFaxPager.setCurrentItem(position);
			}
		}
	}

	/**
	 * A cached page is shown at once. A page already queued only gets a progress dialog, and the
	 * page response shows it when its requestedPage equals currentPageNum. Any other page is
	 * fetched through viewPage.
	 */
	public void loadFaxPage(int pageNum) {

		Log.i(LOG_TAG,"loadFaxPage from Page Num: " + pageNum);

		if (faxPageAlreadyCached(pageNum)) {
			loadCachedFaxPage(pageNum,true);
		}
		else if (DownloadUtils.isDownloadInQueue(faxId, pageNum)){
			Log.i(LOG_TAG,"loadFaxPage Fax Page " + pageNum + " Download In Progress");
			showProgressDialog(getResources().getString(
					R.string.api_getting_fax_page).replace("%PAGENUM%",
							Integer.toString(pageNum)));
		} else {
			viewPage(pageNum);
		}
	}

	/**
	 * One step of the share chain. A cached page moves straight on to the next page. A page that
	 * is downloading is left alone, because its completion response calls loadNextPageToShare. Any
	 * other page is queued for download.
	 */
	public void loadFaxPageToShare(int pageNum) {

		Log.i(LOG_TAG,"loadFaxPageForPrint from Page Num: " + pageNum);

		if (pageNum >= 1) {
			if (faxPageAlreadyCached(pageNum)) {
				loadNextPageToShare(pageNum);
			} else if (DownloadUtils.isDownloadInProgress(faxId, pageNum)) {
				Log.i(LOG_TAG,"loadFaxPageForPrint Fax Page " + pageNum + " Download In Progress");
			} else {
				scheduleFaxPageDownload(pageNum);
			}
		}
	}

	/**
	 * Picks the sent-folder URL (with mailbox) or the plain init URL. In background mode the
	 * loading message is empty; otherwise the "getting fax" message is passed.
	 */
	public void initFax(boolean initInBackground) {

		if(ViewFaxes.isCurrentFolderSentFolder(this) && !"".equals(sendMailbox)) {
			if(initInBackground) {
				startApiCall(Url.getInitFaxUrl(faxId, 1, sendMailbox), "");
			} else {
				startApiCall(Url.getInitFaxUrl(faxId, 1, sendMailbox),
						getResources().getString(R.string.api_getting_fax), 6);
			}
		} else {
			if(initInBackground) {
				startApiCall(Url.getInitFaxUrl(faxId, 1), "");
			} else {
				startApiCall(Url.getInitFaxUrl(faxId, 1),
						getResources().getString(R.string.api_getting_fax), 6);
			}
		}
	}

	/**
	 * The flag must be set before the call, because apiRequestPostProcessing reads it when the
	 * init response arrives.
	 */
	public void initFaxForSavingOnTimeout() {
		initFaxForSavingOnTimeout = true;
		startApiCall(Url.getInitFaxUrl(faxId, 1), getString(R.string.api_saving_signed_fax), 6);
	}

	/**
	 * Records the page as current, clears doneLoading and holds the wake lock until
	 * onPageFinished. The API call is made only if the page is not already queued, so repeated
	 * requests for one page do not stack.
	 */
	public void getFaxPage(int pageNum) {

		Log.i(LOG_TAG,"getFaxPage Num: " + pageNum);

		currentPageNum = pageNum;
		doneLoading = false;
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		if (!DownloadUtils.isDownloadInQueue(faxId, currentPageNum)) {

			DownloadUtils.addToDownloadQueue(faxId, currentPageNum, false);
			DownloadUtils.tryingToViewPage(faxId, currentPageNum, false);

			// A page number of -1 gets the general "getting fax" message; real pages get the
			// per-page message with %PAGENUM% filled in.
			if (currentPageNum == -1) {
				startApiCall(Url.getFaxPageUrl(currentPageNum, faxId),
						getResources().getString(R.string.api_getting_fax), 6);
			} else {
				startApiCall(Url.getFaxPageUrl(currentPageNum, faxId),
						getResources().getString(R.string.api_getting_fax_page).replace("%PAGENUM%",
								Integer.toString(currentPageNum)), 6);
			}
		}
	}

	public static int getFaxId() {
		return faxId;
	}

	/**
	 * One-based; -1 before any page has been chosen.
	 */
	public static int getCurrentPageNum() {
		return currentPageNum;
	}

	public static int getTotalNumPages() {
		return totalNumPages;
	}

	/**
	 * Each request code is matched to the activity this class starts with it. Code 26 treats the
	 * result code itself as a page number and accepts it only within 1..total pages; for example,
	 * choosing page 3 of 5 returns 3 and loads page 3. Any other code, or a non-OK result, goes to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 26 && (resultCode > 0 && resultCode <= getTotalNumPages())) {

			Log.i(LOG_TAG,"onActivityResult VIEW_FAX_PAGE: " + resultCode);

			currentPageNum = resultCode;
			loadFaxPage(currentPageNum);
		} else if (requestCode == 43) {
			if (resultCode == RESULT_OK) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(this, "View Fax", "Select Any Signature", null, 0L);

				// Set the current Activity to the one being displayed.
				Main.currentActivity = this;
				// Rebuilds the pager views if the current page has no drag/scale controller, so
				// that the returned signature has a page to land on.
				if (mFaxPager.getCurrentDragScaleController() == null) {
					initViews();
				}
				mFaxPager.addSignatureToFax(data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 44) {
			if (resultCode == RESULT_OK) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(this, "View Fax", "Text Added", null, 0L);

				if (mFaxPager.getCurrentDragScaleController() == null) {
					initViews();
				}
				mFaxPager.addAnnotationToFax(data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			// return from forward fax on fax note or signature undo etc
		} else if (requestCode == 50) {
			// Request code 50 is the forward that carries a stamp; once it completes, leaving no
			// longer triggers the unsaved-signature prompt.
			if (resultCode == RESULT_OK) {
				checkIfUserTryingToLeave = false;
			} else {
				checkIfUserTryingToLeave = true;
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 51) {
			Log.d(LOG_TAG, "onActivityResult is SHARE_FAX");
			
			// Takes back the read grant that startCustomChooserActivity gave for the shared PDF's
			// content URI.
			revokeUriPermission(FileProvider.getUriForFile(this,
					Main.getAndroidFileProviderAuthority(getPackageName()), new File(getPDFPath(sharedFilename, false))),
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Queues pages 1..totalNumPages in order; pages already cached are skipped.
	 */
	private void scheduleFaxPageDownloads() {
		for (int i = 1; i <= totalNumPages; i++) {
			scheduleFaxPageDownload(i);
		}
	}

	/**
	 * Adds the page to the download queue and starts its page API call, passing the fax id and
	 * page number along with the call.
	 */
	private void scheduleFaxPageDownload(int i) {
		if (!DownloadUtils.faxPageAlreadyCached(i, faxId)) {
			DownloadUtils.addToDownloadQueue(faxId, i, false);
			DownloadUtils.tryingToViewPage(faxId, i, false);
			startApiCall(Url.getFaxPageUrl(i, faxId), "", 6, faxId, i);
		}
	}

	/**
	 * The asset fax counts as cached because its images are bundled. For other faxes the page
	 * counts as cached when <fax dir><page>.png exists.
	 */
	public static boolean faxPageAlreadyCached(int pageNum, int faxId) {

		boolean cached;

		if(faxId == -23) {
			cached = true;
		} else {
			File precachedFaxPage = new File(DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNum + ".png");
			cached = precachedFaxPage.exists();
		}

		return cached;
	}

	/**
	 * Saves nothing beyond the superclass; fax state is carried across configuration changes by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Routes each response by URL substring. Only the first matching branch runs, and unmatched
	 * URLs go to the superclass.
	 */
	@Override
	public void apiRequestPostProcessing(ApiCallInfo apiCallInfo) {
		String apiUrl = apiCallInfo.getUrl();

		//START Get Fax Image IDs code block
		if (apiUrl.contains("digitizedSignature/init?imageID=")) {

			// Init response for a fax.
			JSONObject apiResults = apiCallInfo.getApiResult();
			if (apiResults != null && apiResults.optInt("returnCode") == 1) {
				Main.successfulApiRequest();
				try {

					// The fax id runs from just after "imageID=" (8 characters) to the first "&";
					// for example ".../init?imageID=1234&x=1" gives 1234. imageID is the first
					// query parameter here, so the first "&" comes after it.
					int currentCallFaxId = Integer.parseInt(apiUrl.substring(apiUrl.indexOf("imageID=")+8, apiUrl.indexOf("&")));

					// Only a response for the displayed fax changes the page count and pager, but
					// the page count of any fax is cached.
					if (currentCallFaxId == faxId) {
						totalNumPages = apiResults.getJSONObject("result").optInt("pageCount");
						mFaxPager.setOffscreenPageLimit(totalNumPages);
					}

					CacheController.getFaxMessageCache().addFaxMessageInfo(currentCallFaxId, apiResults.getJSONObject("result").optInt("pageCount"));

					// Schedule Fax Downloads
					if (faxId == currentCallFaxId) {
						scheduleFaxPageDownloads();
					} else {
						DownloadUtils.addToDownloadQueue(currentCallFaxId, 1, false);
						DownloadUtils.tryingToViewPage(currentCallFaxId, 1, false);
						startApiCall(Url.getFaxPageUrl(1, currentCallFaxId), "", 6, currentCallFaxId, 1);
					}

					// In the save-after-timeout flow, the next step is fetching the signature
					// image IDs.
					if (initFaxForSavingOnTimeout) {
						startApiCall(Url.getSignatureImageIdsUrl(false), getString(R.string.api_saving_signed_fax));
					}

				} catch (Exception e) {
					ToastHelper.toastAlert(R.string.toast_download_fax_failed).show();
				}
			} else if (apiResults != null && apiResults.optInt("returnCode") == -19) {
				Main.getHttpConnection().clearCookies();
				String loginUrl = Login.getCachedLoginUrl(this);
				startApiCall(loginUrl, apiCallInfo.getLoadingMessage());
			} else {
				// Any other outcome retries once and then closes the viewer with a download-failed
				// toast.
				retryApiCall(apiUrl, apiCallInfo.getLoadingMessage(), R.string.toast_download_fax_failed, 1);
			}
		}
		//END Get Fax Image IDs code block

		//START Get Fax Page code block
		else if (apiUrl.contains("digitizedSignature/getPage?pageNum=")) {

			// Page API response. It arrives in two forms: with requestedPage once a page file is
			// ready, or with result.url for a download that still has to start.
			JSONObject apiResults = apiCallInfo.getApiResult();

			// The fax id is the text after "faxId=" up to the next "&" or the end of the URL; for
			// example "getPage?pageNum=2&faxId=77&retryNum=1" gives 77.
			String faxIdQs = apiUrl.substring(apiUrl.indexOf("faxId=") + 6);
			if(faxIdQs.contains("&")) {
				faxIdQs = faxIdQs.substring(0, faxIdQs.indexOf("&"));
			}
			int apiCallFaxId = Integer.parseInt(faxIdQs);

			if (apiResults != null && apiResults.optInt("returnCode") == 1) {

				// For print operation
				if (apiResults.has("requestedPage")) {
					int requestedPage = apiResults.optInt("requestedPage");

                    /*
					 * Mark the fax page as downloaded so that print queue knows
                     * the fax page url is ready to print.
                     */
					Log.i(LOG_TAG,DownloadUtils.downloadQueueToString());

					// Marks the page finished, which lets createPDF's wait loop pass for this
					// page.
					DownloadUtils.finishedFaxPageDownload(apiCallFaxId, requestedPage);

					// Tell all waiting threads to continue processing
					// since the page is now
					// loaded.
					synchronized (pageReadyForSharing) {
						// Wakes a thread blocked in createPDF so it rechecks its page.
						pageReadyForSharing.notify();
					}

					// While sharing, a finished page advances the share chain; otherwise the page
					// is displayed only if it is the current one.
					if(createPDFEnabled) {
						loadNextPageToShare(requestedPage);
					} else if (requestedPage == currentPageNum) {
						loadCachedFaxPage(currentPageNum,true);
					}

                    /*
					 * Start any new downloads after current download
                     * completes. (live queuing)
                     */
					FaxPageDownloadQueue.FaxPage nextDownload = DownloadUtils.startFaxPageDownload();

					// Downloads are started one after another from the queue. Low-priority entries
					// use the URL that skips the init step.
					if (nextDownload != null) {
						if (nextDownload.isLowPriority()) {
							startApiCall(Url.getFaxPageWithoutInittingUrl(nextDownload.getFaxId(), nextDownload.getPageNum()), "");
						} else {
							startApiCall(Url.getFaxPageUrl(nextDownload.getPageNum(), nextDownload.getFaxId()), "");
						}
					}
				} else {
					try {
						// An empty URL is ignored. A non-positive pageNum falls back to page 1.
						String downloadUrl = apiResults.getJSONObject("result").optString("url");
						if (!"".equals(downloadUrl)) {
							Main.successfulApiRequest();
							int requestedPage = apiResults.getJSONObject("result").optInt("pageNum");
							String loadingMessage = apiCallInfo.getLoadingMessage();
							startFaxPageDownload(downloadUrl, loadingMessage, apiCallFaxId, (requestedPage > 0) ? requestedPage : 1);
						}
					} catch (Exception e) {
						// If the page download can't be started, display an error
						// and exit to the previous screen.
						String pageNumQs = apiUrl.substring(apiUrl.indexOf("pageNum=")+"pageNum=".length());
						// Takes the pageNum query value up to the next "&" so the failed page can
						// be identified.
						if(pageNumQs.contains("&")) {
							pageNumQs = pageNumQs.substring(0, pageNumQs.indexOf("&"));
						}
						int requestedPage = Integer.parseInt(pageNumQs);

						// A failure closes the viewer only for the page the user is looking at;
						// failures of background prefetches are ignored.
						if (requestedPage == currentPageNum) {
							e.printStackTrace();
							finish();
							closeProgressDialog();
							ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
						}
					}
				}
			} else {
				// A failed page call is retried once before the viewer closes.
				retryApiCall(apiUrl, apiCallInfo.getLoadingMessage(), R.string.toast_view_fax_error, 1);
			}
		}
		//END Get Fax Page code block

		//START Init Fax Page on Session Regeneration
		else if (apiUrl.contains("mobile/login")) {

			// Login response after session regeneration. On success the current fax is initialised
			// again with a visible progress message.
			JSONObject apiResponse = apiCallInfo.getJsonResponse();
			if (Main.getHttpConnection().callSucceeded(apiResponse)) {
				Main.successfulApiRequest();
				if(ViewFaxes.isCurrentFolderSentFolder(this) && !"".equals(sendMailbox)) {
					startApiCall(Url.getInitFaxUrl(faxId, 1, sendMailbox), getResources().getString(R.string.api_getting_fax), 6);
				} else {
					startApiCall(Url.getInitFaxUrl(faxId, 1), getResources().getString(R.string.api_getting_fax), 6);
				}
			} else {
				sessionRegenerationFailure();
			}
		}
		//END Init Fax Page on Session Regeneration code block

		// START Save Fax on Session Regeneration code block
		else if (apiUrl.contains("digitizedSignature/getOvrlys?mc=getOvrlys&")
				&& initFaxForSavingOnTimeout) {

			// Runs only in the save-after-timeout flow; without the flag, a getOvrlys URL falls
			// through to the branches below.
			JSONObject apiResults = apiCallInfo.getApiResult();
			if (apiResults != null
					&& apiResults
							.optInt("returnCode") == 1) {
				Main.successfulApiRequest();
				mFaxPager.saveScaleViews();
			} else {
				ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
			}
		}
		// END Save Fax on Session Regeneration code block

		// START Save Fax code block
		else if (apiUrl.contains("digitizedSignature/saveNewDoc?")) {

			// The progress dialog is closed before the result is checked, so both outcomes close
			// it.
			JSONObject apiResults = apiCallInfo.getApiResult();
			closeProgressDialog();

			if (apiResults != null
					&& apiResults.optInt("returnCode") == 1) {

				initFaxForSavingOnTimeout = false;
				Main.successfulApiRequest();
				// Clearing the signed-documents folder cache means that list is fetched again and
				// includes the new document.
				CacheController.getFaxMessageListCache().clearFolder(getString(R.string.signed_docs_folder));
				finish();
				ToastHelper.toastAlert(R.string.toast_success_saved_fax).show();
				
			} else {
				ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
			}
		}
		// END Save Fax code block

		// START Print Fax code block
		else if (apiUrl.contains("digitizedSignature/printFax?printResults=")) {

			// The response content is not inspected; its arrival alone releases the wake lock
			// taken in createPDFPages and opens the chooser.
			Log.d(LOG_TAG,"Create PDF Time: " + (System.currentTimeMillis() - createPDFStartTime));

			closeProgressDialog();

			if(wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}

			startCustomChooserActivity();
		} else {

			super.apiRequestPostProcessing(apiCallInfo);
		}
	}

	/**
	 * The retry count travels in the URL as "&retryNum=". For example, with maxRetries 1: a first
	 * failure without the parameter reads 0, and since 0 < 1 the call is resent with retryNum 1. A
	 * second failure reads 1, which is not < 1, so the viewer closes with the toast.
	 */
	public void retryApiCall(String apiUrl, String loadingMessage, int errorMessage, int maxRetries) {

		int retryNum = 0;
		if (apiUrl.contains("&retryNum=")) {
			retryNum = StringUtils.getIntFromQueryStringParam(apiUrl, "&retryNum=");
		}

		if (retryNum < maxRetries) {
			Log.d(LOG_TAG, "Retrying API call to URL: " + apiUrl);
			startApiCall(Url.getRetryUrl(apiUrl, ++retryNum), loadingMessage);
		} else {
			finish();
			closeProgressDialog();
			ToastHelper.toastAlert(errorMessage).show();
		}
	}

	@Override
	public Object[] onRetainCustomNonConfigurationInstance() {
		// Element order must match the objs[1] cast in onCreate. The pager is not carried over,
		// since the new activity builds its own.
		return new Object[] { super.onRetainCustomNonConfigurationInstance(),
				new FaxViewerInstanceInformation(faxId, sendMailbox, doneLoading,
						signingEnabled, checkIfUserTryingToLeave, null) };
	}

	/**
	 * Checks the cache for the given page of the fax currently shown.
	 */
	public boolean faxPageAlreadyCached(int pageNum) {
		return DownloadUtils.faxPageAlreadyCached(pageNum,faxId);
	}

	public Uri getFaxPageFileUri(int pageNum) {
		return Uri.fromFile(new File(getFaxPageFileName(pageNum)));
	}

	/**
	 * Cache file path for a page; for example, page 2 gives <fax dir>2.png.
	 */
	public String getFaxPageFileName(int pageNum) {
		return DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNum + ".png";
	}

	/**
	 * Stops at the first missing page. With a count of 0 or less the loop never runs and the
	 * result is true.
	 */
	public boolean faxPagesAllCached(int totalNumPages) {
		boolean allCached = true;

		for(int num = 1; num <= totalNumPages; num++) {
			if(!faxPageAlreadyCached(num)){
				allCached = false;
				break;
			}
		}

		return allCached;
	}

	public boolean firstFaxPageCached() {
		return faxPageAlreadyCached(1);
	}

	/**
	 * When the view is not in touch mode a hint toast is shown, but handling continues. Tapping a
	 * signature or text view turns on drag and scale for that view. Other views go through the
	 * erase/ok checks and then the superclass.
	 */
	@Override
	public void onClick(View v) {
		Log.i(LOG_TAG,"onClick: " + v);

		if (!v.isInTouchMode()) {
			ToastHelper.toastAlert("Try touching the view again.").show();
		}

		if (v instanceof ScaleView) {
			Log.i(LOG_TAG,"You clicked. Enabling Drag and Scaling Modes: " + v);
			mFaxPager.enableDragScale(v, v);
		} else {
			if (v == eraseButton) {
				removeSelectedSignature();
			} else if (v == okButton) {
				deselectSignature();
			}
			super.onClick(v);
		}
	}

	/**
	 * Also turns off the contextual action mode for signature options.
	 */
	public void removeSelectedSignature() {
		mFaxPager.removeSelectedSignature();
		setSignatureOptionsEnabled(false);
	}

	public void deselectSignature() {
		mFaxPager.setCalloutsEnabled(false);
	}

	public void doSendFax() {
		if (Main.isSendEnabled) {
			showForwardBySelectorPopup();
		} else {
			startForwardByEmailActivity();
		}
	}

	/**
	 * If the pager holds stamp metadata, the forward uses request code 50 with that metadata, so
	 * an OK result later turns off the leave prompt. Otherwise, for a positive fax id, the message
	 * id is forwarded under the default code 36.
	 */
	public void startForwardByEmailActivity() {
		Intent faxComposerIntent = new Intent(Main.currentActivity, FaxComposer.class);
		String s = mFaxPager.getStampQueryStringMetaData(true, false);
		int requestCode = 36;

		// if there is a sctp signature, use it.
		if (s != null && !s.equals("")) {
			requestCode = 50; // backdoor sctp, same request code is
			// used for result
			faxComposerIntent.putExtra(
					"stamp_metadata", s);
			// just forward the fax message if there is not a sctp signature.
		} else if (faxId > 0) {
			faxComposerIntent.putExtra(
					"MessageIds",
					String.valueOf(faxId));
		}

		faxComposerIntent.putExtra(
				"useEmailCoverPage", true);
		faxComposerIntent.putExtra("forward_mode",
				true);

		GoogleAnalyticsTrackingHelper.trackScreenView(this, "Forward by Email");
		startActivityForResult(faxComposerIntent, requestCode);
	}

	/**
	 * Each of the three popups overrides onSearchRequested to return false, so the search key does
	 * nothing while the popup is open.
	 */
	public void showForwardBySelectorPopup() {
		final Dialog popupDialog = new Dialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};

		popupDialog.getContext().setTheme(R.style.eFaxDialog);

		popupDialog.setContentView(R.layout.forward_by_selector_popup);

		Button forwardByFaxButton = (Button) popupDialog
				.findViewById(R.id.forward_by_fax_button);
		Button forwardByEmailButton = (Button) popupDialog
				.findViewById(R.id.forward_by_email_button);
		Button cancelButton = (Button) popupDialog
				.findViewById(R.id.forward_by_cancel_button);

		forwardByFaxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward to Fax", null, 0L);


				// Free accounts go to the upsell screen, and this popup stays open.
				if (Main.isFree) {
					startUpsellActivity();
				} else {
					Intent faxComposerIntent = new Intent(Main.currentActivity, FaxComposer.class);
					faxComposerIntent.putExtra("stamp_metadata", mFaxPager.getStampQueryStringMetaData(false, false));
					String sctpInfo = mFaxPager.getStampSctpData();

					int requestCode = 37;

					// Stamp data switches the request code from 37 to 50.
					if (!"".equals(sctpInfo)) {
						faxComposerIntent.putExtra("stamp_sctp_metadata", sctpInfo);
						requestCode = 50;
					}
					faxComposerIntent.putExtra("forward_mode", true);

					GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Forward by Fax");
					startActivityForResult(faxComposerIntent, requestCode);

					popupDialog.dismiss();
				}
			}
		});

		forwardByEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward to Email", null, 0L);

				startForwardByEmailActivity();
				popupDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Forward Cancel", null, 0L);

				popupDialog.dismiss();
			}
		});

		// Showing a dialog needs a live activity window, so nothing is shown while the activity is
		// finishing.
		if (!isFinishing()) {
			popupDialog.show();
		}
	}

	/**
	 * Offers a signature (request code 43) or a text annotation (request code 44);
	 * onActivityResult places the result on the pager. Both flag to the next screen when a
	 * signature has already been added.
	 */
	public void showSignBySelectorPopup() {
		final Dialog popupDialog = new Dialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};

		popupDialog.getContext().setTheme(R.style.eFaxDialog);

		popupDialog.setContentView(R.layout.sign_by_selector_popup);

		Button signBySignatureButton = (Button) popupDialog
				.findViewById(R.id.sign_by_signature_button);
		Button signByTextButton = (Button) popupDialog
				.findViewById(R.id.sign_by_text_button);
		Button cancelButton = (Button) popupDialog
				.findViewById(R.id.sign_by_cancel_button);

		signBySignatureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Add Signature", null, 0L);

				Intent intent = new Intent(Main.currentActivity, SignatureViewerList.class);

				if (userAddedSignature()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("newScreenPushedOnFaxViewerWithSignatureAdded", true);
					intent.putExtras(bundle);
				}

				popupDialog.dismiss();

				GoogleAnalyticsTrackingHelper.trackScreenView(Main.currentActivity, "Signature List");
				startActivityForResult(intent, 43);
			}
		});

		signByTextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Add Text", null, 0L);

				Intent intent = new Intent(Main.currentActivity, AnnotationPopup.class);

				if (userAddedSignature()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("newScreenPushedOnFaxViewerWithSignatureAdded", true);
					intent.putExtras(bundle);
				}

				popupDialog.dismiss();
				startActivityForResult(intent, 44);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

		if (!isFinishing()) {
			popupDialog.show();
		}
	}

	/**
	 * Offers the current page, all pages, or a typed range; createPDFPages checks the range. An
	 * empty or single-space filename falls back to getFaxDocTitle.
	 */
	public void showSharePopup() {

		final Dialog popupDialog = new Dialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};

		popupDialog.getContext().setTheme(R.style.eFaxDialog);

		popupDialog.setContentView(R.layout.fax_print_popup);

		Button shareCurrentButton = (Button) popupDialog.findViewById(R.id.print_current_button);
		Button shareAllButton = (Button) popupDialog.findViewById(R.id.print_all_button);
		Button shareRangeButton = (Button) popupDialog.findViewById(R.id.enter_range_submit_button);
		Button cancelButton = (Button) popupDialog.findViewById(R.id.print_cancel_button);
		final EditText startPageEditText = (EditText) popupDialog.findViewById(R.id.enter_start_page);
		final EditText endPageEditText = (EditText) popupDialog.findViewById(R.id.enter_end_page);
		final EditText filenameEditText = (EditText) popupDialog.findViewById(R.id.enter_filename_text);

		startPageEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// If user clicks Next when entering the start page, the cursor jumps to the end page field.
		startPageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					endPageEditText.requestFocus();
					return true;
				}
				return false;
			}
		});


		endPageEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The end-page hint shows the total page count.
		endPageEditText.setHint(Integer.toString(totalNumPages));
		// If user clicks Go when entering the end page, call the createPDFPages() method with start page and end page as parems
		endPageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Go key submits the range like the range button does, and the popup closes
				// whether the input was valid or not.
				if (actionId == EditorInfo.IME_ACTION_GO) {

					if (!(startPageEditText.getText().toString()).equals("") && !(endPageEditText.getText().toString()).equals(""))
					{
						createPDFPages(filenameEditText.getText().toString(),
								Integer.valueOf(startPageEditText.getText().toString()),
								Integer.valueOf(endPageEditText.getText().toString()));
					} else
						ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
					popupDialog.dismiss();
					return true;
				}
				return false;
			}
		});

		shareCurrentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Current Page", null, 0L);
				createPDFPages(filenameEditText.getText().toString(), currentPageNum, currentPageNum);
				popupDialog.dismiss();
			}
		});

		shareAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - All Pages", null, 0L);
				createPDFPages(filenameEditText.getText().toString(), 1, totalNumPages);
				popupDialog.dismiss();
			}
		});

		shareRangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!(startPageEditText.getText().toString()).equals("") && !(endPageEditText.getText().toString()).equals(""))
				{
					GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Go", null, 0L);
					createPDFPages(filenameEditText.getText().toString(), Integer.valueOf(startPageEditText.getText().toString()), Integer.valueOf(endPageEditText.getText().toString()));
				}else
					ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
				popupDialog.dismiss();
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//for usage tracking
				GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Cancel", null, 0L);
				popupDialog.dismiss();
			}
		});



		if (!isFinishing()) {
			popupDialog.show();
		}
	}

	/**
	 * Request code 22 gets no special handling in onActivityResult, so its result goes to the
	 * superclass.
	 */
	public void startUpsellActivity() {
		Intent upsellIntent = new Intent(this, UpsellPopup.class);
		upsellIntent.putExtra("upsell_forward_mode", true);
		startActivityForResult(upsellIntent, 22);
	}

	/**
	 * With a live session the signatures are saved at once. Otherwise the save goes init, then
	 * signature image IDs, then getOvrlys, then saveScaleViews.
	 */
	public void doSaveFax() {

		if (Main.isLoggedIn && !Main.isSessionTimeoutExpired()) {
			initFaxForSavingOnTimeout = false;
			mFaxPager.saveScaleViews();
		} else {
			initFaxForSavingOnTimeout();
		}
	}

	public FaxPager getFaxPager() {
		return mFaxPager;
	}

	/**
	 * Releases page drawables and views before dropping the pager and adapter. ViewPager raises a
	 * limit below 1 to its default of 1.
	 */
	@Override
	public void onDestroy() {

		unbindLayoutDrawables(findViewById(R.id.view_fax_pager));

		mFaxPager.setOffscreenPageLimit(-1);
		mFaxPager = null;
		mFaxPagerAdapter = null;

		closeProgressDialog();
		super.onDestroy();
	}

	/**
	 * Walks the pager's children from last to first, so removing a child does not shift the
	 * indices still to visit. Within each page, the scale views are removed first and then the
	 * page itself.
	 */
	public static void unbindLayoutDrawables(View view) {
		Log.i(LOG_TAG, "unbindLayoutDrawables");
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup pagerLayout = (ViewGroup) view;
				int faxPageCount = pagerLayout.getChildCount();

				for (int page = faxPageCount - 1; page >= 0; page--) {
					if (pagerLayout.getChildAt(page) instanceof DragScaleLayout) {
						DragScaleLayout faxLayout = (DragScaleLayout) pagerLayout.getChildAt(page);

						int childCount = faxLayout.getChildCount();

						for (int i = childCount - 1; i >= 0; i--) {
							if (faxLayout.getChildAt(i) instanceof ScaleView) {
								ScaleView scaleView = (ScaleView) faxLayout.getChildAt(i);
								unbindViewDrawables(faxLayout, scaleView);
							}
						}

						unbindViewDrawables(pagerLayout, faxLayout);
					}
				}
			}
		}
	}

	/**
	 * Clears drawable callbacks so the drawables no longer refer back to the views. A page inside
	 * the pager is removed through the adapter's destroyItem, which removes the view; any other
	 * child is removed directly.
	 */
	public static void unbindViewDrawables(ViewGroup layout, View view) {
		if (view != null) {

			if (view instanceof ScaleView && ((ScaleView)view).getDrawable() != null) {
				((ScaleView)view).getDrawable().setCallback(null);
			}

			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}

			if (view.getDrawingCache() != null) {
				view.destroyDrawingCache();
				BitmapUtil.recycle(view.getDrawingCache());
			}

			if (layout instanceof FaxPager) {
				((FaxPager)layout).getAdapter().destroyItem(layout,
						((FaxPager)layout).getAdapter().getItemPosition(view),
						view);
			} else {
				layout.removeView(view);
			}
		}
	}

	public void setSignatureOptionsEnabled(boolean enabled) {

		enableContextualActionMode(enabled);

		Log.d(LOG_TAG, "setSignatureOptionsEnabled: " + enabled);
	}

	// Need to perform this check when coming back from edit screens
	public boolean userAddedSignature() {
		// True only while a pager exists and holds at least one scale view.
		if (mFaxPager != null && mFaxPager.containScaleViews()) {
			return true;
		}
		return false;
	}

	/**
	 * With callouts showing, the first back press only hides them. Unsaved signatures then trigger
	 * the exit prompt, unless a stamped forward has completed. Otherwise back behaves as usual.
	 */
	@Override
	public void onBackPressed() {
		if (mFaxPager != null && mFaxPager.containScaleViews()
				&& mFaxPager.getCalloutsEnabled()) {
			mFaxPager.setCalloutsEnabled(false);
		} else if (checkIfUserTryingToLeave && userAddedSignature()) {
			userTryingToLeaveScreen(getString(R.string.popup_exit_without_saving_alert_message),
					-1, null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean result = false;
		// Returns false when the exit prompt is shown instead of opening search.
		if (checkIfUserTryingToLeave && userAddedSignature()) {
			userTryingToLeaveScreen(getString(R.string.popup_exit_without_saving_alert_message),
					28, null);
		} else
			result = super.onSearchRequested();

		return result;
	}

	public void loadFax(String url) {
		mFaxPagerAdapter.loadFax(url);
	}

	private class FaxPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		public void onPageScrollStateChanged (int state) {
		}
		public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		}
		/**
		 * Maps a zero-based position to a one-based page, except that a page number below 1
		 * becomes 1 whatever the position; for example, position 2 with currentPageNum 4 sets page
		 * 3. A page view that has never loaded a URL is loaded through loadFaxPage.
		 */
		public void onPageSelected(int position) {

			Log.i(LOG_TAG, "onPageSelected Position: " + position);

			Log.i(LOG_TAG, "onPageSelected Old mFaxPagePosition: " + mFaxPagePosition);
			Log.i(LOG_TAG, "onPageSelected Old currentPageNum: " + currentPageNum);

			DragScaleLayout dragScaleLayout = (DragScaleLayout) mFaxPager.getChildAt(position);

			if (dragScaleLayout != null) {

				if(currentPageNum  < 1) {
					currentPageNum = 1;
				} else {
					currentPageNum = position + 1;
				}

				mFaxPagePosition = position;

				mFaxPager.setCurrentDragScaleLayout(dragScaleLayout);

				if (dragScaleLayout.getUrl() == null) {
					loadFaxPage(currentPageNum);
				}

				Log.i(LOG_TAG, "onPageSelected New mFaxPagePosition: " + mFaxPagePosition);
				Log.i(LOG_TAG, "onPageSelected New currentPageNum: " + currentPageNum);
				Log.i(LOG_TAG, "onPageSelected New Page Signature Count: " + dragScaleLayout.getScaleViewCount());
				Log.i(LOG_TAG, "onPageSelected New Page URL: " + dragScaleLayout.getUrl());
			}
		}
	}

	/**
	 * Creates one DragScaleLayout per position, each with its own drag/scale controller that uses
	 * the page as its drop target. The view itself is returned as the page key.
	 */
	private class FaxPagerAdapter extends PagerAdapter {

		/**
		 * Page view most recently created by instantiateItem.
		 */
		DragScaleLayout faxContents;

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			int pageNumber = position + 1;

			Log.i(LOG_TAG, "FaxPagerAdapter instantiateItem Position: " + position);
			Log.i(LOG_TAG, "FaxPagerAdapter Page Number: " + pageNumber);

			FaxPager faxPager = ((FaxPager) collection);

			DragScaleLayout childAt;

			// Reuses the pager child at this index if one exists, instead of creating a second
			// view for the same page.
			if (faxPager.getChildAt(position) != null) {
				Log.i(LOG_TAG, "FaxPagerAdapter Item has already being instantiated");
				childAt = (DragScaleLayout) faxPager.getChildAt(position);
			} else {
				DragScaleController dragScaleController = new DragScaleController(
						mContext);

				faxContents = new DragScaleLayout(mContext);
				WebSettings faxContentSettings = faxContents.getSettings();

				faxContents.setDragScaleController(dragScaleController);
				faxContents.setParentActivity((FaxViewer) mContext);
				faxContents.setPageNumber(pageNumber);
				faxContents.setBackgroundDrawable(null);

				dragScaleController.addDropTarget(faxContents);
				dragScaleController.setFaxPager((FaxPager) collection);

				// Zoom is on, JavaScript is off, and caching is off, so a reloaded page file is
				// read fresh from disk.
				faxContentSettings.setLoadWithOverviewMode(true);
				faxContentSettings.setUseWideViewPort(true);
				faxContentSettings.setBuiltInZoomControls(true);
				faxContentSettings.setSupportZoom(true);
				faxContentSettings.setJavaScriptEnabled(false);
				faxContentSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				faxContentSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

				faxContents.requestFocusFromTouch();
				faxContents.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						Log.d(LOG_TAG,"onPageStarted: Page: " + ((DragScaleLayout) view).getPageNumber() + " , " + url);
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// Finishing a page load ends the wait begun in getFaxPage: it releases the
						// wake lock, refreshes the page layout, sets doneLoading and closes the
						// progress dialog.
						super.onPageFinished(view, url);
						Log.d(LOG_TAG,"onPageFinished() Page: " + ((DragScaleLayout) view).getPageNumber() + " , " + url);

						if(wakeLock.isHeld()) {
							wakeLock.release();
						}

						((DragScaleLayout) view).refreshLayout();

						doneLoading = true;

						closeProgressDialog();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// The failed page is replaced by an HTML "getting fax contents" message.
						Log.e(LOG_TAG,"onReceivedError Web page not available: " + description + " , "
								+ failingUrl);

						String errorMessage = "<html><body><center><font size=\"20\">"
								+ getResources().getString(R.string.api_getting_fax_contents)
								+ "..."
								+ "</font><center></body></html>";

						view.loadData(errorMessage, "text/html", "UTF-8");
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						Log.d(LOG_TAG,"onLoadResource loading URL: " + url);
						super.onLoadResource(view, url);
					}
				});

				// Only the first page loads its image here, and only if it is cached; it also
				// becomes the pager's current page. Other pages load when onPageSelected finds
				// them empty.
				if (position == 0) {
					if(faxPageAlreadyCached(1, faxId)) {
						String faxUrl;

						if(faxId == -23) {
							faxUrl = "file:///android_asset/fake_fax_page_" + position + ".png";
						} else{
							faxUrl = "file://" + DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + pageNumber + ".png";
						}

						faxContents.loadUrl(faxUrl);
					}

					faxPager.setCurrentDragScaleLayout(faxContents);
				}
				faxPager.addView(faxContents);

				childAt = faxContents;
			}
			return childAt;
		}

		public void loadFax(String url) {

			// Rebuilds the pager when it is missing or has no pages, then loads the URL into the
			// first page. If the pager is still empty, the viewer closes with an error.
			if (mFaxPager == null || mFaxPager.getChildCount() <= 0) {
				initViews();
			}

			if (mFaxPager.getChildCount() <= 0) {
				closeProgressDialog();
				ToastHelper.toastAlert(R.string.toast_view_fax_error).show();
				finish();
			}

			if (mFaxPager.getDragScaleLayoutAt(0) != null) {
				mFaxPager.getDragScaleLayoutAt(0).loadUrl(url);
			}
		}

		@Override
		public int getCount() {
			return totalNumPages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view and its key are the same
			// object.
			return view == (View) object;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object item) {
			((ViewPager) collection).removeView((View) item);
		}

		/**
		 * The pager keeps no state of its own.
		 */
		@Override
		public Parcelable saveState() {
			// No pager state is saved. After a configuration change the new activity builds its
			// own pager.
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Values handed from one activity instance to the next through
	 * onRetainCustomNonConfigurationInstance; onCreate reads the fax id, mailbox, signing and
	 * leave-prompt flags from it.
	 */
	static class FaxViewerInstanceInformation {

		int id;
		String sendMailbox;
		boolean doneLoading;
		boolean signingEnabled;
		boolean checkIfUserTryingToLeave;
		FaxPager faxPager;

		public FaxViewerInstanceInformation(int faxId,
				String sendMailbox, boolean done,
				boolean signingEnabled, boolean checkIfUserTryingToLeave,
				FaxPager faxPager) {
			this.id = faxId;
			this.sendMailbox = sendMailbox;
			this.doneLoading = done;
			this.signingEnabled = signingEnabled;
			this.checkIfUserTryingToLeave = checkIfUserTryingToLeave;
			this.faxPager = faxPager;
		}

		public FaxPager getFaxPager() {
			return faxPager;
		}


		public int getId() {
			return id;
		}

		public String getSendMailbox()
		{
		    return sendMailbox;
		}
		public boolean isDoneLoading() {
			return doneLoading;
		}

		public boolean isSigningEnabled() {
			return signingEnabled;
		}

		public boolean checkIfUserTryingToLeave() {
			return checkIfUserTryingToLeave;
		}
	}

	/**
	 * The parameter hides the static currentPageNum. For example, with the range 2 to 4: page 2
	 * finishing loads page 3, page 3 loads page 4, and page 4 equals endPage, so the flag is
	 * cleared and PDF processing starts. Pages outside the range are ignored.
	 */
	public void loadNextPageToShare(int currentPageNum) {

		if(createPDFEnabled) {

			if(currentPageNum >= startPage && currentPageNum < endPage) {
				loadFaxPageToShare(currentPageNum + 1);
			} else if (currentPageNum == endPage) {
				createPDFEnabled = false;
				startCreatePDFProcessing(sharedFilename, faxId, totalNumPages, startPage, endPage);
			}
		}
	}

	public void createPDFPages(String filename, int startPage, int endPage) {

		// Requires 1 ≤ start ≤ end ≤ total pages; with 5 pages, (2,4) passes, while (4,2) and
		// (0,3) show the invalid-entry toast.
		if (startPage >= 1 && endPage >= 1 && endPage <= totalNumPages && endPage >= startPage) {

			if(wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			showProgressDialog(getResources().getString(R.string.api_getting_fax_contents));

			this.createPDFEnabled = true;

			// The range must be stored before the default filename is built, because
			// getFaxDocTitle reads it.
			this.startPage = startPage;
			this.endPage = endPage;

			if(filename == null || filename.length() <= 0 || filename.equals(" ")) {
				sharedFilename = getFaxDocTitle();
			} else {
				sharedFilename = filename;
			}

			loadFaxPageToShare(startPage);

			Log.d(LOG_TAG, "sharedFilename: " + sharedFilename);

		} else {
			ToastHelper.toastAlert(R.string.toast_view_fax_page_invalid_entry).show();
		}
	}

	/**
	 * Overwrites <shared dir><title>.pdf. For each zero-based page from startPage-1 that is also
	 * below endPage and totalNumPages, it waits until that page is cached and no longer queued or
	 * downloading, then adds it. The calling thread blocks in wait until notify is called in
	 * apiRequestPostProcessing. Exceptions are printed and not rethrown.
	 */
	public static void createPDF (String title, int faxId, int totalNumPages, int startPage, int endPage) {
		try {
			createPDFStartTime = System.currentTimeMillis();
			final File outputFile = new File(getPDFPath(title,false));

			if(outputFile.exists()) {
				outputFile.delete();
			}

			PDF pdf = new PDF(new BufferedOutputStream(new FileOutputStream(outputFile)));

			for(int pageNum = startPage - 1; pageNum < endPage && pageNum < totalNumPages; pageNum++) {
				synchronized (pageReadyForSharing) {
					while(!DownloadUtils.faxPageAlreadyCached(pageNum + 1, faxId) || DownloadUtils.isDownloadInProgress(faxId, pageNum + 1) || DownloadUtils.isDownloadInQueue(faxId, pageNum + 1)) {
						pageReadyForSharing.wait();
					}
				}

				Log.d(LOG_TAG, "createPdf Url: file://"
						+ DownloadUtils.getSaveFaxPageDirectoryPath(faxId)	+ (pageNum + 1) + ".png");

				buildPdfPage(pdf, pageNum);
			}
			pdf.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one page image on a new A4 portrait page, placed and scaled by fixed values. Asset
	 * images are indexed by the zero-based pageNum and cached files by pageNum+1, so 0 maps to
	 * fake_fax_page_0.png or to <dir>1.png.
	 */
	public static void buildPdfPage(PDF pdf, int pageNum) throws Exception {
		Page page = new Page(pdf, A4.PORTRAIT);

		// Image type 1 is PNG
		Image image = null;
		if(faxId == -23) {
			image = new Image(pdf, new BufferedInputStream(Main.currentActivity.getAssets().open("fake_fax_page_" + pageNum + ".png")), 1);
		} else {
			image = new Image(pdf, new BufferedInputStream(new FileInputStream(DownloadUtils.getSaveFaxPageDirectoryPath(faxId) + (pageNum + 1) + ".png")), 1);
		}
		image.setLocation(-17f, 0);
		image.scaleBy(0.7f);
		image.drawOn(page);
	}

	/**
	 * Joins the fax title string, fax id, the pages string and the stored range; for fax 77 and
	 * pages 2 to 4 it reads "<title> 77 <pages> 2-4".
	 */
	public String getFaxDocTitle() {
		return getResources().getString(R.string.title_fax_message) + " " + faxId	+
				" " + getResources().getString(R.string.pages) + " " + startPage + "-" + endPage;
	}

	/**
	 * The save-to-device directory or the shared directory, followed by the title and ".pdf".
	 */
	public static String getPDFPath(String title, boolean isSaveToDevice) {
		if (isSaveToDevice) {

			return DownloadUtils.getSaveToDeviceDirectoryPath() + title + ".pdf";
		} else {
			return DownloadUtils.getSharedDirectoryPath() + title + ".pdf";
		}
	}

	/**
	 * Builds two in-app entries, cloud print and save-to-device, plus one ACTION_SEND intent for
	 * each PDF handler except this app. Each handler's package, this app included, is granted read
	 * access to the PDF's content URI.
	 */
	public void startCustomChooserActivity() {

		Intent intent;
		LabeledIntent cloudPrintLabelIntent = null;
		LabeledIntent saveToDeviceLabelIntent = null;

		intent = new Intent(this, PrintDialogActivity.class);
		cloudPrintLabelIntent = new LabeledIntent(intent, Main.appPackageName, getResources().getString(R.string.share_cloud_print), R.drawable.brand_chooser_print_icon);
		cloudPrintLabelIntent.setDataAndType(Uri.parse(getPDFPath(sharedFilename, false)), "application/pdf");
		cloudPrintLabelIntent.putExtra("Title", sharedFilename);

		// The page count is end minus start plus one; for example, pages 2 to 4 give 3.
		cloudPrintLabelIntent.putExtra("PageCount", endPage - startPage + 1);

        /* START - Device Storage */
		intent = new Intent(this,FileBrowserActivity.class);
		saveToDeviceLabelIntent = new LabeledIntent(intent,Main.appPackageName,getResources().getString(R.string.share_save_locally),R.drawable.brand_chooser_save_icon);

		saveToDeviceLabelIntent.putExtra(FileBrowserActivity.SAVE_TO_DEVICE, getPDFPath(sharedFilename,false));
        /* END - Device Storage */

		// Create Intent to Show App List to Share Fax (Lists all supported apps)
		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("application/pdf"); // set the type to pdf
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);

		File file = new File(getPDFPath(sharedFilename, false));

		Log.d(LOG_TAG, "getPackageName() = " + getPackageName());

		Uri contentUri = FileProvider.getUriForFile(this,
				Main.getAndroidFileProviderAuthority(getPackageName()), file);

		// With no PDF handler installed, no chooser is shown.
		if (!resInfo.isEmpty()) {

			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("application/pdf");

				targetedShareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				targetedShareIntent
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (!packageName.equals(Main.appPackageName)) {
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}

			// The in-app entries are placed first. For example, with external apps A, B and C the
			// list becomes [print, save, A, B, C]; index 2 (A) is removed as the chooser's main
			// intent and [print, save, B, C] become initial intents. With no external apps the
			// list has 2 entries, so index 1 (save) becomes the main intent.
			targetedShareIntents.add(0,cloudPrintLabelIntent);
			targetedShareIntents.add(1, saveToDeviceLabelIntent);

			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(targetedShareIntents.size() > 2 ? 2
							: (targetedShareIntents.size() > 0 ? targetedShareIntents
									.size() - 1 : 0)),
									getResources().getText(R.string.share_using));

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents
							.toArray(new Parcelable[targetedShareIntents.size()]));

			startActivityForResult(chooserIntent, 51);
		}
	}

}
