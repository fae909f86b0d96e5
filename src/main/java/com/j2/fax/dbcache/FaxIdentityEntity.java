package com.j2.fax.dbcache;

/**
 * One row of the FaxIdentity table: a fax number of the account.
 */
public class FaxIdentityEntity {

    private int faxIdentityId;
    private String faxNumber;

    public int getFaxIdentityId() {
        return faxIdentityId;
    }

    public void setFaxIdentityId(int faxIdentityId) {
        this.faxIdentityId = faxIdentityId;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }
}
