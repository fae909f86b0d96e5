/*
 * Stores draft faxes and their attachment paths in two tables, turning a DraftEntity into column
 * values with toContentValues and back with convertToDraftEntity. Rows are matched by both the
 * draft id and the fax number, so a draft is only reached through the number it was saved under.
 * An attachment row is tied to its draft only by sharing those two values. deleteDraftMessage
 * removes just the message row, and the attachment rows stay until deleteDraftAttachments is
 * called.
 */
package com.j2.fax.dbcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Draft faxes and their attachments, kept in the DraftMessageTable and DraftAttachmentTable that
 * DbCacheController creates. Like the other cache methods, each call opens the shared handle and
 * closes it on return.
 */
public class DraftCacheController extends DbCacheController {

    private static final String LOG_TAG = "DraftCacheController";

    private static final String TABLE_DRAFT_MESSAGES = "DraftMessageTable";
    private static final String TABLE_DRAFT_ATTACHMENTS = "DraftAttachmentTable";

    private static final String KEY_DRAFT_ID = "draft_id";
    private static final String KEY_DRAFT_FAX_NUMBER = "fax_number";
    private static final String KEY_DRAFT_COUNTRY_CODE = "country_code";
    private static final String KEY_DRAFT_FAX_MODE = "fax_mode";
    private static final String KEY_DRAFT_RECIPIENT_NUMBER = "recipient_number";
    private static final String KEY_DRAFT_RECIPIENT_NAME = "recipient_name";
    private static final String KEY_DRAFT_COMPANY = "company";
    private static final String KEY_DRAFT_SUBJECT = "subject";
    /**
     * Only insertDraftFax writes this column, because toContentValues leaves it out. That is why
     * an update keeps the first created time.
     */
    private static final String KEY_DRAFT_CREATED = "created";
    private static final String KEY_DRAFT_COMMENTS = "comments";
    private static final String KEY_DRAFT_NUM_PAGES = "num_pages";
    /**
     * The boolean is stored as 1 or 0. convertToDraftEntity reads 1 as true and any other value as
     * false.
     */
    private static final String KEY_DRAFT_IS_COVERPAGE_ON = "isCoverPageOn";

    /**
     * draft_id and fax_number have the same names as the message columns, and these two values are
     * what tie an attachment to its draft.
     */
    private static final String KEY_ATTACHMENT_ID = "attachment_id";
    private static final String KEY_ATTACHMENT_FAX_NUMBER = "fax_number";
    private static final String KEY_ATTACHMENT_DRAFT_ID = "draft_id";
    private static final String KEY_ATTACHMENT_URI = "uri";

    public DraftCacheController(Context context) {
        super(context);
    }

    /**
     * Saves a new draft; its created time is now.
     * @return the new draft id, or -1 when the insert failed
     */
    public long insertDraftFax(DraftEntity draft) {
        Log.d(LOG_TAG, "insertDraftFax() called");
        getDbIfClosed();

        ContentValues values = toContentValues(draft);
        // Locale.US keeps the digits ASCII whatever the device locale is. The fixed-width pattern
        // makes the text sort in time order.
        values.put(KEY_DRAFT_CREATED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        long draftId = db.insert(TABLE_DRAFT_MESSAGES, null, values);

        db.close();
        return draftId;
    }

    /**
     * Overwrites the draft with the entity's draft id; its created time stays.
     */
    public void updatetDraftFax(String faxNumber, DraftEntity draft) {
        Log.d(LOG_TAG, "updatetDraftFax() called with: draftId = [" + draft.getDraftId() + "]");
        getDbIfClosed();

        // The where clause uses the faxNumber argument, while the new fax_number value comes from
        // the entity. When no row has both the draft id and faxNumber, nothing changes and no
        // error is reported.
        db.update(TABLE_DRAFT_MESSAGES, toContentValues(draft),
                KEY_DRAFT_ID + " = ? AND " + KEY_DRAFT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(draft.getDraftId()), String.valueOf(faxNumber)});

        db.close();
    }

    public void insertDraftAttachment(String faxNumber, int draftId, String uri) {
        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_ATTACHMENT_FAX_NUMBER, faxNumber);
        // The draft id here should be the value insertDraftFax returned. Otherwise getAttachments
        // and deleteDraftAttachments will not find the row.
        values.put(KEY_ATTACHMENT_DRAFT_ID, draftId);
        values.put(KEY_ATTACHMENT_URI, uri);
        db.insert(TABLE_DRAFT_ATTACHMENTS, null, values);

        db.close();
    }

    public void deleteDraftAttachments(String faxNumber, int draftId) {
        getDbIfClosed();

        // Removes every attachment row of the draft at once. When nothing matches, the delete does
        // nothing.
        db.delete(TABLE_DRAFT_ATTACHMENTS, KEY_ATTACHMENT_DRAFT_ID + " = ? AND " + KEY_ATTACHMENT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(draftId), String.valueOf(faxNumber)});

        db.close();
    }

    public void deleteDraftMessage(String faxNumber, int draftId) {
        getDbIfClosed();

        // The attachment table is not touched here. Calling deleteDraftAttachments for the same
        // draft as well leaves no rows behind.
        db.delete(TABLE_DRAFT_MESSAGES, KEY_DRAFT_ID + " = ? AND " + KEY_DRAFT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(draftId), String.valueOf(faxNumber)});

        db.close();
    }

    /**
     * @return the drafts of the fax number, newest first; empty when there are none
     */
    public ArrayList<DraftEntity> getDraftFaxes(String faxNumber) {
        ArrayList<DraftEntity> drafts = new ArrayList<DraftEntity>();
        getDbIfClosed();

        // A null projection selects all columns, which convertToDraftEntity needs. Rows come back
        // in descending draft id order.
        Cursor cursor = db.query(TABLE_DRAFT_MESSAGES, null, KEY_DRAFT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(faxNumber)}, null, null, KEY_DRAFT_ID + " DESC");
        // The cursor starts before the first row, so moveToNext visits each row once. An empty
        // result leaves the list empty.
        while (cursor.moveToNext()) {
            drafts.add(convertToDraftEntity(cursor));
        }
        cursor.close();

        db.close();
        return drafts;
    }

    /**
     * @return the draft, or null when the fax number has no draft with that id
     */
    public DraftEntity getDraftFax(String faxNumber, int draftId) {
        DraftEntity draft = null;
        getDbIfClosed();

        Cursor cursor = db.query(TABLE_DRAFT_MESSAGES, null, KEY_DRAFT_ID + " = ? AND " + KEY_DRAFT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(draftId), String.valueOf(faxNumber)}, null, null, null);
        // Only the first matching row is read. When moveToFirst finds no row, draft stays null.
        if (cursor.moveToFirst()) {
            draft = convertToDraftEntity(cursor);
        }
        cursor.close();

        db.close();
        return draft;
    }

    /**
     * @return the attachment paths of the draft in the order they were saved
     */
    public ArrayList<String> getAttachments(String faxNumber, int draftId) {
        ArrayList<String> attachments = new ArrayList<String>();
        getDbIfClosed();

        // The projection holds only the uri column, so getString(0) below reads it. Ordering by
        // attachment id keeps the saved order.
        Cursor cursor = db.query(TABLE_DRAFT_ATTACHMENTS, new String[]{KEY_ATTACHMENT_URI},
                KEY_ATTACHMENT_DRAFT_ID + " = ? AND " + KEY_ATTACHMENT_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(draftId), String.valueOf(faxNumber)}, null, null, KEY_ATTACHMENT_ID);
        while (cursor.moveToNext()) {
            attachments.add(cursor.getString(0));
        }
        cursor.close();

        db.close();
        return attachments;
    }

    /**
     * The draft id and created time are left out. The id goes only into the where clause of an
     * update, and insertDraftFax adds created itself.
     */
    private ContentValues toContentValues(DraftEntity draft) {
        ContentValues values = new ContentValues();
        values.put(KEY_DRAFT_FAX_NUMBER, draft.getFaxNum());
        values.put(KEY_DRAFT_COUNTRY_CODE, draft.getRecipientCountryCode());
        values.put(KEY_DRAFT_FAX_MODE, draft.getFaxMode());
        values.put(KEY_DRAFT_RECIPIENT_NUMBER, draft.getRecipientNumber());
        values.put(KEY_DRAFT_RECIPIENT_NAME, draft.getRecipientName());
        values.put(KEY_DRAFT_COMPANY, draft.getRecipientCompany());
        values.put(KEY_DRAFT_SUBJECT, draft.getSubject());
        values.put(KEY_DRAFT_COMMENTS, draft.getComments());
        values.put(KEY_DRAFT_NUM_PAGES, draft.getNumPages());
        values.put(KEY_DRAFT_IS_COVERPAGE_ON, draft.getIsCoverPageOn() ? 1 : 0);
        return values;
    }

    private DraftEntity convertToDraftEntity(Cursor cursor) {
        DraftEntity draft = new DraftEntity();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column.
        // Every query feeding this method must therefore select all draft columns.
        draft.setDraftId(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DRAFT_ID)));
        draft.setFaxNum(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_FAX_NUMBER)));
        draft.setRecipientCountryCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_COUNTRY_CODE)));
        draft.setFaxMode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_FAX_MODE)));
        draft.setRecipientNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_RECIPIENT_NUMBER)));
        draft.setRecipientName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_RECIPIENT_NAME)));
        draft.setRecipientCompany(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_COMPANY)));
        draft.setSubject(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_SUBJECT)));
        draft.setCreated(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_CREATED)));
        draft.setComments(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DRAFT_COMMENTS)));
        draft.setNumPages(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DRAFT_NUM_PAGES)));
        // Any stored value other than 1 gives false, so a null column also reads as cover page
        // off.
        draft.setIsCoverPageOn(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DRAFT_IS_COVERPAGE_ON)) == 1);
        return draft;
    }
}
