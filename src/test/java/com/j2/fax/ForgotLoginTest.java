/*
 * Robolectric tests of the forgot-credentials screen, reached from the login screen's link. Each
 * test starts the fax service through Harness, opens the screen with openForgot, then sends field
 * pairs through submit and compares the toast text and the service's outbox. The first field
 * carries an email address for the number flow, and the second carries a number for the PIN flow.
 * submit returns only once the submit button is enabled again, so the toast it reads belongs to
 * the finished submission.
 */
package com.j2.fax;

import android.app.Activity;
import android.widget.EditText;

import com.j2.fax.activity.ForgotLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import faxserver.FaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotLoginTest {

    /** Opens the forgot screen from the login screen's link. */
    private static Activity openForgot() throws Exception {
        Activity login = Harness.launch();
        login.findViewById(R.id.login_forgot_credentials).performClick();
        // Builds the screen the link started and checks that it is the forgot screen.
        Activity forgot = Start.follow(login);
        assertEquals(ForgotLoginActivity.class, forgot.getClass());
        return forgot;
    }

    /** Fills the two fields, submits and returns the toast shown once the form is usable again. */
    private static String submit(Activity forgot, String email, String number) throws Exception {
        ((EditText) forgot.findViewById(R.id.forgot_number_input)).setText(email);
        ((EditText) forgot.findViewById(R.id.forgot_pin_input)).setText(number);
        // Clears earlier toasts, so the returned text can only come from this submission.
        ShadowToast.reset();
        forgot.findViewById(R.id.forgot_credentials_submit).performClick();
        // Runs the looper until the button is enabled again, which the test takes as the end of
        // the request.
        Harness.waitUntil(() -> forgot.findViewById(R.id.forgot_credentials_submit).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgotNumberIsMailedToAKnownAddress() throws Exception {
        FaxServer server = Harness.server();
        Activity forgot = openForgot();
        List<Map<String, String>> outbox = server.state().outbox;
        // Baseline count of mails, so later checks can show that rejected input sent nothing.
        int sent = outbox.size();
        // A whitespace-only number with a blank email counts as blank entries.
        assertEquals(forgot.getString(R.string.toast_forgot_credentials_entries_blank), submit(forgot, "", " "));
        // An incomplete address is refused before any mail is sent.
        assertEquals(forgot.getString(R.string.toast_email_invalid), submit(forgot, "dana.rivera@", ""));
        assertEquals(sent, outbox.size());

        assertEquals(forgot.getString(R.string.toast_forgot_number_email_not_found),
                submit(forgot, "nobody@example.com", ""));
        assertEquals(sent, outbox.size());

        // The leading space is trimmed but the letter case is kept, as the recipient check below
        // shows.
        assertEquals(forgot.getString(R.string.toast_forgot_number_sent), submit(forgot, " Dana.Rivera@example.com", ""));
        // Index sent is the first mail added after the baseline.
        Map<String, String> mail = outbox.get(sent);
        assertEquals("Dana.Rivera@example.com", mail.get("to"));
        // The body lists both numbers of the account, separated by a comma.
        assertTrue(mail.get("body").contains("3105550100, 3105550101"));
        server.stop();
    }

    @Test
    public void forgotPinIsMailedForAKnownNumber() throws Exception {
        FaxServer server = Harness.server();
        Activity forgot = openForgot();
        List<Map<String, String>> outbox = server.state().outbox;
        int sent = outbox.size();
        assertEquals(forgot.getString(R.string.toast_forgot_pin_number_not_found), submit(forgot, "", "9995550000"));
        assertEquals(sent, outbox.size());

        // The formatted "(310) 555-0101" is matched to the account number 3105550101.
        assertEquals(forgot.getString(R.string.toast_forgot_pin_sent), submit(forgot, "", "(310) 555-0101"));
        Map<String, String> mail = outbox.get(sent);
        // The PIN mail goes to the address stored for the account, in lower case.
        assertEquals("dana.rivera@example.com", mail.get("to"));
        assertTrue(mail.get("body").contains("3105550101") && mail.get("body").contains("1234"));
        // Stopping the service makes the next submission fail; submit returning at all shows that
        // the button was enabled again.
        server.stop();

        // with the service out of reach the request fails, and the form can be sent again
        assertEquals(forgot.getString(R.string.toast_nonetwork), submit(forgot, "", "(310) 555-0101"));
    }
}
