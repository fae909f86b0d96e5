/*
 * Acts as the launch activity and as a shared hub of static state for the other screens. onCreate
 * stores the push token, reads build and brand data, prepares URLs, preferences and analytics, and
 * starts a startup prefetch. onResume seeds cached offer-code content and starts a countdown; when
 * it ends, the activity opens the home screen or hands the launch intent to startStartupActivity,
 * which picks a welcome, signup or login screen from deep links, shared files, locale and brand.
 * Static lazy getters build the REST client, HTTP connection, job manager and cache controllers
 * from currentActivity, so an activity must have been stored there first. The remaining static
 * helpers answer locale, brand, session and feature-visibility questions from the flags these
 * screens set.
 */
package com.j2.fax;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxActivity;
import com.j2.fax.activity.FaxViewerActivity;
import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.SignupFreeActivity;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.activity.WelcomeAlternateActivity;
import com.j2.fax.activity.WelcomeScreenActivity;
import com.j2.fax.activity.WelcomeScreenJapanActivity;
import com.j2.fax.analytics.AppFlyerAnalyticsTrackingHelper;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.analytics.GoogleTagManager;
import com.j2.fax.analytics.InstallerReceiver;
import com.j2.fax.cache.CacheController;
import com.j2.fax.dbcache.DbCacheController;
import com.j2.fax.dbcache.DraftCacheController;
import com.j2.fax.fragment.FaxViewerFragment;
import com.j2.fax.fragment.LoginFragment;
import com.j2.fax.fragment.SignatureListFragment;
import com.j2.fax.fragment.ViewFaxesFragment;
import com.j2.fax.helper.DialogHelper;
import com.j2.fax.helper.InstanceStateHelper;
import com.j2.fax.helper.SnackbarHelper;
import com.j2.fax.http.HttpConnection;
import com.j2.fax.http.Url;
import com.j2.fax.rest.FetchMapi;
import com.j2.fax.rest.RestClient;
import com.j2.fax.rest.apiInterface.MapiInterface;
import com.j2.fax.rest.apiInterface.MyAccountInterface;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.GoogleApiClientHelper;
import com.j2.fax.util.Keys;
import com.j2.fax.util.MenuUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class Main extends FaxActivity {
    private static final String LOG_TAG = "Main";
    /**
     * Only one countdown exists at a time: waitShowLoadingScreen creates it only while this is
     * null, and purgeLoadingScreenTimer cancels it and clears it again.
     */
    public static CountDownTimer loadingScreenTimer;
    public static Boolean refreashContact = false;
    public static boolean accountV2tEnabled = false;
    public static int accountFolderStruct;
    // SIP Account
    public static String sipNumber;
    public static boolean goingBackToVoiceInbox = false;
    public static boolean useDevConfigScreen = false;
    public static String appName;
    public static String appPackageName;
    public static String appVersionNumber;  // SNAPSHOT stripped from appVersion
    public static String appVersion;
    public static boolean isFree = false;
    public static boolean isLoggedIn = false;
    public static boolean isProvisioning = false;
    public static boolean isFreeSignupFromApp = false;
    public static boolean isFreeSendSignupFromApp = false;
    public static boolean isFreeSendSignupFaxQueued = false;
    public static boolean isWaitingForSignupPush = false;
    public static boolean isSearchVisible = false;
    public static boolean isStorageEnabled = false;
    public static boolean isSecureStorageEnabled = false;
    public static boolean isSendEnabled = false;
    public static boolean isNewStorage = false;
    public static boolean isFreeSendGiftDepleted = false;
    public static boolean isFreeSendGiftDepletedNew = false;
    public static boolean isSendGiftExpired = false;
    public static boolean isUpgrading = false;
    public static boolean justUpgraded = false;
    public static boolean isOfferCodeFromLeanPlum = false;
    public static boolean isShowProvisionDialog = false;
    // FSTOR storage plan type
    public static boolean isFSTORStorage = false;
    public static String accountName = "";
    public static String accountFirstName = "";
    public static String accountLastName = "";
    public static String accountOfferCode = "";
    public static String accountContactEmail = "";
    /**
     * Set to the current time by successfulApiRequest. The starting value of -1 makes
     * isSessionTimeoutExpired report expiry until the first successful request.
     */
    public static long lastSessionRefreshTime = -1;
    public static boolean isCollapsedInbox = true;
    public static boolean obtainedTsCsNumbers = false;
    public static boolean bgGetFoldersApiInProgress = false;
    public static boolean bgGetFirstPageOfInboxApiInProgress = false;
    public static boolean bgReserveUSFreeDidInProgress = false;
    /**
     * Set in onCreate and onResume, and read by most static getters as their Context. Methods such
     * as getContext and getAppPreferences return null while it is unset, and several others call
     * through it directly.
     */
    public static Activity currentActivity = null;
    /**
     * Held as a sorted set, so a repeated number counts once in isSwitchMailboxEnabled.
     */
    public static TreeSet<String> mailboxDidList = new TreeSet<String>();
    public static boolean justGotVoicemailList;
    public static boolean justViewedFax;
    /**
     * Filled once by the static block below with the two-letter codes en, fr, it, de, es and ja.
     */
    public static List<String> supportedLanguages = new LinkedList<String>();
    public static boolean hideSignupFreeSend = true;
    public static boolean hidePlusUpsell = true;
    public static boolean preRegisterSignupFreeNumber = true;
    public static boolean allowDuplicateFreeSendSignups = false;
    public static boolean forceFreeSignupSendGiftDepleted = false;
    public static boolean forceSendGiftExpired = false;
    public static boolean allowViewSentFolder = true;
    /**
     * signupPreferences and appSharePref both open the same "signupPreferences" file in onCreate,
     * so their values are shared.
     */
    public static SharedPreferences signupPreferences;
    // In case we need to queue any additional fax uploads
    public static ArrayList<String> tempQueuedFaxPageUploadedList = new ArrayList<String>();
    /**
     * True between onResume and onPause; isVisible reports it.
     */
    protected static boolean isAppVisible = false;
    public static List<GetAccountInfoResponse.SendPendingSemail> sendPendingSemails = null;
    public static boolean isFromSignup = false;
    private static RestClient restClient;
    private static HttpConnection httpConnection;
    private static JobManager jobManager = null;
    public static boolean isPaidSignup = false;
    public static boolean isAlternatePaidSignup = false;
    private static DbCacheController dCacheController;
    private static DraftCacheController dDraftCacheController;
    public static boolean isFakeFaxDeleted = false;
    public static String sendEmailAddress;
    public static String efaxNumberDomain;
    public static String efaxNumberAndExtension;
    public static boolean isTrialPlan = false;
    public static boolean isAdmin = false;
    public static String brand;
    public static String callToUpgradeStr;
    /**
     * Read in startStartupActivity for the stored install click id, which is why onCreate must run
     * before that method's locale branch.
     */
    private static SharedPreferences appSharePref;
    /**
     * Receives the push token in the Firebase callback; it keeps its previous value when getResult
     * throws.
     */
    String token = "";
    public static boolean initialBackendRequestOfferCode = false;
    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
     */
    public static long ADayInMiliseconds = 86400000;
    private static final String SNAPSHOT_STRING_LC = "snapshot";
    /**
     * The three offer-code flags 1, 2 and 3 select a cache key, a bundled raw resource and a URL
     * in the switch statements further down; any other value falls to those switches' defaults.
     */
    public static final int SIGNUP_OFFER_CODE_NOACT_NONE = 1;
    public static final int SIGNUP_OFFER_CODE_NOACT_30DAY = 2;
    public static final int SIGNUP_OFFER_CODE_ACT_NONE = 3;
    /**
     * Raw resource names, resolved at run time by getStringFromFile through getIdentifier.
     */
    private final String signupNoActNoneFile;
    private final String signupNoAct30DayFile;
    private final String signupActNoFreeTrialFile;
    private static final String TAG = "Main";
    static final public String SEND = "send";
    static final public String PLUS = "plus";
    /**
     * Maps a language code to the locale tag sent by getSupportedLocale. The constructor fills it,
     * not a static block, so the map is empty until the first instance is created.
     */
    private static final Map<String, String> supportedLocales = new HashMap<>();
    static {
        supportedLanguages.add(Locale.ENGLISH.getLanguage());
        supportedLanguages.add(Locale.FRENCH.getLanguage());
        supportedLanguages.add(Locale.ITALIAN.getLanguage());
        supportedLanguages.add(Locale.GERMAN.getLanguage());
        supportedLanguages.add(new Locale("es").getLanguage());
        supportedLanguages.add(Locale.JAPANESE.getLanguage());
    }

    public Main() {
        // Clearing first lets each new instance refill the static map without leftover entries.
        supportedLocales.clear();
        supportedLocales.put("de", "de-DE");
        supportedLocales.put("en", "en-US");
        supportedLocales.put("es", "es-ES");
        supportedLocales.put("fr", "fr-FR");
        supportedLocales.put("it", "it-IT");
        supportedLocales.put("ja", "ja-JP");
        supportedLocales.put("nl", "nl-NL");
        supportedLocales.put("pl", "pl-PL");
        supportedLocales.put("pt", "pt-PT");
        signupNoActNoneFile = "efax_plus_1695_noact_none";
        signupNoAct30DayFile = "efax_plus_usd_1695_1mo_noact_30day_150pgift_1500send";
        signupActNoFreeTrialFile = "efax_plus_jpy_1500_mon_act_1motri_150gift_1500send";
    }

    private static String efaxNumber;
    private static String upgradedEfaxNumber;
    private static String defaultTsNumber;
    private static String defaultCsNumber;

    private static String inboxServiceKey;
    private static String sendServiceKey;
    /**
     * Cached by getAppPreferences(Context) on first use and never replaced afterwards.
     */
    private static SharedPreferences appPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.d(LOG_TAG, "0 onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        AppLog.d(LOG_TAG, "1 onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        // The token listener stores the token in the "com.google.android.c2dm" preferences
        // together with the app version. A failed task returns before the write. An exception from
        // getResult is only logged, and the write below then stores whatever token held before.
        FirebaseApp.initializeApp(Objects.requireNonNull(getContext()));
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                AppLog.d(LOG_TAG, "onComplete() called with: task = [" + task + "]");
                try {
                    if (!task.isSuccessful()) {
                        AppLog.d(LOG_TAG, "getInstanceId failed");
                        return;
                    }
                    token = task.getResult();
                    AppLog.d(LOG_TAG, "token obtained");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLog.d(LOG_TAG, "token obtained");
                Log.d(LOG_TAG, "saveRegistrationTokenToSharePref() called");
                SharedPreferences.Editor pushPrefsEditor = getApplicationContext()
                        .getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
                pushPrefsEditor.putString("dm_registration", token);
                pushPrefsEditor.putString("registration_version", Main.appVersion);
                pushPrefsEditor.apply();
            }
        });
        // Must come before the brand checks and getDefaultTsNumber below, because it fills brand,
        // appVersion and the default telesales and support numbers from resources.
        getBuildType();

        Url.initialize(Main.this, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        signupPreferences = getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        appSharePref = getSharedPreferences("signupPreferences", Context.MODE_PRIVATE);
        // Stored before getDefaultTsNumber and getAppPreferences are called below, since both read
        // currentActivity.
        Main.currentActivity = this;
        GoogleApiClientHelper.getLastLocation(this);
        httpConnection = new HttpConnection(this);
        Log.d(LOG_TAG, "isMyFaxBrand: " + isMyFaxBrand());
        Log.d(LOG_TAG, "isEfaxBrand: " + isEfaxBrand());
        if (isMyFaxBrand() || isEfaxBrand()) {
            AppFlyerAnalyticsTrackingHelper.startTracking(getApplication());
        }

        // This local variable shadows the static field of the same name; the call falls back to
        // the string resource when the field is null.
        String defaultTsNumber = Main.getDefaultTsNumber();
        // Large screens show the button text with the telesales number put in place of
        // %TELESALES_NUMBER%; smaller screens use a text without the number.
        if (isTablet(this.getBaseContext())) {
            callToUpgradeStr = this.getApplicationContext().
                    getString(R.string.status_dialog_button_call_to_upgrade_with_csnumber);
            callToUpgradeStr = callToUpgradeStr.replace("%TELESALES_NUMBER%", defaultTsNumber);
        } else {
            callToUpgradeStr = currentActivity.getApplicationContext().
                    getString(R.string.status_dialog_button_call_to_upgrade);
        }
        // requireNonNull throws when getAppPreferences returns null, which happens only while
        // currentActivity is unset; the assignment above prevents that here.
        InstanceStateHelper.loadAppPreferences(Objects.requireNonNull(Main.getAppPreferences()));

        FetchMapi.getTSCS();
        // The startup prefetch runs only for a user who is neither logged in nor explicitly logged
        // out, and not for the isMetrofaxBrand build.
        if(!LoginFragment.hasUserLoggedIn() && !LoginFragment.isCallLoggedOut() && !isMetrofaxBrand()){
            Log.d(LOG_TAG, "FetchMapi.startupApiPrefetch");
            FetchMapi.startupApiPrefetch(this);
        }

        try {
            // Failures while reading install details are logged and do not stop startup.
            InstallerReceiver.appInstallPres(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume() called");
        Url.ignoreSSL = false;
        currentActivity = this;
        isAppVisible = true;

        justViewedFax = false;
        justGotVoicemailList = false;

        // The cache controllers, menu lookup tables and Tag Manager are set up again on every
        // resume, after the dialogs left from the previous screen are closed.
        CacheController.init(this);
        getDbCacheController();
        MenuUtils.initializeLUTs();
        DialogHelper.closeDialog();
        DialogHelper.closeDialogFragment();
        initGoogleTagManager();
        Log.d(LOG_TAG, "onResume() IsFirstLaunch: " + getIsFirstLaunch());
        // Runs while the first-launch flag still reads true, so the timestamp is written only on
        // the very first resume.
        setFirstLaunchTimestamp();

        // Delay chosen in this order: a logged-in user waits 1 ms, a first launch waits 5000 ms,
        // any other launch waits 1000 ms. The flag is read here before the next line sets it to
        // false.
        waitShowLoadingScreen(this, LoginFragment.hasUserLoggedIn() ? 1 : getIsFirstLaunch() ? 5000 : 1000);
        Main.setIsFirstLaunch(false);
        // Each flag is refreshed from its bundled raw file when the cache entry is empty or the
        // offer-code timeout has passed.
        initializeOfferCode(SIGNUP_OFFER_CODE_NOACT_NONE);
        initializeOfferCode(SIGNUP_OFFER_CODE_NOACT_30DAY);
        initializeOfferCode(SIGNUP_OFFER_CODE_ACT_NONE);
        requestBackendOfferCodeContentRefresh();
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, getClass().getSimpleName() + ": onBackPressed() called");
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent() called with: intent = [" + intent + "]");
        // The launch intent is rewritten instead of replaced because startStartupActivity reads
        // getIntent(). For a share with a stream, the stream URI is also copied into the
        // "file_uri_string" extra.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.SEND")
                && intent.hasExtra("android.intent.extra.STREAM") && intent.getExtras().get("android.intent.extra.STREAM").toString() != null) {
            getIntent().replaceExtras(intent.getExtras());
            getIntent().setAction(intent.getAction());
            getIntent().setDataAndType(intent.getData(), intent.getType());
            getIntent().putExtra("file_uri_string", intent.getExtras().get("android.intent.extra.STREAM").toString());
        } else if (intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW") &&
                !"".equals(intent.getDataString()) && intent.getData() != null) {
            if (intent.getData().toString().equalsIgnoreCase("efax://login")) {
                getIntent().replaceExtras(intent.getExtras());
                getIntent().setAction(intent.getAction());
                getIntent().setDataAndType(intent.getData(), intent.getType());
                getIntent().putExtra("launch_from_web", true);
            } else {
                getIntent().replaceExtras(intent.getExtras());
                getIntent().setAction(intent.getAction());
                getIntent().setDataAndType(intent.getData(), intent.getType());
                getIntent().putExtra("file_uri_string", intent.getDataString());
            }
        } else {
            // Any other intent clears all extras of the old launch intent; the three checks below
            // then copy back only the go-to-inbox, activation-URL and web-launch extras from the
            // new intent.
            getIntent().replaceExtras((Bundle) null);
        }

        if (intent.hasExtra("go_to_inbox")) {
            getIntent().putExtra("go_to_inbox", true);
        }

        if (intent.hasExtra("free_signup_activation_url")) {
            getIntent().putExtra("free_signup_activation_url", intent.getStringExtra("free_signup_activation_url"));
        }

        if (intent.hasExtra("launch_from_web")) {
            getIntent().putExtra("launch_from_web", true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode);

        // A child started with request code 123 that finishes with result code 139 sends the user
        // back through the startup flow with the login screen forced, unless the current screen is
        // already the login activity.
        if (resultCode == 139 && !(currentActivity instanceof LoginActivity)) {
            startStartupActivity(Main.this, true);
        }
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause() called");
        closeProgressDialog();
        DialogHelper.hideDialog();
        isAppVisible = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "onStop() called");
        // Saves preferences whenever the activity leaves the screen, pairing with
        // loadAppPreferences in onCreate.
        InstanceStateHelper.saveAppPreferences(Main.getAppPreferences());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() called");
        // Cancelling here keeps the countdown from opening the home or startup screen after this
        // activity is gone.
        purgeLoadingScreenTimer();
        FaxActionBarActivity.closeProgressDialog();

        super.onDestroy();
    }

    /**
     * Does nothing when a countdown is already running, so repeated resumes do not stack timers.
     * onTick is empty; only onFinish acts, and it clears the timer so the next resume can start a
     * new one.
     */
    public void waitShowLoadingScreen(final Activity activity, long milliseconds) {
        Log.d(LOG_TAG, "waitShowLoadingScreen() called with: activity = [" + activity + "], milliseconds = [" + milliseconds + "]");
        if (Main.loadingScreenTimer == null) {
            Main.loadingScreenTimer = new CountDownTimer(milliseconds, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Log.d(LOG_TAG, "hasUserLoggedIn: " + LoginFragment.hasUserLoggedIn());
                    if (LoginFragment.hasUserLoggedIn()) {
                        FaxActionBarActivity.openHomeScreen(activity);
                    } else {
                        Main.startStartupActivity(activity, false);
                    }
                    purgeLoadingScreenTimer();
                }
            }.start();
        }
    }

    private void purgeLoadingScreenTimer() {
        if (Main.loadingScreenTimer != null) {
            Main.loadingScreenTimer.cancel();
            Main.loadingScreenTimer = null;
        }
    }


    /**
     * Turns the launch intent into one startActivityForResult call with request code 123. A
     * notification flag is always passed on; then exactly one of these applies, in order:
     * go-to-inbox, activation URL, share (SEND), deep link or file (VIEW), and, for users who are
     * not logged in, a locale- and brand-based welcome screen. Consumed extras, data and actions
     * are removed from the launch intent so they are not handled twice. Every case that does not
     * return early ends at the login activity.
     */
    public static void startStartupActivity(Activity activity, boolean forceLoginActivity) {
        Log.d(LOG_TAG, "startStartupActivity() called with: activity = [" + activity + "], forceLoginActivity = [" + forceLoginActivity + "]");

        Intent intent = activity.getIntent();
        String action = intent.getAction();
        Log.d(LOG_TAG, "action" + action);
        Intent startStartupIntent = new Intent(activity.getBaseContext(), LoginActivity.class);

        String selectedFileUri;
        String fileContent = "";
        String deepLinkDataPath = "";

        if (intent.getBooleanExtra("notification_received", false)) {
            startStartupIntent.putExtra("notification_received", true);
            intent.removeExtra("notification_received");
        }
        if (intent.getBooleanExtra("go_to_inbox", false)) {
            startStartupIntent.putExtra("go_to_inbox", true);
            intent.removeExtra("go_to_inbox");
        } else if (intent.hasExtra("free_signup_activation_url")) {
            startStartupIntent.putExtra("free_signup_activation_url", intent.getStringExtra("free_signup_activation_url"));
            intent.removeExtra("free_signup_activation_url");
        } else if (Intent.ACTION_SEND.equals(action)) {

            // Get selected file name from content ( need this in case Login request must be sent first )
            if (intent.hasExtra(Intent.EXTRA_STREAM))
                selectedFileUri = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
            else
                selectedFileUri = intent.getStringExtra("file_uri_string");

            // Get text from editbox
            fileContent = intent.getStringExtra(Intent.EXTRA_TEXT);
            intent.setData(null);
            intent.setAction(null);
            startStartupIntent.putExtra(Intent.EXTRA_TEXT, fileContent);
            startStartupIntent.putExtra("file_uri_string", selectedFileUri);
        } else if ("android.intent.action.VIEW".equals(action) && intent.getData() != null) {
            Uri data = intent.getData();
            if(intent.hasExtra("file_uri_string")) {
                selectedFileUri = intent.getStringExtra("file_uri_string");
            } else {
                selectedFileUri = intent.getDataString();
            }
            deepLinkDataPath = data.getPath();
            Log.d(LOG_TAG, "startStartupActivity() Deep Link Data String: " + data.toString());
            Log.d(LOG_TAG, "startStartupActivity() Deep Link Data Path: " + deepLinkDataPath);
            Log.d(LOG_TAG, "startStartupActivity() selectedFileUri: " + selectedFileUri);
            if(data.toString().equalsIgnoreCase("efax://login")){
                intent.setData(null);
                intent.setAction(null);
                startStartupIntent.putExtra("launch_from_web", true);
            }else if (selectedFileUri != null && !selectedFileUri.isEmpty() && !selectedFileUri.contains("http://") && !selectedFileUri.contains("https://")) {
                intent.removeExtra("file_uri_string");
                intent.setData(null);
                startStartupIntent.putExtra("file_uri_string", selectedFileUri);
            }else if (deepLinkDataPath.contains("/sendFax")) {
                Log.d(LOG_TAG, "startStartupActivity() /sendFax");
                // non null empty string for deep linking from inbox screen
                startStartupIntent.putExtra("file_uri_string","");
            } else {
                // Path routing applies only to users who are not logged in and when login is not
                // forced; otherwise the deep link falls through to the login activity.
                if (!LoginFragment.hasUserLoggedIn() && !forceLoginActivity) {
                    if (deepLinkDataPath.contains("/efax-free")) {
                        // load FreeSignupActivity regardless of Locale
                        Log.d(LOG_TAG, "startStartupActivity() /efax-free");
                        GoogleAnalyticsTrackingHelper.sendEvent(currentActivity, "Welcome", "Get a Fax Number", null, 0L);
                        LoginFragment.setForcePaidSignup(false);
                        GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "Free Receive");
                        activity.startActivityForResult(new Intent(activity, SignupFreeActivity.class), 123);
                        return;
                    } else if (deepLinkDataPath.contains("/signup/number") || deepLinkDataPath.contains("/efax-signup/fax-numbers")) {
                        // load PaidSignupActivity regardless of Locale
                        Log.d(LOG_TAG, "startStartupActivity() /signup/number");
                        LoginFragment.setForcePaidSignup(true);
                        GoogleAnalyticsTrackingHelper.sendEvent(currentActivity, "Welcome", "EFax Plus Signup", null, 0L);
                        activity.startActivityForResult(new Intent(activity, SignupPaidActivity.class), 123);
                        return;
                    }else if (deepLinkDataPath.contains("/login") || deepLinkDataPath.contains("_login")) {
                        // go to Login screen
                        Log.d(LOG_TAG, "startStartupActivity() /login");
                    } else if (deepLinkDataPath.contains("/welcome")) {
                        // go to alternate welcome screen
                        Log.d(LOG_TAG, "startStartupActivity() /alternateWelcome");
                        GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "welcome android ad");
                        isAlternatePaidSignup = true;
                        activity.startActivityForResult(new Intent(activity.getBaseContext(), WelcomeAlternateActivity.class),123);
                        return;
                    } else if(deepLinkDataPath.contains("/inbox")){
                        // go to message folder
                        GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "Message List");
                        openHomeScreen(activity);
                        return;
                    }
                    else {
                        // In case any unexpected path from deep link, set to welcome screen
                        Log.d(LOG_TAG, "startStartupActivity() Deep Link Data Path Not Used");
                        GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "Welcome organic extension");
                        activity.startActivityForResult(new Intent(activity.getBaseContext(), WelcomeScreenActivity.class),123);
                        return;
                    }
                }
            }
        } else if (!LoginFragment.hasUserLoggedIn() && !LoginFragment.isCallLoggedOut() && !forceLoginActivity && !isMetrofaxBrand() ) {
            if (isUSLocale()) {
               String gclid = appSharePref.getString("market_install_gclid", "");
               // The ad-style welcome is used when an install click id was stored and isEfaxBrand
               // is true, or on a snapshot build whose stored isAlternatePaidSignup preference is
               // true.
               if ((gclid != null && !gclid.isEmpty() && isEfaxBrand()) || ((isSnapshotBuild() && Main.getAppPreferences().getBoolean("isAlternatePaidSignup", Main.isAlternatePaidSignup)))) {
                    GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "welcome android ad");
                    SharedPreferences.Editor signupPresEditor = signupPreferences.edit();
                    signupPresEditor.putString("market_install_vid", getContext().getString(R.string.android_vid_adwords));
                    signupPresEditor.apply();
                    isAlternatePaidSignup = true;
                    activity.startActivityForResult(new Intent(activity.getBaseContext(), WelcomeScreenActivity.class), 123);
                }
               else if(isMyFaxBrand()){
                   SharedPreferences.Editor signupPresEditor = signupPreferences.edit();
                   signupPresEditor.putString("market_install_vid", getContext().getString(R.string.android_vid_adwords));
                   signupPresEditor.apply();
                   Main.isOfferCodeFromLeanPlum = true;
                   GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "welcome android organic");
                   activity.startActivityForResult(new Intent(activity.getBaseContext(), WelcomeScreenActivity.class),123);
               }
               else {
                   Main.isOfferCodeFromLeanPlum = true;
                   GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "welcome android organic");
                   activity.startActivityForResult(startStartupIntent,123);
               }
               // Every US case returns here, so the US fallback above starts the login intent
               // itself rather than the shared call at the end.
               return;

            } else if (isJapanLocale()) {
                Main.isOfferCodeFromLeanPlum = false;
                GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "Welcome Japan");
                activity.startActivityForResult(new Intent(activity.getBaseContext(), WelcomeScreenJapanActivity.class), 123);
                return;
            }
        }
        GoogleAnalyticsTrackingHelper.trackScreenView(currentActivity, "Login");
        activity.startActivityForResult(startStartupIntent, 123);
    }

    /**
     * Returns null until some activity has been stored in currentActivity.
     */
    public static Context getContext() {
        if (currentActivity != null) {
            return currentActivity.getApplicationContext();
        } else {
            return null;
        }
    }

    public static String getDeviceId_2() {
        return Settings.Secure.getString(
                currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private void getBuildType() {
        Log.d(LOG_TAG, "getBuildType() called");
        PackageManager mPackageManager = getPackageManager();

        appPackageName = getPackageName();
        Log.d(LOG_TAG, "appPackageName=" + appPackageName);
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(appPackageName, 0);
            appVersion = mPackageInfo.versionName;
            // Example: "4.2.0-SNAPSHOT" gives "4.2.0", cutting at the first "-"; "4.2.0" is kept
            // as is.
            appVersionNumber = Main.appVersion.contains("SNAPSHOT") ?
                    Main.appVersion.substring(0, Main.appVersion.indexOf("-")) : Main.appVersion;
            Log.d(LOG_TAG, "appVersion=" + appVersion);
            Log.d(LOG_TAG, "appVersionNumber=" + appVersionNumber);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }
        // Any snapshot version turns on the developer configuration screen, which isSnapshotBuild
        // reports and which changes retry timing and the startup screen choice.
        if (appVersion.toLowerCase().contains(SNAPSHOT_STRING_LC)) {

            Log.d(LOG_TAG, "DevConfig=true");
            useDevConfigScreen = true;
        } else {
            Log.d(LOG_TAG, "DevConfig=false");
            useDevConfigScreen = false;
        }

        appName = getResources().getString(R.string.app_name);
        brand = getResources().getString(R.string.brand);
        Log.d(LOG_TAG, "getBuildType() appName: " + appVersion);
        Log.d(LOG_TAG, "getBuildType() brand: " + brand);
        defaultTsNumber = getResources().getString(R.string.default_ts_number);
        defaultCsNumber = getResources().getString(R.string.default_cs_number);
    }

    public static boolean isSnapshotBuild() {
        return useDevConfigScreen;
    }

    /**
     * Lazily built; the server domain is initialized before the first client is created so the
     * client picks up the right base URL.
     */
    public static RestClient getRestClient() {
        if (restClient == null) {
            Url.initializeDomain();
            restClient = new RestClient(currentActivity.getBaseContext());
        }
        return restClient;
    }

    public static void refreshRestClient() {
        // this is just to create a new restClient instance.
        // from this point forward on using the new base url.
        restClient = new RestClient(currentActivity.getBaseContext());
    }

    public static MyAccountInterface getMyAccountInterface() {
        return getRestClient().getMyAccountService();
    }

    public static MapiInterface getMapiInterface() {
        return getRestClient().getMapiInterface();
    }

    /**
     * True once the current time passes the stored next-check time; with no stored value the
     * default of 0 makes it true on first use.
     */
    public  boolean shouldGetSignupConfigParams() {
        SharedPreferences aPrefs = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        long nextCheck = aPrefs.getLong("next_config_options_check", 0);
        if (System.currentTimeMillis() > nextCheck)
            return true;
        return false;
    }

    /**
     * Example: with a retry of 3600000 ms the next check is one hour from now; snapshot builds
     * store the current time, so the next call of shouldGetSignupConfigParams asks again at once.
     */
    public static void setRetryGetSignupConfig(long millisecondsToRetry) {
        SharedPreferences aPrefs = currentActivity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor aPrefsEditor = aPrefs.edit();
        aPrefsEditor.putLong("next_config_options_check", System.currentTimeMillis() +
                ((isSnapshotBuild()) ? 0 : millisecondsToRetry));
        aPrefsEditor.apply();
    }

    public static SharedPreferences getAppPreferences() {
        if (currentActivity == null) {
            return null;
        } else {
            return getAppPreferences(currentActivity);
        }
    }

    /**
     * Only the first Context passed is used; later calls return the same cached preferences object
     * whatever Context they pass.
     */
    public static SharedPreferences getAppPreferences(Context activity) {
        if (appPreferences == null) {
            appPreferences = activity.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        }
        return appPreferences;
    }

    public static HttpConnection getHttpConnection() {
        return getHttpConnection(currentActivity);
    }

    /**
     * A new connection is built when none exists or the current one reports it is not initialized.
     */
    public static HttpConnection getHttpConnection(Context activity) {
        if (httpConnection == null || !httpConnection.isInitialized()) {
            httpConnection = new HttpConnection(activity);
        }
        return httpConnection;
    }

    /**
     * Built on first use from currentActivity's base context, with one to three consumers, a load
     * factor of three jobs per consumer and a keep-alive of 120 seconds.
     */
    public static JobManager getJobManager() {
        if (jobManager == null) {
            // Create a new configuration
            Configuration.Builder configBuilder = new Configuration.Builder(currentActivity.getBaseContext())
                    .minConsumerCount(1)//always keep at least one consumer alive
                    .maxConsumerCount(3)//up to 3 consumers at a time
                    .loadFactor(3)//3 jobs per consumer
                    .consumerKeepAlive(120);//wait 2 minute
            // Create the JobManager from the configuration
            jobManager = new JobManager(configBuilder.build());
        }
        return jobManager;
    }


    /**
     * Synchronized so concurrent first calls create one controller; it is bound to whichever
     * activity is current at that first call. onResume calls this early so the controller exists
     * before the screens need it.
     */
    public static synchronized DbCacheController getDbCacheController() {
        if (dCacheController == null) {
            dCacheController = new DbCacheController(currentActivity);
        }
        return dCacheController;
    }

    public static synchronized DraftCacheController getDraftCacheController() {
        if (dDraftCacheController == null) {
            dDraftCacheController = new DraftCacheController(currentActivity);
        }
        return dDraftCacheController;
    }

    /**
     * Clears the HTTP cookies, the message list, cached account data, all database tables, the
     * brand cookie and the REST client cookies, then resets the account flags. The final
     * calledLogout is what makes startStartupActivity skip the welcome screens after a logout.
     */
    public static void mainLogout(Context context) {
        Log.d(LOG_TAG, "mainLogout() called with: context = [" + context + "]");
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("userLoggedOut", "true");
        i.putExtras(b);

        SignatureListFragment.initDirectoryPath(context);

        getHttpConnection().clearCookies();
        ViewFaxesFragment.resetMessageList();
        CacheController.clearAllCachedAccountData();
        getDbCacheController().deleteAllTableContents();
        LoginFragment.clearBrandCookie();
        getRestClient().removeAllCookies();

        Main.isLoggedIn = false;
        Main.isFreeSignupFromApp = false;
        isFreeSendSignupFromApp = false;
        isFreeSendGiftDepleted = false;
        isFreeSendGiftDepletedNew = false;
        isSendGiftExpired = false;
        sendPendingSemails = null;
        sendEmailAddress = null;
        // using this flag for restore welcome screen when user logged out
        LoginFragment.calledLogout();
    }

    private static boolean relogin() {
        Log.d(LOG_TAG, "Trying to re-log in...");
        getHttpConnection().clearCookies();
        String loginUrl = LoginFragment.getCachedLoginUrl(currentActivity.getBaseContext());
        JSONObject loginJson = getHttpConnection().doApiCall(loginUrl);
        if (!getHttpConnection().callSucceeded(loginJson)) {
            loginJson = getHttpConnection().doApiCall(loginUrl);//retry
            if (!getHttpConnection().callSucceeded(loginJson)) {
                return false;//ERROR! Must be incorrect user/pass
            }
        }
        return true;
    }

    /**
     * Example: {"result":-1111} or {"error":-2} gives true; {"result":0} or null gives false.
     */
    public static boolean isLogoutNecessary(JSONObject result) {
        return result != null && ((result.has("result") && result.optInt("result") == -1111) || (result.has("error") && result.optInt("error") == -2));
    }

    private static JSONObject makeLogoutJson() {
        JSONObject result = null;
        try {
            result = new JSONObject("{error:-2}");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception!");
        }
        return result;
    }

    /**
     * The request runs on the calling thread; the result is wrapped with its URL and category in
     * slot 0 of the returned array.
     */
    public static Object[] doApiCall(String urlStr, String catName) {
        JSONObject result = getHttpConnection().doApiCall(urlStr);
        Object[] apiCall = new Object[1];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        return apiCall;
    }

    /**
     * Same as the call above, with the caller's id added as an Integer in slot 1.
     */
    public static Object[] doApiCall(String urlStr, String catName, int id) {
        JSONObject result = getHttpConnection().doApiCall(urlStr);
        Object[] apiCall = new Object[2];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        apiCall[1] = Integer.valueOf(id);
        return apiCall;
    }

    /**
     * Sends the JSON body with the given HTTP method and returns the result in the same one-slot
     * ApiCallInfo array as doApiCall.
     */
    public static Object[] doApiRequest(String urlStr, JSONObject jsonObject, String catName, HttpConnection.HttpMethod httpMethod, boolean addHeaders) {
        JSONObject result = getHttpConnection().doApiRequest(httpMethod, urlStr, jsonObject, addHeaders);
        Object[] apiCall = new Object[1];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        return apiCall;
    }

    public static Object[] doApiRequest(String urlStr, String catName, HttpConnection.HttpMethod httpMethod, boolean addHeaders) {
        JSONObject result = getHttpConnection().doApiRequest(httpMethod, urlStr, addHeaders);
        Object[] apiCall = new Object[1];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        return apiCall;
    }

    /**
     * Posts the fax pages with the form parameters through the shared HTTP connection; the result
     * is wrapped like the other request helpers.
     */
    public static Object[] doApiPostWithFaxPages(String urlStr, String catName,
                                                 ArrayList<FaxUploadPage> faxPages,
                                                 ArrayList<NameValuePair> postParams)  {

        JSONObject result = getHttpConnection().doApiPostWithFaxPages(urlStr, faxPages, postParams);
        Object[] apiCall = new Object[1];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        return apiCall;
    }

    public static Object[] doApiPostWithSignature(String urlStr, String catName, String signature) {
        JSONObject result = getHttpConnection().doApiPostWithSignature(urlStr, signature);
        Object[] apiCall = new Object[1];
        ApiCallInfo aci = new ApiCallInfo(urlStr, catName, result);
        apiCall[0] = aci;
        return apiCall;
    }

    public static void setEfaxNumber(String eFaxNumber) {
        efaxNumber = eFaxNumber;
    }

    public static void setUpgradedEfaxNmber(String upgradedEFaxNumber) {
        upgradedEfaxNumber = upgradedEFaxNumber;
    }

    /**
     * Null and empty both become "", so callers never get null.
     */
    public static String getEfaxNumber() {
        if (efaxNumber == null || efaxNumber.length() < 1) {
            return "";
        }
        return efaxNumber;
    }

    /**
     * Falls back to the current number when no upgraded number has been set.
     */
    public static String getUpgradedEfaxNumber() {
        if (upgradedEfaxNumber == null || upgradedEfaxNumber.length() < 1) {
            return getEfaxNumber();
        }
        return upgradedEfaxNumber;
    }

    public static String getEfaxNumberWithDomain() {
        return getEfaxNumber() + Main.efaxNumberDomain;
    }

    public static String getSendMailboxName() {
        if (isSnapshotBuild()) {
            Url.getServerDomain().contains("://www.service.example");
        }
        return getSendServiceKey() + "@send.mailbox.example";
    }

    /**
     * An empty folder name makes checkFsWritable test the default save directory.
     */
    public static boolean isSDCardMounted() {
        return isSDCardMounted("");
    }

    /**
     * Returns true only when the storage state is mounted or shared and checkFsWritable returns
     * false for the folder.
     */
    public static boolean isSDCardMounted(String folderNameToCheck) {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_SHARED.equals(state)) &&
                !checkFsWritable(folderNameToCheck);
    }


    /**
     * Both the large and the extra-large size classes count as a tablet, because the masked size
     * is compared with >=.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Example: default language "fr" gives "fr-FR"; a language missing from the map, such as "ko",
     * gives "en-US".
     */
    public static String getSupportedLocale() {
        String supportedLocale = supportedLocales.get(getLanguage());
        if (supportedLocale == null) {
            supportedLocale = "en-US";
        }
        return supportedLocale;
    }

    public static String getFormattedSupportedLocale() {
        return getSupportedLocale().replace("_", "-");
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Compares only the country, so "es_US" also counts as US.
     */
    public static boolean isUSLocale() {
        Locale locale = Locale.US;
        return Main.getCountry().equals(locale.getCountry());
    }

    /**
     * The free signup form offers numbers in these countries only.
     */
    public static boolean isFreeSignupEnabledInLocale() {
        return Arrays.asList("AT", "FR", "IE", "IT", "NL", "GB", "US").contains(getCountry());
    }

    /**
     * The free send signup asks for the US free city group, so it is offered in the US only, and
     * only when the configuration does not hide it.
     */
    public static boolean shouldHideFreeSend() {
        // Example: with hideSignupFreeSend false and a US country this returns false, so free send
        // is offered; any non-US country returns true.
        return hideSignupFreeSend || !isUSLocale();
    }

    public static boolean isJapanLocale() {
        // Japan-specific final text resources should be under /values-ja/
        return Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN);
    }

    public static boolean isFrenchLanguage() {
        return Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());
    }

    public static boolean isGermanLanguage(){
        return Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
    }

    public static boolean isItalianLanguage() {
        return Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage());
    }

    public static boolean isDutchLanguage() {
        return Locale.getDefault().getLanguage().equals("nl");
    }

    public static boolean isSpanishLanguage() {
        return Locale.getDefault().getLanguage().equals("es");
    }

    // Change activity locale if necessary
    public static void updateLocale(Context context, String language, String country) {
        Log.d(LOG_TAG, "updateLocale() called with: context = [" + context + "], language = [" + language + "], country = [" + country + "]");
        // An empty language leaves the locale unchanged. The change sets the JVM default locale
        // and updates only the given context's resources.
        if (!"".equals(language)) {
            // Two language names are mapped to locale strings before the Locale is built.
            if ("castella".equals(language)) {
                language = "es_ES";
            } else if ("catala".equals(language)) {
                language = "ca_ES";
            }
            Locale locale = new Locale(language, country);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    public static void setEnglishUSLocale(Context context) {
        Log.d(LOG_TAG, "setEnglishUSLocale() called with: context = [" + context + "]");
        Locale en_US_locale = Locale.US;
        updateLocale(context, en_US_locale.getLanguage(), en_US_locale.getCountry());
    }

    public static void successfulApiRequest() {
        Log.d(LOG_TAG, "successfulApiRequest() called");
        lastSessionRefreshTime = System.currentTimeMillis();
    }

    /**
     * 1500000 ms is 25 minutes; with lastSessionRefreshTime still at -1 the check is always true.
     */
    public static boolean isSessionTimeoutExpired() {
        return System.currentTimeMillis() - lastSessionRefreshTime > 1500000L; // Refresh session after 25 minutes
    }

    /**
     * Calls to the web API need a logged-in session, except logging in, the forgotten number/PIN
     * requests and the telesales numbers; the mobile API (signup) needs none.
     */
    public static boolean apiCallRequiresLoggedInStatus(String url) {
        // Example: a URL on the server domain ending in "mobile/login" needs no session, while
        // another path on that domain does; a URL on any other domain never needs one.
        return url.startsWith(Url.getServerDomain()) && !url.contains("mobile/login")
                && !url.contains("forgotPin/") && !url.contains("forgotPhoneNumber/") && !url.contains("mobile/getTSCS");
    }

    /**
     * Authority of the app's FileProvider ("<package>.fileprovider", declared in the manifest).
     */
    public static String getAndroidFileProviderAuthority(String packageName) {
        return packageName + Keys.Constants.ANDROID_AUTHORITY;
    }

    /**
     * The older home screen reminds the user of the settings screen until it has been visited.
     */
    public static boolean showGoToSettingsReminderPopup(Activity activity) {
        return !LoginFragment.getLoginPreferences(activity).getBoolean(Keys.Preferences.SETTINGS_SCREEN_VISITED, false);
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Locale.US equality already implies the English language, so the second test always agrees
     * with the first.
     */
    public static boolean isEnglishUS() {
        //noinspection SimplifiableIfStatement
        if (Locale.getDefault().equals(Locale.US) && Locale.ENGLISH.getLanguage().equals(Main.getLanguage())) {
            return true;
        }
        return false;
    }

    public static boolean isEnglishCA() {
        //noinspection SimplifiableIfStatement
        if (Locale.getDefault().equals(Locale.CANADA) && Locale.ENGLISH.getLanguage().equals(Main.getLanguage())) {
            return true;
        }

        return false;
    }
    /**
     * Checks if the file system is writable (and not read-only).
     *
     * @return boolean: true if the file system is writable, false otherwise.
     */
    public static boolean checkFsWritable(String folderNameToCheck) {
        // Create a temporary file to see whether a volume is really writeable.
        // It's important not to put it in the root directory which may have a
        // limit on the number of files.
        String folderToCheck = folderNameToCheck.equals("") ? DownloadUtils.getSaveDirectoryPath() : folderNameToCheck;
        File directory = new File(folderToCheck);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        // The probe file is deleted first if present, created, then deleted again; failing
        // creation or an IOException gives false.
        File f = new File(DownloadUtils.getSaveFaxPath());
        try {
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) {
                return false;
            }
            f.delete();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Matches the fully qualified class name; on newer platform versions getRunningServices lists
     * only the app's own services.
     */
    public static boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null brand counts here, so this returns true before getBuildType has set the brand.
     */
    public static boolean isEfaxBrand() {
        return brand == null || brand.equalsIgnoreCase("eFax");
    }

    public static boolean isMyFaxBrand() {
        return brand != null && brand.equalsIgnoreCase("MyFax");
    }

    public static boolean isMetrofaxBrand() {
        Log.d(LOG_TAG, "isMetrofaxBrand() returned: " + (brand != null && brand.equalsIgnoreCase("MetroFax")));
        return brand != null && brand.equalsIgnoreCase("MetroFax");
    }

    public static boolean isCorporateAccount() {
        Log.d(LOG_TAG, "isCorporateAccount() called");
        return LoginFragment.isCorporateBrandCookie();
    }

    public static String getBrandCookie() {
        return getRestClient().getPersistentCookieStore().getCookieValue("brand");
    }
    /**
     * True whenever new storage or storage is turned off; false only when both flags are true.
     */
    public static boolean isCorporateSecureAccount() {
        if (!Main.isNewStorage || !Main.isStorageEnabled){
            return true;
        }
        return false;
    }
    /**
     * Reads the brand cookie from the REST client's persistent cookie store and tests for the
     * "CORPORATE" text.
     */
    public static boolean isCorporateNonSecureAccount() {
        String brand = getRestClient().getPersistentCookieStore().getCookieValue("brand");
        return brand.contains("CORPORATE");
    }

    public static String getC2DMSenderAccountEmail() {
        // Only the isMetrofaxBrand case gets the second sender value; every other case, including
        // a null or unknown brand, gets the first, because isEfaxBrand is checked first and
        // accepts null.
        if (isEfaxBrand()) {
            return "sender.one@mail.example";
        } else if (isMetrofaxBrand()) {
            return "sender.two@mail.example";
        } else if (isMyFaxBrand()) {
            return "sender.one@mail.example";
        }

        return "sender.one@mail.example";
    }

    public static void setDefaultTsNumber(String defaultTsNumber) {
        Main.defaultTsNumber = defaultTsNumber;
    }

    /**
     * getBuildType fills this from resources, so the fallback only runs after a null was set; it
     * then marks the numbers as not yet obtained and reads the resource through currentActivity.
     */
    public static String getDefaultTsNumber() {
        String tsNumber = defaultTsNumber;
        if (tsNumber == null) {
            obtainedTsCsNumbers = false;
            tsNumber = currentActivity.getResources().getString(R.string.default_ts_number);
        }
        return tsNumber;
    }

    public static String getDefaultCsNumber() {
        String csNumber = defaultCsNumber;
        if (csNumber == null) {
            obtainedTsCsNumbers = false;
            csNumber = currentActivity.getResources().getString(R.string.default_cs_number);
        }
        return csNumber;
    }

    public static void setDefaultCsNumber(String defaultCsNumber) {
        Main.defaultCsNumber = defaultCsNumber;
    }

    /**
     * When the key is missing, the HTTP connection is asked to extract the service keys and the
     * field is read again; it can still be null or empty if that call did not set it.
     */
    public static String getInboxServiceKey() {
        if (inboxServiceKey == null || "".equals(inboxServiceKey)) {
            getHttpConnection().extractServiceKeys();
        }
        return inboxServiceKey;
    }

    public static void setInboxServiceKey(String inServiceKey) {
        inboxServiceKey = inServiceKey;
    }

    public static void setSendServiceKey(String inServiceKey) {
        sendServiceKey = inServiceKey;
    }

    public static String getSendServiceKey() {
        if (sendServiceKey == null || "".equals(sendServiceKey)) {
            getHttpConnection().extractServiceKeys();
        }
        return sendServiceKey;
    }

    /**
     * Returns the first matching account whose lowercased name contains the domain tested in the
     * loop; otherwise the last account name that looks like an email address, or "" when none
     * does. Reading accounts needs an activity in currentActivity.
     */
    public static String getDeviceEmail() {
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(currentActivity).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                Log.d(LOG_TAG, "Device Email = " + possibleEmail);
                if (possibleEmail.toLowerCase().contains("@gmail.com")) {
                    return possibleEmail;
                }
            }
        }
        return possibleEmail;
    }

    /**
     * Needs a non-empty fax number and no provisioning in progress.
     */
    public static boolean isAccountActivated() {
        return !(Main.efaxNumber == null || Main.efaxNumber.length() == 0) && !isProvisioning;
    }

    /**
     * Loads the Tag Manager container, preferring a fresh one over the bundled raw default, and
     * waits at most 2 seconds for a result.
     */
    public void initGoogleTagManager() {
        TagManager tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);
        PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferNonDefault(getString(R.string.gtm_container_id),
                R.raw.gtm_psjkdc_v6);
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                ContainerHolder cHolder = containerHolder;
                // The holder is stored even when loading failed; only a successful load registers
                // the container and the refresh listener.
                GoogleTagManager.setContainerHolder(cHolder);
                Container container = cHolder.getContainer();
                if (!cHolder.getStatus().isSuccess()) {
                    return;
                }
                GoogleTagManager.setContainerHolder(cHolder);
                ContainerLoadedCallback.registerCallbacksForContainer(container);
                cHolder.setContainerAvailableListener(new ContainerLoadedCallback());
            }

        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Called by Tag Manager whenever a newer container becomes available, and passes that
     * container to registerCallbacksForContainer.
     */
    private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            // load the container more fresh values.
            registerCallbacksForContainer(containerHolder.getContainer());
        }

        public static void registerCallbacksForContainer(Container container) {
        }
    }

    /**
     * Throws when no activity is stored, since requireNonNull is applied to getAppPreferences.
     */
    public static void setIsFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor sharedPreferencesEditor = Objects.requireNonNull(getAppPreferences()).edit();
        sharedPreferencesEditor.putBoolean("isFirstLaunch", isFirstLaunch);
        sharedPreferencesEditor.apply();
    }

    /**
     * An unset preference reads as a first launch; with no activity stored it reports false.
     */
    public static boolean getIsFirstLaunch() {
        if (Main.getAppPreferences() != null) {
            return Main.getAppPreferences().getBoolean("isFirstLaunch", true);
        } else {
            return false;
        }
    }
    public static void setFirstLaunchTimestamp() {
        if (getIsFirstLaunch()) {
            SharedPreferences.Editor sharedPreferencesEditor = Main.getAppPreferences().edit();
            sharedPreferencesEditor.putLong("firstLaunchTimestamp", System.currentTimeMillis());
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Returns 0 until setFirstLaunchTimestamp has run on a first launch.
     */
    public static long getFirstLaunchTimestamp() {
        return getAppPreferences().getLong("firstLaunchTimestamp", 0);
    }

    /**
     * Flags 1 and 2 share the same offer URL, flag 3 has its own, and any other value gives "".
     */
    private String getOfferCodeUrl(int offer_code_flag) {
        String OfferCodeUrl = "";
        switch (offer_code_flag) {
            case SIGNUP_OFFER_CODE_NOACT_NONE:
            case SIGNUP_OFFER_CODE_NOACT_30DAY:
                OfferCodeUrl = Url.getMobileAPIServerDomain() + "/signup/v1/signup/offers?offer_code=EFAX_MOBILE_USD_1695_MON_NOACT_NOTRI_150PGIFT_1500SEND";
                break;
            case SIGNUP_OFFER_CODE_ACT_NONE:
                OfferCodeUrl = Url.getMobileAPIServerDomain() + "/signup/v1/signup/offers?offer_code=EFAX_PLUS_JPY_1500_MON_ACT_1MOTRI_150PGIFT_1500SEND";
                break;
        }
        return OfferCodeUrl;
    }

    /**
     * Expired when either stored value is missing or not positive, or their sum is in the past.
     * Example: last refresh 1000, timeout 500, now 1600 gives 1500 < 1600, so true.
     */
    private boolean isTimeoutOfferCode() {
        long lastRefreshTime = getLastRefreshTimeOfferCode();
        long amountTimeout = getTimoutAmountOfferCode();
        if (lastRefreshTime <= 0 || (amountTimeout <= 0) || lastRefreshTime + amountTimeout < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private long getTimoutAmountOfferCode() {
        return Main.this.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).getLong("SIGNUP_OFFERCODE_TIMEOUT_AMOUNT", 0);
    }

    private long getLastRefreshTimeOfferCode() {
        return Main.this.getSharedPreferences("signupPreferences", Context.MODE_PRIVATE).getLong("SIGNUP_OFFERCODE_LAST_REFRESH", 0);
    }


    /**
     * The flag constant's name is used as the key in "upgradePreferences"; an unknown flag uses
     * the key "". A missing entry reads as "", which initializeOfferCode treats as an empty cache.
     */
    public static String getOfferCodeContentFromCache(int offer_code_flag) {
        String offerCodeContentFrmCache = "";
        String offercodeKey = null;
        switch (offer_code_flag){
            case SIGNUP_OFFER_CODE_NOACT_NONE: offercodeKey = "SIGNUP_OFFER_CODE_NOACT_NONE";
                break;
            case SIGNUP_OFFER_CODE_NOACT_30DAY: offercodeKey = "SIGNUP_OFFER_CODE_NOACT_30DAY";
                break;
            case SIGNUP_OFFER_CODE_ACT_NONE: offercodeKey = "SIGNUP_OFFER_CODE_ACT_NONE";
                break;
            default: offercodeKey = "";
        }
        offerCodeContentFrmCache = currentActivity.getSharedPreferences("upgradePreferences",
                Context.MODE_PRIVATE).getString(offercodeKey, "");
        return offerCodeContentFrmCache;
    }

    /**
     * Missing or unreadable resources are logged and give "", so callers never see the exception.
     */
    private String getOfferCodeContentFromFile(int offer_code_flag) {
        String offer_code_content_from_file = "";
        String fileName = "";
        switch (offer_code_flag){
            case SIGNUP_OFFER_CODE_NOACT_NONE: fileName = signupNoActNoneFile;
                break;
            case SIGNUP_OFFER_CODE_NOACT_30DAY: fileName = signupNoAct30DayFile;
                break;
            case SIGNUP_OFFER_CODE_ACT_NONE: fileName = signupActNoFreeTrialFile;
                break;
            default: fileName = "";
        }
        try {
            if (!fileName.equals("")) {
                offer_code_content_from_file = getStringFromFile(fileName);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error =" + e.toString());
            e.printStackTrace();
        }
        return offer_code_content_from_file;
    }

    private String getStringFromFile(String fileName) throws Exception {
        Log.d(LOG_TAG, "getStringFromFile() called with: fileName = [" + fileName + "]");
        // getIdentifier returns 0 for an unknown name, and openRawResource then throws
        // Resources.NotFoundException, which the caller catches.
        int resource_id = getResources().getIdentifier(fileName, "raw", getPackageName());
        InputStream fileInputStream = getResources().openRawResource(resource_id);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {

                // A newline follows every line, including the last one. An IOException while
                // reading returns null after the reader is closed in finally.
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error =" + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error =" + e.toString());
            }
        }
        return stringBuilder.toString();
    }

    private void saveOfferCodeContentToCache(int offer_code_flag, String offer_code_content) {
        Log.d(LOG_TAG, "saveOfferCodeContentToCache() called with: offerCodeFlag = [" + offer_code_flag + "], offerCodeContent = [" + offer_code_content + "]");
        SharedPreferences sharedPreferences = Main.this.getSharedPreferences("upgradePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        String offercodeKey = null;
        switch (offer_code_flag){
            case SIGNUP_OFFER_CODE_NOACT_NONE: offercodeKey = "SIGNUP_OFFER_CODE_NOACT_NONE";
                break;
            case SIGNUP_OFFER_CODE_NOACT_30DAY: offercodeKey = "SIGNUP_OFFER_CODE_NOACT_30DAY";
                break;
            case SIGNUP_OFFER_CODE_ACT_NONE: offercodeKey = "SIGNUP_OFFER_CODE_ACT_NONE";
                break;
            default: offercodeKey = null;
        }
        try {
            // Null or empty content leaves the cached entry as it was, so a missing raw file does
            // not wipe earlier content.
            if (offer_code_content != null && offer_code_content.length() > 0) {
                sharedPreferencesEditor.putString(offercodeKey, offer_code_content).apply();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error =" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only records whether the network was available at this resume.
     */
    private void requestBackendOfferCodeContentRefresh() {
        if (getHttpConnection().isNetworkAvailable()) {
            initialBackendRequestOfferCode = true;
        } else {
            initialBackendRequestOfferCode = false;

        }
    }

    /**
     * Returns true when offline. The snackbar is shown only when asked for and when the current
     * screen is not this launch activity.
     */
    public static Boolean isNetworkunAvailable(Boolean showToastIfUnavailable) {
        if (!getHttpConnection().isNetworkAvailable()) {
            if (showToastIfUnavailable && !(currentActivity instanceof Main)) {
                SnackbarHelper.snackbarAlert(Objects.requireNonNull(getContext()).getString(R.string.toast_nonetwork)).show();
            }
            return true;
        }
        return false;
    }

    private void initializeOfferCode(int offer_code_flag) {
        // A timed-out or empty cache entry is replaced with the bundled file content for that
        // flag.
        if (isTimeoutOfferCode() || getOfferCodeContentFromCache(offer_code_flag).equals("")) {
            try {
                String offer_code_file_content = getOfferCodeContentFromFile(offer_code_flag);
                saveOfferCodeContentToCache(offer_code_flag, offer_code_file_content);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error =" + e.toString());
                e.printStackTrace();
            }
        }
    }

    // Switching mailbox option is enabled
    public static boolean isSwitchMailboxEnabled() {
        return (mailboxDidList != null && mailboxDidList.size() > 1);
    }

    @Override
    public boolean isVisible() {
        return isAppVisible;
    }

    /**
     * Checks run in order and the first failing rule returns false: more than 20 pages in the fax
     * viewer, sending off, secure storage on, the signed-documents folder, a brand other than
     * isEfaxBrand, or the Sent folder. Example: sending on, no secure storage, inbox folder, a
     * 3-page fax gives true.
     */
    public static boolean isSigningAllowed() {
        if (Main.currentActivity instanceof FaxViewerActivity && FaxViewerFragment.getTotalNumPages() > 20) {
            Log.i(LOG_TAG, "NO Signing Allowed: Total Pages >20");
            return false;
        }

        if(!Main.isSendEnabled){
            Log.d(LOG_TAG,"NO Signing Allowed: send fax is not enabled" );
            return false;
        }

        if(Main.isSecureStorageEnabled) {
            Log.i(LOG_TAG, "NO Signing Allowed: secure storage enabled");
            return false;
        }

        if (Main.currentActivity.getString(R.string.signed_docs_folder).equalsIgnoreCase(ViewFaxesFragment.getCurrentFolderName())) {
            Log.i(LOG_TAG, "NO Signing Allowed: signed docs Folder");
            return false;
        }

        if (!Main.isEfaxBrand()) {
            Log.i(LOG_TAG, "NO Signing Allowed: " + Main.appName);
            return false;
        }

        if (Main.currentActivity != null && Main.currentActivity.getString(R.string.sent_folder).equalsIgnoreCase(ViewFaxesFragment.getCurrentFolderName())) {
            Log.i(LOG_TAG, "NO Signing Allowed: Sent Folder");
            return false;
        }

        return true;
    }

    public static Boolean isFoldersVisible(){
        // Example: a free account always sees folders; a paid one needs both new storage and
        // storage enabled.
        return (Main.isNewStorage && Main.isStorageEnabled) || Main.isFree;
    }

    public static Boolean isLoginEnabled(){
        // Reduces to isSendEnabled || (isNewStorage && isStorageEnabled). Example: send off, new
        // storage on, storage on gives true; send off with storage off gives false.
        return !(!Main.isNewStorage && !Main.isSendEnabled) && !(!Main.isStorageEnabled && !Main.isSendEnabled);
    }

    public static Boolean isSendActionVisible(){
        return Main.isSendEnabled;
    }
    public static Boolean isEfaxContactVisible(){
        return true;
    }

    public static Boolean isSentFolderVisible(){
        return !Main.isCorporateAccount();
    }

    public static Boolean isShowIntroScreen(){
        // With fresh preferences the defaults give true, so the intro shows until either stored
        // flag changes.
        SharedPreferences preferences = LoginFragment.getLoginPreferences();
        boolean isFirstLogin = preferences.getBoolean("isFirstLogin", true);
        boolean isIntroShowed = preferences.getBoolean("isIntroShowed", false);
        return isFirstLogin && !isIntroShowed;
    }

    public static Boolean isShowComposeTooltip(){
        return Main.isSendEnabled;
    }

    public static Boolean isShowSignatureTooltip(){
        return Main.isSigningAllowed();
    }

    /**
     * Only paid accounts that are not corporate fetch the current offer details.
     */
    public static Boolean shouldGetCurrentOfferDetail(){
        return (!Main.isFree && !Main.isCorporateAccount());
    }

}
