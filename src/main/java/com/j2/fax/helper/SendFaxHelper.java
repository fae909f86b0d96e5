/*
 * Builds and sends outgoing fax and forward requests from the cached outgoing fax
 * (CacheController.getOutgoingFaxCache()), static account values on Main and extras on the calling
 * activity's intent. The older path collects name/value pairs with collectCoverPageData and hands
 * them, with the cached pages, to the activity's startApiCall. The Rx path normalises the number
 * with getCleanRecipientNumber, builds an OkHttp multipart body and posts it through FetchMapi's
 * account interface on the io scheduler, delivering the result to the caller's subscriber on the
 * Android main thread. Both paths rewrite the number the same way for Japan, other non-US and US
 * locales, and choose the mailbox through ViewFaxesFragment.isInSentFolder(). Other helpers
 * resolve content URIs to display names or paths and delete the temporary upload files listed in
 * the cache.
 */
package com.j2.fax.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.fragment.ViewFaxesFragment;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GenericMyAccountResult;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.util.Keys;
import com.j2.fax.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendFaxHelper {
	private static final String LOG_TAG = "SendFaxHelper";
	public enum InputValidityStates {NEEDS_ATTACHMENT, NEEDS_COVER_PAGE_COMMENTS, INVALID, VALID, INVALID_RECIPIENT_ENTRY};

	/**
	 * Matches a run of one or more digits 0-9, so matches() accepts only all-digit strings while
	 * find() accepts any string holding a digit.
	 */
	static public final Pattern faxNumberRegexp =
			Pattern.compile("[\\d]+");
	
	/**
	 * Sends the newer field names with Main.sendEmailAddress as fromAddress and without the
	 * mailbox or digital-signature fields.
	 */
	public static void collectCoverPageData(Activity activity, OutgoingFaxCacheObject faxObject, ArrayList<NameValuePair> nameValuePairs) {
		collectCoverPageData(activity, faxObject, nameValuePairs, false, false);
	}

	/**
	 * Appends to the caller's list in a fixed order and returns without adding anything when there
	 * is no fax object or no recipient number. isLegacyApiCall switches to the older field names
	 * and adds isDigiSig, a blank slot and mailbox; needsFaxFromNumber picks the account fax
	 * number as fromAddress and names that blank slot "attachment0" rather than "data".
	 */
	public static void collectCoverPageData(Activity activity, OutgoingFaxCacheObject faxObject, ArrayList<NameValuePair> nameValuePairs, boolean isLegacyApiCall, boolean needsFaxFromNumber) {
		if (faxObject == null || faxObject.getRecipientNumber() == null) {
			return;
		}
		
		// The locale branches set this once, and it feeds both faxNumber and SendAFaxContactList,
		// so the two fields always carry the same normalised number.
		String recipientFaxNumber;
		
		// JAPAN
		if (Main.isJapanLocale()) {
			// Removes (), dashes, and any white spaces
			recipientFaxNumber = StringUtils.cleanNumber(faxObject.getRecipientNumber().trim(), false, false);
			
			// The cleaned number must be non-empty here. A 10-digit number with a leading 0 is
			// treated as domestic: the 0 is dropped and the international and country prefixes are
			// put in front, e.g. "0312345678" becomes <intl><country>312345678.
			if ("0".equals(recipientFaxNumber.substring(0,1)) && recipientFaxNumber.length() == 10) {
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) + 
									activity.getString(R.string.country_dialing_prefix) + 
									recipientFaxNumber.substring(1) ;
				//Check to see if added prefix is set correctly when in Japan
			} else if (recipientFaxNumber.startsWith(activity.getString(R.string.country_dialing_prefix))) {
				// A number already beginning with the country prefix only gets the international
				// prefix in front, e.g. <country>312345678 becomes <intl><country>312345678.
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) + 
						recipientFaxNumber; //Check to see if added prefix is set correctly when in Japan
            //Japanese users enter faxes with a +country code, so this resets the international access dialing symbols (i.e. 00, *, or #)
            } else if  ("+".equals(recipientFaxNumber.substring(0,1))) {
				// The "+" is swapped for the international prefix, so "+<country>123" becomes
				// <intl><country>123.
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) +
						recipientFaxNumber.substring(1);
            // If number does not start with any of the three iternational access symbols, then add the carrier specific access symbol
            } else if (!recipientFaxNumber.startsWith(activity.getString(R.string.international_dialing_prefix)))  {
				// An existing prefix is recognised whatever its length.
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) + recipientFaxNumber;
			}

		// GLOBAL
		} else if (!Main.isUSLocale()){
			// Outside Japan and the US there is no domestic-zero rewrite: a number gets the
			// international prefix unless it already starts with it, after a leading "+" has been
			// swapped for it.
			recipientFaxNumber = StringUtils.cleanNumber(faxObject.getRecipientNumber().trim(), false, false);
			//Numbers entered with a + get the international access dialing symbols (i.e. 00, *, or #) instead
			if ("+".equals(recipientFaxNumber.substring(0,1))) {
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) +
						recipientFaxNumber.substring(1);
			// If number does not start with any of the three iternational access symbols, then add the carrier specific access symbol
			} else if (!recipientFaxNumber.startsWith(activity.getString(R.string.international_dialing_prefix)))  {
				recipientFaxNumber = activity.getString(R.string.international_dialing_prefix) + recipientFaxNumber;
			}
		// US LOCALE
		} else {
			// The US branch uses the one-argument cleanNumber overload and adds no prefix.
			recipientFaxNumber = StringUtils.cleanNumber(faxObject.getRecipientNumber().trim());
		}

		nameValuePairs.add(new BasicNameValuePair("faxNumber", recipientFaxNumber));
		// Either the account's fax number or the send e-mail address held on Main.
		nameValuePairs.add(new BasicNameValuePair("fromAddress", (needsFaxFromNumber? Main.getEfaxNumber() : Main.sendEmailAddress)));
		nameValuePairs.add(new BasicNameValuePair("faxMode", "FINE"));
		if (isLegacyApiCall) {
			// "true" exactly when the intent carries a stamp_metadata extra, the same test used
			// further down to add the stamp fields.
			nameValuePairs.add(new BasicNameValuePair("isDigiSig", (activity.getIntent().hasExtra("stamp_metadata")? "true" : "false" )));
			nameValuePairs.add(new BasicNameValuePair((needsFaxFromNumber? "attachment0" : "data"), ""));
			// In the sent folder the send mailbox name is used; otherwise the mailbox is the
			// account fax number followed by Main.efaxNumberDomain.
			if (ViewFaxesFragment.isInSentFolder()) {
				nameValuePairs.add(new BasicNameValuePair("mailbox", Main.getSendMailboxName()));
			} else {
			nameValuePairs.add(new BasicNameValuePair("mailbox", Main.getEfaxNumber() + Main.efaxNumberDomain));
			}
		}
		// Cover page fields are sent only when the cover page is enabled, and each text field only
		// when it is non-empty, so blank names or subjects add no pair at all.
		if (faxObject.isCoverPageEnabled()) {
			if (isLegacyApiCall) {
				nameValuePairs.add(new BasicNameValuePair("includeCoverPage", "on"));
				nameValuePairs.add(new BasicNameValuePair("coverPage", "true"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("coverPage", "on"));
			}
			if (faxObject.getRecipientName().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("recipientName", faxObject.getRecipientName()));
			}
			if (faxObject.getCompany().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("recipientCompany", faxObject.getCompany()));
			}
			if (faxObject.getComments().length() > 0) {
				// The older API names the comment and subject fields faxBody and faxSubject, the
				// newer one textBody and subject.
				nameValuePairs.add(new BasicNameValuePair((isLegacyApiCall? "faxBody" : "textBody"), faxObject.getComments()));
			}
			if (faxObject.getSubject().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair((isLegacyApiCall? "faxSubject" : "subject"), faxObject.getSubject()));
			}
		}

		// Message ids from the intent go out as "mid" whichever API style is used.
		if (activity.getIntent().hasExtra("MessageIds")) {
			nameValuePairs.add(new BasicNameValuePair("mid", activity.getIntent().getStringExtra("MessageIds")));
		}
		if (activity.getIntent().hasExtra("stamp_metadata")) {
			// The metadata is split on "&". Pieces holding "|" become ovrlyArray[] pairs and the
			// rest txtArray[] pairs, in their original order, so "a|b&note" gives ovrlyArray[]=a|b
			// and txtArray[]=note.
			String[] stampMetadata = activity.getIntent().getStringExtra("stamp_metadata").split("&");
			for (String metadatum:stampMetadata) {
				if (metadatum.contains("|")) {
					nameValuePairs.add(new BasicNameValuePair("ovrlyArray[]", metadatum));
				} else {
					nameValuePairs.add(new BasicNameValuePair("txtArray[]", metadatum));
				}
			}
		}
		// Added last and built from the normalised number, not the raw entry.
		nameValuePairs.add(new BasicNameValuePair("SendAFaxContactList", buildRecipientList(recipientFaxNumber, faxObject.getRecipientName(), faxObject.getCompany())));
	}
	
	
	/**
	 * Scans the cached pages and returns 16 when both camera and file attachments appear, 1 for
	 * camera only, 2 for file only, and 17 otherwise, including for an empty page list. One
	 * analytics event is sent for each kind found, and none in the last case.
	 */
	public static int getSendEventNumberAndTrack(Activity activity) {
		int sendFaxEventNumber;
		boolean image = false;
		boolean file = false;
		for (FaxUploadPage faxImage : CacheController.getOutgoingFaxCache().getFaxPageList()) {
			image = image || faxImage.isCameraAttachment();
			file = file || faxImage.isFileAttachment();
			
			// Once both kinds have been seen no later page can change the result, so the scan
			// stops.
			if (image && file) {
				break;
			}
		}
		
		if (image && file) {
			sendFaxEventNumber = 16;
			GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Image Attached", null, 0L);
			GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "File/Document Attached", null, 0L);
		} else if (image) {
			sendFaxEventNumber = 1;
			GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "Image Attached", null, 0L);
		} else if (file) {
			sendFaxEventNumber = 2;
			GoogleAnalyticsTrackingHelper.sendEvent(activity, "Send Fax", "File/Document Attached", null, 0L);
		} else {
			sendFaxEventNumber = 17;
		}
		
		return sendFaxEventNumber;
	}
	
	/**
	 * Joins the three values with ", " and ends with "|$$|", so ("123", "N", "C") gives "123, N,
	 * C|$$|"; a null value is appended as the text "null" by StringBuilder.
	 */
	public static String buildRecipientList(String recipientFaxNumber, String recipientName, String recipientCompany) {
		StringBuilder sb = new StringBuilder();
		sb.append(recipientFaxNumber);
		sb.append(", ");
		sb.append(recipientName);
		sb.append(", ");
		sb.append(recipientCompany);
		sb.append("|$$|");
		return sb.toString();
	}
	
	//This deletes all of the files that got uploaded 
	public static void deleteTempFaxImageFiles() {
		// Deletes every path in the cache's uploaded list; the list is emptied afterwards because
		// the overload clears whatever list it is given.
		deleteTempFaxImageFiles(getTempFaxPageUploadedList());
	}
	
	//Safely delete a list of temp fax image paths
	public static void deleteTempFaxImageFiles(ArrayList<String> filePathsList) {
		// Entries holding "/" are deleted as filesystem paths; bare names are treated as
		// app-private files and removed through Context.deleteFile on Main.currentActivity.
		// Results are ignored, and the list is cleared even when a deletion fails.
		for (String filePath : filePathsList) {
			if (filePath.contains("/")) {
				deleteTempFaxImageFile(filePath);
			} else {
				Main.currentActivity.deleteFile(filePath);
			}
		}
		filePathsList.clear();
	}
	
	//Safely delete just one file path
	public static boolean deleteTempFaxImageFile(String filePathToImage) {
		// Returns File.delete's result, which is false when nothing was deleted.
		return new File(filePathToImage).delete();
	}
	
	/**
	 * Returns the cache's own list reference, so callers that change it change the cached fax.
	 */
	public static ArrayList<FaxUploadPage> getFaxPageList() {
		return CacheController.getOutgoingFaxCache().faxPageList;
	}
	public static ArrayList<String> getTempFaxPageUploadedList() {
		return CacheController.getOutgoingFaxCache().tempFaxPageUploadedList;
	}

	/**
	 * Needs a non-null recipient number in the cache; surrounding whitespace is removed, inner
	 * spacing kept.
	 */
	public static String getQueuedSendNumber() {
		return CacheController.getOutgoingFaxCache().getRecipientNumber().trim();
	}
	
	/**
	 * Sends the cached fax with the newer field names and Main.sendEmailAddress as fromAddress,
	 * adding an empty queuedFreeSend parameter to the send URL.
	 */
	public static void sendFreeSignupSendFax(FaxActionBarActivity activity, OutgoingFaxCacheObject faxObject) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		collectCoverPageData(activity, faxObject, nameValuePairs);
		
		// The send URL carries the number of the type of attachment sent
		String appendToUrl = Url.getSendFaxUrl(SendFaxHelper.getSendEventNumberAndTrack(activity)) + "&queuedFreeSend=";
		// An empty loading message is shown; the pages travel with the pairs under the same
		// request code used by sendQueuedFax.
		activity.startApiCall(appendToUrl, "", 14, faxObject.getFaxPageList(), nameValuePairs);
	}
	
	/**
	 * Sends the fax held in the outgoing cache by a legacy request, answered to the activity's
	 * apiRequestPostProcessing. A forward by e-mail (the recipient field holds the address) sends
	 * the signed fax ("stamp_metadata", a query string) or the messages ("MessageIds"); a forward
	 * by fax is the send request with the legacy fields (message ids, stamps, mailbox), and a new
	 * fax the phone's send request with its fields and pages.
	 */
	public static void sendQueuedFax(FaxActionBarActivity activity, boolean inForwardMode, boolean isEmailCoverPage) {
		OutgoingFaxCacheObject faxObject = CacheController.getOutgoingFaxCache();
		// Read once and used both as the target address of an e-mail forward and in the loading
		// message through the FAX_RECIPIENT placeholder.
		String recipient = getQueuedSendNumber();
		String stamps = activity.getIntent().getStringExtra("stamp_metadata");
		// The e-mail forward returns early: no pairs are collected, no pages are sent and no
		// analytics are recorded.
		if (inForwardMode && isEmailCoverPage) {
			String loadingMessage = activity.getString(R.string.api_forward_message).replace(Keys.ReplacementStrings.FAX_RECIPIENT, recipient);
			activity.startApiCall(stamps != null
					? Url.getForwardByEmailWithStampsUrl(stamps, recipient, faxObject.getSubject(), faxObject.getComments())
					: Url.getForwardByEmailUrl(activity.getIntent().getStringExtra("MessageIds"), recipient, ViewFaxesFragment.isInSentFolder()), loadingMessage);
			return;
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// inForwardMode also selects the older field names; needsFaxFromNumber is false, so
		// fromAddress is the send e-mail address and the blank slot is named "data".
		collectCoverPageData(activity, faxObject, nameValuePairs, inForwardMode, false);
		// The analytics events go out here, before the request is started, whatever its outcome.
		int eventNumber = getSendEventNumberAndTrack(activity);
		// A forward uses the plain send URL and a new fax the image send URL, both carrying the
		// attachment-kind number.
		activity.startApiCall(inForwardMode ? Url.getSendFaxUrl(eventNumber) : Url.getSendFaxImageUrl(eventNumber),
				activity.getString(R.string.api_send_fax).replace(Keys.ReplacementStrings.FAX_RECIPIENT, recipient),
				14, faxObject.getFaxPageList(), nameValuePairs);
	}

	/**
	 * Needs a non-null fax object. A cover page alone is enough: no pages with the cover enabled
	 * gives true. A number of spaces only passes, because it is not trimmed here.
	 */
	public static boolean hasDataToFax(OutgoingFaxCacheObject faxObject) {
		return faxObject.getRecipientNumber() != null && 
				!faxObject.getRecipientNumber().isEmpty() &&
				faxObject.getRecipientNumber().length() > 0 &&
				(faxObject.getFaxPageList().size() > 0 || faxObject.isCoverPageEnabled());
	}

	/** Used to retrieve the filename to show to the user for
	 *  images/files/documents when first adding an image/
	 *  file/document to a fax.
	 */
	public static String getFilenameFromUri(Uri uri) {
		// A null projection asks the provider for all of its columns.
		Cursor cursor = Main.currentActivity.getContentResolver().query(uri, null, null, null, null);
		String filename = "";

		// With no cursor the URI's path is returned, or "" when it has none.
		if (cursor == null) {
			if (uri.getPath() != null) {
				filename = uri.getPath();
			}
			return filename;

		} else {
			// "_display_name" is the name column Android providers expose for openable content;
			// "_data" is the media store's file path column.
			int nameIndex = cursor.getColumnIndex("_display_name");
			// If it's a regular file
			if (nameIndex >= 0) {
				cursor.moveToFirst();
				filename = cursor.getString(nameIndex);

				// It may be a data stream (an image without a filename)
			} else {
				cursor.moveToFirst();
				// Get the path where the file is stored.
				int pathColIndex = cursor.getColumnIndex("_data");
				cursor.moveToFirst();
				if (pathColIndex >= 0) {
					filename = cursor.getString(pathColIndex);
				}
			}
		}
		cursor.close();
		// A null column value is returned as "" so callers always get a string.
		return filename == null? "" : filename;
	}

	/**
	 * Resolves a URI to a local path: the _data column when it is found, else the URI's string
	 * form, and the URI's path when there is no cursor or any exception is thrown.
	 */
	public static String getFaxImagePathFromUri(Uri uri_) {
		String fileNameField = "_display_name";
		String[] file_path = new String[] {"_data", fileNameField};
		String filePath = null;

		String uri = uri_.toString();
		if (uri!= null && uri.contains("content://com.metago.astro.filesystem")) {
			uri = uri.replace("content://com.metago.astro.filesystem","file://");
			uri_ = Uri.parse(uri);
		}

		Cursor cursor = null;
		try {
			// Only the path and display name columns are requested.
			cursor = Main.currentActivity.getContentResolver().query(uri_, file_path, null, null, null);
			if (cursor != null){

				int fileColumnIndex = cursor.getColumnIndex("_data");
				cursor.moveToFirst();
				if (fileColumnIndex > 0) {
					filePath = cursor.getString(fileColumnIndex);
				} else {
					// Throws if the display name column is missing too
					cursor.getColumnIndexOrThrow(fileNameField);
				}
				// The cursor is released from the activity's management before it is closed.
				Main.currentActivity.stopManagingCursor(cursor);
				cursor.close();
			} else {
				return uri_.getPath();
			}
			return filePath != null? filePath : uri_.toString();
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return uri_.getPath();
	}

	/**
	 * Applies the same locale rules as collectCoverPageData to a bare string, so the Rx path sends
	 * the same number the pair path would; a change to one set of rules needs the same change in
	 * the other. Null or empty input is returned as given.
	 */
	public static String getCleanRecipientNumber(Context ctx, String faxNumber) {
		if (faxNumber == null || faxNumber.isEmpty()) {
			return faxNumber;
		}

		faxNumber = faxNumber.trim();
		// JAPAN
		if (Main.isJapanLocale()) {
			// Removes (), dashes, and any white spaces
			faxNumber = StringUtils.cleanNumber(faxNumber, false, false);

			// Example: "0312345678" has ten digits and a leading 0, so it becomes
			// <intl><country>312345678.
			if ("0".equals(faxNumber.substring(0, 1)) && faxNumber.length() == 10) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) +
						ctx.getString(R.string.country_dialing_prefix) +
						faxNumber.substring(1);
				//Check to see if added prefix is set correctly when in Japan
			} else if (faxNumber.startsWith(ctx.getString(R.string.country_dialing_prefix))) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) +
						faxNumber; //Check to see if added prefix is set correctly when in Japan
				//Japanese users enter faxes with a +country code, so this resets the international access dialing symbols (i.e. 00, *, or #)
			} else if ("+".equals(faxNumber.substring(0, 1))) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) +
						faxNumber.substring(1);
				// If number does not start with any of the three iternational access symbols, then add the carrier specific access symbol
			} else if (!faxNumber.startsWith(ctx.getString(R.string.international_dialing_prefix))) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) + faxNumber;
			}
		} else if (!Main.isUSLocale()){
			// Outside Japan and the US: "+" is swapped for the international prefix, and any other
			// number without that prefix gets it added.
			faxNumber = StringUtils.cleanNumber(faxNumber, false, false);
			//Numbers entered with a + get the international access dialing symbols (i.e. 00, *, or #) instead
			if ("+".equals(faxNumber.substring(0, 1))) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) + faxNumber.substring(1);
			} else if (!faxNumber.startsWith(ctx.getString(R.string.international_dialing_prefix))) {
				faxNumber = ctx.getString(R.string.international_dialing_prefix) + faxNumber;
			}
		} else {
			// The US branch only cleans the number.
			faxNumber = StringUtils.cleanNumber(faxNumber.trim());
		}

		return faxNumber;
	}

	/**
	 * Collects the cached values for the multipart send. The cover page flag becomes "on" or "",
	 * and the other overload treats "" as no cover page.
	 */
	public static Subscription sendFax(
			final Context ctx,
			final OutgoingFaxCacheObject faxObject,
			final boolean needsFaxFromNumber,
			final Subscriber<GenericMyAccountResult> subscriber) {
		final String faxNumber = getCleanRecipientNumber(ctx, faxObject.getRecipientNumber());
		final String recipientName = faxObject.getRecipientName();
		final String company = faxObject.getCompany();
		return sendFax(
				faxNumber,
				needsFaxFromNumber ? Main.getEfaxNumber() : Main.sendEmailAddress,
				"FINE",
				faxObject.isCoverPageEnabled() ? "on" : "",
				recipientName,
				company,
				faxObject.getComments(),
				faxObject.getSubject(),
				buildRecipientList(faxNumber, recipientName, company),
				faxObject.getFaxPageList(),
				subscriber);
	}

	/**
	 * Builds the multipart body and subscribes; each field is logged at debug level first. Cover
	 * page fields, an empty "data" part and a "." body when the text is empty are added only when
	 * coverPage is non-empty. Each page follows as a "data" part named after its file.
	 */
	public static Subscription sendFax(
			final String faxNumber,
			final String fromAddress,
			final String faxMode,
			final String coverPage,
			final String recipientName,
			final String recipientCompany,
			final String text,
			final String subject,
			final String sendAFaxContactList,
			final ArrayList<FaxUploadPage> faxUploadPageList,
			final Subscriber<GenericMyAccountResult> subscriber) {
		Log.d(LOG_TAG, "sendFax() faxNumber: " + faxNumber);
		Log.d(LOG_TAG, "sendFax() fromAddress: " + fromAddress);
		Log.d(LOG_TAG, "sendFax() faxMode: " + faxMode);
		Log.d(LOG_TAG, "sendFax() coverPage: " + coverPage);
		Log.d(LOG_TAG, "sendFax() recipientName: " + recipientName);
		Log.d(LOG_TAG, "sendFax() recipientCompany: " + recipientCompany);
		Log.d(LOG_TAG, "sendFax() text: " + text);
		Log.d(LOG_TAG, "sendFax() subject: " + subject);
		Log.d(LOG_TAG, "sendFax() sendAFaxContactList: " + sendAFaxContactList);
		Log.d(LOG_TAG, "sendFax() data: ");
		final MultipartBody.Builder request = new MultipartBody.Builder();
		request.addFormDataPart("faxNumber", faxNumber);
		request.addFormDataPart("fromAddress", fromAddress);
		request.addFormDataPart("faxMode", faxMode);
		request.addFormDataPart("SendAFaxContactList", sendAFaxContactList);
		if (coverPage != null && !coverPage.isEmpty()) {
			request.addFormDataPart("coverPage", coverPage);
			request.addFormDataPart("recipientName", recipientName);
			request.addFormDataPart("recipientCompany", recipientCompany);
			// A blank comment is sent as ".", so "" becomes "." while "hi" is sent unchanged.
			request.addFormDataPart("textBody", ((text.isEmpty()) ? ".": text));
			request.addFormDataPart("subject", subject);
			request.addFormDataPart("data", "");
		}
		for (FaxUploadPage faxUploadPage : faxUploadPageList) {
			final String attachmentPath = faxUploadPage.getAttachmentPath();
			final File file = new File(attachmentPath);
			// The extension check ignores case, so "scan.JPG" gets "; filter=1" and "doc.pdf" gets
			// "; filter=0" appended to its MIME type.
			final String attachmentFileExt = MimeTypeHelper.getExtensionFromPath(attachmentPath);
			final String attachmentFilterParam = ("jpg".equalsIgnoreCase(attachmentFileExt) ||
					"jpeg".equalsIgnoreCase(attachmentFileExt)) ? "; filter=1" : "; filter=0";
			final MediaType mediaType = MediaType.parse(MimeTypeHelper.getMimeType(attachmentPath) + attachmentFilterParam);
			// OkHttp reads the file when the body is written, so each page file has to exist until
			// the request runs on the io thread.
			request.addFormDataPart("data", file.getName(), RequestBody.create(mediaType, file));
		}
		// The network call runs on the io scheduler and results arrive on the main thread; the
		// returned Subscription lets the caller unsubscribe.
		return FetchMapi
				.getMyAccountInterface()
				.sendFaxBody(request.build())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	/**
	 * Gathers forward values. fromAddress is always the account fax number, the mailbox follows
	 * the current folder, and both cover flags are set together or left empty.
	 */
	public static Subscription forwardByFax(
			final Context ctx,
			final OutgoingFaxCacheObject faxObject,
			final String messageId,
			final ArrayList<String> ovrlyArray,
			final ArrayList<String> txtArray,
			final Subscriber<GenericMyAccountResponse> subscriber) {
		final String faxNumber = getCleanRecipientNumber(ctx, faxObject.getRecipientNumber());
		final String recipientName = faxObject.getRecipientName();
		final String company = faxObject.getCompany();
		// Evaluates as (any stamp list non-empty) || messageId null || messageId empty, so it is
		// "false" only when both lists are empty or null and a message id is given: mid "42" with
		// no stamps gives "false", and mid "" gives "true".
		final String isDigiSig = String.valueOf((ovrlyArray != null && !ovrlyArray.isEmpty() ||
				txtArray != null && !txtArray.isEmpty()) ||//non-empty array = has stamp
				messageId == null ||//existing messageId = no stamp
				messageId.isEmpty());//unspecified messageId = has stamp

		return forwardByFax(
				faxNumber,
				Main.getEfaxNumber(),
				ViewFaxesFragment.isInSentFolder()? Main.getSendMailboxName() : Main.getEfaxNumber() + Main.efaxNumberDomain,
				messageId,
				isDigiSig,
				faxObject.isCoverPageEnabled() ? "on" : "",
				faxObject.isCoverPageEnabled() ? "true" : "",
				recipientName,
				company,
				faxObject.getComments(),
				faxObject.getSubject(),
				buildRecipientList(faxNumber, recipientName, company),
				ovrlyArray,
				txtArray,
				subscriber);
	}

	/**
	 * Builds the older-style forward body, in which no page files are attached. The fixed fields
	 * are always sent, mid only when non-empty, and the stamp lists as repeated parts in list
	 * order.
	 */
	public static Subscription forwardByFax(
			final String faxNumber,
			final String fromAddress,
			final String maibox,
			final String messageId,
			final String isDigiSig,
			final String includeCoverPageOn,
			final String coverPageTrue,
			final String recipientName,
			final String recipientCompany,
			final String text,
			final String subject,
			final String sendAFaxContactList,
			final ArrayList<String> ovrlyArray,
			final ArrayList<String> txtArray,
			final Subscriber<GenericMyAccountResponse> subscriber) {
		Log.d(LOG_TAG, "sendFax() faxNumber: " + faxNumber);
		Log.d(LOG_TAG, "sendFax() fromAddress: " + fromAddress);
		Log.d(LOG_TAG, "sendFax() maibox: " + maibox);
		Log.d(LOG_TAG, "sendFax() faxMode: FINE");
		Log.d(LOG_TAG, "sendFax() isDigiSig: " + isDigiSig);
		Log.d(LOG_TAG, "sendFax() attachment0: ");
		Log.d(LOG_TAG, "sendFax() mid: " + messageId);
		Log.d(LOG_TAG, "sendFax() includeCoverPage: " + includeCoverPageOn);
		Log.d(LOG_TAG, "sendFax() coverPage: " + coverPageTrue);
		Log.d(LOG_TAG, "sendFax() recipientName: " + recipientName);
		Log.d(LOG_TAG, "sendFax() recipientCompany: " + recipientCompany);
		Log.d(LOG_TAG, "sendFax() text: " + text);
		Log.d(LOG_TAG, "sendFax() subject: " + subject);
		Log.d(LOG_TAG, "sendFax() sendAFaxContactList: " + sendAFaxContactList);
		Log.d(LOG_TAG, "sendFax() ovrlyList[]: " + ovrlyArray);
		Log.d(LOG_TAG, "sendFax() txtArray[]: " + txtArray);
		final MultipartBody.Builder request = new MultipartBody.Builder();
		request.addFormDataPart("faxNumber", faxNumber);
		request.addFormDataPart("fromAddress", fromAddress);
		request.addFormDataPart("faxMode", "FINE");
		request.addFormDataPart("SendAFaxContactList", sendAFaxContactList);
		request.addFormDataPart("isDigiSig", isDigiSig);
		request.addFormDataPart("mailbox", maibox);
		if (messageId != null && !messageId.isEmpty()) {
			request.addFormDataPart("mid", messageId);
		}
		// The cover block is gated on coverPageTrue only; includeCoverPageOn is sent as given.
		if (coverPageTrue != null && !coverPageTrue.isEmpty()) {
			request.addFormDataPart("includeCoverPage", includeCoverPageOn);
			request.addFormDataPart("coverPage", coverPageTrue);
			request.addFormDataPart("recipientName", recipientName);
			request.addFormDataPart("recipientCompany", recipientCompany);
			request.addFormDataPart("faxBody", text);
			request.addFormDataPart("faxSubject", subject);
		}
		if (ovrlyArray != null &&!ovrlyArray.isEmpty()) {
			for (String ovrl : ovrlyArray) {
				request.addFormDataPart("ovrlyArray[]", ovrl);
			}
		}
		if (txtArray != null && !txtArray.isEmpty()) {
			for (String ext : txtArray) {
				request.addFormDataPart("txtArray[]", ext);
			}
		}
		// Posted to the forward-by-fax endpoint with the same threading as sendFax.
		return FetchMapi
				.getMyAccountInterface()
				.forwardByFax(request.build())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	/**
	 * Uses Main.sendEmailAddress as the sender and the recipient field, which holds the e-mail
	 * address here, as "to".
	 */
	public static Subscription forwardByEmailFromFaxViewer(
			final OutgoingFaxCacheObject faxObject,
			final ArrayList<String> attachments,
			final ArrayList<String> attachmentNames,
			final Subscriber<GenericMyAccountResponse> subscriber) {
		return forwardByEmailFromFaxViewer(
				Main.sendEmailAddress,
				faxObject.getRecipientNumber(),
				faxObject.getSubject(),
				faxObject.getComments(),
				attachments,
				attachmentNames,
				subscriber);
	}

	public static Subscription forwardByEmailFromFaxViewer(
			final String addr,
			final String to,
			final String subject,
			final String message,
			final ArrayList<String> attachments,
			final ArrayList<String> attachmentNames,
			final Subscriber<GenericMyAccountResponse> subscriber) {
		// The attachment and name lists are passed to forwardByEmail as given; the threading
		// matches the other calls.
		return FetchMapi.getMyAccountInterface()
				.forwardByEmail(
						addr,
						to,
						subject,
						message,
						attachments,
						attachmentNames)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	/**
	 * Picks the mailbox the same way forwardByFax does and passes the current folder so the
	 * matching endpoint is used.
	 */
	public static Subscription forwardByEmailFromFaxList(
			final OutgoingFaxCacheObject faxObject,
			final String addr,
			final Subscriber<GenericVersionAndResultResponse> subscriber) {
		return forwardByEmailFromFaxList(
				ViewFaxesFragment.isInSentFolder()? Main.getSendMailboxName() : Main.getEfaxNumber() + Main.efaxNumberDomain,
				addr,
				faxObject.getRecipientNumber(),
				ViewFaxesFragment.isInSentFolder(),
				subscriber);
	}

	public static Subscription forwardByEmailFromFaxList(
			final String mailbox,
			final String addr,
			final String to,
			final boolean isInSentFolder,
			final Subscriber<GenericVersionAndResultResponse> subscriber) {
		MyAccountInterface apiInterface = FetchMapi.getMyAccountInterface();
		Observable<GenericVersionAndResultResponse> call;
		// Sent-folder forwards and inbox forwards go to different endpoints with the same three
		// arguments.
		if (isInSentFolder) {
			call = apiInterface.forwardByEmailFromSent(mailbox, addr, to);
		} else {
			call = apiInterface.forwardByEmailFromInbox(mailbox, addr, to);
		}
		return call
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}
}
