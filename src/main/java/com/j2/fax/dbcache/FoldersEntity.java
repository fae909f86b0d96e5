/*
 * Holds one folder row as a mutable bean whose setters store values without checks. faxIdentity_id
 * holds the id of the fax identity the folder belongs to.
 */
package com.j2.fax.dbcache;

/**
 * One row of the Folders table: a folder of one fax number.
 */
public class FoldersEntity {

    /**
     * Both ids are 0 until they are set.
     */
    private int folders_id;
    private int faxIdentity_id;
    private String folderName;

    public int getFolders_id() {
        return folders_id;
    }

    public void setFolders_id(int folders_id) {
        this.folders_id = folders_id;
    }

    public int getFaxIdentity_id() {
        return faxIdentity_id;
    }

    public void setFaxIdentity_id(int faxIdentity_id) {
        this.faxIdentity_id = faxIdentity_id;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
