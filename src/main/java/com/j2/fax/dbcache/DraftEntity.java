/*
 * Holds the fields of one saved fax draft as a mutable bean: each getter returns its field and
 * each setter stores its argument as given, with no checks and no derived values. Callers fill it
 * one field at a time and read it back later. Until they are set, the ints are 0, the boolean is
 * false and the strings are null.
 */
package com.j2.fax.dbcache;

/**
 * One row of the DraftMessageTable: a fax saved as a draft. Its attachments are rows of the
 * DraftAttachmentTable with the same draft id.
 */
public class DraftEntity {

    /**
     * Stays 0 until setDraftId runs, because nothing in this class assigns or checks it.
     */
    private int draftId;
    /**
     * The account fax number the draft belongs to.
     */
    private String faxNum;
    private String recipientCountryCode;
    private String faxMode;
    private String recipientNumber;
    private String recipientName;
    private String recipientCompany;
    private String subject;
    private String created;
    private String comments;
    /**
     * Attachments plus one for the cover page when it is on.
     */
    private int numPages;
    private boolean isCoverPageOn;

    public int getDraftId() {
        return draftId;
    }

    public void setDraftId(int draftId) {
        this.draftId = draftId;
    }

    public String getFaxNum() {
        return faxNum;
    }

    public void setFaxNum(String faxNum) {
        this.faxNum = faxNum;
    }

    public String getRecipientCountryCode() {
        return recipientCountryCode;
    }

    public void setRecipientCountryCode(String recipientCountryCode) {
        this.recipientCountryCode = recipientCountryCode;
    }

    public String getFaxMode() {
        return faxMode;
    }

    public void setFaxMode(String faxMode) {
        this.faxMode = faxMode;
    }

    public String getRecipientNumber() {
        return recipientNumber;
    }

    public void setRecipientNumber(String recipientNumber) {
        this.recipientNumber = recipientNumber;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientCompany() {
        return recipientCompany;
    }

    public void setRecipientCompany(String recipientCompany) {
        this.recipientCompany = recipientCompany;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return when the draft was saved, as "yyyy-MM-dd HH:mm:ss"
     */
    public String getCreated() {
        return created;
    }

    /**
     * Stores the string unchanged. The "yyyy-MM-dd HH:mm:ss" form described on getCreated is not
     * parsed or enforced here, so it holds only when every caller passes that form.
     */
    public void setCreated(String created) {
        this.created = created;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getNumPages() {
        return numPages;
    }

    /**
     * Stores the count exactly as passed; nothing here derives it from the attachments or from
     * isCoverPageOn. A caller that switches the cover page therefore has to set this count as
     * well: for example, 3 attachments with the cover page on gives 4.
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * Returns the stored flag, which is false until setIsCoverPageOn(true) is called.
     */
    public boolean getIsCoverPageOn() {
        return isCoverPageOn;
    }

    public void setIsCoverPageOn(boolean isCoverPageOn) {
        this.isCoverPageOn = isCoverPageOn;
    }
}
