/*
 * Tests Settings and its two e-mail address managers by opening them from the navigation drawer,
 * tapping preference rows, typing into fields and dragging rows. Each test then checks both what
 * the screens show and what the FaxServer state holds. The helpers wrap recurring steps. drawer
 * and tap open screens and follow them with Start.follow, shown and settle wait for loads and
 * requests to finish, and back restarts the hosting activity to get a fresh SettingsFragment.
 * emails, add, press and dragToTop read and drive the DragListView. Each test logs in through
 * Harness first and changes server.state() directly to stand for changes made elsewhere.
 */
package com.j2.fax;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.fcm.push.FCMService;
import com.j2.fax.fragment.SettingsFragment;
import com.j2.fax.rest.models.response.GetAccountInfoResponse;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the e-mail manager, reached from the navigation drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsTest {

    /** Picks the drawer entry with this label and follows the screens it opens. */
    static Activity drawer(Activity activity, int label) throws Exception {
        // The label resource is resolved against the current activity and matched by its text in
        // the drawer.
        Harness.tapDrawer(activity, activity.getString(label));
        return Start.follow(activity);
    }

    /** Settings from the drawer, once the account's e-mail rows have arrived. */
    private static SettingsFragment settings(Activity from) throws Exception {
        // The settings fragment sits in list_fragment_container of the screen the drawer opened,
        // and shown then waits for its rows.
        return shown((SettingsFragment) drawer(from, R.string.nav_drawer_settings).getFragmentManager()
                .findFragmentById(R.id.list_fragment_container));
    }

    private static SettingsFragment shown(SettingsFragment settings) throws Exception {
        // The send-e-mails summary stays null until the account info has arrived, so a non-null
        // summary signals that the rows are filled.
        Harness.waitUntil(() -> settings.findPreference("account_send_emails").getSummary() != null);
        return settings;
    }

    /** Taps the row with this key and returns the screen it opens, if any. */
    static Activity tap(PreferenceFragment settings, String key) throws Exception {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Searches only the top-level rows by key and clicks each match by its position; a key
        // that is not there clicks nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getKey().equals(key)) {
                // The click goes through the screen's own item handler at index i, as a tap on
                // that list row would.
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Returns whatever screen the click started, followed from the fragment's activity.
        return Start.follow(settings.getActivity());
    }

    private static String summary(PreferenceFragment settings, String key) {
        // String.valueOf turns a null summary into the text "null" rather than throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    /** Back on Settings from a screen it opened. */
    private static SettingsFragment back(SettingsFragment settings) throws Exception {
        Activity activity = settings.getActivity();
        // Restarting the activity makes it put a new settings fragment in place, so the wait is
        // for an instance other than the old one before reading.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        Harness.waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.list_fragment_container) != settings);
        return shown((SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.list_fragment_container));
    }

    /** The addresses the e-mail manager lists, once loaded. */
    private static List<String> emails(Activity manager) {
        // The adapter's items are cast to pairs of row id and SendPendingSemail; the annotation
        // silences the unchecked cast.
        @SuppressWarnings("unchecked")
        List<Pair<Long, GetAccountInfoResponse.SendPendingSemail>> rows =
                ((DragListView) manager.findViewById(R.id.drag_list_view)).getAdapter().getItemList();
        return rows.stream().map(row -> row.second.getEmail()).collect(Collectors.toList());
    }

    private static void add(Activity manager, String email) throws Exception {
        ((EditText) manager.findViewById(R.id.et_new_email)).setText(email);
        // The add button sends a request, and settle waits for it and for the list reload.
        manager.findViewById(R.id.button_add_new).performClick();
        settle();
    }

    private static void press(Activity manager, int row, int button) throws Exception {
        RecyclerView list = ((DragListView) manager.findViewById(R.id.drag_list_view)).getRecyclerView();
        // A row that is not laid out gives a null holder here; the tall h1000dp screen set on the
        // class gives these lists room.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(button).performClick();
        settle();
    }

    /** Lets a request and the list reload that follows it finish. */
    private static void settle() throws Exception {
        // Done when the newest dialog is not a ProgressDialog or is no longer showing, so the
        // spinner of the request has gone.
        Harness.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void togglesAreStoredAndShownTheNextTime() throws Exception {
        Harness.server();
        Activity home = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        SettingsFragment settings = settings(home);
        // enable_c2dm and show_attachment_low_quality_alert are checkboxes that a tap flips, while
        // max_cache_size opens a list dialog.
        tap(settings, "enable_c2dm");
        tap(settings, "show_attachment_low_quality_alert");
        tap(settings, "max_cache_size");
        // Picks the second item of the cache-size list, which the assertions below read back as
        // 10.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Harness.waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(FCMService.isPushEnabled(home));
        assertFalse(SettingsFragment.isAttachmentLowQualityAlertEnabled(home));
        assertEquals(10, SettingsFragment.getMaxCacheSize(home));

        // Opening Settings again builds a fresh fragment, so its checked states and summary are
        // read from what was stored.
        SettingsFragment again = settings(settings.getActivity());
        assertFalse(((CheckBoxPreference) again.findPreference("enable_c2dm")).isChecked());
        assertFalse(((CheckBoxPreference) again.findPreference("show_attachment_low_quality_alert")).isChecked());
        assertEquals("10 faxes", summary(again, "max_cache_size"));

        // Logging out from the drawer is expected to end on the login screen.
        assertEquals(LoginActivity.class, drawer(again.getActivity(), R.string.nav_drawer_logout).getClass());
    }

    @Test
    public void accountRowsAndTheChangedNameAndPin() throws Exception {
        FaxServer server = Harness.server();
        Activity home = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        SettingsFragment settings = settings(home);
        // Several fax numbers are joined with a newline and no trailing one.
        assertEquals("(310) 555-0100\n(310) 555-0101", summary(settings, "account_fax_numbers"));
        assertEquals("Mobile", summary(settings, "account_current_plan"));
        // The send summary shows one address although the manager later lists two, the second
        // being pending.
        assertEquals("dana.rivera@example.com", summary(settings, "account_send_emails"));
        // The receive summary ends each address with a newline, including the last.
        assertEquals("dana.rivera@example.com\noffice@example.com\n", summary(settings, "account_receive_emails"));

        // The name row opens an edit screen, and the screen finishes once saving is done.
        Activity name = tap(settings, "account_name");
        ((EditText) name.findViewById(R.id.et_first_name)).setText("Dina");
        name.findViewById(R.id.btn_save).performClick();
        Harness.waitUntil(name::isFinishing);
        assertEquals("Dina", server.state().account(Harness.NUMBER).firstName);
        // back re-reads Settings, so the summary joins the new first name with the existing last
        // name.
        settings = back(settings);
        assertEquals("Dina Rivera", summary(settings, "account_name"));

        Activity pin = tap(settings, "account_change_password");
        ((EditText) pin.findViewById(R.id.et_current_pin)).setText("0000");
        ((EditText) pin.findViewById(R.id.et_new_pin)).setText("5678");
        ((EditText) pin.findViewById(R.id.et_confirm_pin)).setText("5678");
        // A wrong current PIN, 0000, brings the generic error toast and leaves the screen open for
        // another try.
        pin.findViewById(R.id.btn_save).performClick();
        Harness.waitUntil(() -> pin.getString(R.string.toast_error).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pin.findViewById(R.id.et_current_pin)).setText(Harness.PIN);
        pin.findViewById(R.id.btn_save).performClick();
        Harness.waitUntil(pin::isFinishing);

        // After logging out, the old PIN no longer reaches the inbox, while the new PIN 5678 does.
        Activity login = drawer(back(settings).getActivity(), R.string.nav_drawer_logout);
        assertEquals(LoginActivity.class, Harness.logIn(login, Harness.NUMBER, Harness.PIN).getClass());
        assertEquals(ViewFaxesActivity.class, Harness.logIn(login, Harness.NUMBER, "5678").getClass());
    }

    @Test
    public void receiveAddressesAreAddedAndDeletedWithinTheRules() throws Exception {
        FaxServer server = Harness.server();
        // stored is the server's own list, so the later assertions see each add and delete as the
        // server applied it.
        List<String> stored = server.state().account(Harness.NUMBER).receiveEmails;
        SettingsFragment settings = settings(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        Activity manager = tap(settings, "account_receive_emails");
        settle();
        add(manager, "desk@example.com");
        // A new address is appended after the existing two.
        assertEquals(List.of("dana.rivera@example.com", "office@example.com", "desk@example.com"), stored);
        assertEquals(stored, emails(manager));

        add(manager, "Office@example.com");
        assertEquals("Office@example.com is already registered.", ShadowToast.getTextOfLatestToast());
        // An underscore in the host fails the address check, which shows email_invalid on the
        // screen and stores nothing.
        add(manager, "desk@my_host.com");
        Harness.waitUntil(() -> Harness.shows(manager, manager.getString(R.string.email_invalid)));
        assertEquals(3, stored.size());
        assertEquals(stored, emails(manager));

        add(manager, "a@example.com");
        add(manager, "b@example.travel");
        assertEquals(5, stored.size());
        // At five addresses the input field is disabled, and deleting one enables it again below.
        assertFalse(manager.findViewById(R.id.et_new_email).isEnabled());

        // Row 0, the first address, may be deleted from the receive list.
        press(manager, 0, R.id.delete_button);
        assertEquals(List.of("office@example.com", "desk@example.com", "a@example.com", "b@example.travel"), stored);
        assertEquals(stored, emails(manager));
        assertTrue(manager.findViewById(R.id.et_new_email).isEnabled());
        // Going back shows the summary rebuilt from the four remaining addresses.
        assertEquals("office@example.com\ndesk@example.com\na@example.com\nb@example.travel\n", summary(back(settings), "account_receive_emails"));
    }

    @Test
    public void sendAddressesResendDeleteMakeDefaultAndTheServiceRefusals() throws Exception {
        FaxServer server = Harness.server();
        State.Account account = server.state().account(Harness.NUMBER);
        SettingsFragment settings = settings(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        Activity manager = tap(settings, "account_send_emails");
        settle();
        assertEquals(List.of("dana.rivera@example.com", "dana.assistant@example.com"), emails(manager));

        // The default address at row 0 cannot be deleted, and the refusal comes back as a toast.
        press(manager, 0, R.id.delete_button);
        assertEquals("Cannot delete default email address", ShadowToast.getTextOfLatestToast());
        // The outbox size is noted so the resent mail is found at that index afterwards.
        int mails = server.state().outbox.size();
        press(manager, 1, R.id.resend_button);
        assertEquals("dana.assistant@example.com", server.state().outbox.get(mails).get("to"));
        press(manager, 1, R.id.delete_button);
        // Deleting the second, still pending address empties the account's pending list.
        assertTrue(account.pendingSendEmails.isEmpty());
        assertEquals(List.of("dana.rivera@example.com"), emails(manager));

        // added meanwhile elsewhere: the service answers ma_email_exists_error
        account.pendingSendEmails.add(new HashMap<>(Map.of("email", "desk@example.com", "status", "P", "pendingKey", "k1", "id", "1")));
        add(manager, "desk@example.com");
        // The lambda below needs an effectively final variable, and manager is reassigned later,
        // so a copy is taken.
        Activity refused = manager;
        Harness.waitUntil(() -> Harness.shows(refused, refused.getString(R.string.ma_email_exists_error)));
        assertEquals(List.of("dana.rivera@example.com"), emails(manager));

        add(manager, "two@example.com");
        add(manager, "three@example.com");
        add(manager, "four@example.com");
        assertEquals(5, emails(manager).size());
        assertFalse(manager.findViewById(R.id.et_new_email).isEnabled());

        // two@ is verified through its e-mail; dragged to the top it becomes the default
        account.pendingSendEmails.removeIf(pending -> pending.get("email").equals("two@example.com"));
        account.sendEmails.add("two@example.com");
        // Settings and the manager are reopened so the list reloads with two@ now verified.
        settings = back(settings);
        manager = tap(settings, "account_send_emails");
        settle();
        dragToTop(manager, emails(manager).indexOf("two@example.com"));
        // Waits until the server's send list begins with two@, showing that the drop sent the new
        // order.
        Harness.waitUntil(() -> account.sendEmails.get(0).equals("two@example.com"));
        settle();
        assertEquals("two@example.com", emails(manager).get(0));
        // The summary on Settings then shows the new default.
        assertEquals("two@example.com", summary(back(settings), "account_send_emails"));
    }

    /** Drags the row by its handle onto the first row. */
    private static void dragToTop(Activity manager, int row) throws Exception {
        DragListView list = manager.findViewById(R.id.drag_list_view);
        View handle = list.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.image);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Coordinates are relative to the DragListView: the handle's window position minus the
        // list's, plus half the handle's size. A handle at (40, 300) of 48 by 48 in a list at (0,
        // 100) gives x 64 and y 224.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves up in steps of 8 down to y 0 so that the drag passes over each row; from y 224
        // that is 29 moves.
        for (float to = y; to >= 0; to -= 8) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, to, 0));
        }
        // The release at the list's top edge drops the row into the first position.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 0, 0));
    }
}
