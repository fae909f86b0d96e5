/*
 * Gson fills each field from the pricing block by its snake_case key, and the setters let the same
 * object be filled by hand. Most amounts come in threes: the raw number as a double, plus full and
 * short ready-made text forms. Free inbound pages is a double, free outbound pages is a string,
 * and the trial length is an int.
 */
package com.j2.fax.rest.models.response.getPaidSignupInfoResponseClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Prices of an offer (the "pricing" block of signup/v1/signup/offers). DbCacheController keeps a
 * copy of it in the offer code table, hence the setters.
 */
public class Pricing {

    /**
     * A missing activation_fee parses as 0.0, which looks the same as a free activation because a
     * primitive double has no null.
     */
    @SerializedName("activation_fee")
    private double activationFee;

    @SerializedName("activation_fee_formatted")
    private String activationFeeFormatted;

    /**
     * Formatted strings stay null when absent, and unlike the doubles they have no zero default,
     * so display code must handle null.
     */
    @SerializedName("activation_fee_short_format")
    private String activationFeeShortFormat;

    @SerializedName("subscription_fee")
    private double subscriptionFee;

    @SerializedName("subscription_fee_formatted")
    private String subscriptionFeeFormatted;

    @SerializedName("subscription_fee_short_format")
    private String subscriptionFeeShortFormat;

    @SerializedName("inbound_page_rate")
    private double inboundPageRate;

    @SerializedName("inbound_page_rate_formatted")
    private String inboundPageRateFormatted;

    @SerializedName("inbound_page_rate_short_format")
    private String inboundPageRateShortFormat;

    /**
     * This is a page count held as a double, so a JSON value such as 5 reads back as 5.0 and would
     * show its decimal if formatted directly.
     */
    @SerializedName("free_inbound_pages")
    private double freeInboundPages;

    @SerializedName("free_outbound_amount")
    private double freeOutboundAmount;

    @SerializedName("free_outbound_amount_formatted")
    private String freeOutboundAmountFormatted;

    @SerializedName("free_outbound_amount_short_format")
    private String freeOutboundAmountShortFormat;

    /**
     * Unlike free_inbound_pages, this count is a String, so Gson keeps the JSON value as text. The
     * field also uses the JSON key as its Java name, so its accessors carry underscores.
     */
    @SerializedName("free_outbound_pages")
    private String free_outbound_pages;

    /**
     * This is read as a whole int: an absent value gives 0, and a fractional value makes the whole
     * Gson parse fail.
     */
    @SerializedName("free_trial_duration")
    private int freeTrialDuration;

    public double getActivationFee() {
        return activationFee;
    }

    /**
     * Setters write the field directly with no checks, so a negative or NaN fee is stored as
     * given.
     */
    public void setActivationFee(double activationFee) {
        this.activationFee = activationFee;
    }

    public void setActivationFeeFormatted(String activationFeeFormatted) {
        this.activationFeeFormatted = activationFeeFormatted;
    }

    public String getActivationFeeShortFormat() {
        return activationFeeShortFormat;
    }

    public void setActivationFeeShortFormat(String activationFeeShortFormat) {
        this.activationFeeShortFormat = activationFeeShortFormat;
    }

    public double getSubscriptionFee() {
        return subscriptionFee;
    }

    public void setSubscriptionFee(double subscriptionFee) {
        this.subscriptionFee = subscriptionFee;
    }

    public String getSubscriptionFeeFormatted() {
        return subscriptionFeeFormatted;
    }

    public void setSubscriptionFeeFormatted(String subscriptionFeeFormatted) {
        this.subscriptionFeeFormatted = subscriptionFeeFormatted;
    }

    public String getSubscriptionFeeShortFormat() {
        return subscriptionFeeShortFormat;
    }

    public void setSubscriptionFeeShortFormat(String subscriptionFeeShortFormat) {
        this.subscriptionFeeShortFormat = subscriptionFeeShortFormat;
    }

    public double getInboundPageRate() {
        return inboundPageRate;
    }

    public void setInboundPageRate(double inboundPageRate) {
        this.inboundPageRate = inboundPageRate;
    }

    public String getInboundPageRateFormatted() {
        return inboundPageRateFormatted;
    }

    public void setInboundPageRateFormatted(String inboundPageRateFormatted) {
        this.inboundPageRateFormatted = inboundPageRateFormatted;
    }

    public String getInboundPageRateShortFormat() {
        return inboundPageRateShortFormat;
    }

    public void setInboundPageRateShortFormat(String inboundPageRateShortFormat) {
        this.inboundPageRateShortFormat = inboundPageRateShortFormat;
    }

    public double getFreeInboundPages() {
        return freeInboundPages;
    }

    public void setFreeInboundPages(double freeInboundPages) {
        this.freeInboundPages = freeInboundPages;
    }

    public double getFreeOutboundAmount() {
        return freeOutboundAmount;
    }

    /**
     * Setting this number does not change freeOutboundAmountFormatted or
     * freeOutboundAmountShortFormat, so a caller that changes the amount must update all three.
     */
    public void setFreeOutboundAmount(double freeOutboundAmount) {
        this.freeOutboundAmount = freeOutboundAmount;
    }

    public void setFreeOutboundAmountFormatted(String freeOutboundAmountFormatted) {
        this.freeOutboundAmountFormatted = freeOutboundAmountFormatted;
    }

    public String getFreeOutboundAmountShortFormat() {
        return freeOutboundAmountShortFormat;
    }

    public void setFreeOutboundAmountShortFormat(String freeOutboundAmountShortFormat) {
        this.freeOutboundAmountShortFormat = freeOutboundAmountShortFormat;
    }

    /**
     * Returns the text from the reply or from setFree_outbound_pages, or null if neither supplied
     * one.
     */
    public String getFree_outbound_pages() {
        return free_outbound_pages;
    }

    public void setFree_outbound_pages(String free_outbound_pages) {
        this.free_outbound_pages = free_outbound_pages;
    }

    public int getFreeTrialDuration() {
        return freeTrialDuration;
    }

    public void setFreeTrialDuration(int freeTrialDuration) {
        this.freeTrialDuration = freeTrialDuration;
    }
}
