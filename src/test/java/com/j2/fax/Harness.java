package com.j2.fax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.j2.fax.rest.RestClient;
import com.j2.fax.util.NavDrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import faxserver.FaxServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the stand-in fax service and drives the app as a user does, from Main. */
public final class Harness {
    public static final String NUMBER = "3105550100";
    public static final String PIN = "1234";

    private Harness() {
    }

    /**
     * Starts the stand-in fax service on a free port and points the app at it through the
     * devConfig preferences that DevConfigScreen writes.
     */
    public static FaxServer server() throws Exception {
        forgetEarlierTests();
        // an earlier test's login: Main reads the flag back from the preferences with it as default
        Main.isLoggedIn = false;
        FaxServer server = FaxServer.start(0);
        String domain = "http://localhost:" + server.port();
        RuntimeEnvironment.getApplication().getSharedPreferences("devConfig", 0).edit()
                .putString("serverDomain", domain).putString("mobileAPIServerDomain", domain).commit();
        return server;
    }

    /**
     * The app keeps preferences, screens, caches, its database and its REST client in static fields, built on first use.
     * Robolectric gives each test a new application but keeps the classes: those of an earlier
     * test would point at its data and its server.
     */
    private static void forgetEarlierTests() throws Exception {
        // FileProvider keeps each authority's roots, which name the earlier test's directories.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // pages an earlier test's viewer left in progress would never be fetched again
        com.j2.fax.util.DownloadUtils.clearFaxPageQueue();
        // the fax list an earlier test left would be shown, and tapped, before this server's arrives
        com.j2.fax.fragment.ViewFaxesFragment.messageList.clear();
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/j2/fax"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (name.startsWith("com.j2.fax.R$") || name.startsWith("com.j2.fax.R.")) continue;
                for (Field field : Class.forName(name, false, Harness.class.getClassLoader()).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && (SharedPreferences.class.isAssignableFrom(field.getType())
                            || Context.class.isAssignableFrom(field.getType())
                            || SQLiteOpenHelper.class.isAssignableFrom(field.getType())
                            || field.getType().getName().startsWith("com.j2.fax.cache.")
                            || field.getType() == RestClient.class
                            || field.getType() == JobManager.class)) {
                        field.setAccessible(true);
                        if (field.get(null) instanceof JobManager) {
                            // its workers of the earlier test would reach the app's statics meanwhile
                            Thread stop = new Thread(((JobManager) field.get(null))::destroy);
                            stop.start();
                            stop.join(10000);
                        }
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** Launches Main through its launcher intent and follows the screens it starts. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.j2.fax");
        return Start.follow(Robolectric.buildActivity(Main.class, launcher).setup().get());
    }

    /** Types the credentials into the login screen, presses the login button and follows. */
    public static Activity logIn(Activity login, String number, String pin) throws Exception {
        ((EditText) login.findViewById(R.id.login_phonenumBox)).setText(number);
        ((EditText) login.findViewById(R.id.login_passwordBox)).setText(pin);
        login.findViewById(R.id.login_loginButton).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || login.findViewById(R.id.login_loginButton).isEnabled());
        return shadowOf(login).peekNextStartedActivity() == null ? login : Start.follow(login);
    }

    /** Runs the main looper and lets the app's background requests finish until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Taps the drawer's row with this name once the drawer lists it: it is built when the folders arrive. */
    public static void tapDrawer(Activity activity, String name) throws Exception {
        ListView rows = activity.findViewById(R.id.left_drawer);
        waitUntil(() -> drawerRows(activity).contains(name));
        int position = drawerRows(activity).indexOf(name);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    /** The names of the drawer's rows, none while it is not built. */
    public static List<String> drawerRows(Activity activity) {
        ListView rows = activity.findViewById(R.id.left_drawer);
        List<String> names = new ArrayList<>();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            names.add(((NavDrawerItem) rows.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The text each row of the list shows. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    /** The text a view shows, its children's joined by spaces. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return text.toString();
    }

    /** Whether a view showing this text is in the activity's window (a snackbar's text, a label). */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
