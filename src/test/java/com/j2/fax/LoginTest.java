/*
 * Drives the login screen against a FaxServer from Harness.server(), typing numbers and PINs and
 * clicking the way a user does, then checking which screen comes up. Each test starts its own
 * server before launching the app. Harness.logIn hands back the activity the attempt leads to, and
 * that is the login screen itself when the attempt is refused. The tests cover a remembered login,
 * the refusal messages, a logout followed by a second account's mailbox list, and the developer
 * configuration screen that sends the next requests to a chosen domain.
 */
package com.j2.fax;

import android.app.Activity;
import android.widget.EditText;

import com.j2.fax.activity.DevConfigScreen;
import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.SwitchMailboxes;
import com.j2.fax.activity.ViewFaxesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import faxserver.FaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric runs each test against a simulated Android framework on the JVM, so activities are
 * built and clicked without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInReachesTheInboxAndIsRemembered() throws Exception {
        Harness.server();
        Activity login = Harness.launch();
        // Ticking remember-me before logging in is what lets the second launch below skip the
        // login screen.
        login.findViewById(R.id.login_remember_me).performClick();
        Activity home = Harness.logIn(login, Harness.NUMBER, Harness.PIN);
        assertEquals(ViewFaxesActivity.class, home.getClass());

        // A fresh launch after the remembered login is expected to open ViewFaxesActivity directly
        // instead of LoginActivity.
        assertEquals(ViewFaxesActivity.class, Harness.launch().getClass());
    }

    @Test
    public void emptyFieldsAndAWrongPinAreRefused() throws Exception {
        Harness.server();
        Activity login = Harness.launch();
        // With both fields empty the attempt is refused and logIn hands back the same login
        // screen.
        assertEquals(LoginActivity.class, Harness.logIn(login, "", "").getClass());
        // Both fields were empty but the number message is expected, so the number is checked
        // before the PIN.
        Harness.waitUntil(() -> Harness.shows(login, login.getString(R.string.toast_login_username_missing)));
        // read, the message goes before the next try
        Harness.waitUntil(() -> !Harness.shows(login, login.getString(R.string.toast_login_username_missing)));

        assertEquals(LoginActivity.class, Harness.logIn(login, Harness.NUMBER, "").getClass());
        Harness.waitUntil(() -> Harness.shows(login, login.getString(R.string.toast_login_password_missing)));
        Harness.waitUntil(() -> !Harness.shows(login, login.getString(R.string.toast_login_password_missing)));

        // A filled-in number with PIN 9999 is expected to be refused with the invalid-credentials
        // message.
        assertEquals(LoginActivity.class, Harness.logIn(login, Harness.NUMBER, "9999").getClass());
        Harness.waitUntil(() -> Harness.shows(login, login.getString(R.string.toast_login_invalid_credentials)));
    }

    @Test
    public void logOutReturnsToLoginAndTheNextAccountSwitchesAmongItsOwnNumbers() throws Exception {
        Harness.server();
        Activity home = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        // The Harness account is expected to own two numbers in the mailbox switcher.
        assertEquals(2, mailboxes().size());
        FaxActionBarActivity.logout(home);
        // Start.follow(home) returns the screen the logout leads to, which must be the login
        // screen.
        assertEquals(LoginActivity.class, Start.follow(home).getClass());
        Activity login = Harness.launch();
        assertEquals(LoginActivity.class, login.getClass());

        Harness.logIn(login, "2125550142", "4321");
        List<String> numbers = mailboxes();
        assertEquals(1, numbers.size());
        // replaceAll("\\D", "") keeps only digits, so "(212) 555-0142" becomes "2125550142";
        // endsWith still matches if any digits come before it.
        assertTrue(numbers.get(0).replaceAll("\\D", "").endsWith("2125550142"));
    }

    /** The numbers the mailbox switcher lists. */
    private static List<String> mailboxes() {
        // SwitchMailboxes is built anew on each call, so the rows reflect whichever account is
        // logged in at that moment.
        return Harness.rows(Robolectric.buildActivity(SwitchMailboxes.class).setup().get().findViewById(android.R.id.list));
    }

    @Test
    public void theDomainSavedInDevConfigIsWhereTheNextRequestGoes() throws Exception {
        FaxServer server = Harness.server();
        // a second server stands where the first pointed; the screen moves the app back to the first
        FaxServer other = Harness.server();
        Activity login = Harness.launch();
        DevConfigScreen config = Robolectric.buildActivity(DevConfigScreen.class).setup().get();
        // The first server's address is entered as both the web URL and the MAPI URL, and each
        // entry is followed by a click on its use button.
        String domain = "http://localhost:" + server.port();
        ((EditText) config.findViewById(R.id.devconfig_urlInput)).setText(domain);
        config.findViewById(R.id.devconfig_useInput).performClick();
        ((EditText) config.findViewById(R.id.devconfig_mapi_urlInput)).setText(domain);
        config.findViewById(R.id.devconfig_mapi_useInput).performClick();
        // Pressing back is expected to finish the configuration screen, which the next line
        // checks.
        config.onBackPressed();
        assertTrue(config.isFinishing());

        assertEquals(ViewFaxesActivity.class, Harness.logIn(login, Harness.NUMBER, Harness.PIN).getClass());
        // Sessions on the first server and none on the second show that the login went to the
        // saved domain.
        assertFalse(server.state().sessions.isEmpty());
        assertTrue(other.state().sessions.isEmpty());
        server.stop();
        other.stop();
    }
}
