/*
 * Declares the Retrofit endpoints for the account, fax-mailbox, signature-overlay, address-book
 * and preference calls, each returned as an RxJava 1 Observable that runs its HTTP request once
 * per subscription. Annotated paths have no leading slash, so they resolve against the base URL of
 * whichever Retrofit instance builds the interface, and fixed query pairs written into a path are
 * sent along with the @Query arguments. Methods typed Observable<T> emit only a converted body and
 * signal an error on a non-2xx status, while the Observable<Response<T>> ones emit the whole
 * response, so callers must check the status code themselves.
 */
package com.j2.fax.rest.apiInterface;

import com.j2.fax.rest.models.response.GenericMyAccountResponse;
import com.j2.fax.rest.models.response.GenericMyAccountResult;
import com.j2.fax.rest.models.response.GenericUpdateContactPrefsResponse;
import com.j2.fax.rest.models.response.GenericVersionAndResultResponse;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetAccountPrefsResponse;
import com.j2.fax.rest.models.response.GetContactsResponse;
import com.j2.fax.rest.models.response.GetFoldersResponse;
import com.j2.fax.rest.models.response.GetFreeUpgradeInfoResponse;
import com.j2.fax.rest.models.response.GetLoginResponse;
import com.j2.fax.rest.models.response.GetMailResponse;
import com.j2.fax.rest.models.response.GetMessageTagsResponse;
import com.j2.fax.rest.models.response.GetOverlaysResponse;
import com.j2.fax.rest.models.response.GetTSCSResponse;
import com.j2.fax.rest.models.response.InitAndGetPageResponse;
import com.j2.fax.rest.models.response.InitPageResponse;
import com.j2.fax.rest.models.response.SetAllowMarketingEmailsResponse;
import com.j2.fax.rest.models.response.UpgradeFreeToPaidResponse;
import com.j2.fax.rest.models.response.getMessageBodyResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Several pairs here share a path and parameters, such as getTSCS and getMyfaxTSCS, changeName and
 * changeNameMyFax, and updatePassword and updatePasswordMyfax, so each method of a pair sends an
 * identical request.
 */
public interface MyAccountInterface {

    @GET("myaccount/mobile/getAccountInfo")
    Observable<GetAccountInfoResponse> getAccountInfo();

    /**
     * The RequestBody is sent as built, so its media type and encoding are fixed by the caller,
     * not by a converter.
     */
    @POST("myaccount/mobile/login")
    Observable<GetLoginResponse> getLogin(@Body RequestBody requestBody);

    @GET("myaccount/mobile/getTSCS")
    Observable<GetTSCSResponse> getTSCS(@Query("lang") String lang, @Query("country") String country);

    @GET("myaccount/mobile/getTSCS")
    Observable<GetTSCSResponse> getMyfaxTSCS(@Query("lang") String lang, @Query("country") String country);

    @GET("myaccount/mobile/getFreeUpgradeInfo")
    Observable<GetFreeUpgradeInfoResponse> getFreeUpgradeInfo();

    @POST("myaccount/mobile/upgradeFreeToPaid")
    Observable<UpgradeFreeToPaidResponse> upgradeFreeToPaid(@Body RequestBody requestBody);

    @GET("myaccount/digitizedSignature/getOvrlys?mc=getOvrlys")
    Observable<GetOverlaysResponse> getOverlays();

    @GET("myaccount/digitizedSignature/getOvrlyImage")
    Observable<ResponseBody> getOverlayImage(@Query("ovrlyID") String ovrlyID);

    /**
     * The Response wrapper lets the caller read the status and headers before the body, and a
     * failed status reaches onNext instead of onError.
     */
    @GET("myaccount/digitizedSignature/init")
    Observable<Response<InitPageResponse>> initPage(@Query("imageID") String imageID, @Query("pageNum") String pageNum, @Query("mailbox") String mailbox);

    @GET("myaccount/digitizedSignature/initAndGetPage")
    Observable<InitAndGetPageResponse> initAndGetPage(@Query("imageID") String imageID, @Query("pageNum") String pageNum, @Query("mailbox") String mailbox);

    /**
     * With encoded set to true, Retrofit writes the bracketed names and every list value into the
     * URL without escaping, so callers must percent-encode the values first. Each list element
     * repeats the key, so the lists ["a","b"] and ["t"] produce
     * ovrlyArray[]=a&ovrlyArray[]=b&txtArray[]=t after the fixed mc pair.
     */
    @POST("myaccount/digitizedSignature/saveNewDoc?mc=/myaccount/digitizedSignature/saveNewDoc")
    Observable<GenericMyAccountResponse> saveNewDoc(@Query(value = "ovrlyArray[]", encoded = true) List<String> ovrlyArray, @Query(value = "txtArray[]", encoded = true) List<String> txtArray);

    /**
     * The part name closes its own quote and adds a filename attribute, so the Content-Disposition
     * header names the part ovrlyImage and labels the upload newSignature.jpg, whatever the body
     * holds. ovrlyName still goes in the URL even though the request is multipart.
     */
    @Multipart
    @POST("myaccount/digitizedSignature/storeOvrly")
    Observable<GenericMyAccountResponse> storeOvrly(@Query("ovrlyName") String ovrlyName, @Part("ovrlyImage\"; filename=\"newSignature.jpg\" ") RequestBody requestBody);

    @GET("myaccount/digitizedSignature/removeOvrlys?mc=removeOvrlys")
    Observable<GenericMyAccountResponse> removeOverlay(@Query("id") String id);

    /**
     * The bracketed emailForm names go through normal encoding, but the overlay and text arrays
     * are appended raw, as in saveNewDoc.
     */
    @POST("myaccount/digitizedSignature/sendEmailDoc")
    Observable<GenericMyAccountResponse> forwardByEmail(@Query("emailForm[from_from]") String fromFrom, @Query("emailForm[toEmail]") String toEmail, @Query("emailForm[from_subject]") String fromSubject, @Query("emailForm[from_message]") String fromMessage, @Query(value = "ovrlyArray[]", encoded = true) List<String> ovrlyArray, @Query(value = "txtArray[]", encoded = true) List<String> txtArray);

    @POST("myaccount/myaccount/sendFax")
    Observable<GenericMyAccountResponse> forwardByFax(@Body RequestBody requestBody);

    @GET("myaccount/proxy/getFolders")
    Observable<GetFoldersResponse> getFolders(@Query("did") String did);

    @GET("myaccount/proxy/getMessageBody")
    Observable<getMessageBodyResponse> getMessageBody(@Query("did") String did, @Query("messageId") String messageId);

    /**
     * The page size is fixed at 40 and sorting at Date in the path, so only did, folder and start
     * change between calls. folder is not escaped, so a folder name with spaces or reserved
     * characters must be encoded by the caller.
     */
    @GET("myaccount/proxy/getMail?sort=Date&limit=40")
    Observable<GetMailResponse> getMail(@Query("did") String did, @Query(value = "folder", encoded = true) String folder, @Query("start") String start);

    /**
     * Sends exactly the same request as getMail; only the method name differs.
     */
    @GET("myaccount/proxy/getMail?sort=Date&limit=40")
    Observable<GetMailResponse> getMailCallback(@Query("did") String did, @Query(value = "folder", encoded = true) String folder, @Query("start") String start);

    /**
     * did is inserted unescaped. Both this method and deleteSendMessage call the same endpoint:
     * this one identifies the message by did and messageId, the other by sendDid and
     * sendMessageId, and a caller must choose the pair that matches the folder the message came
     * from.
     */
    @GET("myaccount/proxy/deleteMessage")
    Observable<Response<GenericVersionAndResultResponse>> deleteMessage(@Query(value = "did", encoded = true) String did, @Query("messageId") String messageId);

    @GET("myaccount/proxy/deleteMessage")
    Observable<Response<GenericVersionAndResultResponse>> deleteSendMessage(@Query(value = "sendDid", encoded = true) String sendDid, @Query("sendMessageId") String sendMessageId);

    /**
     * forwardMessages is shared with forwardByEmailFromSent, and the two differ only in whether
     * the sender pair or the receiver pair is sent.
     */
    @GET("myaccount/proxy/forwardMessages")
    Observable<GenericVersionAndResultResponse> forwardByEmailFromInbox(@Query("did") String did, @Query("mid") String mid, @Query("emailAddress") String emailAddress);

    @GET("myaccount/proxy/forwardMessages")
    Observable<GenericVersionAndResultResponse> forwardByEmailFromSent(@Query("sendDid") String sendDid, @Query("sendMessageId") String sendMessageId, @Query("emailAddress") String emailAddress);

    /**
     * A multipart POST needs at least one part, so searchTag travels as a form part while did,
     * sendDid and searchString stay in the URL. If did or sendDid is passed as null, Retrofit
     * drops that parameter, which lets one method search either side.
     */
    @Multipart
    @POST("myaccount/proxy/searchMail?sortBy=date_received&sortDesc=1")
    Observable<Response<GetMailResponse>> searchMail(@Query("did") String did, @Query("sendDid") String sendDid, @Query("searchString") String searchString, @Part("searchTag") RequestBody searchTag);

    @POST("myaccount/proxy/setMessageReadFlag")
    Observable<GenericVersionAndResultResponse> setMessageReadFlag(@Query("did") String did, @Query("mid") String mid, @Query("flag") String flag);

    @POST("myaccount/proxy/createFolder")
    Observable<GenericVersionAndResultResponse> createFolders(@Query("did") String did, @Query("folder") String folder);

    @POST("myaccount/proxy/deleteFolder")
    Observable<GenericVersionAndResultResponse> deleteFolder(@Query("did") String did, @Query("folder") String folder);

    @POST("myaccount/proxy/renameFolder")
    Observable<GenericVersionAndResultResponse> renameFolder(@Query("did") String did, @Query("oldFolder") String oldFolder, @Query("newFolder") String newFolder);

    /**
     * newFolder is appended without escaping, so the caller passes it already encoded; folder
     * names in createFolders and renameFolder are escaped by Retrofit instead.
     */
    @POST("myaccount/proxy/moveMessage")
    Observable<Response<GenericVersionAndResultResponse>> moveMessage(@Query("did") String did, @Query("messageId") String messageId, @Query(value = "newFolder", encoded = true) String newFolder);

    @POST("myaccount/proxy/getMessageTags")
    Observable<GetMessageTagsResponse> getMessageTags(@Query("did") String did, @Query("messageId") String messageId, @Query("folderName") String folderName);

    /**
     * The tag is a multipart text part while the identifiers and folderName are query parameters.
     * saveTagFromSent posts to the same endpoint with the sendDid and sendMessageId names in their
     * place.
     */
    @Multipart
    @POST("myaccount/proxy/saveTag")
    Observable<GenericVersionAndResultResponse> saveTagFromInbox(@Query("did") String did, @Query("messageId") String messageId, @Part("tag") RequestBody tag, @Query("folderName") String folderName);

    @Multipart
    @POST("myaccount/proxy/saveTag")
    Observable<GenericVersionAndResultResponse> saveTagFromSent(@Query("sendDid") String sendDid, @Query("sendMessageId") String sendMessageId, @Part("tag") RequestBody tag, @Query("folderName") String folderName);

    @POST("myaccount/proxy/deleteTag")
    Observable<GenericVersionAndResultResponse> deleteMessageTag(@Query("did") String did, @Query("messageId") String messageId, @Query("tag") String tag, @Query("folderName") String folderName);

    /**
     * These three folder calls have no myaccount prefix, so they reach a different path under the
     * base URL than createFolders, deleteFolder and renameFolder, even though their parameters are
     * identical.
     */
    @POST("proxy/createFolder")
    Observable<GenericVersionAndResultResponse> createMyfaxFolders(@Query("did") String did, @Query("folder") String folder);

    @POST("proxy/deleteFolder")
    Observable<GenericVersionAndResultResponse> deleteMyfaxFolder(@Query("did") String did, @Query("folder") String folder);

    @POST("proxy/renameFolder")
    Observable<GenericVersionAndResultResponse> renameMyfaxFolder(@Query("did") String did, @Query("oldFolder") String oldFolder, @Query("newFolder") String newFolder);

    @GET("myaccount/account/getAccountPrefs")
    Observable<GetAccountPrefsResponse> getAccountPrefs();

    /**
     * Sort order and direction are fixed to ascending first name; page and rowsPerPage are passed
     * as strings and sent unchanged.
     */
    @GET("myaccount/addressBook/listPage?dir=ASC&sort=firstName")
    Observable<GetContactsResponse> getContacts(@Query("customerKey") String customerKey, @Query("page") String page, @Query("rowsPerPage") String rowsPerPage);

    @POST("myaccount/addressBook/update")
    Observable<GenericMyAccountResponse> updateContact(@Body RequestBody requestBody);

    @POST("myaccount/addressBook/add")
    Observable<GenericMyAccountResponse> addContact(@Body RequestBody requestBody);

    @GET("myaccount/addressBook/remove")
    Observable<GenericMyAccountResponse> removeContact(@Query("customerKey") String customerKey, @Query("id") String id);

    @POST("myaccount/account/updateCustomer?id=contactEmail&renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> updateContactEmail(@Query("contactEmailAddress") String contactEmailAddress, @Query("confirmEmail") String confirmEmail);

    @POST("myaccount/account/updateSendPrefs?id=options&renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> updateDefaultSendEmail(@Query("faxCSID") String faxCSID, @Query("defaultEmailAddress") String defaultEmailAddress);

    @POST("myaccount/account/updateSendEmailPrefs/addEmail?renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> updateSendEmails(@Query("sendEmail") String sendEmail);

    @POST("myaccount/account/updateSendEmailPrefs/deleteEmail?renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> deleteSendEmails(@Query("sendEmail") String sendEmail, @Query("pendingKey") String pendingKey, @Query("sendEmailId") String sendEmailId);

    @POST("myaccount/account/reSendEmailVerification?renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> resendSendEmails(@Query("sendEmail") String sendEmail, @Query("pendingKey") String pendingKey, @Query("sendEmailId") String sendEmailId);

    /**
     * Every map entry becomes one query parameter after the fixed id and renderAsJSON pairs, so
     * the set of receive-preference fields depends entirely on what the caller puts in the map.
     * Retrofit rejects a null key or value with an exception.
     */
    @POST("myaccount/account/updateReceivePrefs?id=emails&renderAsJSON=true")
    Observable<GenericUpdateContactPrefsResponse> updateReceiveEmails(@QueryMap Map<String, String> queries);

    /**
     * Retrofit writes the Boolean as "true" or "false", and a null value leaves renderAsJSON out
     * of the query entirely.
     */
    @POST("myaccount/account/updateCustomer")
    Observable<GenericMyAccountResponse> changeName(@Query("firstName") String firstName, @Query("lastName") String lastName, @Query("id") String id, @Query("renderAsJSON") Boolean isJSON);

    @POST("myaccount/account/updateCustomer")
    Observable<GenericMyAccountResponse> changeNameMyFax(@Query("firstName") String firstName, @Query("lastName") String lastName, @Query("id") String id, @Query("renderAsJSON") Boolean isJSON);

    /**
     * Sends the current, new and confirmation PINs as query parameters in the URL, in the order
     * shown.
     */
    @POST("myaccount/account/updatePin")
    Observable<GenericMyAccountResponse> updatePassword(@Query("confirmPIN") String confirmPIN, @Query("newPIN") String newPIN, @Query("currentPIN") String currentPIN, @Query("renderAsJSON") Boolean renderAsJSON, @Query("id") String id);

    @POST("myaccount/account/updatePin")
    Observable<GenericMyAccountResponse> updatePasswordMyfax(@Query("confirmPIN") String confirmPIN, @Query("newPIN") String newPIN, @Query("currentPIN") String currentPIN, @Query("renderAsJSON") Boolean renderAsJSON, @Query("id") String id);

    @POST("myaccount/forgotPhoneNumber/forgotPhoneNumber")
    Observable<GenericMyAccountResult> forgotPhoneNumber(@Query("email") String email);

    @GET("myaccount/forgotPin/forgotPin")
    Observable<GenericMyAccountResult> forgotPin(@Query("username") String username);

    @GET
    Observable<ResponseBody> loadImage(@Url String url);

    /**
     * This path sits directly under the base URL, while setAllowMarketingEmailsForEfax adds the
     * myaccount prefix. The Integer flag is sent through its string form.
     */
    @POST("setAllowMarketingEmails")
    Observable<SetAllowMarketingEmailsResponse> setAllowMarketingEmails(@Query("phoneNumber") String phoneNumber, @Query("pin") String pin, @Query("MARKETING_EMAILS_ENABLED") Integer marketingEmailsEnabled);

    @POST("myaccount/setAllowMarketingEmails")
    Observable<SetAllowMarketingEmailsResponse> setAllowMarketingEmailsForEfax(@Query("phoneNumber") String phoneNumber, @Query("pin") String pin, @Query("MARKETING_EMAILS_ENABLED") Integer marketingEmailsEnabled);

    @POST("myaccount/mobile/sendFaxImage")
    Observable<GenericMyAccountResult> sendFaxBody(@Body RequestBody requestBody);
}
