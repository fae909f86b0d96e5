/*
 * Models the card part of a paid signup as write-only data. Values go in once through the
 * constructor, and Gson reads the private fields directly to build the payment_method object.
 */
package com.j2.fax.rest.models.request.paidSignupRequestClasses;

import com.google.gson.annotations.SerializedName;

/**
 * Card of a paid signup. The caller fills the first six; the currency and card holder names are
 * left null there, and null members stay out of the JSON.
 */
public class PaymentMethod {

    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("card_type")
    private String cardType;

    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("card_expiration_month")
    private String cardExpirationMonth;

    @SerializedName("card_expiration_year")
    private String cardExpirationYear;

    @SerializedName("card_verification_code")
    private String cardVerificationCode;

    @SerializedName("currency_code")
    private String currencyCode;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Takes nine String parameters in a fixed order. The expiration month and year travel as text,
     * so a value such as "07" keeps its leading zero exactly as the caller supplies it.
     */
    public PaymentMethod(String paymentType, String cardType, String accountNumber, String cardExpirationMonth, String cardExpirationYear,
                         String cardVerificationCode, String currencyCode, String firstName, String lastName) {
        this.paymentType = paymentType;
        this.cardType = cardType;
        this.accountNumber = accountNumber;
        this.cardExpirationMonth = cardExpirationMonth;
        this.cardExpirationYear = cardExpirationYear;
        this.cardVerificationCode = cardVerificationCode;
        this.currencyCode = currencyCode;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
