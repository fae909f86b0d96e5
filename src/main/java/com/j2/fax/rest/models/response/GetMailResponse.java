/*
 * Maps a page of mail: the result list of message rows plus two totals, both as text, so callers
 * must parse any number they need. Each Result row maps lowercase keys and raw header names to
 * fields, and mid is the only field that can be changed after parsing.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of messages of one folder (myaccount/proxy/getMail) or of a search
 * (myaccount/proxy/searchMail). The counts come as text.
 */
public class GetMailResponse {

    @SerializedName("result")
    private List<Result> result;

    /**
     * Text, not a number: compare it with another count only after parsing, since as text "10"
     * sorts before "9".
     */
    @SerializedName("total")
    private String total;

    @SerializedName("totalMessages")
    private String totalMessages;

    public List<Result> getResult() {
        return result;
    }

    public String getTotal() {
        return total;
    }

    public String getTotalMessages() {
        return totalMessages;
    }

    /**
     * One message. The names with capitals and hyphens are the message header names the server
     * passes through.
     */
    public class Result {

        /**
         * The only field of a row with a setter (setMid), so a row's mid can be replaced without
         * parsing the reply again.
         */
        @SerializedName("mid")
        private String mid;

        @SerializedName("folder")
        private String folder;

        @SerializedName("Message-Id")
        private String messageId;

        @SerializedName("From")
        private String from;

        @SerializedName("To")
        private String to;

        @SerializedName("Subject")
        private String subject;

        @SerializedName("date_received")
        private String dateReceived;

        /**
         * The read flag arrives as text, not a boolean, so test it by comparing the string the
         * server sends.
         */
        @SerializedName("flag_read")
        private String flagRead;

        @SerializedName("tag")
        private String tag;

        @SerializedName("filename")
        private String filename;

        /**
         * Header text, not a number, and null when the header is missing from the row.
         */
        @SerializedName("X-J2-Fax-Pages")
        private String faxPages;

        @SerializedName("X-J2FaxResultCode")
        private String faxResultCode;

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public String getFolder() {
            return folder;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public String getSubject() {
            return subject;
        }

        public String getDateReceived() {
            return dateReceived;
        }

        public String getFlagRead() {
            return flagRead;
        }

        public String getTag() {
            return tag;
        }

        public String getFilename() {
            return filename;
        }

        public String getFaxPages() {
            return faxPages;
        }

        public String getFaxResultCode() {
            return faxResultCode;
        }
    }
}
