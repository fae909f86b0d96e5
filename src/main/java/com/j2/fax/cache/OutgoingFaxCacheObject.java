package com.j2.fax.cache;

import com.j2.fax.struct.FaxUploadPage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The fax being composed: recipient, cover page fields and attached pages. The composer rewrites
 * it on every change, and it is saved so that an unsent fax survives a restart of the app.
 */
public class OutgoingFaxCacheObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The attached pages in sending order.
     */
    public ArrayList<FaxUploadPage> faxPageList = new ArrayList<FaxUploadPage>();
    /**
     * Paths of temporary files made for the upload (camera captures, copies of content files),
     * deleted once the fax is sent.
     */
    public ArrayList<String> tempFaxPageUploadedList = new ArrayList<String>();

    /**
     * The fax number with the country code in front, or the email address when forwarding by
     * email.
     */
    private String recipientNumber = "";
    private boolean coverPageEnabled = false;
    private String recipientName = "";
    private String company = "";
    private String subject = "";
    private String comments = "";
    private String countryCode = "";

    public void updateOutgoingFaxCacheObject(String recipientNumber, boolean coverPageEnabled, String recipientName,
                                             String company, String subject, String comments, String countryCode) {
        this.recipientNumber = recipientNumber;
        this.coverPageEnabled = coverPageEnabled;
        this.recipientName = recipientName;
        this.company = company;
        this.subject = subject;
        this.comments = comments;
        this.countryCode = countryCode;
    }

    public ArrayList<FaxUploadPage> getFaxPageList() {
        return faxPageList;
    }

    public String getRecipientNumber() {
        return recipientNumber;
    }

    public boolean isCoverPageEnabled() {
        return coverPageEnabled;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getCompany() {
        return company;
    }

    public String getSubject() {
        return subject;
    }

    public String getComments() {
        return comments;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
