package com.j2.fax.rest;

import android.content.Context;

import com.j2.fax.Main;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.http.Url;
import com.j2.fax.rest.apiInterface.MapiInterface;
import com.j2.fax.rest.apiInterface.MyAccountInterface;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients of the two servers: the web server (Url.getServerDomain(), MyAccountInterface)
 * and the mobile API server (Url.getMobileAPIServerDomain(), MapiInterface). Both share one
 * OkHttp client, so they share the persistent cookie jar the login session lives in.
 * The base URLs are read once, when the client is built; Main.refreshRestClient() builds a new one
 * after they change.
 */
public class RestClient {

    // Same limits as HttpConnection: 60 s to connect, 240 s for uploads and slow replies.
    private static final long CONNECT_TIMEOUT_SECONDS = 60;
    private static final long READ_WRITE_TIMEOUT_SECONDS = 240;

    private final Context context;
    private final PersistentCookieStore persistentCookieStore;
    private final MyAccountInterface myAccountService;
    private final MapiInterface mapiInterface;

    public RestClient(Context context) {
        // Main passes an activity's base context; the application context outlives it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        persistentCookieStore = new PersistentCookieStore(this.context);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(persistentCookieStore)
                .addInterceptor(new HeaderInterceptor())
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        myAccountService = buildRetrofit(okHttpClient, Url.getServerDomain()).create(MyAccountInterface.class);
        mapiInterface = buildRetrofit(okHttpClient, Url.getMobileAPIServerDomain()).create(MapiInterface.class);
    }

    public MyAccountInterface getMyAccountService() {
        return myAccountService;
    }

    public MapiInterface getMapiInterface() {
        return mapiInterface;
    }

    public PersistentCookieStore getPersistentCookieStore() {
        return persistentCookieStore;
    }

    public void removeAllCookies() {
        persistentCookieStore.removeAll();
    }

    private static Retrofit buildRetrofit(OkHttpClient okHttpClient, String domain) {
        // The interface paths are relative ("myaccount/...", "signup/v1/..."), so the base URL is
        // the domain root and has to end with '/'.
        String baseUrl = domain.endsWith("/") ? domain : domain + "/";
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * The site of the brand as the mobile API knows it; the same rule as HttpConnection.
     */
    private static String getMapiOauthSiteId() {
        if (Main.isEfaxBrand()) {
            return Main.isUSLocale() ? "EFAX" : "EFAXI";
        } else if (Main.isMetrofaxBrand()) {
            return "METROFAX";
        } else if (Main.isMyFaxBrand()) {
            return "MYFAX";
        }
        return "EFAX";
    }

    /**
     * Adds the headers HttpConnection sends with its JSON API requests (Keys.Http): brand site,
     * locale and the handset (push token, make, app version). A value that is not known yet is left
     * out.
     */
    private class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            addHeader(builder, "mapi-oauth-site-id", getMapiOauthSiteId());
            addHeader(builder, "site-id", Main.brand == null ? null : Main.brand.toUpperCase(Locale.US));
            addHeader(builder, "locale", Locale.getDefault().toString());
            addHeader(builder, "j2-handset-token", FCMService.getRegistrationId(context));
            addHeader(builder, "j2-handset-make", "Android");
            addHeader(builder, "j2-client-app-version", Main.appVersion);
            return chain.proceed(builder.build());
        }

        private void addHeader(Request.Builder builder, String name, String value) {
            if (value != null && !value.isEmpty()) {
                builder.header(name, value);
            }
        }
    }
}
