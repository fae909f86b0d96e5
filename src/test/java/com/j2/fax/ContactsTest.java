/*
 * Drives the contact screens through Robolectric against a FaxServer that each test starts, and
 * checks both what the screens show and what the server's State holds afterwards. Each test builds
 * its chain of screens by hand. next() takes the intent an activity last started, pauses the
 * caller and sets up the target. back() waits for the target to finish, tears it down, hands its
 * result to the caller and resumes the caller. The server field is set through logIn() or directly
 * by a test and is stopped after every test, so every test has to start one first.
 */
package com.j2.fax;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.activity.ContactDetailsActivity;
import com.j2.fax.activity.ContactListActivity;
import com.j2.fax.activity.ContactUpdateEfaxActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.TimedCacheObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book: listed from the drawer and the composer, opened, added, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Set by logIn() (reached through contacts()) or directly by a test; stop() calls it
     * unconditionally, so each test starts a server before anything else.
     */
    private FaxServer server;

    /**
     * In the out-of-reach test this is the second stop on the same server, since the test already
     * stopped it mid-way.
     */
    @After
    public void stop() {
        server.stop();
    }

    /**
     * Lists the seeded contacts in alphabetical order and opens one, waiting for its
     * asynchronously loaded company, email and country. It then taps the first fax entry, which
     * closes the details screen. Once that result reaches the list, the next screen must be the
     * composer with recipient, attention and company filled in.
     */
    @Test
    public void theAccountsContactsAreListedAndOneOpensTheComposerFilledIn() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        assertEquals(Arrays.asList("Alex Morgan", "Chris Olsen", "Priya Shah"), rows(list.get()));

        ActivityController<? extends Activity> details = open(list, "Priya Shah");
        assertEquals(ContactDetailsActivity.class, details.get().getClass());
        Harness.waitUntil(() -> Harness.shows(details.get(), "Shah Imports"));
        Harness.waitUntil(() -> Harness.shows(details.get(), "priya@example.com"));
        Harness.waitUntil(() -> Harness.shows(details.get(), "United States"));
        ((ViewGroup) details.get().findViewById(R.id.fax_list_container)).getChildAt(0).performClick();
        back(list, details);
        Activity composer = Start.follow(list.get());
        assertEquals(FaxComposerActivity.class, composer.getClass());
        assertEquals("2125550177", text(composer, R.id.et_recipient));
        assertEquals("Priya Shah", text(composer, R.id.et_attention));
        assertEquals("Shah Imports", text(composer, R.id.et_company));
    }

    /**
     * Ages the cached list past a day and reselects the account tab so that the list is fetched
     * again; the rows must then still appear exactly once, not doubled by the second load.
     */
    @Test
    public void aDayLaterTheAccountsContactsAreFetchedAgainAndListedOnce() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        aDayPasses();
        reselectTheAccountTab(list);
        // The cache was aged past its timeout, so an unexpired cache here means a new fetch has
        // replaced the aged entry.
        Harness.waitUntil(() -> !CacheController.getContactsListCache().isTimeoutExpired());
        assertEquals(Arrays.asList("Alex Morgan", "Chris Olsen", "Priya Shah"), rows(list.get()));
    }

    /**
     * Ages the cache the same way, but stops the server before the tab is reselected, so the fetch
     * fails and the general error toast is expected.
     */
    @Test
    public void aDayLaterWithTheServiceOutOfReachTheListSaysTheContactsCouldNotBeFetched() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        aDayPasses();
        server.stop();
        reselectTheAccountTab(list);
        String error = list.get().getString(R.string.toast_list_efax_contacts_general_error);
        Harness.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Walks the add form through its refusals in order: an empty form, a bad email, a
     * nineteen-digit fax, then a valid entry, with each save waiting for that case's toast. The
     * stored contact is read back from the server, where the country comes out as US although none
     * was entered. Adding the same contact again shows the update message and leaves a single
     * record.
     */
    @Test
    public void aContactIsAddedOnceAndBadFieldsAreRefused() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        shadowOf(list.get()).clickMenuItem(R.id.Add_Contact);
        ActivityController<? extends Activity> add = next(list);
        assertEquals(ContactUpdateEfaxActivity.class, add.get().getClass());
        save(add, R.string.toast_update_efax_contact_need_more_info);
        // Names are filled and the fax is empty, but the email has no domain.
        fill(add, "Ann", "Lee", "", "ann@");
        save(add, R.string.status_dialog_content_email_invalid);
        // A fax number of nineteen digits is expected to be refused.
        fill(add, "Ann", "Lee", "1234567890123456789", "ann.lee@example.com");
        save(add, R.string.toast_update_efax_contact_fax_invalid);
        fill(add, "Ann", "Lee", "213 555 0101", "ann.lee@example.com");
        save(add, R.string.toast_add_efax_contact_success);
        back(list, add);
        Harness.waitUntil(() -> rows(list.get()).contains("Ann Lee"));
        // Counted on the server side, so a doubled request would show up as two records.
        assertEquals(1, contacts("Ann").size());
        assertEquals("213 555 0101", contacts("Ann").get(0).fax);
        assertEquals("US", contacts("Ann").get(0).country);

        shadowOf(list.get()).clickMenuItem(R.id.Add_Contact);
        ActivityController<? extends Activity> again = next(list);
        fill(again, "Ann", "Lee", "213 555 0101", "ann.lee@example.com");
        save(again, R.string.toast_update_efax_contact_success); // the app's text for a duplicate
        assertEquals(1, contacts("Ann").size());
    }

    /**
     * Changes the last name and company on the edit form opened from the details menu. The details
     * screen must show the new company once the edit returns, and the server must hold both
     * values. After backing out, the list row shows the new full name.
     */
    @Test
    public void anEditedContactIsShownAndSaved() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        ActivityController<? extends Activity> details = open(list, "Alex Morgan");
        shadowOf(details.get()).clickMenuItem(R.id.Edit_Contact);
        ActivityController<? extends Activity> edit = next(details);
        // The form opens pre-filled with the contact's current company.
        assertEquals("Morgan Legal", text(edit.get(), R.id.company_input));
        ((EditText) edit.get().findViewById(R.id.last_name_input)).setText("Morgan-Reyes");
        ((EditText) edit.get().findViewById(R.id.company_input)).setText("Reyes Law");
        save(edit, R.string.toast_update_efax_contact_success);
        back(details, edit);
        Harness.waitUntil(() -> Harness.shows(details.get(), "Reyes Law"));
        assertEquals("Morgan-Reyes", contacts("Alex").get(0).lastName);
        assertEquals("Reyes Law", contacts("Alex").get(0).company);
        // Pressing back finishes the details screen, which back() waits for before resuming the
        // list.
        details.get().onBackPressed();
        back(list, details);
        Harness.waitUntil(() -> rows(list.get()).contains("Alex Morgan-Reyes"));
    }

    /**
     * Confirms deletion in the alert dialog, then checks the success toast, the server state
     * without the contact, and the list shortened to the two remaining names.
     */
    @Test
    public void aDeletedContactLeavesTheList() throws Exception {
        ActivityController<? extends Activity> list = contacts();
        ActivityController<? extends Activity> details = open(list, "Chris Olsen");
        shadowOf(details.get()).clickMenuItem(R.id.Delete_Contact);
        // The menu item only raises a confirmation dialog; pressing its positive button is what
        // confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        back(list, details);
        assertEquals(details.get().getString(R.string.toast_delete_efax_contact_success), ShadowToast.getTextOfLatestToast());
        assertTrue(contacts("Chris").isEmpty());
        Harness.waitUntil(() -> rows(list.get()).equals(Arrays.asList("Alex Morgan", "Priya Shah")));
    }

    /**
     * Reaches the contact list from the composer's contact button rather than the drawer. Picking
     * a fax number on the details screen travels back through two result hand-offs, details to
     * list and list to composer, before the composer fields are checked.
     */
    @Test
    public void theComposersPickerFillsInTheChosenContact() throws Exception {
        Activity home = logIn(Harness.NUMBER, Harness.PIN);
        home.findViewById(R.id.fab).performClick();
        ActivityController<? extends Activity> composer = next(home);
        composer.get().findViewById(R.id.ll_get_contact_container).performClick();
        ActivityController<? extends Activity> list = next(composer);
        ListView rows = list.get().findViewById(android.R.id.list);
        // Waiting on the count of three seeded contacts lets the asynchronous load finish before a
        // row is opened.
        Harness.waitUntil(() -> rows.getCount() == 3);
        ActivityController<? extends Activity> details = open(list, "Alex Morgan");
        ((ViewGroup) details.get().findViewById(R.id.fax_list_container)).getChildAt(0).performClick();
        back(list, details);
        back(composer, list);
        // endsWith lets the recipient field carry something in front of the number.
        assertTrue(text(composer.get(), R.id.et_recipient).endsWith("4155550111"));
        assertEquals("Alex Morgan", text(composer.get(), R.id.et_attention));
        assertEquals("Morgan Legal", text(composer.get(), R.id.et_company));
    }

    @Test
    public void thePhoneTabListsTheDevicesContactsOnceReadingThemIsAllowed() throws Exception {
        // Registered before the list opens, so every query on the contacts authority reaches
        // DeviceContacts. The phone tab is then clicked through the parent of the view carrying
        // its label. The first switch only requests READ_CONTACTS and shows no rows. After the
        // permission is granted, Reload lists the single device contact.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ActivityController<? extends Activity> list = contacts();
        ((View) find(list.get().getWindow().getDecorView(), list.get().getString(R.string.personal)).getParent()).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(list.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(rows(list.get()).isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Reload reads the device list again now that the permission is held.
        shadowOf(list.get()).clickMenuItem(R.id.Reload);
        assertEquals(Arrays.asList("Dana Cruz"), rows(list.get()));

        ActivityController<? extends Activity> details = open(list, "Dana Cruz");
        Harness.waitUntil(() -> Harness.shows(details.get(), "Cruz & Co"));
        Harness.waitUntil(() -> Harness.shows(details.get(), "(646) 555-0190"));
        Harness.waitUntil(() -> Harness.shows(details.get(), "dana.cruz@example.com"));
    }

    /**
     * Uses a free account whose sent-page count is raised on the server before login. Choosing
     * Contacts from the drawer must show the upsell dialog fragment and start no activity.
     */
    @Test
    public void aFreeAccountThatCannotSendIsOfferedTheUpgradeInsteadOfContacts() throws Exception {
        server = Harness.server();
        server.state().account("2125550142").sentPages = 10; // its free pages are used up: it cannot send
        Activity home = Harness.logIn(Harness.launch(), "2125550142", "4321");
        drawer(home);
        android.app.DialogFragment upsell = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("messaging_dialog");
        assertNotNull(find(upsell.getDialog().getWindow().getDecorView(), home.getString(R.string.status_dialog_contact_upsell_title)));
        // getNextStartedActivity returns null when no intent was started, so no contact list
        // opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ the user's moves

    /** The account's contact list, cached a day and a minute ago. */
    private static void aDayPasses() throws Exception {
        // timeLastCached is a private field of TimedCacheObject, so reflection is the only way to
        // set it here.
        Field cached = TimedCacheObject.class.getDeclaredField("timeLastCached");
        cached.setAccessible(true);
        // Now minus one day and one minute: 86,400,000 + 60,000 = 86,460,000 ms back, which leaves
        // the cache one minute older than a full day.
        cached.setLong(CacheController.getContactsListCache(), System.currentTimeMillis() - Duration.ofDays(1).plusMinutes(1).toMillis());
    }

    /**
     * Clicks the parent of the view labelled with the account-tab string, the view that takes the
     * tap.
     */
    private static void reselectTheAccountTab(ActivityController<? extends Activity> list) {
        ((View) find(list.get().getWindow().getDecorView(), list.get().getString(R.string.efax)).getParent()).performClick();
    }

    /** Logs in and opens Contacts from the drawer; waits for the account's contacts. */
    private ActivityController<? extends Activity> contacts() throws Exception {
        // Also starts the server, since logIn() assigns the field.
        Activity home = logIn(Harness.NUMBER, Harness.PIN);
        drawer(home);
        // The drawer tap must have started an activity; next() takes that intent and brings the
        // screen up.
        ActivityController<? extends Activity> list = next(home);
        assertEquals(ContactListActivity.class, list.get().getClass());
        // Waits for at least one row, so callers can read or click rows straight away.
        Harness.waitUntil(() -> ((ListView) list.get().findViewById(android.R.id.list)).getCount() > 0);
        return list;
    }

    /**
     * Starts a fresh server on every call and stores it where stop() finds it.
     */
    private Activity logIn(String number, String pin) throws Exception {
        server = Harness.server();
        return Harness.logIn(Harness.launch(), number, pin);
    }

    /** Taps Contacts in the drawer. */
    private static void drawer(Activity home) throws Exception {
        Harness.tapDrawer(home, home.getString(R.string.nav_drawer_contacts));
        Harness.waitUntil(() -> true);
    }

    /** Taps the contact's row in the list and brings up its details. */
    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> list, String name) throws Exception {
        // The row index comes from the displayed names, so the name has to be on screen already.
        ListView rows = list.get().findViewById(android.R.id.list);
        int row = rows(list.get()).indexOf(name);
        // A real row view from the adapter is passed, so the click listener receives a view, a
        // position and an id, with the id set to the position.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return next(list);
    }

    /** Brings up the screen the caller started last, as the system does (the caller pauses). */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> next(Object caller) throws Exception {
        // Accepts a bare Activity, as logIn() returns, or a controller; only a controller can be
        // paused, so a bare activity keeps running.
        Activity activity = caller instanceof Activity ? (Activity) caller : ((ActivityController<? extends Activity>) caller).get();
        // peek leaves the intent queued; getNextStartedActivity then consumes it, so a later call
        // does not see the same intent again.
        Harness.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (caller instanceof ActivityController) {
            ((ActivityController<? extends Activity>) caller).pause();
        }
        // The class is loaded by name from the intent's component, so the intent must be explicit;
        // setup() takes the new activity all the way to resumed.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Waits for the screen to close, hands its result to the caller and resumes the caller. */
    private static void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) throws Exception {
        // The screen decides when it is done; teardown and the result hand-off begin only once it
        // is finishing.
        Harness.waitUntil(screen.get()::isFinishing);
        // Paused, stopped and destroyed in the system's order before its result is delivered.
        screen.pause().stop().destroy();
        // Delivers the screen's result code and data to the caller, which is how picks and edits
        // reach the previous screen.
        shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        // Resumed after the result, since the system delivers results before onResume.
        caller.resume();
        Harness.waitUntil(() -> true);
    }

    /** Presses save and waits for the toast it brings (the server's answer, or a check's). */
    private static void save(ActivityController<? extends Activity> screen, int toast) throws Exception {
        // Clears earlier toasts, so a toast left by a previous save cannot satisfy the wait below.
        ShadowToast.reset();
        shadowOf(screen.get()).clickMenuItem(R.id.Signature_Save);
        String expected = screen.get().getString(toast);
        // Waits rather than asserts, because the server's answer arrives asynchronously; a local
        // check's toast passes the same way.
        Harness.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sets the four fields in the order first name, last name, fax, email; an empty string clears
     * a field.
     */
    private static void fill(ActivityController<? extends Activity> screen, String first, String last, String fax, String email) {
        int[] fields = {R.id.first_name_input, R.id.last_name_input, R.id.fax_input, R.id.email_input};
        String[] values = {first, last, fax, email};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.get().findViewById(fields[i])).setText(values[i]);
        }
    }

    /**
     * Reads the default account's records straight from the server by exact first name; the list
     * is empty when none match.
     */
    private List<State.Contact> contacts(String firstName) {
        return server.state().account(Harness.NUMBER).contacts.stream().filter(c -> c.firstName.equals(firstName))
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ reading the screen

    private static TextView find(View view, String text) {
        // Depth-first: the view itself is checked before its children, and the first match in
        // child order wins; the result is null when no TextView has exactly this text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // A view that is not a group never enters the loop, because the instanceof test is part of
        // the loop condition.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's address book: one contact with a work fax number, an e-mail address and a company. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Acts as the device's address book, answering by URI alone: selection, arguments and
            // sort order are ignored. Column names come from the caller's projection, so the row
            // values line up only with the columns in this order. Writes return null or 0.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // One contact row for the contacts-list URI.
                rows.addRow(new Object[]{"7", "Dana Cruz"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // A work fax number; the trailing null fills a third projected column.
                rows.addRow(new Object[]{"(646) 555-0190", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, null});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                rows.addRow(new Object[]{"dana.cruz@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK, null});
            } else if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
                // The company row, returned for any query on the generic data URI.
                rows.addRow(new Object[]{"Cruz & Co"});
            }
            // Any other URI gets an empty cursor with the requested columns.
            return rows;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static List<String> rows(Activity list) {
        // Row texts as Harness reads them from the on-screen list.
        return Harness.rows((ListView) list.findViewById(android.R.id.list));
    }

    private static String text(Activity screen, int id) {
        // Trimmed, so padding around the field text does not affect comparisons.
        return Harness.text(screen.findViewById(id)).trim();
    }
}
