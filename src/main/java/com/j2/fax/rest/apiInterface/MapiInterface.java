/*
 * Declares the mobile API calls as a Retrofit interface. RestClient builds it against the mobile
 * API base URL with the Gson converter and the RxJava adapter. Each method returns an Observable
 * that sends the request when subscribed and emits the parsed reply. @Path values fill the braces,
 * and each @Query is appended after any query fixed in the annotation. Several methods share one
 * endpoint and differ only in their fixed query or in the model Gson fills from the same JSON.
 */
package com.j2.fax.rest.apiInterface;

import com.j2.fax.rest.models.request.DemographicsRequest;
import com.j2.fax.rest.models.request.GenericMapiSignupRequest;
import com.j2.fax.rest.models.response.GenericMapiSignupResponse;
import com.j2.fax.rest.models.response.GetBillingCountriesResponse;
import com.j2.fax.rest.models.response.GetCitiesGenericResponse;
import com.j2.fax.rest.models.response.GetGeolocationsResponse;
import com.j2.fax.rest.models.response.GetInventoryCountriesResponse;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;
import com.j2.fax.rest.models.response.GetPaidSignupInfoResponse;
import com.j2.fax.rest.models.response.GetPaymentMethodsResponse;
import com.j2.fax.rest.models.response.GetPhoneNumbersFromCityResponse;
import com.j2.fax.rest.models.response.ReservePhoneNumberResponse;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Mobile API (signup, number inventory, billing), relative to Url.getMobileAPIServerDomain().
 *
 * Paths named in the tree: signup/v1/signup/offers?offer_code= (Main.getOfferCodeUrl),
 * signup/v1/signup/free_accounts and signup/v1/inventory/free/phone_numbers (FaxListActivity).
 * The other paths are not named anywhere and were chosen plainly after the method names:
 *   GET  signup/v1/geolocation?locale=
 *   GET  signup/v1/inventory/paid/countries?locale=
 *   GET  signup/v1/inventory/paid/countries/{country_code}/cities?locale=[&toll_free=true|&postal_code=]
 *   GET  signup/v1/inventory/paid/countries/{country_code}/regions/{region_code}/cities?locale=
 *   GET  signup/v1/inventory/paid/cities/{city_code}/phone_numbers[?limit=1]
 *   PUT  signup/v1/inventory/paid/phone_numbers/{phone_number}?is_reserved=true|false
 *   GET  signup/v1/inventory/free/phone_numbers?is_reserved=true&country_code=&countryCode=
 *   GET  signup/v1/billing/countries?locale=
 *   GET  signup/v1/billing/payment_methods?locale=
 *   POST signup/v1/signup/paid_accounts, signup/v1/signup/demographics
 * The JSON names are those of Keys.Http.
 */
public interface MapiInterface {

    /**
     * Example: locale "en_US" gives GET signup/v1/geolocation?locale=en_US.
     */
    @GET("signup/v1/geolocation")
    Observable<GetGeolocationsResponse> getGeolocation(@Query("locale") String locale);

    @GET("signup/v1/inventory/paid/countries")
    Observable<GetInventoryCountriesResponse> getInventoryCountries(@Query("locale") String locale);

    /**
     * The fixed toll_free=true stays first and locale follows: country "US" with "en_US" gives
     * countries/US/cities?toll_free=true&locale=en_US.
     */
    @GET("signup/v1/inventory/paid/countries/{country_code}/cities?toll_free=true")
    Observable<GetCitiesGenericResponse> getTollFreeCitiesFromCountry(@Path("country_code") String countryCode, @Query("locale") String locale);

    /**
     * Same path as the toll-free and postal code calls, without their filters.
     */
    @GET("signup/v1/inventory/paid/countries/{country_code}/cities")
    Observable<GetCitiesGenericResponse> getCitiesFromCountry(@Path("country_code") String countryCode, @Query("locale") String locale);

    @GET("signup/v1/inventory/paid/countries/{country_code}/regions/{region_code}/cities")
    Observable<GetCitiesGenericResponse> getCitiesFromRegion(@Path("country_code") String countryCode, @Path("region_code") String regionCode, @Query("locale") String locale);

    @GET("signup/v1/inventory/paid/countries/{country_code}/cities")
    Observable<GetCitiesGenericResponse> getCitiesFromPostalCode(@Path("country_code") String countryCode, @Query("postal_code") String postalCode, @Query("locale") String locale);

    @GET("signup/v1/inventory/paid/cities/{city_code}/phone_numbers")
    Observable<GetPhoneNumbersFromCityResponse> getPhoneNumbersFromCity(@Path("city_code") String cityCode);

    /**
     * limit=1 asks the server for a single number; the reply uses the same model as the full list.
     */
    @GET("signup/v1/inventory/paid/cities/{city_code}/phone_numbers?limit=1")
    Observable<GetPhoneNumbersFromCityResponse> getOnePhoneNumberFromCity(@Path("city_code") String cityCode);

    /**
     * Reserve and release share this path and differ only in is_reserved; Retrofit URL-encodes the
     * phone number into the path by default.
     */
    @PUT("signup/v1/inventory/paid/phone_numbers/{phone_number}?is_reserved=true")
    Observable<ReservePhoneNumberResponse> reservePhoneNumber(@Path("phone_number") String phoneNumber);

    @PUT("signup/v1/inventory/paid/phone_numbers/{phone_number}?is_reserved=false")
    Observable<ReservePhoneNumberResponse> unReservePhoneNumbers(@Path("phone_number") String phoneNumber);

    /**
     * The second code goes out as "countryCode": the reply handlers read it back from the request
     * URL to know which country the number was reserved for.
     */
    @GET("signup/v1/inventory/free/phone_numbers?is_reserved=true")
    Observable<Response<GetPhoneNumbersFromCityResponse>> reserveFreeDid(@Query("country_code") String countryCode, @Query("countryCode") String requestedCountryCode);

    @GET("signup/v1/billing/countries")
    Observable<GetBillingCountriesResponse> getBillingCountries(@Query("locale") String locale);

    @GET("signup/v1/billing/payment_methods")
    Observable<GetPaymentMethodsResponse> getPaymentMethods(@Query("locale") String locale);

    /**
     * Same endpoint as getOfferCodeDetail; here Gson parses the reply into the signup info model.
     */
    @GET("signup/v1/signup/offers")
    Observable<GetPaidSignupInfoResponse> getPaidSignupInfo(@Query("offer_code") String offerCode);

    /**
     * FetchMyAccount.getCurrentPlanDetail subscribes to this on the io scheduler and stores the
     * reply only when it has pricing.
     */
    @GET("signup/v1/signup/offers")
    Observable<GetOfferCodeDetailResponse> getOfferCodeDetail(@Query("offer_code") String offerCode);

    @POST("signup/v1/signup/demographics")
    Observable<GenericMapiSignupResponse> submitDemographics(@Body DemographicsRequest demographicsRequest);

    /**
     * Gson leaves null members out of the JSON by default, so any part of the request left null is
     * not sent.
     */
    @POST("signup/v1/signup/free_accounts")
    Observable<GenericMapiSignupResponse> freeSignup(@Body GenericMapiSignupRequest genericMapiSignupRequest);

    /**
     * Same request type as freeSignup; only the path differs.
     */
    @POST("signup/v1/signup/paid_accounts")
    Observable<GenericMapiSignupResponse> paidSignup(@Body GenericMapiSignupRequest genericMapiSignupRequest);
}
