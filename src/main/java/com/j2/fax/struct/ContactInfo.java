package com.j2.fax.struct;

import java.io.Serializable;

/**
 * A contact that can receive a fax or an email: either an account contact with separate
 * name fields, or a phone contact with one name and one fax number or email address.
 */
public class ContactInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String firstName;
    private final String lastName;
    private final String initial;
    private final String fax;
    private final String email;
    private final String companyName;
    private final String country;
    private final String id;
    /**
     * True when the contact is used for its fax number, false for its email address.
     */
    private final boolean isFaxMode;

    public ContactInfo(String initial, String firstName, String lastName, String fax, String email,
                       String companyName, String country, String id, boolean isFaxMode) {
        this.initial = initial;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = joinName(firstName, lastName);
        this.fax = fax;
        this.email = email;
        this.companyName = companyName;
        this.country = country;
        this.id = id;
        this.isFaxMode = isFaxMode;
    }

    /**
     * Account contact; the initial is the first letter of the full name.
     */
    public ContactInfo(String firstName, String lastName, String fax, String email,
                       String companyName, String country, String id, boolean isFaxMode) {
        this(initialOf(joinName(firstName, lastName)), firstName, lastName, fax, email, companyName,
                country, id, isFaxMode);
    }

    /**
     * Phone contact: faxOrEmail is a fax number when isFaxMode is true, an email address
     * otherwise. The whole name serves as the first name, so sorting by first name sorts by name.
     */
    public ContactInfo(String name, String faxOrEmail, boolean isFaxMode) {
        this.name = name;
        this.firstName = name;
        this.lastName = "";
        this.initial = initialOf(name);
        this.fax = isFaxMode ? faxOrEmail : "";
        this.email = isFaxMode ? "" : faxOrEmail;
        this.companyName = "";
        this.country = "";
        this.id = "";
        this.isFaxMode = isFaxMode;
    }

    private static String joinName(String firstName, String lastName) {
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    private static String initialOf(String name) {
        return (name == null || name.trim().isEmpty()) ? "" : name.trim().substring(0, 1).toUpperCase();
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getInitial() {
        return initial;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public boolean isFaxMode() {
        return isFaxMode;
    }

    /**
     * @param useEmail true when an email address is wanted (forward by email), false for a fax
     *                 number
     * @return the contact's email address or fax number
     */
    public String getData(boolean useEmail) {
        return useEmail ? email : fax;
    }

    @Override
    public String toString() {
        return name;
    }
}
