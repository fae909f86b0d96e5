package com.j2.fax.cache;

import com.j2.fax.struct.Folder;
import com.j2.fax.util.Keys;

import java.util.ArrayList;

/**
 * The folders of the current mailbox. Adding a folder counts as refreshing the list.
 */
public class FolderListCacheObject extends TimedCacheObject {

    private static final long serialVersionUID = 1L;

    private final ArrayList<Folder> folderList = new ArrayList<Folder>();

    @Override
    protected long getTimeoutMsecs() {
        return Keys.Time.ONE_HOUR_MSECS;
    }

    public ArrayList<Folder> getFolderList() {
        return folderList;
    }

    /**
     * A folder whose name is already listed is not added twice.
     */
    public void addToFolderList(Folder folder) {
        for (Folder listed : folderList) {
            if (listed.folderName() != null && listed.folderName().equals(folder.folderName())) {
                setTimeLastCached();
                return;
            }
        }
        folderList.add(folder);
        setTimeLastCached();
    }

    public void clearFolderList() {
        folderList.clear();
    }
}
