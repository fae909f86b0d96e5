/*
 * Each test starts Main with Robolectric, using either the launcher intent or an ACTION_VIEW deep
 * link, and checks the class of the screen it reaches. Start.follow runs the main looper and
 * starts each activity that gets asked for, until none is. Every test calls Harness.server()
 * first. The main field keeps the controller of the latest Main, so back() can act on the Main
 * that started a screen. So back() must come right after the start() or open() that gave it that
 * screen.
 */
package com.j2.fax;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.SignupFreeActivity;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.activity.WelcomeAlternateActivity;
import com.j2.fax.activity.WelcomeScreenActivity;
import com.j2.fax.activity.WelcomeScreenJapanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens Main.startStartupActivity routes a new user to, and where the welcome screens lead. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {

    /**
     * Set by start() and routedTo(). back() reads it, so a later start overwrites the Main that
     * back() would return to.
     */
    private ActivityController<Main> main;

    private Activity start(Intent intent) throws Exception {
        // setClass changes the given intent and returns it. setup() takes Main through create,
        // start and resume before follow() runs its timers.
        main = Robolectric.buildActivity(Main.class, intent.setClass(RuntimeEnvironment.getApplication(), Main.class)).setup();
        return Start.follow(main.get());
    }

    private static Intent launcher() {
        // This is the manifest's launcher intent for the app's package, the same one Start uses
        // when no link is given.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.j2.fax");
    }

    /** The screen Main starts for a link. */
    private Class<?> routedTo(String link) throws Exception {
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), Main.class)).setup();
        // Unlike start(), this runs Main's timers for six seconds but starts nothing. It returns
        // only the first activity Main itself asked for. If Main asked for none,
        // getNextStartedActivity gives null and this line throws.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return Class.forName(shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity open(String link) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Clicks a view and follows the screen it starts. */
    private static Activity click(Activity screen, int id) throws Exception {
        // performClick runs the listener at once. follow() then idles the looper and launches what
        // was asked for, whether the screen or the application context asked.
        screen.findViewById(id).performClick();
        return Start.follow(screen);
    }

    @Test
    public void eachDeepLinkLandsOnItsScreen() throws Exception {
        Harness.server();
        // Each routedTo builds a fresh Main, so no result from one link carries into the next.
        assertEquals(SignupFreeActivity.class, routedTo("https://www.example.com/efax-free"));
        assertEquals(SignupPaidActivity.class, routedTo("https://www.example.com/signup/number"));
        assertEquals(WelcomeAlternateActivity.class, routedTo("https://www.example.com/welcome"));
        assertEquals(WelcomeScreenActivity.class, routedTo("https://www.example.com/pricing"));
        assertEquals(LoginActivity.class, routedTo("https://www.example.com/login"));
        assertEquals(LoginActivity.class, routedTo("efax://login"));
        // as the code says, also without a login (which the inbox's first request then asks for)
        assertEquals(ViewFaxesActivity.class, routedTo("https://www.example.com/inbox"));
    }

    @Test
    public void theWelcomeScreenLeadsToTheSignupsAndLogin() throws Exception {
        Harness.server();
        Activity welcome = open("https://www.example.com/pricing");
        // The same welcome screen is clicked three times. Each follow() takes that click's started
        // intent off the queue, so the next click sees only its own.
        assertEquals(SignupFreeActivity.class, click(welcome, R.id.btn_welcome_signup_free).getClass());
        assertEquals(SignupPaidActivity.class, click(welcome, R.id.btn_welcome_signup_paid).getClass());
        assertEquals(LoginActivity.class, click(welcome, R.id.btn_welcome_login).getClass());

        // isShown is false unless the view and every ancestor are visible. So this checks that the
        // /welcome screen hides the free signup button, not just that it lacks one.
        assertFalse(open("https://www.example.com/welcome").findViewById(R.id.btn_welcome_signup_free).isShown());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japanGetsItsWelcomeScreen() throws Exception {
        Harness.server();
        // The ja-rJP qualifier alone changes where the plain launcher intent leads: to the Japan
        // welcome screen instead of login.
        Activity welcome = start(launcher());
        assertEquals(WelcomeScreenJapanActivity.class, welcome.getClass());
        assertFalse(welcome.findViewById(R.id.btn_welcome_signup_free).isShown());
        assertEquals(SignupPaidActivity.class, click(welcome, R.id.btn_welcome_signup_paid).getClass());
    }

    @Test
    public void backFromAStartedScreenRoutesAgain() throws Exception {
        Harness.server();
        assertEquals(LoginActivity.class, back(start(launcher())).getClass());

        // the welcome screen and the inbox answer that the app is left
        assertNull(back(open("https://www.example.com/pricing")));
        Activity login = start(launcher());
        // Remember-me is ticked before logging in. That is what lets the next launcher start below
        // go straight to the inbox.
        login.findViewById(R.id.login_remember_me).performClick();
        Harness.logIn(login, Harness.NUMBER, Harness.PIN);
        Activity inbox = start(launcher());
        assertEquals(ViewFaxesActivity.class, inbox.getClass());
        assertNull(back(inbox));
    }

    /**
     * Presses back on a screen Main started: Main gets its result and then either finishes (null)
     * or comes to the front and routes again (the screen it shows then).
     */
    private Activity back(Activity screen) throws Exception {
        // Main is paused and stopped, as it would be behind the screen it started. The later
        // restart().resume() can then replay its return to the front.
        main.pause().stop();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Robolectric does not pass a finished screen's result back by itself. This hands Main the
        // screen's launch intent, result code and data, as onActivityResult would get them.
        shadowOf(main.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Main finishing while it handles the result means the back press left the app.
        if (main.get().isFinishing()) {
            return null;
        }
        main.restart().resume();
        return Start.follow(main.get());
    }
}
