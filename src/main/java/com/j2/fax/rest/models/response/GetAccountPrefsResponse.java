/*
 * Maps the getAccountPrefs reply through nested static classes: a messageCode beside a data object
 * that splits into send preferences, receive preferences and the customer's product. The send
 * preferences reuse GetAccountInfoResponse.SendPendingSemail, so pending send addresses parse the
 * same way in both replies.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Send and receive email preferences of the account (myaccount/account/getAccountPrefs).
 * The data is only meaningful when the message code is "ma_success".
 */
public class GetAccountPrefsResponse {

    @SerializedName("messageCode")
    private String messageCode;

    /**
     * Null when the key is missing, so check it before calling getSendPrefs or the other getters.
     */
    @SerializedName("data")
    private Data data;

    public String getMessageCode() {
        return messageCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("sendPrefs")
        private SendPrefs sendPrefs;

        @SerializedName("receivePrefs")
        private ReceivePrefs receivePrefs;

        @SerializedName("customer")
        private Customer customer;

        public SendPrefs getSendPrefs() {
            return sendPrefs;
        }

        public ReceivePrefs getReceivePrefs() {
            return receivePrefs;
        }

        public Customer getCustomer() {
            return customer;
        }
    }

    public static class SendPrefs {

        @SerializedName("faxCSID")
        private String faxCSID;

        @SerializedName("defaultEmailAddress")
        private String defaultEmailAddress;

        /**
         * Plain address strings with no status; the entries that carry a status are in
         * sendPendingSemails.
         */
        @SerializedName("emailAddressList")
        private List<String> emailAddressList;

        @SerializedName("sendPendingSemails")
        private List<GetAccountInfoResponse.SendPendingSemail> sendPendingSemails;

        public String getFaxCSID() {
            return faxCSID;
        }

        public String getDefaultEmailAddress() {
            return defaultEmailAddress;
        }

        public List<String> getEmailAddressList() {
            return emailAddressList;
        }

        public List<GetAccountInfoResponse.SendPendingSemail> getSendPendingSemails() {
            return sendPendingSemails;
        }
    }

    public static class ReceivePrefs {

        /**
         * A list separate from the sending one, parsed from the same key name but inside
         * receivePrefs.
         */
        @SerializedName("emailAddressList")
        private List<String> emailAddressList;

        public List<String> getEmailAddressList() {
            return emailAddressList;
        }
    }

    /**
     * A different class from the request-side Customer; only the product string is mapped here.
     */
    public static class Customer {

        @SerializedName("product")
        private String product;

        public String getProduct() {
            return product;
        }
    }
}
