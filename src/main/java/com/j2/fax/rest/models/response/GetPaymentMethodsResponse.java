/*
 * Gson fills these classes from the signup payment-method reply. The outer list holds one
 * PaymentMethod per method code, and each method holds its Card entries. Callers walk from method
 * to card, then to that card's currency and country lists. Every getter returns the parsed value
 * as it is, so a key missing from the JSON reads as null.
 */
package com.j2.fax.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payment methods accepted at signup and the cards of each, with the currencies and countries a
 * card may be used with.
 */
public class GetPaymentMethodsResponse {

    @SerializedName("payment_methods")
    private List<PaymentMethod> paymentMethods;

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public static class PaymentMethod {

        @SerializedName("code")
        private String code;

        @SerializedName("cards")
        private List<Card> cards;

        public String getCode() {
            return code;
        }

        public List<Card> getCards() {
            return cards;
        }
    }

    public static class Card {

        @SerializedName("code")
        private String code;

        @SerializedName("currencies")
        private List<String> currencies;

        @SerializedName("allowed_countries")
        private List<String> allowedCountries;

        public String getCode() {
            return code;
        }

        public List<String> getCurrencies() {
            return currencies;
        }

        public List<String> getAllowedCountries() {
            return allowedCountries;
        }
    }
}
