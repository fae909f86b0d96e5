/*
 * Holds one offer's plan, billing period, currency, expiry flag and Pricing. Gson fills it from
 * JSON, and the setters let the same object be filled field by field from stored values.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;
import com.j2.fax.rest.models.response.getPaidSignupInfoResponseClasses.Pricing;

/**
 * Detail of one offer code (signup/v1/signup/offers?offer_code=...): the plan of the account
 * and its prices. FetchMyAccount.getCurrentPlanDetail stores it in the offer code table, and
 * DbCacheController rebuilds it from there.
 */
public class GetOfferCodeDetailResponse {

    /**
     * Has a setter but no getter, so this class lets it be written but not read back.
     */
    @SerializedName("offer_code")
    private String offerCode;

    @SerializedName("plan")
    private String plan;

    /**
     * This int and the boolean below are primitives: a missing key gives 0 and false, not null, so
     * an absent value cannot be told apart from a real 0 or false.
     */
    @SerializedName("billing_period")
    private int billingPeriod;

    @SerializedName("currency")
    private String currency;

    @SerializedName("expired")
    private boolean expired;

    @SerializedName("pricing")
    private Pricing pricing;

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public int getBillingPeriod() {
        return billingPeriod;
    }

    public void setBillingPeriod(int billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean getExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }
}
