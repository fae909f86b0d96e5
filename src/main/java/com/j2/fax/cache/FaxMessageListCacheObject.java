package com.j2.fax.cache;

import com.j2.fax.struct.FaxMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of the message lists of the current mailbox, per folder, with each folder's total message
 * count. A page stays valid for 15 minutes after it was fetched, like the database cache.
 */
public class FaxMessageListCacheObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long PAGE_EXPIRY_TIME = 15 * 60 * 1000;      // 15 minutes

    private static class FolderPages implements Serializable {
        private static final long serialVersionUID = 1L;
        int totalMessageCount;
        final HashMap<Integer, ArrayList<FaxMessage>> pages = new HashMap<Integer, ArrayList<FaxMessage>>();
        final HashMap<Integer, Long> pageTimes = new HashMap<Integer, Long>();
    }

    private final HashMap<String, FolderPages> folders = new HashMap<String, FolderPages>();

    /**
     * Stores a freshly fetched page of a folder and the folder's total message count.
     */
    public void obtainedNewMessageList(String folderName, int page, ArrayList<FaxMessage> messages, int totalMessageCount) {
        FolderPages folder = folders.get(folderName);
        if (folder == null) {
            folder = new FolderPages();
            folders.put(folderName, folder);
        }
        folder.pages.put(page, new ArrayList<FaxMessage>(messages));
        folder.pageTimes.put(page, System.currentTimeMillis());
        folder.totalMessageCount = totalMessageCount;
    }

    public boolean isCacheValid(String folderName, int page) {
        FolderPages folder = folders.get(folderName);
        if (folder == null || !folder.pages.containsKey(page)) {
            return false;
        }
        return folder.pageTimes.get(page) + PAGE_EXPIRY_TIME >= System.currentTimeMillis();
    }

    /**
     * @return a copy of the cached page, or an empty list when the page is not cached
     */
    public ArrayList<FaxMessage> getPage(String folderName, int page) {
        FolderPages folder = folders.get(folderName);
        if (folder == null || !folder.pages.containsKey(page)) {
            return new ArrayList<FaxMessage>();
        }
        return new ArrayList<FaxMessage>(folder.pages.get(page));
    }

    /**
     * @return the folder's total message count, 0 when nothing of the folder is cached
     */
    public int getTotalMessageCount(String folderName) {
        FolderPages folder = folders.get(folderName);
        return folder == null ? 0 : folder.totalMessageCount;
    }

    /**
     * Drops every cached page of the folder, e.g. after a message was moved in or out of it.
     */
    public void clearFolder(String folderName) {
        folders.remove(folderName);
    }

    public void clearCache() {
        folders.clear();
    }
}
