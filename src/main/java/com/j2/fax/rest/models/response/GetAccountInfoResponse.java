/*
 * Maps the account-details reply into flat fields: a result code, the account number and number
 * list, role, storage and send flags, trial and billing dates, offer code, names, home page,
 * contact email, and two lists of send addresses. The flags are Boolean wrappers, so a key missing
 * from the JSON leaves null rather than false. Most fields have setters so an instance can be
 * filled by hand. result, didlist, the two send-gift flags and sendPendingSemails have no setters,
 * so they stay null on an instance filled that way.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Account details of the logged in user (myaccount/mobile/getAccountInfo). The same object is
 * rebuilt from the local fax identity table by DbCacheController, hence the setters.
 */
public class GetAccountInfoResponse {

    /**
     * Integer, not int, so it is null when the key is absent; unboxing a null result into an int
     * throws NullPointerException.
     */
    @SerializedName("result")
    private Integer result;

    /**
     * A single number, kept apart from didlist; setDid changes only this field, not the list.
     */
    @SerializedName("did")
    private String did;

    @SerializedName("didlist")
    private List<String> didlist;

    @SerializedName("j2Role")
    private String j2Role;

    /**
     * Every Boolean flag from here on can be null. On a reply that lacks the key, if
     * (info.getSearchVisible()) throws NullPointerException, while
     * Boolean.TRUE.equals(info.getSearchVisible()) reads it as false.
     */
    @SerializedName("search_visible")
    private Boolean searchVisible;

    @SerializedName("usingNewStorage")
    private Boolean usingNewStorage;

    @SerializedName("isStorageEnabled")
    private Boolean isStorageEnabled;

    @SerializedName("isSecureStorageEnabled")
    private Boolean isSecureStorageEnabled;

    @SerializedName("isSendEnabled")
    private Boolean isSendEnabled;

    @SerializedName("iosInappPurchaseAccount")
    private Boolean iosInappPurchaseAccount;

    @SerializedName("isFSTORStorage")
    private Boolean isFSTORStorage;

    @SerializedName("isSendGiftDepleted")
    private Boolean isSendGiftDepleted;

    @SerializedName("isSendGiftExpired")
    private Boolean isSendGiftExpired;

    /**
     * Both dates are plain text as sent; nothing in this class parses or checks them.
     */
    @SerializedName("freeTrialEndDate")
    private String freeTrialEndDate;

    @SerializedName("formattedNextChargeDate")
    private String formattedNextChargeDate;

    @SerializedName("offercode")
    private String offercode;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("homePage")
    private String homePage;

    @SerializedName("contactEmail")
    private String contactEmail;

    /**
     * Bare address strings, without the status, pending key and id that sendPendingSemails entries
     * carry.
     */
    @SerializedName("send_emails")
    private List<String> sendEmails;

    @SerializedName("sendPendingSemails")
    private List<SendPendingSemail> sendPendingSemails;

    public Integer getResult() {
        return result;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    /**
     * Null when the reply has no didlist key, since the field has no default value.
     */
    public List<String> getDidlist() {
        return didlist;
    }

    public String getJ2Role() {
        return j2Role;
    }

    public void setJ2Role(String j2Role) {
        this.j2Role = j2Role;
    }

    public Boolean getSearchVisible() {
        return searchVisible;
    }

    /**
     * Takes a primitive boolean, so it can turn a null flag into true or false but never set it
     * back to null; the other boolean setters work the same way.
     */
    public void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
    }

    public Boolean getUsingNewStorage() {
        return usingNewStorage;
    }

    public void setUsingNewStorage(boolean usingNewStorage) {
        this.usingNewStorage = usingNewStorage;
    }

    public Boolean getIsStorageEnabled() {
        return isStorageEnabled;
    }

    public void setIsStorageEnabled(boolean isStorageEnabled) {
        this.isStorageEnabled = isStorageEnabled;
    }

    public Boolean getIsSecureStorageEnabled() {
        return isSecureStorageEnabled;
    }

    public void setIsSecureStorageEnabled(boolean isSecureStorageEnabled) {
        this.isSecureStorageEnabled = isSecureStorageEnabled;
    }

    public Boolean getIsSendEnabled() {
        return isSendEnabled;
    }

    public void setIsSendEnabled(boolean isSendEnabled) {
        this.isSendEnabled = isSendEnabled;
    }

    public Boolean getIosInappPurchaseAccount() {
        return iosInappPurchaseAccount;
    }

    public void setIosInappPurchaseAccount(boolean iosInappPurchaseAccount) {
        this.iosInappPurchaseAccount = iosInappPurchaseAccount;
    }

    public Boolean getIsFSTORStorage() {
        return isFSTORStorage;
    }

    public void setIsFSTORStorage(boolean isFSTORStorage) {
        this.isFSTORStorage = isFSTORStorage;
    }

    public Boolean getIsSendGiftDepleted() {
        return isSendGiftDepleted;
    }

    public Boolean getIsSendGiftExpired() {
        return isSendGiftExpired;
    }

    public String getFreeTrialEndDate() {
        return freeTrialEndDate;
    }

    public void setFreeTrialEndDate(String freeTrialEndDate) {
        this.freeTrialEndDate = freeTrialEndDate;
    }

    public String getFormattedNextChargeDate() {
        return formattedNextChargeDate;
    }

    public void setFormattedNextChargeDate(String formattedNextChargeDate) {
        this.formattedNextChargeDate = formattedNextChargeDate;
    }

    public String getOffercode() {
        return offercode;
    }

    public void setOffercode(String offercode) {
        this.offercode = offercode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public List<String> getSendEmails() {
        return sendEmails;
    }

    /**
     * Stores the given list reference as it is, so later changes to that list show through
     * getSendEmails.
     */
    public void setSendEmails(List<String> sendEmails) {
        this.sendEmails = sendEmails;
    }

    /**
     * Returns the list itself, not a copy, so adding to it or removing from it changes this
     * object.
     */
    public List<SendPendingSemail> getSendPendingSemails() {
        return sendPendingSemails;
    }

    /**
     * A send-from email address with its verification state. Status "V" means verified; a
     * pending address carries the key and id the server needs to resend or delete it.
     */
    public static class SendPendingSemail {

        @SerializedName("email")
        private String email;

        @SerializedName("status")
        private String status;

        @SerializedName("pendingKey")
        private String pendingKey;

        @SerializedName("id")
        private String id;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Email and status can be changed, but pendingKey and id have no setters, so an entry
         * built by hand keeps those two null.
         */
        public void setStatus(String status) {
            this.status = status;
        }

        public String getPendingKey() {
            return pendingKey;
        }

        public String getId() {
            return id;
        }
    }
}
