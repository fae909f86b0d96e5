package com.j2.fax.cache;

import com.j2.fax.util.Keys;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The account's signatures: signature id to its details (name, file path, ...), in list order.
 */
public class SignatureHashCacheObject extends TimedCacheObject {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, ArrayList<String>> signatureObjectsHash = new LinkedHashMap<String, ArrayList<String>>();

    @Override
    protected long getTimeoutMsecs() {
        return Keys.Time.ONE_DAY_MSECS;
    }

    /**
     * @return the cached map, empty but never null when nothing is cached
     */
    public LinkedHashMap<String, ArrayList<String>> getSignatureObjectsHash() {
        return signatureObjectsHash;
    }

    public void setSignatureObjectsHash(LinkedHashMap<String, ArrayList<String>> signatureObjectsHash) {
        this.signatureObjectsHash = (signatureObjectsHash != null)
                ? signatureObjectsHash : new LinkedHashMap<String, ArrayList<String>>();
    }
}
