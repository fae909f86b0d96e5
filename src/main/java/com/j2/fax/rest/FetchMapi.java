/*
 * Prefetches signup and upgrade data from the REST services and caches each result in
 * SharedPreferences, mostly in "signupPreferences" as plain strings or Gson JSON, for later
 * screens to read. startupApiPrefetch starts every request at once without waiting, so the
 * requests run concurrently and finish in any order. Each request is an RxJava chain subscribed on
 * the io scheduler whose subscriber writes its keys in onNext and only logs errors. Offer-code
 * text is seeded into "upgradePreferences" from raw resources whenever the refresh window has
 * lapsed; the window's timestamps are written by the paid-offer subscriber, which ties the two
 * flows together.
 */
package com.j2.fax.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.j2.fax.Main;
import com.j2.fax.rest.apiInterface.MapiInterface;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.request.DemographicsRequest;
import com.j2.fax.rest.models.response.GetBillingCountriesResponse;
import com.j2.fax.rest.models.response.GetGeolocationsResponse;
import com.j2.fax.rest.models.response.GetInventoryCountriesResponse;
import com.j2.fax.rest.models.response.GetPaidSignupInfoResponse;
import com.j2.fax.rest.models.response.GetPaymentMethodsResponse;
import com.j2.fax.rest.models.response.GetPhoneNumbersFromCityResponse;
import com.j2.fax.rest.models.response.GetTSCSResponse;
import com.j2.fax.rest.models.response.ReservePhoneNumberResponse;
import com.j2.fax.util.CountryToTCLinks;
import com.j2.fax.util.EUCountries;
import com.j2.fax.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FetchMapi {

	private final static String LOG_TAG = "FetchMapi";

	
	/**
	 * Raw resource names, without extension, resolved by getStringFromFile through getIdentifier;
	 * offer type 2 reads this one and type 1 reads the next.
	 */
	private static final String signupNoAct30DayFile = "efax_plus_usd_1695_1mo_noact_30day_150pgift_1500send"; 
	private static final String signupNoActNoneFile = "efax_plus_1695_noact_none";

	/**
	 * Every preference and resource lookup in this class that is not made through Main directly
	 * goes through this context.
	 */
	public static Context getContext() {
		 
		return Main.getContext();
	}

	public static MyAccountInterface getMyAccountInterface() { 


		return Main.getRestClient().getMyAccountService();
	}

	public static MapiInterface getMapiInterface() { 
		return Main.getRestClient().getMapiInterface();
	}


	public static void startupApiPrefetch(Context context) {


		// A single editor is shared by the four fetches below. Pending puts in one editor are
		// written together, so whichever callback calls apply or commit first also writes any keys
		// another callback has already put.
		SharedPreferences.Editor signupPreferences = context.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).edit();

		// Top priority to get reserved numbers
		fetchAReservedPaidNumber();
		fetchReservedFreeDid(signupPreferences);
 		fetchFreeOfferDetail();
		fetchPaidOfferDetail();

		// Countries lists for droplists
		fetchCountries(signupPreferences);
		fetchBillingCountries(signupPreferences);
		fetchPaymentMethods(signupPreferences);
 
	}
 	
	/*
	 * Get a reserved Paid Did
	 */
	private static void fetchAReservedPaidNumber() {
		// The default subscriber stores the reserved number; public callers can pass their own
		// subscriber to the overload instead.
		fetchAReservedPaidNumber(getDefaultReserveFaxSubscriber());
	}
	private static Subscriber getDefaultReserveFaxSubscriber() {

		// Results go to fresh editors rather than a passed-in one, because this subscriber is
		// built before the chain runs.
		Subscriber defaultSubscriber = new Subscriber<ReservePhoneNumberResponse>() {
			@Override
			public void onCompleted() {
			}
			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}
			@Override
			public void onNext(ReservePhoneNumberResponse reserveResponse) {
				try {

					String reservedPaidDid = reserveResponse.getInternationalFormat();
					Boolean isReserved = reserveResponse.getIsReserved();


					SharedPreferences.Editor signupPreferences = Main.getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).edit();

					// Stores the number and its timestamp only when the service reports it
					// reserved. A null getIsReserved would throw while unboxing, and that is
					// caught below.
					if (isReserved)
					{
						signupPreferences.putString("reservedPaidDid", reservedPaidDid);
						signupPreferences.putLong("reservedPaidDidTime", System.currentTimeMillis());
						signupPreferences.apply();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}; 

		return defaultSubscriber;
	}
	
	public static void fetchAReservedPaidNumber(Subscriber subscriber) {


		// Both early returns skip the subscriber entirely, so the caller gets neither onNext nor
		// onError.
		if (Main.isNetworkunAvailable(true))
			return;

		if (subscriber == null)
			return;



		String locale = Main.getFormattedSupportedLocale();

		// Three chained calls: geolocation, then one phone number from the recommended city, then
		// reservation of that number. Each step's result feeds the next through flatMap.
		Main.getMapiInterface().getGeolocation(locale)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<GetGeolocationsResponse, Observable<GetPhoneNumbersFromCityResponse>>() {
					@Override
					public Observable<GetPhoneNumbersFromCityResponse> call(GetGeolocationsResponse geolocation) {

						// Returning null instead of an inner request means no number lookup or
						// reservation follows for this emission.
						if (geolocation.getGeolocation() != null && geolocation.getGeolocation().getRecommendedCity() != null ) {

							String geoCountry = geolocation.getGeolocation().getCountry().getCode();
							CountryToTCLinks ctl = new CountryToTCLinks(); 
							SharedPreferences.Editor signupPreferences = Main.getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).edit();

							// The country and its terms link are saved before the number lookup,
							// so fetchSendDemographics can read GEOLOCATION_COUNTRY even if the
							// reservation later fails.
							signupPreferences.putString("GEOLOCATION_COUNTRY", geoCountry);
							signupPreferences.putString("GEOLOCATION_TC_LINK" , ctl.getTClink(geoCountry));

							signupPreferences.apply();
							return Main.getMapiInterface().getOnePhoneNumberFromCity(geolocation.getGeolocation().getRecommendedCity())
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread());
						}

						return null;
					}
				})
				.flatMap(new Func1<GetPhoneNumbersFromCityResponse, Observable<ReservePhoneNumberResponse>>() {
					@Override
					public Observable<ReservePhoneNumberResponse> call(GetPhoneNumbersFromCityResponse phoneNumberList) {
						// Only the first listed number is ever reserved.
						if (phoneNumberList != null && phoneNumberList.getPhoneNumbers() != null && phoneNumberList.getPhoneNumbers().get(0) != null)
						{
							String phoneNumber = phoneNumberList.getPhoneNumbers().get(0).getPhoneNumber();
							return Main.getMapiInterface().reservePhoneNumber(phoneNumber)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread());
						}

						return null;
					}
				})

				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);

	}

	/*
	 * Get Free Offer Detail
	 */

	private static void fetchFreeOfferDetail() {
		// Seeds both offer types from cache or file first, then records the backend-refresh flag.
		initializeOfferCode(1);
		initializeOfferCode(2);
		requestBackendOfferCodeContentRefresh();
	}
	
	/**
	 * Reads the same two keys that saveOfferCodeContentToCache writes (type 1 to NOACT_NONE, type
	 * 2 to NOACT_30DAY), returning empty text when nothing is cached.
	 */
	private static String getOfferCodeContentFromCache(int noAccountEmailOfferType) {
		SharedPreferences signupPreferences = Main.currentActivity.getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE);

		String cacheFileName = ""; 
		String cacheOfferCode = "";
		
		switch (noAccountEmailOfferType) {
		 
		case 1:
			cacheFileName = "SIGNUP_OFFER_CODE_NOACT_NONE";
			break;

		case 2:
			cacheFileName = "SIGNUP_OFFER_CODE_NOACT_30DAY";
			break;
		}

		cacheOfferCode = signupPreferences.getString(cacheFileName, "");
		return cacheOfferCode;
		
	}
	/**
	 * Failures are logged and turn into empty content, which saveOfferCodeContentToCache then
	 * declines to store.
	 */
	private static String getOfferCodeContentFromFile(int noAccountEmailOfferType)
	{
		
		String offerCodeFileForType = "";		

		
		switch (noAccountEmailOfferType) {
		case 1: 
			offerCodeFileForType = signupNoActNoneFile;
			break;

		case 2: 
			offerCodeFileForType = signupNoAct30DayFile;
			break;
		}
		
		String offerCodeFileContent = "";

		try {
			if (!offerCodeFileForType.equals("") ) {
				offerCodeFileContent = getStringFromFile(offerCodeFileForType);
			}
		
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error =" + e.toString());
			e.printStackTrace();
		}
		
		return offerCodeFileContent;
	}
	/**
	 * Looks the name up in the app's raw resources and joins lines with '\n', so non-empty output
	 * always ends with a newline. An IOException while reading returns null; the finally block
	 * still closes the reader.
	 */
	private static String getStringFromFile (String filePath) throws Exception {
		int resourceId = getContext().getResources().getIdentifier(filePath, "raw", getContext().getPackageName());
		final InputStream inputStream = getContext().getResources().openRawResource(resourceId);

		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		final StringBuilder stringBuilder = new StringBuilder();

		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error =" + e.toString());

			e.printStackTrace();
			return null;
		}
		finally {
			bufferedReader.close();
		}

		return stringBuilder.toString();
	}
	/**
	 * Only non-empty content is written, so a failed read never overwrites an earlier cached
	 * value.
	 */
	private static void saveOfferCodeContentToCache(int noAccountEmailOfferType, String offerCodeContent) {
		SharedPreferences.Editor signupPreferences = getContext().getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE).edit();

		String cacheFileName = null; 
		
		switch (noAccountEmailOfferType) { 

		case 1: 
			cacheFileName = "SIGNUP_OFFER_CODE_NOACT_NONE";
			break;

		case 2: 
			cacheFileName = "SIGNUP_OFFER_CODE_NOACT_30DAY";
			break;
		}
		
		try {
			if ((offerCodeContent != null) && (offerCodeContent.length() > 0) ) {

				signupPreferences.putString(cacheFileName, offerCodeContent);
				signupPreferences.apply();
			}

		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error =" + e.toString());
			e.printStackTrace();
		}

	}




	/**
	 * Only sets a flag on Main from current network availability; no request is made here.
	 */
	private static void requestBackendOfferCodeContentRefresh() {

		Main.initialBackendRequestOfferCode = Main.getHttpConnection().isNetworkAvailable();
	}	

	
	private static void initializeOfferCode(int noAccountEmailOfferType) {

		// On timeout or when there is no cached offer code content,
		// fill the cache from the local raw resource built into the APK.
		if (isTimeoutOfferCode() || getOfferCodeContentFromCache(noAccountEmailOfferType).equals("")) {
			try {
				// Any exception is logged, so a bad resource cannot abort startupApiPrefetch.
				String newOfferCodeContent = getOfferCodeContentFromFile(noAccountEmailOfferType);
				saveOfferCodeContentToCache(noAccountEmailOfferType, newOfferCodeContent);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Error =" + e.toString());
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Timed out when either stored value is missing (both default to 0) or the window has passed.
	 * Example: lastRefresh 1000 and timeout 500 stay fresh until the current time passes 1500.
	 * Because fetchPaidOfferDetail runs after fetchFreeOfferDetail, this check uses the stamps
	 * from an earlier run.
	 */
	private static boolean isTimeoutOfferCode() {

		long lastRefresh = getLastRefreshTimeOfferCode();
		long timeout = getTimoutAmountOfferCode();

		return  (lastRefresh <= 0  ||  timeout <= 0  ||  (lastRefresh + timeout  <  System.currentTimeMillis()));
	}

	
	private static long getTimoutAmountOfferCode() {

		// Read from "signupPreferences", where getDefaultPaidOfferDetailSubscriber stamps it, not
		// from "upgradePreferences", where the offer text lives.
		SharedPreferences offerCodePreferences = getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
		return  offerCodePreferences.getLong("SIGNUP_OFFERCODE_TIMEOUT_AMOUNT", 0);
	}

	private static long getLastRefreshTimeOfferCode() {

		SharedPreferences offerCodePreferences = getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
		return  offerCodePreferences.getLong("SIGNUP_OFFERCODE_LAST_REFRESH", 0);

	}
	/*
	 * TS/CS
	 */
	public static void getTSCS() {



		// Up to three lookups in turn: brand-specific with "en-android", then getTSCS with
		// Main.getLanguage(), then a brand-specific call with the US language.
		String countryCode = Main.getCountryCode();
		Observable<GetTSCSResponse> tscsObs;


		if (Main.isMyFaxBrand()) {
			tscsObs = Main.getMyAccountInterface().getMyfaxTSCS("en-android", countryCode); 
		} else {
			tscsObs = Main.getMyAccountInterface().getTSCS("en-android", countryCode);
		}

		tscsObs.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.flatMap(new Func1<GetTSCSResponse,Observable<GetTSCSResponse>>() {

			@Override
			public Observable<GetTSCSResponse> call(GetTSCSResponse tscsResponse) {


				if ((tscsResponse != null) && (tscsResponse.getResult() != null)) {

					// The service can return the literal text "null" for a number; that triggers
					// the next attempt instead of being stored.
					if (!tscsResponse.getTs().equals("null") && !tscsResponse.getCs().equals("null")) {

						Main.setDefaultTsNumber(tscsResponse.getTs());
						Main.setDefaultCsNumber(tscsResponse.getCs());

						// A successful stage stores the numbers and returns null, so later stages
						// receive no emission and store nothing further.
						Main.obtainedTsCsNumbers = true;

					} else {

						// This fallback always uses getTSCS, even for the MyFax brand.
						return Main.getMyAccountInterface().getTSCS(Main.getLanguage(), Main.getCountryCode())
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread());
					}

				} else {
					Log.e(LOG_TAG,"Could not get TS/CS Numbers.");
					return null;
				}
				return null;
			}
		}) 
		.flatMap(new Func1<GetTSCSResponse,Observable<GetTSCSResponse>>() {
			@Override
			public Observable<GetTSCSResponse> call(GetTSCSResponse tscsResponseUSLocale) {

				if ((tscsResponseUSLocale != null) && (tscsResponseUSLocale.getResult() != null)) {
					if (!tscsResponseUSLocale.getTs().equals("null") && !tscsResponseUSLocale.getCs().equals("null")) {

						Main.setDefaultTsNumber(tscsResponseUSLocale.getTs());
						Main.setDefaultCsNumber(tscsResponseUSLocale.getCs());

						Main.obtainedTsCsNumbers = true;
					} else {


						// Locale.US.getLanguage() yields "en", giving a last attempt that does not
						// depend on the device language.
						String language = Locale.US.getLanguage();
						Observable<GetTSCSResponse> usTscsObs = null; 

						if (Main.isMyFaxBrand()) {
							usTscsObs = Main.getMyAccountInterface().getMyfaxTSCS(language, Main.getCountryCode());
						} else {
							usTscsObs = Main.getMyAccountInterface().getTSCS(language, Main.getCountryCode());
						}
						return usTscsObs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
					}

				} else {
					Log.e(LOG_TAG,"Could not get TS/CS Numbers.");
					return null;
				}
				return null;
			} 	})

.subscribeOn(Schedulers.io())
.observeOn(AndroidSchedulers.mainThread())
.subscribe(new Subscriber<GetTSCSResponse>(){
	@Override
	public void onCompleted() {
	}
	@Override
	public void onError(Throwable e) {
		Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
	}
	@Override
	public void onNext(GetTSCSResponse finalTscsResponse) {
		// Stores the result of the final US-language attempt, with the same "null" text check as
		// the earlier stages.
		if ((finalTscsResponse != null) && (finalTscsResponse.getResult() != null) )
		{
			if ( !finalTscsResponse.getTs().equals("null") && !finalTscsResponse.getCs().equals("null")) {

				Main.setDefaultTsNumber(finalTscsResponse.getTs());
				Main.setDefaultCsNumber(finalTscsResponse.getCs());

				Main.obtainedTsCsNumbers = true;
			}
		}
	}
}); 


	}

	/*
	 * DID Reservations
	 */
	private static void fetchReservedFreeDid(final SharedPreferences.Editor signupPreferences) {
		// The device country is sent as both query parameters.
		String countryIsoCode = Main.getCountry();
		
		Main.getMapiInterface().reserveFreeDid(countryIsoCode, countryIsoCode)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<Response<GetPhoneNumbersFromCityResponse>>(){
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}

			@Override
			public void onNext(Response<GetPhoneNumbersFromCityResponse> response) {
				GetPhoneNumbersFromCityResponse reservedNumbersResponse = response.body();

				// Cleared when a response arrives, whatever the response contains.
				Main.bgReserveUSFreeDidInProgress = false;
				// The country is read back from the request URL, so the keys match what was asked
				// for. For example, countryCode US gives "reservedFreeDidUS" and
				// "reservedFreeDidTimeUS".
				String countryCode = StringUtils.getQueryStringParamValue(response.raw().request().url().toString(), "countryCode");				
				// Stores the first number's international format.
				String reservedDid = reservedNumbersResponse.getPhoneNumbers().get(0).getInternationalFormat();
				
				signupPreferences.putString("reservedFreeDid" + countryCode , reservedDid);
				signupPreferences.putLong("reservedFreeDidTime" + countryCode, System.currentTimeMillis());
				signupPreferences.apply();

			}
		});
	}
	
	/*
	 * Countries
	 */
	private static void fetchCountries(final  SharedPreferences.Editor signupPreferences) {

		// Observed on io rather than the main thread, so onNext writes preferences on a background
		// thread. commit below blocks that thread until the write is done.
		String locale = Main.getFormattedSupportedLocale();
		Main.getMapiInterface().getInventoryCountries(locale)
		.subscribeOn(Schedulers.io())
		.observeOn(Schedulers.io())
		.subscribe(new Subscriber<GetInventoryCountriesResponse>(){
			@Override
			public void onCompleted() {
			}
			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}
			@Override
			public void onNext(GetInventoryCountriesResponse countryResponse) {

				Gson gson = new Gson();
				// The whole response is stored as JSON, so readers must deserialize it with the
				// same model class.
				signupPreferences.putString("UPGRADE_COUNTRIES", gson.toJson(countryResponse));
				signupPreferences.commit();

			}
		}
				);
	}

	/*
	 * Billing Countries
	 */
	private static void fetchBillingCountries(final  SharedPreferences.Editor signupPreferences) {

		String locale = Main.getFormattedSupportedLocale();

		Main.getMapiInterface().getBillingCountries(locale)
		.subscribeOn(Schedulers.io())
		.observeOn(Schedulers.io())
		.subscribe(new Subscriber<GetBillingCountriesResponse>(){
			@Override
			public void onCompleted() {
			}
			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}
			@Override
			public void onNext(GetBillingCountriesResponse countryResponse) {

				Gson gson = new Gson();
				signupPreferences.putString("UPGRADE_BILLING_COUNTRIES", gson.toJson(countryResponse));
				signupPreferences.apply();

			}
		}
				);
	}

	/*
	 * Payments
	 */
	private static void fetchPaymentMethods(final  SharedPreferences.Editor signupPreferences) {

		String locale = Main.getFormattedSupportedLocale();

		Main.getMapiInterface().getPaymentMethods(locale)
		.subscribeOn(Schedulers.io())
		.observeOn(Schedulers.io())
		.subscribe(new Subscriber<GetPaymentMethodsResponse>() {
			@Override
			public void onCompleted() {

			}
			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}
			@Override
			public void onNext(GetPaymentMethodsResponse paymentMethodsResponse) {
				Gson gson = new Gson();
				signupPreferences.putString("SIGNUP_PAYMENT_METHODS", gson.toJson(paymentMethodsResponse));
				signupPreferences.apply();
			}
		} );
	}

	
	
	private static void fetchPaidOfferDetail() {
		// Two requests, one per cache key; both ask for the same plan, since the flag only selects
		// where the subscriber writes.
		Boolean isFreeTrial = true;
		fetchPaidOfferDetail(isFreeTrial, getDefaultPaidOfferDetailSubscriber(isFreeTrial));
		
		Boolean isNotFreeTrial = false; 
		fetchPaidOfferDetail(isNotFreeTrial, getDefaultPaidOfferDetailSubscriber(isNotFreeTrial));
 	}

	
	/**
	 * Besides the plan JSON, stores the refresh time and timeout that isTimeoutOfferCode reads.
	 * Until that timeout lapses, later runs keep the cached offer text and skip the raw files.
	 */
	private static Subscriber getDefaultPaidOfferDetailSubscriber(final Boolean isFreeTrial) {
		Subscriber defaultSubscriber =  new Subscriber<GetPaidSignupInfoResponse>( ){
			@Override
			public void onCompleted() {
			}
			@Override
			public void onError(Throwable e) {
				Log.e(LOG_TAG, "Rx onError(): " +e.getMessage());
			}
			@Override
			public void onNext(GetPaidSignupInfoResponse paidPlanResponse) {

				SharedPreferences.Editor signupPreferencesEditor = FetchMapi.getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).edit();

				Gson gson = new Gson();

				// The free-trial flag picks the key "ALTENATE_PAID_PLAN_DETAIL_INFO", spelled
				// exactly as readers must use it; the other key is "PAID_PLAN_DETAIL_INFO".
				signupPreferencesEditor.putString(isFreeTrial ? "ALTENATE_PAID_PLAN_DETAIL_INFO" : "PAID_PLAN_DETAIL_INFO", gson.toJson(paidPlanResponse));
				signupPreferencesEditor.putLong("SIGNUP_OFFERCODE_LAST_REFRESH", System.currentTimeMillis() );
				signupPreferencesEditor.putLong("SIGNUP_OFFERCODE_TIMEOUT_AMOUNT", Main.ADayInMiliseconds);


				signupPreferencesEditor.apply();

			}
		} ;

		return defaultSubscriber;
	}

	
	public static void fetchPaidOfferDetail(Boolean isFreeTrial, Subscriber subscriber) {

		// The plan does not depend on isFreeTrial; it only selects the cache key in the subscriber.
		isFreeTrial.booleanValue();

		// The checks run in order: MyFax brand first, then US locale, then Japan; any other case
		// keeps this default.
		String defaultPlan = "EFAX_PLUS_EUR_1100_1MO_NOACT_30DAY_150PGIFT_1350SEND";

		if (Main.isMyFaxBrand())
		{
			defaultPlan = "MYFAX_BESTVALUE_USD_1000_1MO_NOACT_30DAY_200PGIFT_1000SEND";
		}
		else if (Main.isUSLocale())
		{
			defaultPlan = "EFAX_MOBILE_USD_1695_MON_NOACT_NOTRI_150PGIFT_1500SEND";
		}
		else if (Main.isJapanLocale())
		{
			defaultPlan = "EFAX_PLUS_JPY_1500_MON_ACT_1MOTRI_150PGIFT_1500SEND"; 
		}

		Main.getMapiInterface().getPaidSignupInfo(defaultPlan)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(subscriber);
	}

	
	/*
	 * Demographics
	 */
	public static  void fetchSendDemographics(String email, String demoOfferCode, Subscriber subscriber) {
		// The first and last names are fixed values; only email and offer code come from the
		// caller.
		DemographicsRequest requestContent = new DemographicsRequest();
		requestContent.setEmail(email);
		requestContent.setOfferCode(demoOfferCode);

		requestContent.setFirstName("Hello");
		requestContent.setLastName("Mobile");
		
		


		SharedPreferences signupPreferences = Main.getContext().getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
		

		// Set by fetchAReservedPaidNumber; empty when geolocation never succeeded. An EU country
		// turns marketing emails off, and otherwise the request's default stands.
		String geolocationCountry = signupPreferences.getString("GEOLOCATION_COUNTRY", "");

		EUCountries eu = new EUCountries();
		
		if (eu.isEUCountry(geolocationCountry))
			requestContent.setSendMartketingEmails(false);

		Main.getMapiInterface().submitDemographics(requestContent)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(subscriber);
	}
	
	
}
