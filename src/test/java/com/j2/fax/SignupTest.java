/*
 * Runs the free signup, the paid signup, an upgrade and the number chooser under Robolectric, each
 * against a FaxServer from Harness. A test starts the app from a link or a login and follows each
 * started screen with Start.follow, then checks both the screens and the server's accounts, mail
 * outbox, pushes and number inventory. The server's State can change while requests are handled,
 * so reads go through read(), which locks the State object, and the one write in chooserOfferedBy
 * takes the same lock. acceptPayments(true) switches the server from declining to accepting cards
 * partway through a test. Static flags on Main survive from one test to the next within a process.
 */
package com.j2.fax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.j2.fax.activity.NumberChooser;
import com.j2.fax.activity.SignupPaidActivity;
import com.j2.fax.activity.UpgradeActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.util.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free signup with its activation, paid signup, upgrade and the number chooser, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Test
    public void freeSignupReservesANumberAndItsPushLogsTheNewAccountIn() throws Exception {
        // The server runs before the link opens the app, because the signup screen asks it for a
        // free number at once.
        FaxServer server = Harness.server();
        Activity signup = open("https://www.example.com/efax-free");
        String number = freeNumberShown(signup);
        // The shown number must already be reserved and marked free in the inventory, matched by
        // its international form.
        assertTrue(server.state().inventory.stream().anyMatch(n -> n.free && n.reserved && number.equals(n.intl)));

        signUpFree(signup, "pat.new@example.com");
        // Signing up makes the server queue a push for the device; the account waits for it.
        Harness.waitUntil(() -> read(server, state -> !state.pushes.isEmpty()));
        State.Account account = read(server, state -> state.account(number));
        // The account exists but stays inactive until the push is handled.
        assertFalse(account.active);

        Bundle push = new Bundle();
        // The queued push's body goes into the message data under the same key.
        push.putString("body", server.state().pushes.get(0).get("body"));
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(push));
        // Handling the push makes the signup screen start the next one.
        Harness.waitUntil(() -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(ViewFaxesActivity.class, Start.follow(signup).getClass());
        // Reads the Account object fetched before activation again, so this holds only if the
        // server changes that same object.
        assertTrue(account.active);
        // The app remembers the account's first number as its own.
        assertEquals(account.numbers.get(0), Main.getEfaxNumber());
    }

    @Test
    public void theActivationLinkOfTheMailLogsTheNewAccountIn() throws Exception {
        FaxServer server = Harness.server();
        Activity signup = open("https://www.example.com/efax-free");
        freeNumberShown(signup);
        signUpFree(signup, "pat.new@example.com");
        // Finds the first mail sent to the new address and yields its body, or null while none
        // exists yet.
        Function<State, String> mail = state -> state.outbox.stream().filter(m -> m.get("to").equals("pat.new@example.com"))
                .map(m -> m.get("body")).findFirst().orElse(null);
        Harness.waitUntil(() -> read(server, mail) != null);
        String link = read(server, mail).replaceAll(".*(http\\S+) .*", "$1");

        // The link reaches Main as an extra, not as the intent's data.
        Intent fromMail = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("free_signup_activation_url", link);
        // A dialog appears over the login screen; its positive button goes on to log in.
        Activity login = Start.follow(Robolectric.buildActivity(Main.class, fromMail).setup().get());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ViewFaxesActivity.class, Start.follow(login).getClass());
        // The account is found by its address, since this test never reads the number.
        assertTrue(server.state().accounts.stream().anyMatch(a -> a.email.equals("pat.new@example.com") && a.active));
    }

    @Test
    public void aBadEmailIsRefused() throws Exception {
        FaxServer server = Harness.server();
        Activity signup = open("https://www.example.com/efax-free");
        freeNumberShown(signup);
        ((CheckBox) signup.findViewById(R.id.cb_customer_agreement)).setChecked(true);
        ((EditText) signup.findViewById(R.id.et_email_address)).setText("pat.new@example");
        // An address with no dot after the "@" part keeps the button disabled.
        assertFalse(signup.findViewById(R.id.button_signup).isEnabled());

        // the form lets this one through; the service does not
        int accounts = server.state().accounts.size();
        signUpFree(signup, "pat.new@example.c");
        TextView error = signup.findViewById(R.id.tv_email_error);
        // Waits for both the inline error and the toast, since either may come first.
        Harness.waitUntil(() -> error.getText().length() > 0);
        Harness.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signup.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        // The refused address must create no account.
        assertEquals(accounts, server.state().accounts.size());
    }

    @Test
    public void aNewUsersPaidSignupAsksForTheEmailAndIsDeclinedUntilPaymentsAreAccepted() throws Exception {
        FaxServer server = Harness.server();
        Activity email = open("https://www.example.com/signup/number");
        assertEquals(SignupPaidActivity.class, email.getClass());
        // An empty address is let through to a click that answers with a toast and starts nothing.
        type(email, R.id.et_email_address, "");
        email.findViewById(R.id.button_signup).performClick();
        Harness.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(email.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(email).peekNextStartedActivity());

        // Types a valid address and moves on to the billing form.
        Activity billing = billingFormAfter(email);
        // Read once the start has reserved it, so the later account lookup can use it.
        String number = reservedAtStart();
        int accounts = server.state().accounts.size();
        fillCard(billing);
        billing.findViewById(R.id.button_upgrade).performClick();
        // This toast text is the server's own decline message, not an app string.
        Harness.waitUntil(() -> "The card payment was declined.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(accounts, server.state().accounts.size());
        // A declined payment leaves the paid-signup flag false.
        assertFalse(Main.isPaidSignup);

        server.acceptPayments(true);
        // The same form is submitted again without refilling it.
        billing.findViewById(R.id.button_upgrade).performClick();
        // The account appears under the number reserved at the start.
        Harness.waitUntil(() -> read(server, state -> state.account(number)) != null);
        assertEquals("PAID", server.state().account(number).plan);
        assertEquals("pat.new@example.com", server.state().account(number).email);
        // Provisioning runs after the account exists; the form finishes only once it ends.
        Harness.waitUntil(() -> !Main.isProvisioning);
        // Runs the main looper's tasks due within 10 seconds, including any delayed close of the
        // form.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(billing.isFinishing());
    }

    @Test
    public void anUpgradeIsDeclinedUntilPaymentsAreAccepted() throws Exception {
        FaxServer server = Harness.server();
        Main.isPaidSignup = false; // a paid signup earlier in this process hides the Upgrade item; a new process starts without
        // Logs in an account that starts on the free plan.
        Activity home = Harness.logIn(Harness.launch(), "2125550142", "4321");
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Looks up the Upgrade entry by its shown name, since its position may change; every entry
        // with that name is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getName().equals(home.getString(R.string.nav_drawer_upgrade))) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity upgrade = Start.follow(home);
        assertEquals(UpgradeActivity.class, upgrade.getClass());
        Harness.waitUntil(() -> countriesShown(upgrade));
        fillCard(upgrade);
        upgrade.findViewById(R.id.button_upgrade).performClick();
        Harness.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A declined card shows the app's card error here, while paid signup shows the server's
        // message.
        assertEquals(upgrade.getString(R.string.billing_error_card), ShadowToast.getTextOfLatestToast());
        assertEquals("FREE", server.state().account("2125550142").plan);

        server.acceptPayments(true);
        upgrade.findViewById(R.id.button_upgrade).performClick();
        // The upgrade screen closes itself once payment succeeds.
        Harness.waitUntil(upgrade::isFinishing);
        assertEquals("PAID", server.state().account("2125550142").plan);
    }

    @Test
    public void theBillingFormKeepsSubmitDisabledUntilItsChecksPass() throws Exception {
        Harness.server();
        Activity billing = paidSignupForm();
        View submit = billing.findViewById(R.id.button_upgrade);
        // Submit starts disabled with every field empty.
        assertFalse(submit.isEnabled());
        fillCard(billing);
        // fillCard's values pass every check, so each entry of the table below can break exactly
        // one.
        assertTrue(submit.isEnabled());
        // no card type, a card type (Diners) the service does not take, a two-digit year, a short
        // CVV, a short ZIP code, a short phone number, no address
        Object[][] wrong = {{R.id.card_number, "1234567890123"}, {R.id.card_number, "30569309025904"},
                {R.id.card_yy, "30"}, {R.id.card_cvv, "12"}, {R.id.billing_postal_code, "1234"},
                {R.id.phone_number, "123"}, {R.id.address, ""}};
        // Each entry puts one bad value in one field, checks Submit turns off, restores the good
        // value and checks Submit turns back on, so every check is tested alone; the bad value is
        // the assertion's message.
        for (Object[] field : wrong) {
            EditText input = billing.findViewById((Integer) field[0]);
            String good = input.getText().toString();
            input.setText((String) field[1]);
            assertFalse((String) field[1], submit.isEnabled());
            input.setText(good);
            assertTrue(submit.isEnabled());
        }
        ((CheckBox) billing.findViewById(R.id.cb_customer_agreement)).setChecked(false);
        // The unticked agreement alone disables Submit.
        assertFalse(submit.isEnabled());
    }

    @Test
    public void theNumberChooserReservesWhatItListsAndReleasesWhatIsNotChosen() throws Exception {
        FaxServer server = Harness.server();
        Activity billing = paidSignupForm();
        // The chooser opens only through the taken-number dialog, with its first listing already
        // reserved.
        ActivityController<NumberChooser> chooser = chooserOfferedBy(server, billing);
        // The chooser's first listing reserves this number.
        assertTrue(reserved(server).contains("3235550182"));

        // a postal code of San Francisco lists and reserves its numbers
        type(chooser.get(), R.id.et_postalCode, "94105");
        // Typing the postal code triggers a search that reserves the numbers it lists.
        Harness.waitUntil(() -> reserved(server).contains("4155550183"));
        // turning the device builds the screen anew: it lists New York's number and keeps the earlier ones reserved
        chooser.recreate();
        Harness.waitUntil(() -> reserved(server).contains("2125550184"));
        assertTrue(reserved(server).containsAll(List.of("3235550182", "4155550183")));
        // Retyping the postal code selects San Francisco's number in the spinner again.
        type(chooser.get(), R.id.et_postalCode, "94105");
        // The spinner shows numbers formatted with country code and dashes, unlike the plain
        // digits the server stores.
        Harness.waitUntil(() -> "+1 415-555-0183".equals(((android.widget.Spinner) chooser.get().findViewById(R.id.spin_phoneNumbers)).getSelectedItem()));
        // The number chosen comes back to the billing form as plain digits.
        assertEquals("4155550183", chooseNumber(billing, chooser));
        // Leaving the chooser frees every number it reserved but did not choose.
        Harness.waitUntil(() -> !reserved(server).contains("3235550182") && !reserved(server).contains("2125550184"));
        assertTrue(reserved(server).contains("4155550183"));
    }

    // ------------------------------------------------------------------ the way there

    /** Opens the app with a link, as a browser or an ad does. */
    private static Activity open(String link) throws Exception {
        // setClass aims the link at Main directly while keeping its action and URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), Main.class);
        // Main hands the link on to another screen; follow returns that screen.
        return Start.follow(Robolectric.buildActivity(Main.class, intent).setup().get());
    }

    private static String freeNumberShown(Activity signup) throws Exception {
        TextView number = signup.findViewById(R.id.tv_provisioned_free_number);
        // The number appears once the server answers.
        Harness.waitUntil(() -> number.getText().length() > 0);
        return number.getText().toString();
    }

    private static void signUpFree(Activity signup, String email) {
        ((EditText) signup.findViewById(R.id.et_email_address)).setText(email);
        ((CheckBox) signup.findViewById(R.id.cb_customer_agreement)).setChecked(true);
        // Does not wait; each caller waits for the outcome it expects.
        signup.findViewById(R.id.button_signup).performClick();
    }

    /** The paid signup from its link, with the e-mail typed. */
    private static Activity paidSignupForm() throws Exception {
        return billingFormAfter(open("https://www.example.com/signup/number"));
    }

    /** Types the e-mail on the paid signup's first step once the start has reserved its number, and goes on. */
    private static Activity billingFormAfter(Activity email) throws Exception {
        // The typed address must not be sent before the start has stored its reserved number.
        Harness.waitUntil(() -> reservedAtStart() != null);
        type(email, R.id.et_email_address, "pat.new@example.com");
        email.findViewById(R.id.button_signup).performClick();
        Activity billing = Start.follow(email);
        // The country list fills from the server; until then the form is not ready.
        Harness.waitUntil(() -> countriesShown(billing));
        return billing;
    }

    /** The number the start reserved for a paid signup. */
    private static String reservedAtStart() {
        // Mode 0 is MODE_PRIVATE; null until the start has stored a number.
        return RuntimeEnvironment.getApplication().getSharedPreferences("signupPreferences", 0).getString("reservedPaidDid", null);
    }

    private static boolean countriesShown(Activity billing) {
        // Any country in the spinner means the form has loaded its lists.
        return ((android.widget.Spinner) billing.findViewById(R.id.billing_country)).getCount() > 0;
    }

    private static void fillCard(Activity billing) {
        // Fills every field the billing form checks with a value it accepts and ticks the
        // agreement, which enables Submit.
        type(billing, R.id.card_number, "4111 1111 1111 1111");
        type(billing, R.id.card_mm, "12");
        type(billing, R.id.card_yy, "2030");
        type(billing, R.id.card_cvv, "123");
        type(billing, R.id.first_name, "Pat");
        type(billing, R.id.last_name, "New");
        type(billing, R.id.address, "1 Main St");
        type(billing, R.id.billing_city, "Los Angeles");
        type(billing, R.id.billing_postal_code, "90012");
        type(billing, R.id.phone_number, "213 555 0100");
        ((CheckBox) billing.findViewById(R.id.cb_customer_agreement)).setChecked(true);
    }

    /**
     * setText fires the field's text watchers, so the form's checks run just as they do for
     * typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Submits the form for a number the service no longer has, and the dialog that says so offers
     * the number chooser. The chooser, once it lists numbers.
     */
    private static ActivityController<NumberChooser> chooserOfferedBy(FaxServer server, Activity billing) throws Exception {
        // Locks the same State object as read(), so a server request cannot see the number half
        // taken.
        synchronized (server.state()) { // another customer has taken the number reserved at the start
            // Keeps only the digits, as in "+1 323-555-0182" giving "13235550182", which ends with
            // the inventory's "3235550182".
            String reserved = reservedAtStart().replaceAll("\\D", "");
            State.Account other = new State.Account();
            // get() throws if no inventory number matches, which fails the test early.
            other.numbers.add(server.state().inventory.stream().filter(n -> reserved.endsWith(n.number)).findFirst().get().number);
            // Any account holding the number makes the server treat it as taken.
            server.state().accounts.add(other);
        }
        fillCard(billing);
        billing.findViewById(R.id.button_upgrade).performClick();
        // The dialog fragment saying the number is taken appears after the server refuses the
        // submit.
        Harness.waitUntil(() -> billing.getFragmentManager().findFragmentByTag("messaging_dialog") != null);
        ((DialogFragment) billing.getFragmentManager().findFragmentByTag("messaging_dialog"))
                .getDialog().findViewById(R.id.btn_change_number).performClick();
        // peek leaves the for-result request queued for chooseNumber, which removes it.
        Intent request = shadowOf(billing).peekNextStartedActivityForResult().intent;
        ActivityController<NumberChooser> chooser = Robolectric.buildActivity(NumberChooser.class, request).setup();
        // Next becomes enabled once the chooser has listed numbers.
        Harness.waitUntil(() -> chooser.get().findViewById(R.id.btn_next).isEnabled());
        return chooser;
    }

    /** Presses Next and hands the chosen number back to the billing form, as leaving the chooser does. */
    private static String chooseNumber(Activity billing, ActivityController<NumberChooser> chooser) throws Exception {
        NumberChooser screen = chooser.get();
        // Next sets the result and closes the chooser.
        screen.findViewById(R.id.btn_next).performClick();
        Intent chosen = shadowOf(screen).getResultIntent();
        // Delivers the result to the billing form as the answer to the request the dialog made.
        shadowOf(billing).receiveResult(shadowOf(billing).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), chosen);
        chooser.pause().stop().destroy();
        // The chosen number comes back under the extra "faxNumber".
        return chosen.getStringExtra("faxNumber");
    }

    private static List<String> reserved(FaxServer server) {
        // Lists every reserved inventory number in inventory order, read under the lock.
        return read(server, state -> state.inventory.stream().filter(n -> n.reserved).map(n -> n.number).collect(Collectors.toList()));
    }

    /** Looks into the service's data while no request changes it. */
    private static <T> T read(FaxServer server, Function<State, T> query) {
        // The query runs while holding the State's lock, but objects it returns can still change
        // after the lock is released.
        synchronized (server.state()) {
            return query.apply(server.state());
        }
    }
}
