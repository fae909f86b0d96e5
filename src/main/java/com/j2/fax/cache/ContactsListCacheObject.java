package com.j2.fax.cache;

import com.j2.fax.struct.ContactInfo;
import com.j2.fax.util.Keys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The account contacts fetched from the server and the phone contacts read from the
 * device. Each contact is a list row: a map whose key "name" holds the ContactInfo.
 */
public class ContactsListCacheObject extends TimedCacheObject {

    private static final long serialVersionUID = 1L;

    private static final String CONTACT_KEY = "name";

    private final ArrayList<HashMap<String, ContactInfo>> efaxContacts = new ArrayList<HashMap<String, ContactInfo>>();
    private final ArrayList<HashMap<String, ContactInfo>> phoneContacts = new ArrayList<HashMap<String, ContactInfo>>();

    /**
     * Account contacts are fetched again a day after they were cached.
     */
    @Override
    protected long getTimeoutMsecs() {
        return Keys.Time.ONE_DAY_MSECS;
    }

    /**
     * @param efaxContacts true for the account contacts, false for the phone contacts
     */
    public List<HashMap<String, ContactInfo>> getContacts(boolean efaxContacts) {
        return efaxContacts ? this.efaxContacts : phoneContacts;
    }

    public List<HashMap<String, ContactInfo>> getEfaxContacts() {
        return efaxContacts;
    }

    public ContactInfo getContact(boolean efaxContacts, int position) {
        return getContacts(efaxContacts).get(position).get(CONTACT_KEY);
    }

    /**
     * Appends one contact of a page fetched from the server.
     */
    public void addEfaxContact(ContactInfo contact) {
        efaxContacts.add(toRow(contact));
    }

    /**
     * Replaces the account contact row at the position, e.g. with the contact as edited.
     */
    public void addEfaxContactPage(int position, HashMap<String, ContactInfo> contactRow) {
        efaxContacts.set(position, contactRow);
    }

    /**
     * Replaces the phone contacts. names and faxesOrEmails are paired by index; each value is an
     * email address when emailMode is true, a fax number otherwise.
     */
    public void setPhoneContacts(ArrayList<String> names, ArrayList<String> faxesOrEmails, boolean emailMode) {
        phoneContacts.clear();
        for (int i = 0; i < names.size(); i++) {
            phoneContacts.add(toRow(new ContactInfo(names.get(i), faxesOrEmails.get(i), !emailMode)));
        }
    }

    public void clearPhoneContacts() {
        phoneContacts.clear();
    }

    private static HashMap<String, ContactInfo> toRow(ContactInfo contact) {
        HashMap<String, ContactInfo> row = new HashMap<String, ContactInfo>();
        row.put(CONTACT_KEY, contact);
        return row;
    }
}
