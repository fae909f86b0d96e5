/*
 * Holds one mailbox message, filled in one of three ways: from a REST GetMailResponse.Result, from
 * one legacy json entry, or field by field through setters after the empty constructor. Both
 * filling constructors send the read flag through setSeen and the page count through
 * parsePageCount, so a flag or count in an odd form becomes false or 0 instead of failing. The
 * sent state is fixed once built: the REST constructor derives it from the folder name, the json
 * constructor takes it from the caller. justViewedFax marks the message seen and also sets a
 * static flag on Main.
 */
package com.j2.fax.struct;

import android.content.Context;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.rest.models.response.GetMailResponse;
import com.j2.fax.util.Keys;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One message of a mailbox folder as listed by getMail or searchMail, or as read back from the
 * database cache.
 */
public class FaxMessage implements Serializable {

    /**
     * Java serialization reads a stored copy back only while this value matches the class's value,
     * so it must change when the field layout changes in a way old copies cannot fill.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message id ("mid") used by every call on a message.
     */
    private String id;
    /**
     * The mail header Message-Id.
     */
    private String messageId;
    private String from;
    private String to;
    private String length;
    private String received;
    private String contents;
    private boolean seen;
    private String tag;
    private String subject;
    private String fileName;
    private int numPages;
    /**
     * Not reported by the message list; it stays 0.
     */
    private int faxSizeKb;
    /**
     * Has no setter, so only the two filling constructors set it; after the empty constructor it
     * stays false.
     */
    private boolean isSentMessage;
    private String faxResultCode;
    private String folderName;
    /**
     * Neither filling constructor touches this; only setIsCheckedInUI changes it.
     */
    private boolean isCheckedInUI = false;

    /**
     * Leaves every field at its default (null, 0 or false) until setters fill it.
     */
    public FaxMessage() {
    }

    /**
     * @param folderName the folder the message is listed in; a message in the sent folder is a
     *                   sent message
     */
    public FaxMessage(Context context, GetMailResponse.Result result, String folderName) {
        // Leaves length and contents unset; nothing in this constructor fills them.
        this.id = result.getMid();
        this.messageId = result.getMessageId();
        this.from = result.getFrom();
        this.to = result.getTo();
        this.received = result.getDateReceived();
        setSeen(result.getFlagRead());
        this.tag = result.getTag();
        this.subject = result.getSubject();
        this.fileName = result.getFilename();
        this.numPages = parsePageCount(result.getFaxPages());
        this.faxResultCode = result.getFaxResultCode();
        this.folderName = folderName;
        // Compared without case against two string resources, so either folder name marks the
        // message as sent; a null folder name gives false and skips the resource lookups.
        this.isSentMessage = folderName != null
                && (folderName.equalsIgnoreCase(context.getString(R.string.sent_folder))
                || folderName.equalsIgnoreCase(context.getString(R.string.api_sent_folder)));
    }

    /**
     * Reads one entry of the "result" array of a legacy getMail or searchMail reply.
     */
    public FaxMessage(JSONObject json, boolean isSentMessage) {
        // optString gives "" for a missing key, so fields read here are empty strings, not null,
        // when the entry lacks them.
        this.id = json.optString(Keys.ResponseElementNames.MID);
        this.messageId = json.optString(Keys.ResponseElementNames.MESSAGE_ID);
        this.from = json.optString(Keys.ResponseElementNames.FROM);
        this.to = json.optString(Keys.ResponseElementNames.TO);
        this.received = json.optString(Keys.ResponseElementNames.DATE_RECEIVED);
        setSeen(json.optString(Keys.ResponseElementNames.FLAG_READ));
        this.tag = json.optString(Keys.ResponseElementNames.TAG);
        this.subject = json.optString(Keys.ResponseElementNames.SUBJECT);
        this.fileName = json.optString(Keys.ResponseElementNames.FILENAME);
        this.numPages = parsePageCount(json.optString(Keys.ResponseElementNames.X_J2_FAX_PAGES));
        this.faxResultCode = json.optString(Keys.ResponseElementNames.X_J2_FAX_RESULT_CODE);
        // The folder is read from the entry, but the sent flag comes from the caller and is not
        // derived from it.
        this.folderName = json.optString(Keys.ResponseElementNames.FOLDER);
        this.isSentMessage = isSentMessage;
    }

    /**
     * Trims before parsing, so " 3 " gives 3. A null string throws on trim(), and that is caught
     * like "" or "3 pages", giving 0.
     */
    private static int parsePageCount(String pages) {
        try {
            return Integer.parseInt(pages.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Marks the message as seen once the user has opened it.
     */
    public void justViewedFax() {
        seen = true;
        // Sets the static flag shared through Main; this method never clears it.
        Main.justViewedFax = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public boolean getSeen() {
        return seen;
    }

    /**
     * The server and the database cache write the flag as "1" or "0"; "true" is read as seen too.
     */
    public void setSeen(String seen) {
        // A null, "" or "yes" flag gives false, because neither comparison matches null or other
        // text.
        this.seen = "1".equals(seen) || "true".equalsIgnoreCase(seen);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * No setter exists and neither constructor sets it, so this always returns 0.
     */
    public int getFaxSizeKb() {
        return faxSizeKb;
    }

    public boolean isSentMessage() {
        return isSentMessage;
    }

    public String getFaxResultCode() {
        return faxResultCode;
    }

    public void setFaxResultCode(String faxResultCode) {
        this.faxResultCode = faxResultCode;
    }

    public String getFolderName() {
        return folderName;
    }

    public boolean getIsCheckedInUI() {
        return isCheckedInUI;
    }

    public void setIsCheckedInUI(boolean isCheckedInUI) {
        this.isCheckedInUI = isCheckedInUI;
    }

    @Override
    public String toString() {
        // Shows only the id, folder and subject, enough to tell messages apart in logs.
        return "FaxMessage{id=" + id + ", folder=" + folderName + ", subject=" + subject + "}";
    }
}
