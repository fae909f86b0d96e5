package com.j2.fax.cache;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What is known about single faxes of the current mailbox: the page count of each fax that was
 * opened.
 */
public class FaxMessageCacheObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<Integer, Integer> numPagesByFaxId = new HashMap<Integer, Integer>();

    public void addFaxMessageInfo(int faxId, int totalNumPages) {
        numPagesByFaxId.put(faxId, totalNumPages);
    }
}
