package com.j2.fax.rest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.j2.fax.Main;
import com.j2.fax.rest.models.response.GetLoginResponse;
import com.j2.fax.rest.models.response.GetOfferCodeDetailResponse;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class FetchMyAccount {

	private final static String LOG_TAG = "FetchMyAccount";

	/**
	 * Logs in with the fax number and PIN (POST myaccount/mobile/login). The form carries the same
	 * fields as the legacy login URL: app_version, username, password, handset_make, rememberme
	 * ("true"/"false"), os_version and product. The session comes back as cookies, which the
	 * RestClient cookie jar keeps.
	 */
	public static Observable<GetLoginResponse> login(Context context, String username, String password, String rememberMe) {
		RequestBody requestBody = new FormBody.Builder()
				.add("app_version", Main.appVersion != null ? Main.appVersion : "")
				.add("username", username)
				.add("password", password)
				.add("handset_make", "Android")
				.add("rememberme", rememberMe)
				.add("os_version", Build.VERSION.RELEASE)
				.add("product", Build.PRODUCT)
				.build();

		return Main.getRestClient().getMyAccountService().getLogin(requestBody);
	}

	/**
	 * Fetches the detail of the account's offer code in the background and keeps it in the offer
	 * code table, where the settings, billing and upsell screens read it.
	 */
	public static void getCurrentPlanDetail(final String offerCode) {
		if (offerCode == null || offerCode.isEmpty())
			return;

		Main.getMapiInterface().getOfferCodeDetail(offerCode)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(new Subscriber<GetOfferCodeDetailResponse>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						Log.e(LOG_TAG, "Rx onError(): " + e.getMessage());
					}

					@Override
					public void onNext(GetOfferCodeDetailResponse offerCodeDetail) {
						if (offerCodeDetail != null && offerCodeDetail.getPricing() != null) {
							Main.getDbCacheController().updateOfferCodeInfo(offerCode, offerCodeDetail);
						}
					}
				});
	}
}
