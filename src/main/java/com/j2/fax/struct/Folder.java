package com.j2.fax.struct;

import java.io.Serializable;

/**
 * One folder of a mailbox as kept in the folder list cache.
 */
public class Folder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String folderName;
    private final int messageCount;
    private final String folderPath;

    public Folder(String folderName, int messageCount, String folderPath) {
        this.folderName = folderName;
        this.messageCount = messageCount;
        this.folderPath = folderPath;
    }

    public String folderName() {
        return folderName;
    }
}
