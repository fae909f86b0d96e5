package com.j2.fax.cache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.j2.fax.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * In-memory caches of account data, each saved to a file in the app's private storage so that it
 * outlives the process. Callers name a cache by its number:
 * 1 message lists, 2 folder list, 3 fax page counts, 4 signatures, 5 contacts, 6 outgoing fax.
 * Caches 1 to 3 belong to the current mailbox; the others to the logged in account.
 */
public class CacheController {

    private static final String LOG_TAG = "CacheController";

    public static final int FAX_MESSAGE_LIST_CACHE = 1;
    public static final int FOLDER_LIST_CACHE = 2;
    public static final int FAX_MESSAGE_CACHE = 3;
    public static final int SIGNATURE_HASH_CACHE = 4;
    public static final int CONTACTS_LIST_CACHE = 5;
    public static final int OUTGOING_FAX_CACHE = 6;

    private static final String CURRENT_MAILBOX_FILE = "cache_mailbox";

    private static Context appContext;
    private static String currentMailbox;

    private static FaxMessageListCacheObject faxMessageListCache;
    private static FolderListCacheObject folderListCache;
    private static FaxMessageCacheObject faxMessageCache;
    private static SignatureHashCacheObject signatureHashCache;
    private static ContactsListCacheObject contactsListCache;
    private static OutgoingFaxCacheObject outgoingFaxCache;

    /**
     * Gives the caches the context they are saved through. A cache not yet in memory is read from
     * its file on first use.
     */
    public static synchronized void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static synchronized FaxMessageListCacheObject getFaxMessageListCache() {
        if (faxMessageListCache == null) {
            faxMessageListCache = (FaxMessageListCacheObject) load(FAX_MESSAGE_LIST_CACHE);
            if (faxMessageListCache == null) {
                faxMessageListCache = new FaxMessageListCacheObject();
            }
        }
        return faxMessageListCache;
    }

    public static synchronized FolderListCacheObject getFolderListCache() {
        if (folderListCache == null) {
            folderListCache = (FolderListCacheObject) load(FOLDER_LIST_CACHE);
            if (folderListCache == null) {
                folderListCache = new FolderListCacheObject();
            }
        }
        return folderListCache;
    }

    public static synchronized FaxMessageCacheObject getFaxMessageCache() {
        if (faxMessageCache == null) {
            faxMessageCache = (FaxMessageCacheObject) load(FAX_MESSAGE_CACHE);
            if (faxMessageCache == null) {
                faxMessageCache = new FaxMessageCacheObject();
            }
        }
        return faxMessageCache;
    }

    public static synchronized SignatureHashCacheObject getSignatureHashCache() {
        if (signatureHashCache == null) {
            signatureHashCache = (SignatureHashCacheObject) load(SIGNATURE_HASH_CACHE);
            if (signatureHashCache == null) {
                signatureHashCache = new SignatureHashCacheObject();
            }
        }
        return signatureHashCache;
    }

    public static synchronized ContactsListCacheObject getContactsListCache() {
        if (contactsListCache == null) {
            contactsListCache = (ContactsListCacheObject) load(CONTACTS_LIST_CACHE);
            if (contactsListCache == null) {
                contactsListCache = new ContactsListCacheObject();
            }
        }
        return contactsListCache;
    }

    public static synchronized OutgoingFaxCacheObject getOutgoingFaxCache() {
        if (outgoingFaxCache == null) {
            outgoingFaxCache = (OutgoingFaxCacheObject) load(OUTGOING_FAX_CACHE);
            if (outgoingFaxCache == null) {
                outgoingFaxCache = new OutgoingFaxCacheObject();
            }
        }
        return outgoingFaxCache;
    }

    /**
     * @return the mailbox the caches hold data of, "" when none is set
     */
    public static synchronized String getCurrentMailbox() {
        if (currentMailbox == null) {
            String saved = (String) loadFile(CURRENT_MAILBOX_FILE);
            currentMailbox = (saved != null) ? saved : "";
        }
        return currentMailbox;
    }

    /**
     * Switching to another mailbox drops the caches of the previous one (message lists, folders,
     * page counts).
     */
    public static synchronized void setCurrentMailbox(String mailbox) {
        String newMailbox = (mailbox != null) ? mailbox : "";
        if (!newMailbox.equals(getCurrentMailbox())) {
            Log.d(LOG_TAG, "setCurrentMailbox() switching from [" + currentMailbox + "] to [" + newMailbox + "]");
            clearCachedData(FAX_MESSAGE_LIST_CACHE);
            clearCachedData(FOLDER_LIST_CACHE);
            clearCachedData(FAX_MESSAGE_CACHE);
            currentMailbox = newMailbox;
            saveFile(CURRENT_MAILBOX_FILE, currentMailbox);
        }
    }

    /**
     * Writes the cache with the given number to its file.
     */
    public static synchronized void saveCachedData(int cacheId) {
        Serializable cache;
        switch (cacheId) {
            case FAX_MESSAGE_LIST_CACHE:
                cache = getFaxMessageListCache();
                break;
            case FOLDER_LIST_CACHE:
                cache = getFolderListCache();
                break;
            case FAX_MESSAGE_CACHE:
                cache = getFaxMessageCache();
                break;
            case SIGNATURE_HASH_CACHE:
                cache = getSignatureHashCache();
                break;
            case CONTACTS_LIST_CACHE:
                cache = getContactsListCache();
                break;
            case OUTGOING_FAX_CACHE:
                cache = getOutgoingFaxCache();
                break;
            default:
                Log.w(LOG_TAG, "saveCachedData() unknown cache " + cacheId);
                return;
        }
        saveFile(fileName(cacheId), cache);
    }

    /**
     * Empties the cache with the given number and deletes its file.
     */
    public static synchronized void clearCachedData(int cacheId) {
        switch (cacheId) {
            case FAX_MESSAGE_LIST_CACHE:
                faxMessageListCache = new FaxMessageListCacheObject();
                break;
            case FOLDER_LIST_CACHE:
                folderListCache = new FolderListCacheObject();
                break;
            case FAX_MESSAGE_CACHE:
                faxMessageCache = new FaxMessageCacheObject();
                break;
            case SIGNATURE_HASH_CACHE:
                signatureHashCache = new SignatureHashCacheObject();
                break;
            case CONTACTS_LIST_CACHE:
                contactsListCache = new ContactsListCacheObject();
                break;
            case OUTGOING_FAX_CACHE:
                outgoingFaxCache = new OutgoingFaxCacheObject();
                break;
            default:
                Log.w(LOG_TAG, "clearCachedData() unknown cache " + cacheId);
                return;
        }
        deleteFile(fileName(cacheId));
    }

    /**
     * Empties every cache, e.g. on logout or when another user logs in, and forgets the mailbox.
     */
    public static synchronized void clearAllCachedAccountData() {
        Log.d(LOG_TAG, "clearAllCachedAccountData() called");
        for (int cacheId = FAX_MESSAGE_LIST_CACHE; cacheId <= OUTGOING_FAX_CACHE; cacheId++) {
            clearCachedData(cacheId);
        }
        currentMailbox = "";
        deleteFile(CURRENT_MAILBOX_FILE);
    }

    private static String fileName(int cacheId) {
        return "cache_" + cacheId;
    }

    /**
     * The context given to init, or that of the current activity before init has run.
     */
    private static Context getContext() {
        if (appContext == null && Main.currentActivity != null) {
            appContext = Main.currentActivity.getApplicationContext();
        }
        return appContext;
    }

    private static Object load(int cacheId) {
        return loadFile(fileName(cacheId));
    }

    /**
     * @return the object read from the file, or null when there is no file or it cannot be read
     */
    private static Object loadFile(String name) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot read cache file " + name + ": " + e);
            return null;
        }
    }

    private static void saveFile(String name, Serializable object) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot write cache file " + name + ": " + e);
        }
    }

    private static void deleteFile(String name) {
        Context context = getContext();
        if (context != null) {
            new File(context.getFilesDir(), name).delete();
        }
    }
}
