package com.j2.fax.rest.models.request;

import com.google.gson.annotations.SerializedName;

/**
 * Demographics sent when a signup starts (who and which offer). Marketing emails are on unless
 * turned off, which FetchMapi does for EU countries.
 */
public class DemographicsRequest {

    @SerializedName("email")
    private String email;

    @SerializedName("offer_code")
    private String offerCode;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("send_marketing_emails")
    private boolean sendMartketingEmails = true;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSendMartketingEmails(boolean sendMartketingEmails) {
        this.sendMartketingEmails = sendMartketingEmails;
    }
}
