/*
 * Keeps an on-device SQLite cache, behind one SQLiteOpenHelper, of per-number account settings,
 * offer-code pricing, folders, paged fax message lists and contacts, plus draft and attachment
 * tables that this class only creates and clears. All instances share one static database handle.
 * The methods that touch tables call getDbIfClosed to reopen the handle if needed and take a
 * reference, then run their query or write, then give the reference back with close. Several
 * methods first call lookups such as getFaxIdentityId, getFolderId, isOfferCodeExist or
 * isContactExist, which take and return their own reference, so the order of those calls around
 * the caller's own reference matters. Freshness comes from stored timestamps: FaxIdentity rows
 * carry folder and message refresh times, with messages stale after 15 minutes, and contact rows
 * carry update times, stale after 24 hours. A change of DATABASE_VERSION drops and recreates every
 * table, so the cache then starts empty.
 */
package com.j2.fax.dbcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;
import com.j2.fax.rest.models.response.getPaidSignupInfoResponseClasses.Pricing;
import com.j2.fax.struct.ContactInfo;
import com.j2.fax.struct.FaxMessage;
import com.j2.fax.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Database helper class.
 */
public class DbCacheController  extends SQLiteOpenHelper {

    /**
     * Tag passed to the Log and AppLog calls throughout the class.
     */
    private static final String LOG_TAG = "DbCacheController";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops all
     * seven tables and recreates them empty, so any schema change here discards every cached row.
     * A number lower than the one stored on the device goes to the helper's default onDowngrade,
     * which throws.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     *  Fax Number Table Name
     */
    private static final String TABLE_FAX_IDENTITY = "FaxIdentity";

    /**
     * OfferCode Table Name
     */
    private static final String TABLE_OFFERCODES = "OfferCodes";

    /**
     * Folder Lists Table Name
     */
    private static final String TABLE_FOLDERS = "Folders";

    /**
     *  Fax Message Table Name
     */
    private static final String TABLE_FAX_MESSAGE = "FaxMessage";

    /**
     * Contact List Table Name
     */
    private static final String TABLE_CONTACT_LIST = "ContactList";

    /**
     * Draft Message Table Name
     */
    private static final String TABLE_DRAFT_MESSAGES = "DraftMessageTable";
    /**
     *  Draft Message's Attachment Table Name
     */
    private static final String TABLE_DRAFT_ATTACHMENTS = "DraftAttachmentTable";

    /*****************************************************************************************
     *  Fax Number Table Columns
     ******************************************************************************************/
    private static final String KEY_FAX_IDENTITY_ID      = "_id"; // PK
    /**
     * Lookup key for FaxIdentity rows: the updates and reads in this class match on this text
     * column, not on _id.
     */
    private static final String KEY_FAX_NUMBER            = "fax_number";
    /**
     * Epoch milliseconds of the last folder refresh, written by updateFoldersTableLastRefreshTime;
     * the column default 0 marks a number whose folders were never refreshed.
     */
    private static final String KEY_FOLDERS_LAST_UPDATE      = "folders_lastupdate";
    /**
     * Epoch milliseconds of the last message refresh; isFaxMessageTimeExpired treats the default
     * 0, or a number with no row, as expired.
     */
    private static final String KEY_FAX_MESSAGES_LAST_UPDATE = "faxMessages_lastupdate";
    private static final String KEY_J2_ROLE                  = "j2Role";
    /**
     * This and the other flag columns of the table hold integers, and getAccountInfoFromDB turns
     * only the stored value 1 into true.
     */
    private static final String KEY_SEARCH_VISIBLE           = "search_visible";
    private static final String KEY_USING_NEW_STORAGE        = "usingNewStorage";
    private static final String KEY_IS_STORAGE_ENABLED       = "isStorageEnabled";
    private static final String KEY_IS_SECURE_STORAGE_ENABLED= "isSecureStorageEnabled";
    private static final String KEY_IS_SEND_ENABLED          = "isSendEnabled";
    private static final String KEY_IOS_INAPP_PURCHASE_ACCOUNT = "iosInappPurchaseAccount";
    private static final String KEY_FREE_TRIAL_END_DATE        = "freeTrialEndDate";
    private static final String KEY_FORMATTED_NEXT_CHARGE_DATE = "formattedNextChargeDate";
    private static final String KEY_IS_FSTOR_STORAGE           = "isFSTORStorage";
    private static final String KEY_OFFER_CODE                 = "offercode";
    private static final String KEY_FIRST_NAME                 = "firstName";
    private static final String KEY_LAST_NAME                  = "lastName";
    private static final String KEY_HOME_PAGE                  = "homePage";
    private static final String KEY_CONTACT_EMAIL              = "contactEmail";
    /**
     * Holds the send-email list joined with commas by updateAccountInfo and split back on commas
     * by getAccountInfoFromDB.
     */
    private static final String KEY_SEND_EMAILS                = "sendEmails";


    /**************************************************************************************
     *  Offer Codes Table Columns
     *************************************************************************************/
    private static final String KEY_OFFERCODE   = "offer_code";
    /**
     * Column of the OfferCodes table, separate from the FaxIdentity column of the same name;
     * updateOfferCodeInfo fills it from getCurrency and convertToOfferDetail reads it back into
     * setCurrency.
     */
    private static final String KEY_OFFER_FAX_NUMBER = "fax_number";
    private static final String KEY_PLAN        = "plan";
    private static final String KEY_BILLING_PERIOD = "billing_period";

    /**
     * Stored as 1 or 0; convertToOfferDetail maps only 1 back to true.
     */
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_FREE_TRIAL_DURATION =  "free_trial_duration";

    private static final String KEY_ACTIVATION_FEE =  "activation_fee";
    private static final String KEY_ACTIVATION_FEE_FORMATTED  =  "activation_fee_formatted";
    private static final String KEY_ACTIVATION_FEE_SHORT_FORMAT =   "activation_fee_short_format";

    private static final String KEY_SUBSCRIPTION_FEE =   "subscription_fee";
    private static final String KEY_SUBSCRIPTION_FEE_FORMATTED =  "subscription_fee_formatted";
    private static final String KEY_SUBSCRIPTION_FEE_SHORT_FORMATTED =   "subscription_fee_short_formatted";

    private static final String KEY_FREE_OUTBOUND_AMOUNT =   "free_outbound_amount";
    private static final String KEY_FREE_OUTBOUND_AMOUNT_FORMATTED  =  "free_outbound_amount_formatted";
    private static final String KEY_FREE_OUTBOUND_AMOUNT_SHORT_FORMAT =   "free_outbound_amount_short_format";

    private static final String KEY_FREE_INBOUND_PAGES =   "free_inbound_pages";
    private static final String KEY_INBOUND_PAGE_RATE =   "inbound_page_rate";
    private static final String KEY_INBOUND_PAGE_RATE_FORMATTED  =  "inbound_page_rate_formatted";
    private static final String KEY_INBOUND_PAGE_RATE_SHORT_FORMAT =   "inbound_page_rate_short_format";
    private static final String KEY_FREE_OUTBOUND_PAGES = "free_outbound_pages";

/**********************************************************************************************
 *  Folders Table Columns
 **********************************************************************************************/
private static final String KEY_FOLDERS_ID        = "_id"; // PK
/**
 * Holds the FaxIdentity _id found by getFaxIdentityId when the folder was inserted, or -1 when the
 * number had no row at that time.
 */
private static final String KEY_FOLDERS_FAX_IDENTITY_ID = "fax_identity";
private static final String KEY_FOLDERS_FAX_NUMBER = "fax_number";
private static final String KEY_FOLDER_NAME        = "folder_name";
/**
 * Set by setTotalMessageCount; a folder just inserted by insertNewFolder leaves it NULL until
 * then, and getTotalMessageCount reads NULL as 0.
 */
private static final String KEY_MESSAGE_COUNT      = "message_count";

/**********************************************************************************************
 *  Fax Message Table Columns
 **********************************************************************************************/
private static final String KEY_FAX_MESSAGE_FAX_IDENTITY_ID = "faxIdentity_id";
/**
 * Message rows carry both the number text and the FaxIdentity id; most per-number queries here use
 * this text column, while deleteFaxMessageTableContents(String) uses the id.
 */
private static final String KEY_FAX_MESSAGE_FAX_NUMBER   = "fax_number";
/**
 * The Folders _id resolved by getFolderId when the page was inserted, or -1 if the folder had no
 * row; getFaxMessages(String, String) selects on this column.
 */
private static final String KEY_FAX_MESSAGE_FOLDER_ID    = "folder_id";
private static final String KEY_FAX_MESSAGE_FOLDER_NAME  = "folder_name";

/**
 * Message id as text; the tag, seen and folder updates find a message by this column together with
 * the fax number.
 */
private static final String KEY_FAX_MESSAGE_ID_STR      = "id";
private static final String KEY_FAX_MESSAGE_MESSAGE_ID   = "message_id";
private static final String KEY_FAX_MESSAGE_FROM         = "fromwhom";
private static final String KEY_FAX_MESSAGE_TO           = "towhom";
private static final String KEY_FAX_MESSAGE_LENGTH       = "length";
private static final String KEY_FAX_MESSAGE_RECEIVED     = "received";
private static final String KEY_FAX_MESSAGE_CONTENTS     = "contents";
private static final String KEY_FAX_MESSAGE_SEEN         = "seen";
private static final String KEY_FAX_MESSAGE_TAG          = "tag";
private static final String KEY_FAX_MESSAGE_SUBJECT      = "subject";

private static final String KEY_FAX_MESSAGE_FILENAME  = "filename";
private static final String KEY_FAX_MESSAGE_FAXTYPE   = "faxtype";
private static final String KEY_FAX_MESSAGE_NUM_PAGES = "num_pages";
private static final String KEY_FAX_MESSAGE_FAXSIZE_KB = "fax_size_kb";
private static final String KEY_FAX_MESSAGE_IN_SENT_FOLDER = "in_sent_folder";

/**
 * The list page a row was inserted for; insertNewFaxMessage deletes by number, folder name and
 * this value before inserting that page again.
 */
private static final String KEY_FAX_MESSAGE_PAGE_NUMBER = "page_number";

private static final String KEY_FAX_MESSAGE_RESULT_CODE = "fax_result_code";

/**********************************************************************************************
 * Draft Table
 **********************************************************************************************/
private static final String KEY_DRAFT_COUNTRY_CODE  = "country_code";
private static final String KEY_DRAFT_FAX_NUMBER  = "fax_number";
private static final String KEY_DRAFT_FAX_MODE = "fax_mode";
private static final String KEY_DRAFT_RECIPIENT_NUMBER = "recipient_number";
private static final String KEY_DRAFT_RECIPIENT_NAME = "recipient_name";
private static final String KEY_DRAFT_COMPANY = "company";
private static final String KEY_DRAFT_SUBJECT = "subject";
private static final String KEY_DRAFT_CREATED = "created";
private static final String KEY_DRAFT_COMMENTS = "comments";
private static final String KEY_DRAFT_NUM_PAGES = "num_pages";
private static final String KEY_DRAFT_IS_COVERPAGE_ON = "isCoverPageOn";

/**********************************************************************************************
 * Draft Attachment Table
 **********************************************************************************************/
private static final String KEY_DRAFT_FAX_IDENTITY   = "fax_number";
/**
 * Points an attachment row at draft_id, the primary key of the draft message table.
 */
private static final String KEY_ATTACHMENT_DRAFT_ID  = "draft_id";
private static final String KEY_ATTACHMENT_URI       = "uri";

/*********************************************************************************************
 *  Contact List Table Columns
 **********************************************************************************************/
private static final String KEY_CONTACTLIST_ID        = "_id";
/**
 * 1 marks a contact from the account's own list, 0 a phone contact; the column defaults to 1, and
 * the list, count, refresh-time and delete methods filter on it.
 */
private static final String KEY_CONTACTLIST_EFAX_CONT = "efax_contact";
private static final String KEY_CONTACTLIST_NAME      = "name";
private static final String KEY_CONTACTLIST_FIRST_NAME = "first_name";
private static final String KEY_CONTACTLIST_LAST_NAME  = "last_name";
private static final String KEY_CONTACTLIST_INITIAL    = "initial";
private static final String KEY_CONTACTLIST_FAX        = "fax";
private static final String KEY_CONTACTLIST_EMAIL      = "email";
private static final String KEY_CONTACTLIST_COMPANY    = "company_name";
private static final String KEY_CONTACTLIST_COUNTRY    = "country";
private static final String KEY_CONTACTLIST_ID_STR     = "contactId";
/**
 * 1 when the contact's fax is the address in use, 0 when its email is; convertToPhoneContactInfo
 * picks the fax or the email column by this flag.
 */
private static final String KEY_CONTACTLIST_IS_FAX_MODE = "isFaxMode";
/**
 * Set to the current time on every insert and update; getContactListTableLastRefreshTime takes the
 * largest value over rows with efax_contact = 1.
 */
private static final String KEY_CONTACTLIST_LAST_UPDATE = "contact_lastupdate";

    /**
     * SQLite database
     */
    protected static SQLiteDatabase db;

    /*****************************************************************************************
     *   Local Constants
     ******************************************************************************************/
   private final String True  = "1";
   private final String False = "0";

    /*****************************************************************************************
     *   DB Table Creation SQL Code
     ******************************************************************************************/
    /*
     * Table creation
     */
    private static final String CORE_FAX_IDENTITY = " create table " +
            TABLE_FAX_IDENTITY+
            " (_id integer primary key autoincrement,"
            + KEY_FAX_NUMBER+" text,"
            + KEY_FOLDERS_LAST_UPDATE+" long default 0,"
            + KEY_FAX_MESSAGES_LAST_UPDATE+" long default 0,"
            + KEY_J2_ROLE+" text,"
            + KEY_SEARCH_VISIBLE +" integer long default 0, "
            + KEY_USING_NEW_STORAGE+" integer long default 0,"
            + KEY_IS_STORAGE_ENABLED+" integer long default 0,"
            + KEY_IS_SECURE_STORAGE_ENABLED+" integer long default 0,"
            + KEY_IS_SEND_ENABLED+" integer long default 0,"
            + KEY_IOS_INAPP_PURCHASE_ACCOUNT+" integer long default 0,"
            + KEY_FREE_TRIAL_END_DATE +" text,"
            + KEY_FORMATTED_NEXT_CHARGE_DATE +" text,"
            + KEY_IS_FSTOR_STORAGE+" integer long default 0,"
            + KEY_OFFER_CODE+" text,"
            + KEY_FIRST_NAME +" text,"
            + KEY_LAST_NAME +" text,"
            + KEY_HOME_PAGE +" text,"
            + KEY_CONTACT_EMAIL +" text,"
            + KEY_SEND_EMAILS +" text)";

    /**
     * Only _id is a key; offer_code has no unique constraint, so updateOfferCodeInfo checks for an
     * existing row itself to keep a single row per code.
     */
    private static final String CORE_OFFERCODES = " create table "
            + TABLE_OFFERCODES+" (_id integer primary key autoincrement, "
            + KEY_OFFERCODE+" text,"
            + KEY_OFFER_FAX_NUMBER+" text,"
            + KEY_PLAN+" text,"
            + KEY_BILLING_PERIOD+" integer,"

            + KEY_EXPIRED +" integer default 0,"
            + KEY_FREE_TRIAL_DURATION+" text,"

            + KEY_ACTIVATION_FEE+" double,"
            + KEY_ACTIVATION_FEE_FORMATTED+" text,"
            + KEY_ACTIVATION_FEE_SHORT_FORMAT+" text,"

            + KEY_SUBSCRIPTION_FEE+" text,"
            + KEY_SUBSCRIPTION_FEE_FORMATTED+" text,"
            + KEY_SUBSCRIPTION_FEE_SHORT_FORMATTED+" text,"

            + KEY_FREE_OUTBOUND_AMOUNT+" text,"
            + KEY_FREE_OUTBOUND_AMOUNT_FORMATTED+" text,"
            + KEY_FREE_OUTBOUND_AMOUNT_SHORT_FORMAT+" text,"

            + KEY_FREE_INBOUND_PAGES+" text,"

            +  KEY_INBOUND_PAGE_RATE+" text,"
            +  KEY_INBOUND_PAGE_RATE_FORMATTED+" text,"
            +  KEY_INBOUND_PAGE_RATE_SHORT_FORMAT+" text,"
            +  KEY_FREE_OUTBOUND_PAGES+" integer)";


    /*
     * Folders table creation
     */
    private static final String CORE_FOLDERS = " create table " + TABLE_FOLDERS +
                    " (_id integer primary key autoincrement, "
                    + KEY_FOLDERS_FAX_IDENTITY_ID+" integer, "
                    + KEY_FOLDERS_FAX_NUMBER+" text,"
                    + KEY_FOLDER_NAME+" text,"
                    + KEY_MESSAGE_COUNT+" integer)";

    /*
     * FaxMessage table creation
     */
    private static final String CORE_FAX_MESSAGE = " create table " + TABLE_FAX_MESSAGE +
                    " (_id integer primary key autoincrement, "
                    + KEY_FAX_MESSAGE_FAX_IDENTITY_ID+" integer, "
                    + KEY_FAX_MESSAGE_FAX_NUMBER+" text, "
                    + KEY_FAX_MESSAGE_FOLDER_ID+" integer, "
                    + KEY_FAX_MESSAGE_FOLDER_NAME+" text, "
                    + KEY_FAX_MESSAGE_ID_STR+" text,"
                    + KEY_FAX_MESSAGE_MESSAGE_ID+" text, "
                    + KEY_FAX_MESSAGE_FROM+" text, "
                    + KEY_FAX_MESSAGE_TO+" text, "
                    + KEY_FAX_MESSAGE_LENGTH+" text, "
                    + KEY_FAX_MESSAGE_RECEIVED+" text, "
                    + KEY_FAX_MESSAGE_CONTENTS+" text, "
                    + KEY_FAX_MESSAGE_SEEN+" text, "
                    + KEY_FAX_MESSAGE_TAG+" text, "
                    + KEY_FAX_MESSAGE_SUBJECT+" text, "
                    + KEY_FAX_MESSAGE_FILENAME+" text, "
                    + KEY_FAX_MESSAGE_FAXTYPE+" text,"
                    + KEY_FAX_MESSAGE_NUM_PAGES+" integer, "
                    + KEY_FAX_MESSAGE_FAXSIZE_KB+" integer, "
                    + KEY_FAX_MESSAGE_IN_SENT_FOLDER+" integer, "
                    + KEY_FAX_MESSAGE_PAGE_NUMBER+" integer, "
                    + KEY_FAX_MESSAGE_RESULT_CODE+" text, "
                    + "is_CheckedIn_UI"+" text)";

    /**
     * efax_contact defaults to 1, so a row inserted without that value counts as an account
     * contact; addContact always sets it explicitly.
     */
    private static final String CORE_CONTACT_LIST = " create table " + TABLE_CONTACT_LIST +
            " (_id integer primary key autoincrement, "
            + KEY_CONTACTLIST_EFAX_CONT+" integer default 1, "
            + KEY_CONTACTLIST_NAME+" text, "
            + KEY_CONTACTLIST_FIRST_NAME+" text, "
            + KEY_CONTACTLIST_LAST_NAME+" text, "
            + KEY_CONTACTLIST_INITIAL+" text, "
            + KEY_CONTACTLIST_FAX+" text, "
            + KEY_CONTACTLIST_EMAIL+" text, "
            + KEY_CONTACTLIST_COMPANY+" text, "
            + KEY_CONTACTLIST_COUNTRY+" text, "
            + KEY_CONTACTLIST_ID_STR+" text, "
            + KEY_CONTACTLIST_IS_FAX_MODE+" integer default 0, "
            + KEY_CONTACTLIST_LAST_UPDATE+" long default 0)";

    /**
     * Drafts use draft_id instead of _id as primary key, and attachment rows refer to it through
     * their own draft_id column.
     */
    private static final String CORE_DRAFT_MESSAGES = " create table " + TABLE_DRAFT_MESSAGES+
            " (draft_id integer primary key autoincrement, "
            + KEY_DRAFT_FAX_NUMBER+" text, "
            + KEY_DRAFT_COUNTRY_CODE+" text,"
            + KEY_DRAFT_FAX_MODE+" text, "
            + KEY_DRAFT_RECIPIENT_NUMBER+" text, "
            + KEY_DRAFT_RECIPIENT_NAME+" text, "
            + KEY_DRAFT_COMPANY+" text, "
            + KEY_DRAFT_SUBJECT+" text, "
            + KEY_DRAFT_CREATED+" text, "
            + KEY_DRAFT_COMMENTS+" text, "
            + KEY_DRAFT_NUM_PAGES+" integer, "
            + KEY_DRAFT_IS_COVERPAGE_ON+" integer )";

    private static final String CORE_DRAFT_ATTACHMENTS = " create table " + TABLE_DRAFT_ATTACHMENTS+
            " (attachment_id integer primary key autoincrement, "
            + KEY_DRAFT_FAX_IDENTITY+" text, "
            + KEY_ATTACHMENT_DRAFT_ID+ " integer, "
            + KEY_ATTACHMENT_URI+" text)";


    /**
     * Constructor.
     * @param context Context from caller
     */
    public DbCacheController(Context context) {
        // Opening cache_system.db runs onCreate when the file is new and onUpgrade when the stored
        // version is lower than DATABASE_VERSION.
        super(context, "cache_system.db", null, DATABASE_VERSION);
        AppLog.d(LOG_TAG, "DbCacheController() called with: context = [" + context + "]");
        try {
            // Each new instance overwrites the static handle with its own helper's database, so
            // all instances then work on the most recently opened one.
            db = this.getWritableDatabase();
        }
        catch(Exception ex) {
            // A failure here is only printed; db then keeps its earlier value, which is null if no
            // instance opened it before, and getDbIfClosed dereferences it on the next call.
            ex.printStackTrace();
        }
    }

    /*
     * Table creation
     */
    @Override
    public void onCreate(SQLiteDatabase database)  {
        Log.d(LOG_TAG, "Creating database tables. ");
        // Runs only for a new file or after onUpgrade dropped the tables; these are plain create
        // table statements, so running them over existing tables would fail.
        database.execSQL(CORE_FAX_IDENTITY);
        database.execSQL(CORE_OFFERCODES);
        database.execSQL(CORE_FOLDERS);
        database.execSQL(CORE_FAX_MESSAGE);
        database.execSQL(CORE_CONTACT_LIST);
        database.execSQL(CORE_DRAFT_MESSAGES);
        database.execSQL(CORE_DRAFT_ATTACHMENTS);
    }

    /*
     * Table upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion
                + " to " + newVersion + " which will destroy all old data");

        // The tables declare no foreign keys, so the drop order carries no dependency; if exists
        // keeps a drop from failing for a table an older schema never created.
        database.execSQL(" drop table if exists " + TABLE_FAX_IDENTITY);
        database.execSQL(" drop table if exists " + TABLE_OFFERCODES);
        database.execSQL(" drop table if exists " + TABLE_FOLDERS);
        database.execSQL(" drop table if exists " + TABLE_FAX_MESSAGE);
        database.execSQL(" drop table if exists " + TABLE_CONTACT_LIST);
        database.execSQL(" drop table if exists " + TABLE_DRAFT_MESSAGES);
        database.execSQL(" drop table if exists " + TABLE_DRAFT_ATTACHMENTS);

        // Recreates the full current schema with every table empty.
        onCreate(database);
    }

    /**
     * All instances share the static handle. Every method reopens it through here and most close
     * it on return. Each call takes a reference that the method's close gives back, so a close on
     * one thread does not close the handle under a query on another. The handle must already have
     * been assigned by the constructor.
     */
    protected synchronized void getDbIfClosed(){
        // isOpen turns false once the last reference has been released by close;
        // getWritableDatabase then opens a fresh handle, which replaces the shared static one for
        // all instances.
        if(db.isOpen() == false){
            db = this.getWritableDatabase();
        }
        db.acquireReference();
    }

    /**
     * Deletes the contents of all cache tables.
     */
    public void deleteAllTableContents(){
        Log.d(LOG_TAG, "deleteAllTableContents() called");
        getDbIfClosed();
        // A null where clause deletes every row. The seven deletes run as separate statements
        // outside a transaction, so a failure part way leaves the earlier tables already emptied.
        db.delete(TABLE_FAX_IDENTITY, null, null);
        db.delete(TABLE_OFFERCODES, null, null);
        db.delete(TABLE_FOLDERS, null, null);
        db.delete(TABLE_FAX_MESSAGE, null, null);
        db.delete(TABLE_CONTACT_LIST, null, null);
        db.delete(TABLE_DRAFT_MESSAGES, null, null);
        db.delete(TABLE_DRAFT_ATTACHMENTS, null, null);

        // Gives back the reference getDbIfClosed took.
        db.close();
    }

    /**
     * Empties FaxIdentity only, which also clears the stored refresh times and account settings,
     * so later freshness checks for any number report expired until the number is inserted and
     * stamped again.
     */
    public void deleteFaxNumberTableContents() {
        Log.d(LOG_TAG, "deleteFaxNumberTableContents() called");
        getDbIfClosed();
        db.delete(TABLE_FAX_IDENTITY, null, null);
        db.close();
    }

    public void deleteFaxMessageTableContents(String faxNumber){
        // A null or empty number returns before any reference is taken.
        if (  faxNumber == null || faxNumber.equals("")  ){ return;  }

        // getFaxIdentityId closes the shared handle, so the id is fetched before getDbIfClosed;
        // swapping the two would run the delete on a closed database. A number with no row gives
        // -1, as it did when its messages were inserted.
        int FaxNumberId  =  getFaxIdentityId(faxNumber);

        getDbIfClosed();
        // The id is an int concatenated into the clause, so it needs no quoting or bind argument.
        db.delete(TABLE_FAX_MESSAGE, "faxIdentity_id = " + FaxNumberId, null);
        db.close();
    }
    
    /**
     * Deletes one folder's cached messages for a number by matching the text columns, so it works
     * whether or not the folder or identity ids were resolved when the rows were stored.
     */
    public void deleteFaxMessageTableContents(String faxNumber, String folderName) {
	    if  ( faxNumber == null || folderName == null || "".equals(faxNumber) || "".equals(folderName)){ return; }
	
	    getDbIfClosed();
	
	    String whereClause = KEY_FAX_MESSAGE_FOLDER_NAME + " = ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + " = ?";
	
	    // Bind arguments go folder name first, then number, in the order the placeholders appear
	    // in the clause.
	    int deletedRow = db.delete(TABLE_FAX_MESSAGE, whereClause, new String[]{folderName, faxNumber});
	    Log.d(LOG_TAG, "deletedRow: " + deletedRow);
	
	    db.close();
    }

    public void deleteFaxMessage(String faxNumber, String messageId,
            String folderName) {
        // Only messageId is screened; faxNumber and folderName pass through String.valueOf, so a
        // null becomes the text "null" and matches only rows holding that text.
        if (messageId == null || "".equals(messageId)) { return; }

        int folderId = getFolderId(faxNumber, folderName);

        getDbIfClosed();

        String whereClause = KEY_FAX_MESSAGE_FAX_NUMBER  + " = ? AND "
                + KEY_FAX_MESSAGE_FOLDER_NAME + " = ? AND "
                + KEY_FAX_MESSAGE_ID_STR + " = ?";
        db.delete(TABLE_FAX_MESSAGE, whereClause,
                new String[]{String.valueOf(faxNumber), String.valueOf(folderName), messageId});

        db.close();
    }
    
    /**
     * Removes every folder row of a number; the messages cached for those folders stay in
     * FaxMessage.
     */
    public void deleteFolders(String faxNumber) {
	    if  ( faxNumber == null || "".equals(faxNumber) )  { return;  }
	
	    getDbIfClosed();
	
	    String whereClause = KEY_FOLDERS_FAX_NUMBER + " = ?";
	    // Bound as an argument, so folder rows for other numbers are untouched.
	    db.delete(TABLE_FOLDERS, whereClause, new String[]{faxNumber});
	
	    db.close();
    }
	
    /**
     * Removes one folder row identified by number and name; its cached messages are left as they
     * are.
     */
    public void deleteFolder(String faxNumber, String folderName){
        if (faxNumber == null || folderName == null || faxNumber.equals("") || folderName.equals("")){ return; }

        getDbIfClosed();

        String whereClause = KEY_FOLDERS_FAX_NUMBER + " = ? AND "
                + KEY_FOLDER_NAME + " = ?";
        db.delete(TABLE_FOLDERS, whereClause, new String[]{faxNumber, folderName});

        db.close();
    }

    /**
     * Get an ArrayList of all the Fax Numbers for this account.
     * @return An ArrayList of type FaxIdentityEntity objects.
     */
    public ArrayList<FaxIdentityEntity> getAllFaxNumbers() {
        ArrayList<FaxIdentityEntity> faxIdentities = new ArrayList<FaxIdentityEntity>();
        Cursor cursor;

        getDbIfClosed();

        // Ordered by the autoincrement _id, so numbers come back in the order they were inserted.
        cursor = db.rawQuery("SELECT * FROM " + TABLE_FAX_IDENTITY
                + " ORDER BY " + KEY_FAX_IDENTITY_ID, null);

        // An empty table yields an empty list, never null.
        if ( (cursor.getCount() > 0) && (cursor.moveToFirst())){
            do{
                FaxIdentityEntity faxIdentityEntity = convertToFaxIdentityEntity(cursor);
                faxIdentities.add(faxIdentityEntity);
            }
            while ( cursor.moveToNext() );
        }

        if ( !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return faxIdentities;
    }

    /**
     * Insert a new Fax Number in db.
     * @param faxNumber Fax Number string.
     */
    public void insertNewFaxNumber(String faxNumber) {
        if (faxNumber == null || "".equals(faxNumber)) { return; }

        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_FAX_NUMBER, faxNumber);

        // There is no duplicate check here: a second insert for the same number adds another row,
        // which getFoldersTableLastRefreshTime later sees as a count above one and answers by
        // clearing the cache.
        db.insert(TABLE_FAX_IDENTITY, null, values);
        db.close();
    }

    /**
     * Copies account settings onto the existing FaxIdentity row of the number; it only updates, so
     * a number with no row is left without settings and nothing is inserted.
     */
    public void updateAccountInfo(String faxNumber, GetAccountInfoResponse accountInfo) {
        try {
            // Logs the send-email list; a null list throws here and that exception is only
            // printed, so the update below still runs.
            Log.d(LOG_TAG, "getSendEmails: "+accountInfo.getSendEmails().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The number is checked after the log line, so an empty number still logs but writes
        // nothing.
        if ( faxNumber == null || "".equals(faxNumber)) { return; }

        getDbIfClosed();

        ContentValues values = new ContentValues();

        values.put(KEY_J2_ROLE, accountInfo.getJ2Role());
        values.put(KEY_SEARCH_VISIBLE, accountInfo.getSearchVisible());
        // Boolean settings are stored as 1 or 0, the form getAccountInfoFromDB expects when it
        // compares with 1.
        values.put(KEY_USING_NEW_STORAGE, accountInfo.getUsingNewStorage() ? 1 : 0);
        values.put(KEY_IS_STORAGE_ENABLED, accountInfo.getIsStorageEnabled() ? 1 : 0);
        values.put(KEY_IS_SECURE_STORAGE_ENABLED, accountInfo.getIsSecureStorageEnabled() ? 1 : 0);
        values.put(KEY_IS_SEND_ENABLED, accountInfo.getIsSendEnabled() ? 1 : 0);
        values.put(KEY_IOS_INAPP_PURCHASE_ACCOUNT, accountInfo.getIosInappPurchaseAccount() ? 1 : 0);
        values.put(KEY_FREE_TRIAL_END_DATE, accountInfo.getFreeTrialEndDate());
        values.put(KEY_FORMATTED_NEXT_CHARGE_DATE, accountInfo.getFormattedNextChargeDate());
        // A null storage flag is stored as 0 instead of being unboxed.
        values.put(KEY_IS_FSTOR_STORAGE, (accountInfo.getIsFSTORStorage() != null && accountInfo.getIsFSTORStorage()) ? 1 : 0);
        values.put(KEY_OFFER_CODE, accountInfo.getOffercode());
        values.put(KEY_FIRST_NAME, accountInfo.getFirstName());
        values.put(KEY_LAST_NAME, accountInfo.getLastName());
        values.put(KEY_HOME_PAGE, accountInfo.getHomePage());
        values.put(KEY_CONTACT_EMAIL, accountInfo.getContactEmail());
        // StringUtils.join with a comma turns a list [a, b] into the text "a,b"; a null list gives
        // null, which stores SQL NULL in the column.
        values.put(KEY_SEND_EMAILS, StringUtils.join(accountInfo.getSendEmails(), ','));

        // Matches on the number text, so if the number has several rows they all receive the same
        // values.
        db.update(TABLE_FAX_IDENTITY, values, KEY_FAX_NUMBER + " = ?", new String[]{faxNumber});
        db.close();
    }

    /**
     * Rebuilds an account response from the number's cached row, or returns null for a null or
     * empty number, a missing row or several rows.
     */
    public GetAccountInfoResponse getAccountInfoFromDB(String faxNum){
        if (  faxNum == null || "".equals(faxNum)  ){ return null; }
        GetAccountInfoResponse accountInfo = null;
        Cursor cursor;

        getDbIfClosed();

        String[] args = {faxNum};
        cursor = db.query(TABLE_FAX_IDENTITY, null, KEY_FAX_NUMBER + "= ?", args, null, null, null);

        // Exactly one matching row is required; zero or several rows leave the result null, and
        // the cursor and reference are still given back below.
        if ( (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
            accountInfo = new GetAccountInfoResponse();
            // The number itself is copied back into the response's did field.
            accountInfo.setDid(cursor.getString(cursor.getColumnIndex(KEY_FAX_NUMBER)));
            accountInfo.setJ2Role(cursor.getString(cursor.getColumnIndex(KEY_J2_ROLE)));
            // Each flag becomes true only when the stored integer is exactly 1, so the default 0
            // of a never-updated row reads as false.
            accountInfo.setSearchVisible(cursor.getInt(cursor.getColumnIndex(KEY_SEARCH_VISIBLE)) == 1);
            accountInfo.setUsingNewStorage(cursor.getInt(cursor.getColumnIndex(KEY_USING_NEW_STORAGE)) == 1);
            accountInfo.setIsStorageEnabled(cursor.getInt(cursor.getColumnIndex(KEY_IS_STORAGE_ENABLED)) == 1);
            accountInfo.setIsSecureStorageEnabled(cursor.getInt(cursor.getColumnIndex(KEY_IS_SECURE_STORAGE_ENABLED)) == 1);
            accountInfo.setIsSendEnabled(cursor.getInt(cursor.getColumnIndex(KEY_IS_SEND_ENABLED)) == 1);
            accountInfo.setIosInappPurchaseAccount(cursor.getInt(cursor.getColumnIndex(KEY_IOS_INAPP_PURCHASE_ACCOUNT)) == 1);
            accountInfo.setFreeTrialEndDate(cursor.getString(cursor.getColumnIndex(KEY_FREE_TRIAL_END_DATE)));
            accountInfo.setFormattedNextChargeDate(cursor.getString(cursor.getColumnIndex(KEY_FORMATTED_NEXT_CHARGE_DATE)));
            accountInfo.setIsFSTORStorage(cursor.getInt(cursor.getColumnIndex(KEY_IS_FSTOR_STORAGE)) == 1);
            accountInfo.setOffercode(cursor.getString(cursor.getColumnIndex(KEY_OFFER_CODE)));
            accountInfo.setFirstName(cursor.getString(cursor.getColumnIndex(KEY_FIRST_NAME)));
            accountInfo.setLastName(cursor.getString(cursor.getColumnIndex(KEY_LAST_NAME)));
            accountInfo.setHomePage(cursor.getString(cursor.getColumnIndex(KEY_HOME_PAGE)));
            accountInfo.setContactEmail(cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL)));
            try {
                String sendEmailsStr = cursor.getString(cursor.getColumnIndex(KEY_SEND_EMAILS));
                Log.d(LOG_TAG, "columnSendEmails: "+ sendEmailsStr );
                // The regex also strips spaces around each comma, so the text "a , b" becomes the
                // list [a, b]; null or empty text leaves the send-email list unset on the new
                // response.
                if(sendEmailsStr != null && sendEmailsStr.length()>0)accountInfo.setSendEmails(Arrays.asList(sendEmailsStr.split("\\s*,\\s*")));
            } catch (Exception e) {
                // A failure reading or splitting the list is printed and the response is still
                // returned with the other fields filled.
                e.printStackTrace();
            }

        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return accountInfo;
    }



    /**
     * Writes one offer code's pricing into OfferCodes; offerCodeDetail and its pricing object are
     * dereferenced without checks, so both must be non-null.
     */
    public void updateOfferCodeInfo(String offercode ,GetOfferCodeDetailResponse offerCodeDetail){
        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_OFFERCODE, offercode);
        values.put(KEY_ACTIVATION_FEE, offerCodeDetail.getPricing().getActivationFee());
        values.put(KEY_ACTIVATION_FEE_FORMATTED, offerCodeDetail.getPricing().getActivationFee());
        values.put(KEY_ACTIVATION_FEE_SHORT_FORMAT, offerCodeDetail.getPricing().getActivationFeeShortFormat());
        values.put(KEY_BILLING_PERIOD, offerCodeDetail.getBillingPeriod());
        values.put(KEY_OFFER_FAX_NUMBER, offerCodeDetail.getCurrency());
        // getExpired is unboxed and stored as 1 or 0, the form convertToOfferDetail compares with
        // 1.
        values.put(KEY_EXPIRED, offerCodeDetail.getExpired() ? 1 : 0);
        values.put(KEY_FREE_INBOUND_PAGES, offerCodeDetail.getPricing().getFreeInboundPages());
        values.put(KEY_FREE_OUTBOUND_AMOUNT, offerCodeDetail.getPricing().getFreeOutboundAmount());
        values.put(KEY_FREE_OUTBOUND_AMOUNT_SHORT_FORMAT, offerCodeDetail.getPricing().getFreeOutboundAmountShortFormat());
        values.put(KEY_FREE_OUTBOUND_PAGES, offerCodeDetail.getPricing().getFree_outbound_pages());
        values.put(KEY_FREE_TRIAL_DURATION, offerCodeDetail.getPricing().getFreeTrialDuration());
        values.put(KEY_INBOUND_PAGE_RATE, offerCodeDetail.getPricing().getInboundPageRate());
        values.put(KEY_INBOUND_PAGE_RATE_FORMATTED, offerCodeDetail.getPricing().getInboundPageRateFormatted());
        values.put(KEY_INBOUND_PAGE_RATE_SHORT_FORMAT, offerCodeDetail.getPricing().getInboundPageRateShortFormat());
        values.put(KEY_PLAN, offerCodeDetail.getPlan());
        values.put(KEY_SUBSCRIPTION_FEE, offerCodeDetail.getPricing().getSubscriptionFee());
        values.put(KEY_SUBSCRIPTION_FEE_FORMATTED, offerCodeDetail.getPricing().getSubscriptionFeeFormatted());
        values.put(KEY_SUBSCRIPTION_FEE_SHORT_FORMATTED, offerCodeDetail.getPricing().getSubscriptionFeeShortFormat());

        // Upsert keyed by offer code: update when a row with that code exists, insert otherwise.
        // isOfferCodeExist gives back its own reference; the one taken above keeps the handle open.
        if( isOfferCodeExist(offercode) ) {
            db.update(TABLE_OFFERCODES, values, KEY_OFFERCODE + " = ?", new String[]{offercode});
        } else {
            db.insert(TABLE_OFFERCODES, null, values);
        }

        db.close();

    }

    /**
     * Returns the cached detail for one code, or null when the code has no row or has several.
     */
    public GetOfferCodeDetailResponse getOfferCodeDetailFromDb(String offercode){
        getDbIfClosed();
        GetOfferCodeDetailResponse offerCodeDetail = null;
        Cursor cursor;

        String[] args = {offercode};
        cursor = db.query(TABLE_OFFERCODES, null, KEY_OFFERCODE + "= ?", args, null, null, null);

        // A code cached twice would give a count of 2 and a null result; the upsert in
        // updateOfferCodeInfo keeps each code to one row.
        if ( (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ){
            offerCodeDetail = convertToOfferDetail(cursor);
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return offerCodeDetail;
    }

    /**
     * Reports whether any row holds the code; it takes and gives back its own reference, so
     * callers may call it while holding one.
     */
    private Boolean isOfferCodeExist(String offercode){
        Log.d(LOG_TAG, "isOfferCodeExist() called with: offerCode = [" + offercode + "]");
        getDbIfClosed();
        boolean recordExist = false;

        String[] args = {offercode};
        Cursor cursor = db.query(TABLE_OFFERCODES, null, KEY_OFFERCODE + "= ?", args, null, null, null);

        // Any count above zero counts as existing, so duplicates still answer true.
        if ( cursor.getCount() > 0 ) { recordExist = true; }

        cursor.close();
        db.close();

        return recordExist;
    }

    /**
     * Stamps the folder refresh time in epoch milliseconds; it only updates, so the number needs a
     * FaxIdentity row for the stamp to be kept.
     */
    public void updateFoldersTableLastRefreshTime(String faxNumber){
        if (   (faxNumber != null) && !"".equals(faxNumber)  ){
            getDbIfClosed();

            ContentValues values = new ContentValues();
            values.put(KEY_FOLDERS_LAST_UPDATE, System.currentTimeMillis());

            db.update(TABLE_FAX_IDENTITY, values, KEY_FAX_NUMBER + " = ?", new String[]{faxNumber});

            db.close();
        }
    }

    /**
     * Returns the stored folder refresh time in milliseconds, 0 for a row never stamped, or -1 for
     * a null or empty number, a missing row or several rows.
     */
    public long getFoldersTableLastRefreshTime(String faxNumber){
        long foldersTableLastRefreshTime = -1;

        if (  faxNumber != null  && !"".equals(faxNumber)  ) {
            getDbIfClosed();

            String[] args = {faxNumber};;
            Cursor cursor = db.query(TABLE_FAX_IDENTITY, null, KEY_FAX_NUMBER + "= ?", args, null, null, null);

            // Several rows for one number trigger a reset: every cache table is emptied and one
            // fresh row inserted, each call taking and giving back its own reference while this
            // method's reference keeps the handle open. The cursor keeps the count it already
            // computed, so with 2 rows the check below fails and -1 is returned.
            if ( cursor.getCount() > 1 ){
                deleteAllTableContents();
                insertNewFaxNumber(faxNumber);
            }

            if ( (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
                // A row fresh from insertNewFaxNumber holds the column default 0 here, which
                // callers can tell apart from the -1 of a missing row.
                foldersTableLastRefreshTime = cursor.getLong(cursor.getColumnIndex(KEY_FOLDERS_LAST_UPDATE));
            }

            if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

            db.close();
        }

        return foldersTableLastRefreshTime;
    }

    /**
     * Stamps the message refresh time read by isFaxMessageTimeExpired; a number with no
     * FaxIdentity row gets no stamp, and its messages then always count as expired.
     */
    public void updateFaxMessageTableLastRefreshTime(String faxNumber){
        if (  (faxNumber != null) && !"".equals(faxNumber)  ) {
            getDbIfClosed();

            ContentValues values = new ContentValues();
            values.put(KEY_FAX_MESSAGES_LAST_UPDATE, System.currentTimeMillis());

            db.update(TABLE_FAX_IDENTITY, values, KEY_FAX_NUMBER + " = ?", new String[]{faxNumber});

            db.close();
        }
    }

    // THIS METHOD ASSUMES THERE IS ALREADY A RECORD FOR THE GIVEN FAX NUMBER ******

    public long getFaxMessageTableLastRefreshTime(String faxNumber){
        long faxMessagesTableLastRefreshTime = -1;

        if (  faxNumber != null   &&  !"".equals(faxNumber)  ) {
            getDbIfClosed();

            Cursor cursor;
            String[] args = {faxNumber};
            cursor = db.query(TABLE_FAX_IDENTITY, null, KEY_FAX_NUMBER + "= ?", args, null, null, null);

            // Zero or several rows give -1; a row never stamped gives its default 0.
            if ( (cursor != null)  && (cursor.getCount() == 1)  && cursor.moveToFirst() ){
                faxMessagesTableLastRefreshTime = cursor.getLong(cursor.getColumnIndex(KEY_FAX_MESSAGES_LAST_UPDATE));
            }

            if ( (cursor != null) && !cursor.isClosed() ){ cursor.close(); }

            db.close();
        }

        return faxMessagesTableLastRefreshTime;
    }

    /**
     * Answers true for a null or empty number and for any number without a recent stamp, so
     * callers refetch in every doubtful case.
     */
    public boolean isFaxMessageTimeExpired(String faxNumber){
        boolean messageTimeExpired = true;

        if (  faxNumber != null  && !"".equals(faxNumber)  ) {
            long faxMessagesTableLastRefreshTime = getFaxMessageTableLastRefreshTime(faxNumber);

            // 15 * 60 * 1000 = 900000 milliseconds.
            final long MESSAGE_EXPIRY_TIME = 15 * 60 * 1000;      // 15 minutes

            // Fresh only when a stamp exists and is at most 15 minutes old: stamped at time T, a
            // check at T + 899999 ms is fresh and one at T + 900001 ms is expired. Stamps of 0 or
            // -1 fail the first test and count as expired.
            if ( (faxMessagesTableLastRefreshTime > 0)    &&
                    (faxMessagesTableLastRefreshTime + MESSAGE_EXPIRY_TIME >= System.currentTimeMillis() ) ){
                messageTimeExpired = false;
            }
        }

        return messageTimeExpired;
    }

    /**
     * Returns null only for a null or empty number; otherwise a list, which is empty when the
     * number has no folders or when the query failed.
     */
    public ArrayList<FoldersEntity> getFolders(String faxNumber){
        if (  faxNumber == null  || "".equals(faxNumber)  ) { return null; }

        ArrayList<FoldersEntity> folders = new ArrayList<FoldersEntity>();
        Cursor cursor = null;
        // Records whether a reference was taken, so the finally block gives one back only when
        // getDbIfClosed returned normally.
        boolean dbAcquired = false;
        try {
            getDbIfClosed();
            dbAcquired = true;

            String[] args = { faxNumber };
            cursor = db.query(TABLE_FOLDERS, null, KEY_FOLDERS_FAX_NUMBER + "= ?", args, null, null, null);

            if ( cursor.getCount() > 0 && cursor.moveToFirst() ) {

                do{
                    FoldersEntity folder = convertToFoldersEntity(cursor);
                    folders.add(folder);
                }
                while(  cursor.moveToNext() );
            }
        } catch (Exception e) {
            // Query failures are printed and the folders read so far are returned.
            e.printStackTrace();
        } finally {
            if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }
            if ( dbAcquired ) { db.close(); }
        }

        return folders;
    }

    public void insertNewFolder(String faxNumber, String folderName){
        if (  faxNumber == null || folderName == null || faxNumber.equals("") || folderName.equals("")  ) { return; }
        // An existing pair of number and name returns early, so repeated calls add at most one
        // folder row per pair.
        if ( isFolderExist(faxNumber, folderName) ) { return; }

        // Resolved before getDbIfClosed because getFaxIdentityId takes and gives back its own
        // reference; -1 is stored when the number has no row.
        int faxNumberId = getFaxIdentityId(faxNumber);

        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_FOLDERS_FAX_IDENTITY_ID, faxNumberId);
        values.put(KEY_FOLDERS_FAX_NUMBER, faxNumber);
        values.put(KEY_FOLDER_NAME, folderName);
        // message_count is not set here, so it stays NULL until setTotalMessageCount writes it.
        db.insert(TABLE_FOLDERS, null, values);

        db.close();
    }

    public Boolean isFolderExist(String faxNum, String folderName){
        Log.d(LOG_TAG, "isFolderExist() called with: faxNum = [" + faxNum + "], folderName = [" + folderName + "]");
        boolean recordExist = false;

        // Null or empty arguments answer false before any reference is taken.
        if ( faxNum == null || folderName == null || "".equals(faxNum) || "".equals(folderName) ) { return recordExist; }
        getDbIfClosed();

        // Bind arguments go folder name first, then number, matching the order of the
        // placeholders.
        String[] args = { folderName, faxNum };
        Cursor cursor = db.query(TABLE_FOLDERS, null, KEY_FOLDER_NAME + "= ? AND " + KEY_FOLDERS_FAX_NUMBER + "= ?", args, null, null, null);

        // The cursor and the reference are given back whether or not a match is found.
        if ( cursor.getCount() != 0 ) { recordExist = true; }
        cursor.close();
        db.close();

        return recordExist;
    }

    /**
     * Lists a folder's cached messages by looking up the folder's _id first and then selecting
     * rows on folder_id.
     */
    public ArrayList<FaxMessage> getFaxMessages(String faxNumber, String folderName){
        if (  faxNumber == null   ||   folderName == null   || "".equals(faxNumber) ||  "".equals(folderName)  ){ return null; }

        ArrayList<FaxMessage> faxMessages = new ArrayList<FaxMessage>();
        String[] stringArgs;
        Cursor cursor;

        // A folder with no row gives -1, which then selects the rows that insertNewFaxMessage
        // stored with folder_id -1 because their folder also had no row at insert time.
        int folderId = getFolderId(faxNumber, folderName);
        getDbIfClosed();
        stringArgs = new String[] {String.valueOf(folderId)};
        cursor = db.query(TABLE_FAX_MESSAGE, null, KEY_FAX_MESSAGE_FOLDER_ID + "= ?", stringArgs, null, null, null);

        // An empty result leaves the list empty; null is returned only for invalid arguments.
        if ( (cursor.getCount() > 0) && (cursor.moveToFirst()) ){
            do{
                FaxMessage faxMessage = convertToFaxMessage(cursor);
                faxMessages.add(faxMessage);
            }
            while( cursor.moveToNext() );
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return faxMessages;
    }

    /**
     * Counts by loading every cached row of the folder through getFaxMessages(String, String) and
     * taking the list size; 0 for null or empty arguments or when nothing is cached.
     */
    public int getAmountOfFaxMessages(String faxNumber, String folderName)
    {
        if (  faxNumber == null   ||   folderName == null   || "".equals(faxNumber) ||  "".equals(folderName)  )
        {
            return 0;
        }

        int amountOfMessages = 0;

        ArrayList<FaxMessage> faxMessages = getFaxMessages(faxNumber, folderName);
        if (faxMessages != null)
        {
            amountOfMessages =  faxMessages.size();
        }

        return amountOfMessages;
    }

    /**
     * Selects on folder name and number text only, so unlike the two-argument overload it needs no
     * Folders row, and rows from every cached page of the folder come back together.
     */
    public ArrayList<FaxMessage> getFaxMessages(String faxNumber, String folderName, int page) {
        if (  faxNumber == null   ||   folderName == null   || "".equals(faxNumber) ||  "".equals(folderName)  )
        {
            return null;
        }

        ArrayList<FaxMessage> faxMessages = new ArrayList<FaxMessage>();
        Cursor cursor;

        getDbIfClosed();

        String[] stringArgs = new String[] {folderName, faxNumber};
        cursor = db.query(TABLE_FAX_MESSAGE, null, KEY_FAX_MESSAGE_FOLDER_NAME + "= ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + "= ?", stringArgs, null, null, null);

        // No order is given to the query, so rows come back in whatever order SQLite returns them.
        if ( (cursor.getCount() > 0)  && (cursor.moveToFirst()) ){
            do{
                FaxMessage faxMessage = convertToFaxMessage(cursor);
                faxMessages.add(faxMessage);
            }
            while( cursor.moveToNext() );
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return faxMessages;
    }

    /**
     * Updates message_count on an existing folder row; a folder with no row is not created, and
     * folderName passes through String.valueOf, so null becomes the text "null".
     */
    public void setTotalMessageCount(String faxNumber, String folderName, Integer messageCount){
        if (   faxNumber == null || "".equals(faxNumber)  ) { return; }

        getDbIfClosed();

        ContentValues values = new ContentValues();
        // A null count stores SQL NULL, which getTotalMessageCount reads back as 0.
        values.put(KEY_MESSAGE_COUNT, messageCount);

        db.update(TABLE_FOLDERS, values, KEY_FOLDERS_FAX_NUMBER + " = ? AND " + KEY_FOLDER_NAME + " = ?",
                new String[]{faxNumber, String.valueOf(folderName)});

        db.close();
    }

    /**
     * Returns 0 when the number is null or empty, the folder has no row or several rows, or the
     * count was never set.
     */
    public Integer getTotalMessageCount(String faxNumber, String folderName){
        int messageCount = 0;
        Cursor cursor;

        if (  faxNumber == null  || faxNumber.equals("")  ){ return 0; }
        getDbIfClosed();

        String[] args = {faxNumber, folderName};
        cursor = db.query(TABLE_FOLDERS, null, KEY_FOLDERS_FAX_NUMBER + "= ? AND " + KEY_FOLDER_NAME + "= ?", args, null, null, null);

        if (  (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
            messageCount = cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_COUNT));
        }

        if (  (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return messageCount;
    }

    /**
     * Matches by message id and number across all folders, so the tag changes in every folder and
     * page where that message is cached.
     */
    public void updateMessageTag(String faxNumber, String messageId, String tag){
        if ( faxNumber == null || faxNumber.equals("")  || messageId == null || "".equals(messageId) ) { return; }

        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_FAX_MESSAGE_TAG, tag);

        db.update(TABLE_FAX_MESSAGE, values, KEY_FAX_MESSAGE_ID_STR + " = ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + " = ?",
                new String[]{messageId, faxNumber});
        db.close();
    }

    /**
     * Returns "" for invalid input or when zero or several rows match; a single row whose tag
     * column is NULL returns null.
     */
    public String getMessageTag(String faxNumber, String messageId){
        String tag = "";
        Cursor cursor;

        if ( faxNumber == null || faxNumber.equals("") || messageId == null || messageId.equals("")) { return tag; }

        getDbIfClosed();

        // Bind arguments go number first, then message id, matching the clause built below.
        String[]  args = {faxNumber, messageId};
        cursor = db.query(TABLE_FAX_MESSAGE, null, KEY_FAX_MESSAGE_FAX_NUMBER + "= ? AND " + KEY_FAX_MESSAGE_ID_STR + "= ?", args, null, null, null);

        if ( (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
            tag = cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_TAG));
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return tag;
    }

    /**
     * Returns "" for invalid input or when zero or several rows match, as when the same message is
     * cached on two pages; the stored text is returned as it is.
     */
    public String getMessageSeen(String faxNumber, String messageId){
        String seen = "";
        Cursor cursor;

        if ( faxNumber == null || faxNumber.equals("") || messageId == null || messageId.equals("")) { return seen; }

        getDbIfClosed();

        String[]  args = {messageId, faxNumber};
        cursor = db.query(TABLE_FAX_MESSAGE, null, KEY_FAX_MESSAGE_ID_STR + "= ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + "= ?", args, null, null, null);

        if ( (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
            seen = cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_SEEN));
        }

        if ( (cursor != null)  && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return seen;
    }

    public void updateMessageSeen(String faxNumber, String messageId, String seen){
        // faxNumber is screened for null and empty, messageId and seen only for empty; a null
        // messageId passes through String.valueOf below and becomes the text "null".
        if ( faxNumber == null  || faxNumber.equals("") || "".equals(messageId) || "".equals(seen) ){ return; }

        getDbIfClosed();

        ContentValues values = new ContentValues();
        values.put(KEY_FAX_MESSAGE_SEEN, seen);

        db.update(TABLE_FAX_MESSAGE, values, KEY_FAX_MESSAGE_ID_STR + " = ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + " = ?",
                new String[]{String.valueOf(messageId), faxNumber});
        db.close();
    }
    
    /**
     * Moves a message by rewriting only folder_name; folder_id keeps the old folder's id, so the
     * overload that selects by folder_id still lists it under the old folder while the name-based
     * overload lists it under the new one.
     */
    public void updateMessageFolder(String faxNumber, String messageId, String folderName){
	    // messageId and folderName are only checked against "", so nulls reach the update.
	    if( faxNumber == null || faxNumber.equals("") || "".equals(messageId) || "".equals(folderName)){
	        return;
	    }
	
	    getDbIfClosed();
	
	    ContentValues values = new ContentValues();
	    values.put(KEY_FAX_MESSAGE_FOLDER_NAME,folderName);
	
	    db.update(TABLE_FAX_MESSAGE, values, KEY_FAX_MESSAGE_ID_STR + " = ? AND " + KEY_FAX_MESSAGE_FAX_NUMBER + " = ?",
	            new String[]{String.valueOf(messageId), faxNumber});
	    db.close();
    }

    /**
     * Caches one page of messages for a folder, starting at index position of the list, inside a
     * single transaction so the page's old rows are replaced all or nothing.
     */
    public void insertNewFaxMessage(String faxNumber, String folderName, int currentPage, ArrayList<FaxMessage> faxMessages, int position) {

        if ( faxNumber == null || folderName == null || "".equals(faxNumber) || "".equals(folderName) ) { return; }

        // Both ids are looked up before this method's reference and transaction begin; each lookup
        // opens and gives back its own reference and returns -1 when its row is missing.
        int folderId = getFolderId(faxNumber, folderName);
        int faxNumberId = getFaxIdentityId(faxNumber);

        getDbIfClosed();

        db.beginTransaction();

        try {
            // A page fetched again (refresh, push) replaces the rows cached for it before.
            db.delete(TABLE_FAX_MESSAGE, KEY_FAX_MESSAGE_FAX_NUMBER + " = ? AND " + KEY_FAX_MESSAGE_FOLDER_NAME + " = ? AND "
                    + KEY_FAX_MESSAGE_PAGE_NUMBER + " = ?", new String[]{faxNumber, folderName, String.valueOf(currentPage)});
            // The loop starts at position, so position 20 with a 50-item list inserts items 20 to
            // 49, 30 rows; a position at or past the size inserts nothing, yet the page's old rows
            // are still deleted.
            for (; position < faxMessages.size(); position++) {
                ContentValues values = new ContentValues();

                values.put(KEY_FAX_MESSAGE_FAX_NUMBER, faxNumber);
                values.put(KEY_FAX_MESSAGE_FAX_IDENTITY_ID, faxNumberId);
                values.put(KEY_FAX_MESSAGE_FOLDER_ID,folderId);
                values.put(KEY_FAX_MESSAGE_FOLDER_NAME,folderName);
                // getId fills the id column that the tag, seen and folder updates match on, while
                // getMessageId goes to message_id.
                values.put(KEY_FAX_MESSAGE_ID_STR, faxMessages.get(position).getId());
                values.put(KEY_FAX_MESSAGE_MESSAGE_ID, faxMessages.get(position).getMessageId());

                values.put(KEY_FAX_MESSAGE_FROM, faxMessages.get(position).getFrom());
                values.put(KEY_FAX_MESSAGE_TO, faxMessages.get(position).getTo());
                values.put(KEY_FAX_MESSAGE_LENGTH, faxMessages.get(position).getLength());
                values.put(KEY_FAX_MESSAGE_RECEIVED, faxMessages.get(position).getReceived());
                values.put(KEY_FAX_MESSAGE_CONTENTS, faxMessages.get(position).getContents());
                values.put(KEY_FAX_MESSAGE_SEEN, Boolean.valueOf(faxMessages.get(position).getSeen()));
                values.put(KEY_FAX_MESSAGE_TAG,faxMessages.get(position).getTag());
                values.put(KEY_FAX_MESSAGE_SUBJECT,faxMessages.get(position).getSubject());
                values.put(KEY_FAX_MESSAGE_FILENAME, faxMessages.get(position).getFileName());
                // Every row of this call gets the same page number, which the delete above uses to
                // replace the page on the next call.
                values.put(KEY_FAX_MESSAGE_PAGE_NUMBER, currentPage);
                values.put(KEY_FAX_MESSAGE_NUM_PAGES, faxMessages.get(position).getNumPages());
                values.put(KEY_FAX_MESSAGE_FAXSIZE_KB, faxMessages.get(position).getFaxSizeKb());
                values.put(KEY_FAX_MESSAGE_IN_SENT_FOLDER, faxMessages.get(position).isSentMessage());
                values.put(KEY_FAX_MESSAGE_RESULT_CODE, faxMessages.get(position).getFaxResultCode());

                db.insert(TABLE_FAX_MESSAGE, null, values);
            }

        	/*
        	 * Need to set the TransactionSuccessful so that the inserts are committed to db in the
        	 * "finally" code block.
        	 */
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            // An exception skips setTransactionSuccessful, so endTransaction rolls back the delete
            // and any inserts and the page keeps its earlier rows.
            ex.printStackTrace();
            Log.e(LOG_TAG, "SQL Error = " + ex.toString());
        }
        finally
        {
            // The reference taken by getDbIfClosed is given back once the transaction ends.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * This method fetches the number of cached fax records available according to the given
     * parameters; and attempts to get the last refresh time for the given fax number. All that
     * information is then used to determine if the current cache for given fax
     * number is valid.
     * @param faxNumber Fax number for which the cache validity is being checked
     * @param folderName Folder for which the cache validity is being checked
     * @param currentPage Current page for which the cache validity is being checked
     * @return True if the cache system is valid
     */
    public boolean isFaxMessageDbCacheValid(String faxNumber, String folderName, int currentPage) {
        // Stays false for null or empty arguments and whenever any of the checks below fails.
        boolean cacheValid = false;

        if(  faxNumber != null && folderName != null && !"".equals(faxNumber) && !"".equals(folderName)   )
        {
            // The calls go through the controller from Main rather than this instance; every
            // instance works on the shared static handle.
            ArrayList<FaxMessage> cachedFaxRecords = Main.getDbCacheController().getFaxMessages(faxNumber, folderName, currentPage);

            // Sanity checks
            if (cachedFaxRecords.size() != 0)
            {
                // getAmountOfFaxMessages selects by folder id, so a folder without a Folders row
                // usually fails here even when the name-based query found rows.
                if(Main.getDbCacheController().getAmountOfFaxMessages(faxNumber, folderName) != 0)
                {
                    if(Main.getDbCacheController().isFaxMessageTimeExpired(faxNumber) == false)
                    {
                        cacheValid = true;                    
                    }
                }
            }
        }

        return cacheValid;
    }

    /**
     * Package-private lookup of the number's FaxIdentity _id, or -1 for null or empty input or no
     * row; with duplicate rows it returns the first one the unordered query yields.
     */
    int getFaxIdentityId(String faxNumber) {
        int FaxNumberId = -1;

        if (   faxNumber == null || "".equals(faxNumber)  ) { return FaxNumberId; }

        getDbIfClosed();

        String[]  args = {faxNumber};
        Cursor cursor = db.query(TABLE_FAX_IDENTITY, null, KEY_FAX_NUMBER + "= ?", args, null, null, null);

        // moveToFirst is false on an empty cursor, which leaves the -1 default.
        if ( (cursor != null) && (cursor.moveToFirst()) ){
            FaxNumberId = cursor.getInt(cursor.getColumnIndex(KEY_FAX_IDENTITY_ID));
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return FaxNumberId;
    }

    /**
     * Returns the Folders _id for a number and folder name, or -1 for invalid input or no row;
     * callers call it before taking their own reference because it closes its own.
     */
    private int getFolderId(String faxNumber, String folderName) {
        int foldersId = -1;

        if ( faxNumber == null || folderName == null || "".equals(faxNumber) || "".equals(folderName) ) { return foldersId; }

        getDbIfClosed();
        Cursor cursor;

        String[] args = {faxNumber, folderName};
        cursor = db.query(TABLE_FOLDERS, null, KEY_FOLDERS_FAX_NUMBER + "= ? AND " + KEY_FOLDER_NAME + "= ?", args, null, null, null);

        if ( (cursor.getCount() > 0) && (cursor.moveToFirst()) ){
            foldersId = cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_ID));
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return foldersId;
    }

    /**
     * Reads only the cursor's current row; the caller moves the cursor and closes it.
     */
    private FaxIdentityEntity convertToFaxIdentityEntity(Cursor cursor) {
        FaxIdentityEntity faxIdentityEntity = new FaxIdentityEntity();
        faxIdentityEntity.setFaxIdentityId(cursor.getInt(cursor.getColumnIndex(KEY_FAX_IDENTITY_ID)));
        faxIdentityEntity.setFaxNumber(cursor.getString(cursor.getColumnIndex(KEY_FAX_NUMBER)));
        return faxIdentityEntity;
    }

    /**
     * Rebuilds a response and its pricing from one row. Fee columns stored as text are read with
     * getDouble, and free_trial_duration with getInt; SQLite converts the text, and text that is
     * not a number reads as 0.
     */
    private GetOfferCodeDetailResponse convertToOfferDetail(Cursor cursor) {
        GetOfferCodeDetailResponse offerCodeDetail = new GetOfferCodeDetailResponse();
        Pricing pricing = new Pricing();
        pricing.setActivationFee(cursor.getDouble(cursor.getColumnIndex(KEY_ACTIVATION_FEE)));
        pricing.setActivationFeeFormatted(cursor.getString(cursor.getColumnIndex(KEY_ACTIVATION_FEE_FORMATTED)));
        pricing.setActivationFeeShortFormat(cursor.getString(cursor.getColumnIndex(KEY_ACTIVATION_FEE_SHORT_FORMAT)));
        pricing.setFree_outbound_pages(cursor.getString(cursor.getColumnIndex(KEY_FREE_OUTBOUND_PAGES)));
        pricing.setFreeInboundPages(cursor.getDouble(cursor.getColumnIndex(KEY_FREE_INBOUND_PAGES)));
        pricing.setFreeOutboundAmount(cursor.getDouble(cursor.getColumnIndex(KEY_FREE_OUTBOUND_AMOUNT)));
        pricing.setFreeOutboundAmountFormatted(cursor.getString(cursor.getColumnIndex(KEY_FREE_OUTBOUND_AMOUNT_FORMATTED)));
        pricing.setFreeOutboundAmountShortFormat(cursor.getString(cursor.getColumnIndex(KEY_FREE_OUTBOUND_AMOUNT_SHORT_FORMAT)));
        pricing.setFreeTrialDuration(cursor.getInt(cursor.getColumnIndex(KEY_FREE_TRIAL_DURATION)));
        pricing.setInboundPageRate(cursor.getDouble(cursor.getColumnIndex(KEY_INBOUND_PAGE_RATE)));
        pricing.setInboundPageRateFormatted(cursor.getString(cursor.getColumnIndex(KEY_INBOUND_PAGE_RATE_FORMATTED)));
        pricing.setInboundPageRateShortFormat(cursor.getString(cursor.getColumnIndex(KEY_INBOUND_PAGE_RATE_SHORT_FORMAT)));
        pricing.setSubscriptionFee(cursor.getDouble(cursor.getColumnIndex(KEY_SUBSCRIPTION_FEE)));
        pricing.setSubscriptionFeeFormatted(cursor.getString(cursor.getColumnIndex(KEY_SUBSCRIPTION_FEE_FORMATTED)));
        pricing.setSubscriptionFeeShortFormat(cursor.getString(cursor.getColumnIndex(KEY_SUBSCRIPTION_FEE_SHORT_FORMATTED)));

        // Pricing is attached before the top-level fields are filled; both come from the same
        // current row.
        offerCodeDetail.setPricing(pricing);
        offerCodeDetail.setBillingPeriod(cursor.getInt(cursor.getColumnIndex(KEY_BILLING_PERIOD)));
        offerCodeDetail.setCurrency(cursor.getString(cursor.getColumnIndex(KEY_OFFER_FAX_NUMBER)));
        offerCodeDetail.setExpired(cursor.getInt(cursor.getColumnIndex(KEY_EXPIRED)) == 1);
        // The offer code comes from offer_code, the key updateOfferCodeInfo matched on.
        offerCodeDetail.setOfferCode(cursor.getString(cursor.getColumnIndex(KEY_OFFERCODE)));
        offerCodeDetail.setPlan(cursor.getString(cursor.getColumnIndex(KEY_PLAN)));
        return offerCodeDetail;
    }

    /**
     * Copies id, identity id and name; message_count is read only through getTotalMessageCount,
     * and the number text is not copied.
     */
    private FoldersEntity convertToFoldersEntity(Cursor cursor) {
        FoldersEntity foldersEntity = new FoldersEntity();
        foldersEntity.setFolders_id(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_ID)));
        foldersEntity.setFaxIdentity_id(cursor.getInt(cursor.getColumnIndex(KEY_FOLDERS_FAX_IDENTITY_ID)));
        foldersEntity.setFolderName(cursor.getString(cursor.getColumnIndex(KEY_FOLDER_NAME)));
        return foldersEntity;
    }

    /**
     * Copies the columns set here only; folder, page, size and sent-folder columns stay in the
     * table and are not restored on the message.
     */
    private FaxMessage convertToFaxMessage(Cursor cursor) {
        FaxMessage faxMessage = new FaxMessage();

        faxMessage.setId(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_ID_STR)));
        faxMessage.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_MESSAGE_ID)));

        faxMessage.setFrom(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_FROM)));
        faxMessage.setTo(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_TO)));

        faxMessage.setLength(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_LENGTH)));
        faxMessage.setReceived(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_RECEIVED)));
        faxMessage.setContents(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_CONTENTS)));
        // seen is read back as text, the same form getMessageSeen returns.
        faxMessage.setSeen(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_SEEN)));
        faxMessage.setTag(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_TAG)));

        faxMessage.setSubject(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_SUBJECT)));
        faxMessage.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_FILENAME)));
        faxMessage.setNumPages(cursor.getInt(cursor.getColumnIndex(KEY_FAX_MESSAGE_NUM_PAGES)));

        faxMessage.setFaxResultCode(cursor.getString(cursor.getColumnIndex(KEY_FAX_MESSAGE_RESULT_CODE)));

        return faxMessage;
    }

    /**
     * Builds an account contact from the separate initial, name, fax, email, company, country and
     * id columns, with fax mode true only for a stored 1.
     */
    private ContactInfo convertToEFaxContactInfo(Cursor cursor)
    {
        ContactInfo cInfo;
        cInfo = new ContactInfo(cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_INITIAL)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_FIRST_NAME)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_LAST_NAME)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_FAX)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_EMAIL)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_COMPANY)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_COUNTRY)),
                                cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_ID_STR)),
                                (cursor.getInt(cursor.getColumnIndex(KEY_CONTACTLIST_IS_FAX_MODE)) == 1));

        return cInfo;
    }



    /**
     * Phone rows give the contact one address: with isFaxMode 1 the fax column is passed,
     * otherwise the email column, so a row with isFaxMode 0 gives the contact its email text.
     */
    private ContactInfo convertToPhoneContactInfo(Cursor cursor)
    {
        ContactInfo cInfo;
        cInfo = new ContactInfo(cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_NAME)),
                (cursor.getInt(cursor.getColumnIndex(KEY_CONTACTLIST_IS_FAX_MODE)) == 1 ? cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_FAX)) : cursor.getString(cursor.getColumnIndex(KEY_CONTACTLIST_EMAIL))),
                (cursor.getInt(cursor.getColumnIndex(KEY_CONTACTLIST_IS_FAX_MODE)) == 1));

        return cInfo;
    }

    /**
     * Checks whether passed contact object is already in the Contact List table within DB cache.
     * @param cInfo The ContactInfo object that is potentially represented in the Contact List
     *              DB cache table.
     * @return True if the contact record exists; false otherwise.
     */
    private synchronized Boolean isContactExist(ContactInfo cInfo, boolean isEfaxContact)
    {
        // Starts false, so any failure below reports the contact as missing.
        Boolean isContactExist = false;

        try
        {
            getDbIfClosed();
            Cursor cursor = null;

            // A duplicate must equal an existing row on all eight values; the name, country and
            // contact id columns are not compared. A null among these values makes the query throw
            // for the null bind argument, which is caught below and leaves the answer false.
            String[] args = new String[]{   cInfo.getFirstName(),
                    cInfo.getLastName(),
                    cInfo.getInitial(),
                    cInfo.getEmail(),
                    cInfo.getFax(),
                    cInfo.getCompanyName(),
                    isEfaxContact ? "1" : "0",
                    cInfo.isFaxMode() ? "1" : "0"
            };

            String whereClause = KEY_CONTACTLIST_FIRST_NAME +      "= ? AND " +
                    KEY_CONTACTLIST_LAST_NAME +  "= ? AND " +
                    KEY_CONTACTLIST_INITIAL +   "= ? AND " +
                    KEY_CONTACTLIST_EMAIL +    "= ? AND " +
                    KEY_CONTACTLIST_FAX +    "= ? AND " +
                    KEY_CONTACTLIST_COMPANY +    "= ? AND " +
                    KEY_CONTACTLIST_EFAX_CONT +      "= ? AND " +
                    KEY_CONTACTLIST_IS_FAX_MODE +          "= ? ";

            try
            {
                cursor = db.query(TABLE_CONTACT_LIST, null, whereClause, args, null, null, null);
            }
            catch(Exception ex)
            {
                // After a failed query the cursor stays null, so the check below answers false and
                // addContact goes on to insert.
                ex.printStackTrace();
            }

            // The reference is given back here; addContact takes its own for the insert.
            if (db.isOpen() && (cursor != null) && (cursor.getCount() > 0))
            {
                isContactExist = true;
            }
            if (cursor != null) { cursor.close(); }
            db.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return isContactExist;
    }


    /**
     * Answers true when no account contact was updated in the last 24 hours.
     */
    public boolean isContactListTimeExpired(){
        boolean contactTimeExpired = true;

        long contactsTableLastRefreshTime = getContactListTableLastRefreshTime();

        // 24 * 60 * 60 * 1000 = 86400000 milliseconds.
        final long MESSAGE_EXPIRY_TIME = 24*60*60*1000;      // 24 Hours

        // The stamp is the newest update over all account contacts, so one row updated within the
        // window makes the whole list count as fresh; an empty list reads 0 and counts as expired.
        if ( (contactsTableLastRefreshTime > 0)    &&
                (contactsTableLastRefreshTime + MESSAGE_EXPIRY_TIME >= System.currentTimeMillis() ) ){
            contactTimeExpired = false;
        }


        return contactTimeExpired;
    }

    private long getContactListTableLastRefreshTime(){
        long contactTableLastRefreshTime = -1;

        getDbIfClosed();

        // MAX over no rows still returns one row holding NULL; getLong on that NULL gives 0, so an
        // empty account list yields 0, not -1.
        Cursor cursor = db.rawQuery("SELECT MAX(" + KEY_CONTACTLIST_LAST_UPDATE + ") AS lastUpdate FROM " +
                TABLE_CONTACT_LIST +
                " WHERE " + KEY_CONTACTLIST_EFAX_CONT + " = 1", null);

        if ( (cursor != null) && (cursor.getCount() == 1) && (cursor.moveToFirst()) ) {
            // The column is read through the alias lastUpdate given in the query.
            contactTableLastRefreshTime = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
        }

        if ( (cursor != null) && !cursor.isClosed() ) { cursor.close(); }

        db.close();

        return contactTableLastRefreshTime;
    }


    /**
     * Counts contacts of one kind from the cursor's row count, loading the matching rows instead
     * of asking SQL for COUNT.
     */
    public int numOfContacts(boolean isEfaxContact){
        getDbIfClosed();

        String[] args = {isEfaxContact ? "1" : "0"};

        String whereClause = KEY_CONTACTLIST_EFAX_CONT + "= ? ";

        Cursor cursor = db.query(TABLE_CONTACT_LIST, null, whereClause, args, null, null, null);

        int numOfContacts = cursor.getCount();

        cursor.close();
        db.close();

        return numOfContacts;
    }


    /**
     * Synchronized on this instance, like isContactExist, so the check and insert run as one step
     * for callers sharing the instance; other instances share the handle but not this lock.
     */
    public synchronized void addContact(ContactInfo contact, boolean isEfaxContact)
    {
        try
        {
            // The check takes and gives back its own reference before the insert takes a new one
            // below.
            if (isContactExist(contact, isEfaxContact))
            {
                return;
            }
        }
        catch(Exception ex)
        {
            // A failure inside the check is only printed and the method falls through to the
            // insert.
            ex.printStackTrace();
        }

        /**
         * Insert the record into the DB Cache
         */
        try
        {
            getDbIfClosed();

            ContentValues values = new ContentValues();

            values.put(KEY_CONTACTLIST_FAX, contact.getFax());
            values.put(KEY_CONTACTLIST_COMPANY, contact.getCompanyName());
            values.put(KEY_CONTACTLIST_COUNTRY, contact.getCountry());
            values.put(KEY_CONTACTLIST_EMAIL, contact.getEmail());
            values.put(KEY_CONTACTLIST_FIRST_NAME, contact.getFirstName());
            values.put(KEY_CONTACTLIST_LAST_NAME, contact.getLastName());
            values.put(KEY_CONTACTLIST_NAME, contact.getName());
            values.put(KEY_CONTACTLIST_INITIAL, contact.getInitial());
            values.put(KEY_CONTACTLIST_IS_FAX_MODE, contact.isFaxMode() ? 1 : 0);
            values.put(KEY_CONTACTLIST_EFAX_CONT,  isEfaxContact ? 1 : 0);
            values.put(KEY_CONTACTLIST_ID_STR, contact.getId());
            // Every insert stamps the current time, which feeds the 24-hour expiry check in
            // isContactListTimeExpired.
            values.put(KEY_CONTACTLIST_LAST_UPDATE, System.currentTimeMillis());

            db.insert(TABLE_CONTACT_LIST, null, values);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Sits outside the try, so the reference taken above is given back even when building the
        // values or inserting throws.
        db.close();
    }


    /**
     * Returns null rather than an empty list when no contacts of that kind are cached or the query
     * fails, so callers must check for null.
     */
    public List<ContactInfo> getContacts(boolean isEfaxContact)
    {
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
        Cursor cursor = null;

        getDbIfClosed();

        try
        {
            String[] args = {isEfaxContact ? "1" : "0"};
            // Sorted by first name ignoring letter case; the kind filter is bound as "1" or "0".
            cursor = db.query(TABLE_CONTACT_LIST, null, KEY_CONTACTLIST_EFAX_CONT + "= ? ", args, null, null, KEY_CONTACTLIST_FIRST_NAME+" COLLATE NOCASE ASC");

            if ((cursor.getCount()>0) && (cursor.moveToFirst()))
            {
                do
                {
                    // Account contacts keep all their separate fields, while phone contacts are
                    // reduced to name, one address and the mode flag.
                    if (isEfaxContact)
                    {
                        ContactInfo contact = convertToEFaxContactInfo(cursor);
                        contactList.add(contact);
                    }
                    else
                    {
                        ContactInfo contact = convertToPhoneContactInfo(cursor);
                        contactList.add(contact);
                    }
                }
                while( cursor.moveToNext() );

                // Returning inside the try still runs the finally block, so the cursor and the
                // reference are given back on every path.
                return contactList;
            }

            // Fall-through means no contacts were found in db cache, so return null
            return null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            if ((cursor != null) && !cursor.isClosed()) { cursor.close(); }
            db.close();
        }
    }

    /**
     * id must be non-null since only "" is screened out; any contact kind can match, the row is
     * mapped with the account-contact converter, and the first of several matches is used.
     */
    public ContactInfo getContactById(String id)
    {
        ContactInfo contactInfo = null;
        Cursor cursor;

        if (id.equals("") == false)
        {
            getDbIfClosed();

            String[] stringArgs = {id};
            cursor = db.query(TABLE_CONTACT_LIST, null, KEY_CONTACTLIST_ID_STR + "= ?",
                    stringArgs, null, null, null);

            if ( (cursor.getCount() > 0) && (cursor.moveToFirst()) )
            {
                contactInfo = convertToEFaxContactInfo(cursor);
            }

            cursor.close();
            db.close();
        }

        return contactInfo;
    }


    /**
     * Identifies the row by its _id, concatenated as a number; efax_contact and contactId keep
     * their stored values, and the update restamps contact_lastupdate.
     */
    public void updateContact(ContactInfo contact, long contactRowId)
    {
        getDbIfClosed();

        ContentValues values = new ContentValues();

        values.put(KEY_CONTACTLIST_FAX, contact.getFax());
        values.put(KEY_CONTACTLIST_COMPANY, contact.getCompanyName());
        values.put(KEY_CONTACTLIST_COUNTRY, contact.getCountry());
        values.put(KEY_CONTACTLIST_EMAIL, contact.getEmail());
        values.put(KEY_CONTACTLIST_FIRST_NAME, contact.getFirstName());
        values.put(KEY_CONTACTLIST_LAST_NAME, contact.getLastName());
        values.put(KEY_CONTACTLIST_NAME, contact.getName());
        values.put(KEY_CONTACTLIST_INITIAL, contact.getInitial());
        values.put(KEY_CONTACTLIST_IS_FAX_MODE, contact.isFaxMode() ? 1 : 0);
        values.put(KEY_CONTACTLIST_LAST_UPDATE, System.currentTimeMillis());

        db.update(TABLE_CONTACT_LIST,
                values,
                KEY_CONTACTLIST_ID + " = " + contactRowId,
                null);

        db.close();
    }


    /**
     * Deletes either the eFax or the phone contact records from the Contact List table of the cache.
     */
    public void deleteContactListTableContents(boolean isEfaxContact)
    {
        AppLog.d(LOG_TAG, "deleteContactListTableContents() called with: isEfaxContact = [" + isEfaxContact + "]");
        getDbIfClosed();
        // The flag is inlined as 1 or 0, so rows of the other kind stay in the table.
        String whereClause = KEY_CONTACTLIST_EFAX_CONT + " = " + (isEfaxContact ? "1" : "0");
        int deletedRecordList = db.delete(TABLE_CONTACT_LIST, whereClause, null);
        AppLog.d(LOG_TAG, "deleteContactListTableContents() delete: " + deletedRecordList);
        db.close();
    }

    /**
     * Replaces all phone contacts: old ones are deleted first, then each name is paired with the
     * entry at the same index, so faxesOrEmails must be at least as long as names. emailMode true
     * stores each contact in email mode, false in fax mode.
     */
    public void setPhoneContacts(ArrayList<String> names, ArrayList<String> faxesOrEmails, boolean emailMode)
    {
        // Deleting first means a failure part way through the loop leaves only the contacts added
        // so far.
        deleteContactListTableContents(false);
        for (int i = 0; i < names.size(); i++)
        {
            ContactInfo cInfo = new ContactInfo(names.get(i), faxesOrEmails.get(i), !emailMode);
            try {
                // Each addContact runs the duplicate check, so an entry equal to one already
                // inserted in this loop is skipped when its check query succeeds.
                addContact(cInfo, false);
            } catch (Exception e) {
	            // A failure for one contact is printed and the loop goes on with the next index.
	            e.printStackTrace();
            }
        }
    }
}
