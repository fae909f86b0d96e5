/*
 * Builds request URLs as plain strings from a stored domain, a fixed path and query parameters,
 * with user values passed through urlEncode, and builds the JSON bodies of the signup calls. Most
 * calls go through myAccount, the proxy calls add did() with the account number from Main, and
 * analytics comes from getSctpString or tracking. The two static domains are shared by every
 * builder: they start on production, and initialize or initializeDomain must run before stored
 * domains take effect.
 */
package com.j2.fax.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.util.Keys;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Server domains and the URLs of the legacy (HttpConnection) API calls.
 *
 * The web API ("serverDomain") serves the myaccount/... calls, the mobile API gateway
 * ("mobileAPIServerDomain") the signup/... calls. Both default to production; DevConfigScreen
 * stores other ones in the "devConfig" preferences, which initializeDomain() reads.
 */
public class Url {
    private static final String LOG_TAG = "Url";

    private static final String PROD_MOBILE_API_SERVER_DOMAIN = "https://gateway.service-hub.example";
    private static final String DEV_CONFIG_PREFERENCES = "devConfig";
    private static final String SERVER_DOMAIN_KEY = "serverDomain";
    private static final String MOBILE_API_SERVER_DOMAIN_KEY = "mobileAPIServerDomain";

    /**
     * Set by DevConfigScreen for a dev server with a self-signed certificate; Main.onResume resets it.
     */
    public static boolean ignoreSSL = false;

    private static Context appContext;
    /**
     * Set at class load, so URLs built before initialize() already point at production rather than
     * holding null.
     */
    private static String serverDomain = getProdServerDomain();
    private static String mobileAPIServerDomain = PROD_MOBILE_API_SERVER_DOMAIN;

    /**
     * Keeps the application context (for the stored domains) and loads the domains. The
     * telephony manager is not needed: country and language come from Main.
     */
    public static void initialize(Context context, TelephonyManager telephonyManager) {
        // Keeps the application context instead of the activity, so the stored reference outlives
        // the screen that called this.
        appContext = context.getApplicationContext();
        initializeDomain();
    }

    /**
     * Reads the domains DevConfigScreen stored; without one the production domain stays.
     */
    public static void initializeDomain() {
        // Falls back to Main's context when initialize() has not run yet; with neither context,
        // both domains keep their current values.
        Context context = appContext != null ? appContext : Main.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(DEV_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
        String stored = sp.getString(SERVER_DOMAIN_KEY, "");
        // An absent or empty stored value restores production, so this also discards a domain set
        // earlier through setServerDomain.
        serverDomain = (stored == null || stored.isEmpty()) ? getProdServerDomain() : stored;
        stored = sp.getString(MOBILE_API_SERVER_DOMAIN_KEY, "");
        // The gateway domain is read on its own, so one domain can be overridden while the other
        // stays on production.
        mobileAPIServerDomain = (stored == null || stored.isEmpty()) ? PROD_MOBILE_API_SERVER_DOMAIN : stored;
        Log.d(LOG_TAG, "server: " + serverDomain + ", mobile API server: " + mobileAPIServerDomain);
    }

    public static String getProdServerDomain() {
        // Joins the HTTPS constant and the production host from Keys; used for the initial value
        // and as the fallback in initializeDomain.
        return Keys.HttpConstants.HTTPS + Keys.Constants.PROD_SERVER_DOMAIN;
    }

    public static String getServerDomain() {
        return serverDomain;
    }

    public static void setServerDomain(String domain) {
        // Applies to every URL built afterwards, until initializeDomain runs again and replaces
        // it.
        serverDomain = domain;
    }

    public static String getMobileAPIServerDomain() {
        return mobileAPIServerDomain;
    }

    public static void setMobileAPIServerDomain(String domain) {
        mobileAPIServerDomain = domain;
    }

    /**
     * UTF-8 form encoding; null gives "".
     */
    public static String urlEncode(String value) {
        // Null maps to an empty string, so a missing value still yields its parameter:
        // getForgotNumberUrl(null) ends with "email=".
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns spaces into '+' and reserved characters into %XX, so "a b&c"
            // becomes "a+b%26c" and cannot split the query.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this raw-value fallback is not expected
            // to run.
            return value;
        }
    }

    private static String myAccount(String path) {
        // Example: path "addressBook/add" gives serverDomain + "/myaccount/addressBook/add".
        return serverDomain + "/myaccount/" + path;
    }

    private static String did() {
        // The account number from Main, encoded after the DID parameter name; the proxy calls
        // append it right after their path.
        return Keys.QueryStringParams.DID + urlEncode(Main.getEfaxNumber());
    }

    /**
     * Analytics (SiteCatalyst) parameter naming the screen and, when not negative, the event:
     * getSctpString("Login", 11) gives "sctp=[Login,11]".
     */
    public static String getSctpString(String source, int eventNumber) {
        // A negative event leaves only the screen, so getSctpString("Contacts", -1) gives
        // "sctp=[Contacts]"; "Send Fax" is encoded as "Send+Fax".
        return "sctp=[" + urlEncode(source) + (eventNumber >= 0 ? "," + eventNumber : "") + "]";
    }

    private static String tracking(String screen, int eventNumber) {
        // With an event it returns "&" plus the sctp parameter, ready to follow a query; without
        // one it returns the empty-tracking constant from Keys.
        return eventNumber >= 0 ? "&" + getSctpString(screen, eventNumber) : Keys.SiteCatalystConstants.EMPTY_SCTP_QS;
    }

    // ------------------------------------------------------------------ account

    public static String getLoginUrl(String userName, String password, String rememberMe, int eventNumber) {
        // The path ends with "&" and substring(1) drops the first character of the tracking part,
        // so with event 11 the URL ends "&product=...&sctp=[Login,11]". rememberMe and the handset
        // make are not encoded.
        return myAccount("mobile/login?app_version=" + urlEncode(Main.appVersionNumber)
                + "&username=" + urlEncode(userName)
                + "&password=" + urlEncode(password)
                + "&handset_make=" + Keys.Http.ANDROID_HANDSET_MAKE
                + "&rememberme=" + rememberMe
                + "&os_version=" + urlEncode(Build.VERSION.RELEASE)
                + "&product=" + urlEncode(Main.brand) + "&")
                + tracking("Login", eventNumber).substring(1);
    }

    public static String getLoginUrl(String userName, String password, int eventNumber) {
        return getLoginUrl(userName, password, "false", eventNumber);
    }

    /**
     * @param screenName the screen asking, for analytics
     */
    public static String getGetAccountInfoUrl(String screenName) {
        // The event number is fixed at -1, so only the screen name is sent.
        return myAccount("mobile/getAccountInfo?" + getSctpString(screenName, -1));
    }

    public static String getTsCsUrl() {
        // Language and country are read from Main at call time, so a change there shows up in the
        // next URL built.
        return myAccount("mobile/getTSCS?lang=" + urlEncode(Main.getLanguage())
                + Keys.QueryStringParams.COUNTRY + urlEncode(Main.getCountryCode()));
    }

    public static String getTsCsUrl(String screenName, int eventNumber) {
        // Tracking is added only for a non-negative event; otherwise the empty-tracking constant
        // follows.
        return getTsCsUrl() + tracking(screenName, eventNumber);
    }

    public static String getForgotNumberUrl(String email) {
        return myAccount("forgotPhoneNumber/forgotPhoneNumber?email=" + urlEncode(email));
    }

    public static String getForgotPinUrl(String userName) {
        return myAccount("forgotPin/forgotPin?username=" + urlEncode(userName));
    }

    // ------------------------------------------------------------------ folders and messages

    public static String getViewFoldersUrl(String screenName) {
        return getViewFoldersUrl(screenName, -1);
    }

    public static String getViewFoldersUrl(String screenName, int eventNumber) {
        // Tracking is appended after myAccount's result, so it is always the last part of the URL.
        return myAccount("proxy/getFolders" + did()) + tracking(screenName, eventNumber);
    }

    /**
     * One page (40 messages, newest first) of a folder, starting at message index start.
     */
    public static String getViewFaxesInFolderUrl(String folder, int start, String screenName) {
        // start is the offset into the folder: 0 is the first page, as the overload below
        // hard-codes, and 40 skips the first 40 messages.
        return myAccount("proxy/getMail" + did() + Keys.QueryStringParams.FOLDER + urlEncode(folder)
                + "&start=" + start + "&sort=Date&limit=40") + tracking(screenName, -1);
    }

    public static String getViewFaxesInFolderUrl(String folder, String screenName, int eventNumber) {
        // Always the first page (start=0), sent with the caller's analytics event.
        return myAccount("proxy/getMail" + did() + Keys.QueryStringParams.FOLDER + urlEncode(folder)
                + "&start=0&sort=Date&limit=40") + tracking(screenName, eventNumber);
    }

    public static String getSearchFaxesUrl(String searchQuery) {
        // Sorted by received date with sortDesc=1; no paging or analytics parameters are sent.
        return myAccount("proxy/searchMail" + did() + "&searchString=" + urlEncode(searchQuery)
                + "&sortBy=date_received&sortDesc=1");
    }

    /**
     * @param messageIds comma-separated message ids
     */
    public static String getTagFaxesUrl(String tag, String messageIds) {
        // The comma-separated id list is encoded as one value, so its commas go out as %2C.
        return myAccount("proxy/saveTag" + did() + Keys.QueryStringParams.MESSAGE_ID + urlEncode(messageIds)
                + "&tag=" + urlEncode(tag));
    }

    /**
     * @param to the mailbox the messages were sent to; a sent message (not this account's number)
     *           is deleted by its send id
     */
    public static String getDeleteFaxesUrl(String messageIds, String to) {
        // A mailbox that neither equals nor contains the account number counts as a sent message;
        // a null mailbox, or the number with a domain appended, takes the did() branch.
        if (to != null && !Main.getEfaxNumber().equals(to) && !to.contains(Main.getEfaxNumber())) {
            // Sent messages are addressed by the send DID and send message id parameters instead
            // of did() and the plain message id.
            return myAccount("proxy/deleteMessage" + Keys.QueryStringParams.SEND_DID + urlEncode(Main.getEfaxNumber())
                    + Keys.QueryStringParams.SEND_MESSAGE_ID + urlEncode(messageIds));
        }
        return myAccount("proxy/deleteMessage" + did() + Keys.QueryStringParams.MESSAGE_ID + urlEncode(messageIds));
    }

    /**
     * Move request; did, messageId and newFolder are posted. A delete moves to the trash.
     */
    public static String getMoveFaxesUrl(String toFolder, boolean isDeleteRequest) {
        // A delete ignores toFolder and always moves to "Trash"; otherwise toFolder is encoded as
        // the new folder.
        return myAccount("proxy/moveMessage" + did() + "&newFolder=" + urlEncode(isDeleteRequest ? "Trash" : toFolder));
    }

    // ------------------------------------------------------------------ fax pages

    public static String getInitFaxUrl(int faxId, int pageNum) {
        // The mailbox is the account number with its domain, from Main; the trailing "&" leaves
        // the query open for more parameters.
        return myAccount("digitizedSignature/initAndGetPage?imageID=" + faxId + "&pageNum=" + pageNum
                + Keys.QueryStringParams.MAILBOX + urlEncode(Main.getEfaxNumberWithDomain()) + "&");
    }

    public static String getInitFaxUrl(int faxId, int pageNum, String sendMailbox) {
        // Same request, with the mailbox supplied by the caller instead of the account's own.
        return myAccount("digitizedSignature/initAndGetPage?imageID=" + faxId + "&pageNum=" + pageNum
                + Keys.QueryStringParams.MAILBOX + urlEncode(sendMailbox) + "&");
    }

    public static String getFaxPageUrl(int pageNum, int faxId) {
        return myAccount("digitizedSignature/getPage?pageNum=" + pageNum + "&imageID=" + faxId + "&");
    }

    public static String getFaxPageUrl(int pageNum, String faxId) {
        // Parses the id to int, so a non-numeric or out-of-range id throws NumberFormatException.
        return getFaxPageUrl(pageNum, Integer.parseInt(faxId));
    }

    public static String getFaxPageWithoutInittingUrl(String faxId, int pageNum) {
        // A thumbnail at scale .6; here the id stays a string and is encoded, not parsed, and the
        // trailing "&" keeps the query open.
        return myAccount("digitizedSignature/getThumbnail?imageID=" + urlEncode(faxId) + "&pageNum=" + pageNum + "&scale=.6&");
    }

    public static String getFaxPageWithoutInittingUrl(String faxId, int pageNum, int retryNum) {
        // Builds the plain thumbnail URL, then appends the counter through getRetryUrl.
        return getRetryUrl(getFaxPageWithoutInittingUrl(faxId, pageNum), retryNum);
    }

    /**
     * Sets the retry counter, which must stay the last parameter.
     */
    public static String getRetryUrl(String url, int retryNum) {
        // Finds the first occurrence of the retry parameter and cuts everything from there to the
        // end, which is why that parameter must come last.
        int at = url.indexOf(Keys.QueryStringParams.RETRY_NUM);
        String base = at >= 0 ? url.substring(0, at) : url;
        // Example: a URL ending with the retry parameter and 1, given retryNum 2, ends with the
        // parameter and 2; a URL without it simply gains the parameter.
        return base + Keys.QueryStringParams.RETRY_NUM + retryNum;
    }

    public static String getFaxDownloadUrl(String faxId) {
        return myAccount("digitizedSignature/printFax?printResults=" + urlEncode(faxId) + "&");
    }

    // ------------------------------------------------------------------ signatures

    public static String getSignatureImageIdsUrl(boolean firstLoad) {
        return myAccount("digitizedSignature/getOvrlys?mc=getOvrlys&" + (firstLoad ? "firstLoad=true" : "firstLoad=false"));
    }

    public static String getSignatureImageUrl(String signatureId) {
        return myAccount("digitizedSignature/getOvrlyImage?ovrlyID=" + urlEncode(signatureId));
    }

    public static String getDeleteSignature(String signatureId) {
        return myAccount("digitizedSignature/removeOvrlys?mc=removeOvrlys&id=" + urlEncode(signatureId));
    }

    /**
     * @param stampQueryString the ovrlyArray[]/txtArray[] parameters of the placed stamps
     */
    public static String getSaveSignedFaxUrl(String stampQueryString) {
        // stampQueryString is appended as it is, so its values must already be encoded, for
        // example with createAsQueryString true.
        return myAccount("digitizedSignature/saveNewDoc?mc=/myaccount/digitizedSignature/saveNewDoc&" + stampQueryString);
    }

    /**
     * A placed signature: id|page|x|y|width|height (the '|' marks it as an overlay), URL-encoded
     * when it goes into a query string.
     */
    public static String getSaveIndividualStampQueryString(int pageNumber, String signatureId, int x, int y,
                                                           int width, int height, boolean createAsQueryString) {
        // Each Keys.ReplacementStrings token in the fixed template is replaced in turn, giving six
        // fields joined by '|', for example id, page 1, x 10, y 20, width 100, height 50.
        String value = "%SIGNATURE_ID%|%SIGNATURE_PAGE_NUMBER%|%SIGNATURE_X%|%SIGNATURE_Y%|%SIGNATURE_WIDTH%|%SIGNATURE_HEIGHT%"
                .replace(Keys.ReplacementStrings.SIGNATURE_ID, signatureId)
                .replace(Keys.ReplacementStrings.SIGNATURE_PAGE_NUMBER, String.valueOf(pageNumber))
                .replace(Keys.ReplacementStrings.SIGNATURE_X, String.valueOf(x))
                .replace(Keys.ReplacementStrings.SIGNATURE_Y, String.valueOf(y))
                .replace(Keys.ReplacementStrings.SIGNATURE_WIDTH, String.valueOf(width))
                .replace(Keys.ReplacementStrings.SIGNATURE_HEIGHT, String.valueOf(height));
        // When encoded, each '|' becomes %7C; the unencoded value is for callers that join or
        // encode it themselves.
        return createAsQueryString ? urlEncode(value) : value;
    }

    /**
     * A placed text: page,font,size,x,y,width,height,text (the text last, so it may hold commas),
     * URL-encoded when it goes into a query string.
     */
    public static String getSaveIndividualTextQueryString(int pageNumber, String font, int size, String text, int x, int y,
                                                          int width, int height, boolean createAsQueryString) {
        // Same scheme with commas and eight fields; numbers become decimal strings, and font and
        // text are inserted unchanged before the optional encoding.
        String value = "%SIGNATURE_PAGE_NUMBER%,%ANNOTATION_FONT%,%ANNOTATION_SIZE%,%SIGNATURE_X%,%SIGNATURE_Y%,%SIGNATURE_WIDTH%,%SIGNATURE_HEIGHT%,%ANNOTATION_TEXT%"
                .replace(Keys.ReplacementStrings.SIGNATURE_PAGE_NUMBER, String.valueOf(pageNumber))
                .replace(Keys.ReplacementStrings.ANNOTATION_FONT, font)
                .replace(Keys.ReplacementStrings.ANNOTATION_SIZE, String.valueOf(size))
                .replace(Keys.ReplacementStrings.SIGNATURE_X, String.valueOf(x))
                .replace(Keys.ReplacementStrings.SIGNATURE_Y, String.valueOf(y))
                .replace(Keys.ReplacementStrings.SIGNATURE_WIDTH, String.valueOf(width))
                .replace(Keys.ReplacementStrings.SIGNATURE_HEIGHT, String.valueOf(height))
                // user text last, so "%...%" in it is never replaced
                .replace(Keys.ReplacementStrings.ANNOTATION_TEXT, text);
        // When encoded, commas become %2C and spaces in the text become '+'.
        return createAsQueryString ? urlEncode(value) : value;
    }

    // ------------------------------------------------------------------ sending

    /**
     * Send request; the fax fields are posted. Ends with the query so parameters can follow.
     */
    public static String getSendFaxUrl(int eventNumber) {
        // Built on serverDomain directly because the path starts with /uiapi, not /myaccount; the
        // screen goes out as "Send+Fax".
        return serverDomain + "/uiapi/myaccount/sendFax?" + getSctpString("Send Fax", eventNumber);
    }

    /**
     * Send request of a new fax from the phone (the fields and pages are posted).
     */
    public static String getSendFaxImageUrl(int eventNumber) {
        return myAccount("mobile/sendFaxImage?" + getSctpString("Send Fax", eventNumber));
    }

    /**
     * Forward by e-mail of whole messages (comma-separated ids); a sent message goes by its send id.
     */
    public static String getForwardByEmailUrl(String messageIds, String emailAddress, boolean isSentMessage) {
        // Sent messages use the send DID and send message id parameters, received ones use did()
        // and mid; in both cases the encoded id list follows directly.
        return myAccount("proxy/forwardMessages" + (isSentMessage
                ? Keys.QueryStringParams.SEND_DID + urlEncode(Main.getEfaxNumber()) + Keys.QueryStringParams.SEND_MESSAGE_ID
                : did() + "&mid=") + urlEncode(messageIds) + "&emailAddress=" + urlEncode(emailAddress));
    }

    /**
     * Forward by e-mail of the viewed fax with its signatures and text (the viewer's stamp query string).
     */
    public static String getForwardByEmailWithStampsUrl(String stampQueryString, String emailAddress, String subject, String message) {
        // The sender is Main.sendEmailAddress; stampQueryString is appended unencoded after the
        // form fields, as in getSaveSignedFaxUrl.
        return myAccount("digitizedSignature/sendEmailDoc?emailForm[from_from]=" + urlEncode(Main.sendEmailAddress)
                + "&emailForm[toEmail]=" + urlEncode(emailAddress) + "&emailForm[from_subject]=" + urlEncode(subject)
                + "&emailForm[from_message]=" + urlEncode(message) + "&" + stampQueryString);
    }

    // ------------------------------------------------------------------ contacts

    public static String getRetrieveEfaxContactsListUrl(String customerKey, String page, String rowsPerPage, boolean trackLoadEvent) {
        // page and rowsPerPage are inserted without encoding; trackLoadEvent adds
        // "&sctp=[Contacts]" with no event number.
        return myAccount("addressBook/listPage?dir=ASC&sort=firstName&customerKey=" + urlEncode(customerKey)
                + Keys.QueryStringParams.PAGE + page + "&rowsPerPage=" + rowsPerPage)
                + (trackLoadEvent ? "&" + getSctpString("Contacts", -1) : "");
    }

    public static String getDeleteEfaxContactUrl(String customerKey, String contactId) {
        return myAccount("addressBook/remove?customerKey=" + urlEncode(customerKey) + "&id=" + urlEncode(contactId));
    }

    public static String getAddEfaxContactUrl() {
        return myAccount("addressBook/add");
    }

    public static String getUpdateEfaxContactUrl() {
        return myAccount("addressBook/update");
    }

    // ------------------------------------------------------------------ free signup (mobile API)

    public static String getSubmitFreeSignupUrl() {
        // Uses the mobile API gateway domain, not serverDomain; the activation URL extends this
        // path.
        return mobileAPIServerDomain + "/signup/v1/signup/free_accounts";
    }

    /**
     * The activation link ends with the encrypted order number.
     */
    public static String getActivateSignupUrl(String activationUrl) {
        // Keeps only what follows the last '/': ".../activate/abc" gives ".../free_accounts/abc",
        // and a link with no '/' is used whole because lastIndexOf returns -1.
        return getSubmitFreeSignupUrl() + "/" + activationUrl.substring(activationUrl.lastIndexOf('/') + 1);
    }

    public static JSONObject buildSubmitFreeSignupParams(String email, String country, String didCountryIso,
                                                         String reservedDid, String vid) {
        // The body holds the service (offer code, reserved number and its country), the customer,
        // the reseller id and the accepted terms.
        JSONObject params = new JSONObject();
        try {
            JSONObject service = new JSONObject();
            service.put(Keys.Http.SignupFree.Request.OFFERCODE, Keys.Http.SignupFree.Request.FREE_SEND_OFFERCODE);
            service.put(Keys.Http.SignupFree.Request.PHONE_NUMBER, reservedDid);
            service.put(Keys.Http.SignupFree.Request.PHONE_NUMBER_COUNTRY_CODE, didCountryIso);
            params.put(Keys.Http.SignupFree.Request.SERVICE, service);
            params.put(Keys.Http.SignupFree.Request.CUSTOMER, buildCustomer(email, country));
            params.put(Keys.Http.SignupFree.Request.RESELLER, new JSONObject().put(Keys.Http.SignupFree.Request.RESELLER_ID, vid));
            params.put(Keys.Http.SignupFree.Request.T_AND_C_ACCEPTED, true);
        } catch (JSONException e) {
            // A JSONException is logged and the object built so far is returned, so callers can
            // receive a partial body.
            Log.e(LOG_TAG, "buildSubmitFreeSignupParams", e);
        }
        return params;
    }

    /**
     * Free send signup: no number is reserved, the US free city group is asked for.
     */
    public static JSONObject buildSubmitFreeSendSignupParams(String email, String vid) {
        JSONObject params = new JSONObject();
        try {
            JSONObject service = new JSONObject();
            // Same offer code as the free signup, but a city code constant replaces the reserved
            // number and its country.
            service.put(Keys.Http.SignupFree.Request.OFFERCODE, Keys.Http.SignupFree.Request.FREE_SEND_OFFERCODE);
            service.put(Keys.Http.SignupFree.Request.PHONE_CITY_CODE, Keys.Http.SignupFree.Request.FREE_SEND_PHONE_CITY_CODE);
            params.put(Keys.Http.SignupFree.Request.SERVICE, service);
            // The customer country comes from Main rather than from a parameter.
            params.put(Keys.Http.SignupFree.Request.CUSTOMER, buildCustomer(email, Main.getCountry()));
            params.put(Keys.Http.SignupFree.Request.RESELLER, new JSONObject().put(Keys.Http.SignupFree.Request.RESELLER_ID, vid));
            params.put(Keys.Http.SignupFree.Request.T_AND_C_ACCEPTED, true);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildSubmitFreeSendSignupParams", e);
        }
        return params;
    }

    private static JSONObject buildCustomer(String email, String country) throws JSONException {
        JSONObject customer = new JSONObject();
        // Shared by both signup bodies: the e-mail and country, plus the language and device id
        // from Main.
        customer.put(Keys.Http.SignupFree.Request.EMAIL, email);
        customer.put(Keys.Http.SignupFree.Request.COUNTRY_CODE, country);
        customer.put(Keys.Http.SignupFree.Request.LANGUAGE_CODE, Main.getLanguage());
        customer.put(Keys.Http.SignupFree.Request.MACHINE_UUID, Main.getDeviceId_2());
        return customer;
    }

    /**
     * Body of the PUT that activates the free account (the order number is in the URL).
     */
    public static JSONObject buildActivateFreeSignupParams(String orderNumber) {
        JSONObject params = new JSONObject();
        try {
            params.put(Keys.Http.ActivateFreeSignup.Request.SERVICE,
                    new JSONObject().put(Keys.Http.ActivateFreeSignup.Request.IS_ACTIVATED, true));
        } catch (JSONException e) {
            // orderNumber is used only in this log message; the order itself travels in the URL
            // from getActivateSignupUrl.
            Log.e(LOG_TAG, "buildActivateFreeSignupParams " + orderNumber, e);
        }
        return params;
    }

    /**
     * The free number, to give back with buildReleaseReservedNumberParams (PUT).
     */
    public static String getReleaseReservedNumberUrl(String number) {
        // The number is form-encoded into the path, so a leading '+' goes out as %2B.
        return mobileAPIServerDomain + "/signup/v1/inventory/free/phone_numbers/" + urlEncode(number);
    }

    /**
     * Body of the PUT that gives a reserved free number back.
     */
    public static JSONObject buildReleaseReservedNumberParams() {
        JSONObject params = new JSONObject();
        try {
            params.put(Keys.Http.ReleaseReservedNumber.Request.IS_RESERVED, false);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildReleaseReservedNumberParams", e);
        }
        return params;
    }
}
