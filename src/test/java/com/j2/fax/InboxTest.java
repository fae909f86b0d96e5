/*
 * Robolectric tests that drive the fax list as a user would. Each test logs in through logIn,
 * which starts a fresh fax service via Harness and follows the login to ViewFaxesActivity, then
 * taps, swipes and fills popups and checks both the shown list and the service's State.
 * Robolectric does not bring up started screens by itself. open builds each one from the intent
 * its caller started, pauses the caller and keeps the controller in screens. finish destroys a
 * popup, hands its result to the caller and resumes it, so each popup opened must be finished
 * before the caller's result handling runs.
 */
package com.j2.fax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.j2.fax.activity.ContactListActivity;
import com.j2.fax.activity.FaqActivity;
import com.j2.fax.activity.LoginActivity;
import com.j2.fax.activity.SettingActivity;
import com.j2.fax.activity.SupportActivity;
import com.j2.fax.activity.TagListActivity;
import com.j2.fax.activity.UpgradeActivity;
import com.j2.fax.activity.ViewDraftsActivity;
import com.j2.fax.activity.ViewFaxesActivity;
import com.j2.fax.dialog.DeleteConfirmPopup;
import com.j2.fax.dialog.ForwardBySelectorPopup;
import com.j2.fax.dialog.MoveToFolderPopup;
import com.j2.fax.dialog.TagPopup;
import com.j2.fax.struct.FaxMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fax list, its folders and drawer, search and the actions on selected faxes. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Set by logIn; message and server.state() need logIn to have run first.
     */
    private FaxServer server;
    /**
     * Controller of each activity built by open, so later steps can pause, resume or destroy it.
     * The login screen is built by Harness and is absent, which open allows for.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Test
    public void inboxListsReloadsOnPushRefreshesAndPagesOnScroll() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        // The test account starts with four inbox faxes.
        assertEquals(4, list(inbox).getCount());
        Harness.waitUntil(() -> Harness.shows(inbox, "4155550111"));

        server.state().add(Harness.NUMBER, State.INBOX, "6175550100", Harness.NUMBER, "New fax");
        // A push broadcast flagged as a new message makes the list reload without a pull.
        inbox.sendBroadcast(new Intent("pushNotification").putExtra("newMessageReceived", true));
        Harness.waitUntil(() -> list(inbox).getCount() == 5);

        for (int i = 0; i < 40; i++) {
            // The suffix runs from 10 to 49, giving distinct senders 6175550210 through
            // 6175550249.
            server.state().add(Harness.NUMBER, State.INBOX, "61755502" + (10 + i), Harness.NUMBER, "Fax " + i);
        }
        pullToRefresh(inbox);
        // The service now holds 45 inbox faxes, yet the test expects only 40 after a pull; the
        // rest arrive by scrolling.
        Harness.waitUntil(() -> list(inbox).getCount() == 40);
        list(inbox).smoothScrollToPosition(39);
        // Scrolling to the last of the 40 rows loads the remaining 5.
        Harness.waitUntil(() -> list(inbox).getCount() == 45);

        // offline, a pull stops at once and the faxes kept on the device stay
        shadowOf(inbox.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullToRefresh(inbox);
        // pullToRefresh itself sets the spinner on, so false here means the refresh listener
        // turned it off again while offline.
        assertFalse(((SwipeRefreshLayout) inbox.findViewById(R.id.swipeContainer)).isRefreshing());
        // The device database still holds all 45 inbox faxes.
        assertEquals(45, Main.getDbCacheController().getFaxMessages(Harness.NUMBER, "Inbox").size());
    }

    @Test
    public void freeAccountSeesTheUpsellAndEmptyFolders() throws Exception {
        Activity inbox = logIn("2125550142", "4321");
        // The free account has a single fax.
        assertEquals(1, list(inbox).getCount());
        inbox.findViewById(R.id.ll_messageview_upgrade_upsell).performClick();
        // started consumes the upgrade intent without building a screen, so the drawer tap below
        // is the next intent open sees.
        assertEquals(UpgradeActivity.class.getName(), started(inbox).getComponent().getClassName());
        assertEquals(UpgradeActivity.class, open(drawer(inbox, inbox.getString(R.string.nav_drawer_upgrade))).getClass());
        // open paused the inbox; resuming it makes it the foreground screen again before the next
        // drawer tap.
        screens.get(inbox).resume();

        Activity trash = open(drawer(inbox, inbox.getString(R.string.trash_folder)));
        Harness.waitUntil(() -> trash.findViewById(R.id.messageview_no_messages).isShown());
        // An empty folder of a free account shows the upsell text, not only the empty view.
        Harness.waitUntil(() -> Harness.shows(trash, trash.getString(R.string.upsell_custom_empty)));
    }

    @Test
    public void drawerOpensFoldersSwitchesMailboxAndOpensTheOtherScreens() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        Activity invoices = open(drawer(inbox, "Invoices"));
        // Invoices of the first number holds one fax, from 6465550190.
        Harness.waitUntil(() -> list(invoices).getCount() == 1);
        Harness.waitUntil(() -> Harness.shows(invoices, "6465550190"));

        invoices.findViewById(R.id.ll_mailbox_dropdown).performClick();
        ListView mailboxes = invoices.findViewById(R.id.lv_mailbox_list);
        // performItemClick below needs a laid-out row, so the test waits for children.
        Harness.waitUntil(() -> mailboxes.getChildCount() > 0);
        mailboxes.performItemClick(mailboxes.getChildAt(0), 0, 0);
        // Picking the first mailbox switches to 3105550101, whose Invoices fax comes from
        // 9175550134.
        Harness.waitUntil(() -> list(invoices).getCount() == 1 && Harness.shows(invoices, "9175550134"));
        assertEquals("3105550101", Main.getEfaxNumber());

        Class<?>[] targets = {ViewDraftsActivity.class, ContactListActivity.class, SettingActivity.class,
                FaqActivity.class, SupportActivity.class, LoginActivity.class};
        String[] rows = {"Drafts", inbox.getString(R.string.nav_drawer_contacts), inbox.getString(R.string.nav_drawer_settings),
                inbox.getString(R.string.nav_drawer_faq), inbox.getString(R.string.nav_drawer_support),
                inbox.getString(R.string.nav_drawer_logout)};
        // rows and targets pair by index; the row name is the failure message, and the folder
        // screen is resumed after each screen open paused it.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], targets[i], open(drawer(invoices, rows[i])).getClass());
            screens.get(invoices).resume();
        }
    }

    @Test
    public void folderIsCreatedRenamedAndDeleted() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        // The add row shows a dialog rather than starting a screen, so nothing is opened here.
        drawer(inbox, inbox.getString(R.string.nav_drawer_add_folder));
        fillFolderPopup("Receipts", R.id.save_button);
        Harness.waitUntil(() -> Harness.drawerRows(inbox).contains("Receipts"));
        assertTrue(server.state().folders(Harness.NUMBER).contains("Receipts"));

        Activity receipts = open(drawer(inbox, "Receipts"));
        editFolderButton(receipts).performClick();
        fillFolderPopup("Bills", R.id.save_button);
        Harness.waitUntil(() -> server.state().folders(Harness.NUMBER).contains("Bills"));
        // The open folder screen takes the new name as its title.
        assertEquals("Bills", receipts.getTitle().toString());
        assertFalse(server.state().folders(Harness.NUMBER).contains("Receipts"));

        editFolderButton(receipts).performClick();
        fillFolderPopup("Bills", R.id.delete_button);
        // Deleting asks for confirmation in an alert; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deleted folder's screen closes itself.
        Harness.waitUntil(receipts::isFinishing);
        assertFalse(server.state().folders(Harness.NUMBER).contains("Bills"));
    }

    @Test
    public void searchListsMatchesOfAllFoldersAndDropsStaleAnswers() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        inbox.findViewById(R.id.menu_search).performClick();
        SearchView search = find(inbox.getWindow().getDecorView(), SearchView.class);
        // "lease" matches two faxes across folders, one of them in Sent.
        search.setQuery("lease", false);
        Harness.waitUntil(() -> list(inbox).getCount() == 2);
        Harness.waitUntil(() -> Harness.shows(inbox, "Sent - 1 pages"));

        search.setQuery("insur", false);
        // Typed right after "insur", so an answer for the older query may still arrive after this
        // one.
        search.setQuery("purchase", false);
        Harness.waitUntil(() -> list(inbox).getCount() == 1 && Harness.shows(inbox, "2125550177"));
        // The sleep and the single looper run give a late "insur" answer time to land; the list
        // must still show the purchase match.
        Thread.sleep(500);
        // Always true, so this only runs the main looper once for 100 ms.
        Harness.waitUntil(() -> true);
        Harness.waitUntil(() -> Harness.shows(inbox, "2125550177"));

        search.setQuery("", false);
        // Clearing the query brings back the four inbox faxes.
        Harness.waitUntil(() -> list(inbox).getCount() == 4);
    }

    @Test
    public void faxIsMarkedReadAndUnread() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        // fax is the service's own record, so its flags are read again after each action.
        State.Message fax = message("Signed lease agreement");
        assertFalse(fax.read);
        moreAction(inbox, 0, R.string.mark_as_read);
        Harness.waitUntil(() -> item(inbox, 0).getSeen());
        assertTrue(fax.read);

        moreAction(inbox, 0, R.string.mark_as_unread);
        Harness.waitUntil(() -> !item(inbox, 0).getSeen());
        assertFalse(fax.read);
    }

    @Test
    public void checkedFaxesMoveToTrashAndAreDeletedForGoodFromTrash() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        checkFirstTwo(inbox);
        // The delete item exists only once the edit bar's menu is shown.
        Harness.waitUntil(() -> inbox.findViewById(R.id.delete) != null);
        inbox.findViewById(R.id.delete).performClick();
        // The popup is expected to finish without any tap; its result moves the two checked faxes
        // to trash.
        finish(inbox, open(inbox, MoveToFolderPopup.class));
        Harness.waitUntil(() -> list(inbox).getCount() == 2);
        State.Message fax = message("Signed lease agreement");
        assertEquals(State.TRASH, fax.folder);
        assertEquals(State.TRASH, message("Purchase order 5521").folder);

        Activity trash = open(drawer(inbox, inbox.getString(R.string.trash_folder)));
        // Trash already held one fax, so it now holds three.
        Harness.waitUntil(() -> list(trash).getCount() == 3);
        // Dragging row 0 left by 45% of the width asks to delete; row 0 is expected to be the
        // lease fax.
        swipe(list(trash), 0, -0.45f);
        Activity confirm = open(trash, DeleteConfirmPopup.class);
        confirm.findViewById(R.id.delete_confirm_yes_button).performClick();
        finish(trash, confirm);
        Harness.waitUntil(() -> list(trash).getCount() == 2);
        // Confirming removes the fax from the service entirely, not only from the list.
        assertFalse(server.state().messages.contains(fax));
    }

    @Test
    public void faxMovesToAnotherFolder() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        moreAction(inbox, 1, R.string.move);
        Activity popup = open(inbox, MoveToFolderPopup.class);
        ListView folders = popup.findViewById(android.R.id.list);
        // The folder row is found by its text, so the order of the popup's folders does not
        // matter.
        int invoices = Arrays.asList(texts(folders)).indexOf("Invoices");
        // getChildAt takes the same index, which holds only while every folder row is on screen.
        folders.performItemClick(folders.getChildAt(invoices), invoices, invoices);
        finish(inbox, popup);
        Harness.waitUntil(() -> list(inbox).getCount() == 3);
        // Row 1 is the purchase order, which now sits in Invoices beside its one earlier fax.
        assertEquals("Invoices", message("Purchase order 5521").folder);

        Activity folder = open(drawer(inbox, "Invoices"));
        Harness.waitUntil(() -> list(folder).getCount() == 2);
    }

    @Test
    public void faxIsTaggedButNotWithABlankOrExistingTag() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        moreAction(inbox, 0, R.string.tag_add);
        Activity tags = open(inbox, TagListActivity.class);
        // The lease fax starts with one tag, "urgent".
        Harness.waitUntil(() -> list(tags).getCount() == 1);
        tags.findViewById(R.id.fab).performClick();
        Activity popup = open(tags, TagPopup.class);

        for (String tag : new String[]{"  ", "urgent"}) {
            ((EditText) popup.findViewById(R.id.tag_input)).setText(tag);
            popup.findViewById(R.id.tag_submit_button).performClick();
            // Always true; runs the looper so the popup can react before the check.
            Harness.waitUntil(() -> true);
            // Neither a blank tag nor the existing "urgent" closes the popup.
            assertFalse(popup.isFinishing());
        }
        // The notice is searched in the popup's own views, so it is shown there and not as a
        // toast.
        Harness.waitUntil(() -> Harness.shows(popup, popup.getString(R.string.toast_tag_fax_tag_exists)));
        ((EditText) popup.findViewById(R.id.tag_input)).setText("paid");
        popup.findViewById(R.id.tag_submit_button).performClick();
        finish(tags, popup);
        Harness.waitUntil(() -> list(tags).getCount() == 2);
        // Tags are kept in the order they were added.
        assertEquals(Arrays.asList("urgent", "paid"), message("Signed lease agreement").tags);

        // with the service out of reach the spinner closes and the user is told
        tags.findViewById(R.id.fab).performClick();
        Activity offline = open(tags, TagPopup.class);
        // Stopped after the popup is open, so only the submission meets the unreachable service.
        server.stop();
        ((EditText) offline.findViewById(R.id.tag_input)).setText("late");
        offline.findViewById(R.id.tag_submit_button).performClick();
        Harness.waitUntil(() -> offline.getString(R.string.toast_nonetwork).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog, the spinner, must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tagScreenDeletesTagsTypedInAnyCase() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        ShadowToast.reset();
        // Changes the service record directly, so only a fresh fetch would show this tag.
        message("Purchase order 5521").tags.add("paid"); // tagged elsewhere since the list loaded
        synchronized (server.state()) { // and its tag screen is left before the tags arrive
            moreAction(inbox, 1, R.string.tag_add);
            // Pause, stop and destroy stand in for the user leaving the purchase order's tag
            // screen while its tags are still pending.
            screens.get(open(inbox, TagListActivity.class)).pause().stop().destroy();
        }
        // open paused the inbox when the tag screen started.
        screens.get(inbox).resume();
        moreAction(inbox, 0, R.string.tag_add);
        Activity tags = open(inbox, TagListActivity.class);
        // Only "urgent" shows: the abandoned screen's answer, which carried "paid", did not reach
        // this one.
        Harness.waitUntil(() -> list(tags).getCount() == 1);
        tags.findViewById(R.id.fab).performClick();
        Activity popup = open(tags, TagPopup.class);
        ((EditText) popup.findViewById(R.id.tag_input)).setText("Paid");
        popup.findViewById(R.id.tag_submit_button).performClick();
        finish(tags, popup);
        // "Paid" is accepted because the lease fax itself has no such tag.
        Harness.waitUntil(() -> list(tags).getCount() == 2);

        // Row 1 is the newly added tag; a left drag deletes it even though it was typed with a
        // capital.
        swipe(list(tags), 1, -0.45f);
        Harness.waitUntil(() -> list(tags).getCount() == 1);
        assertEquals(Arrays.asList("urgent"), message("Signed lease agreement").tags);
        swipe(list(tags), 0, -0.45f);
        Harness.waitUntil(() -> list(tags).getCount() == 0);
        assertTrue(message("Signed lease agreement").tags.isEmpty());
        // Counts from the reset above: neither the abandoned screen nor the deletions showed a
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aFaxIsForwardedByEmailAndTwoCheckedFaxesByFax() throws Exception {
        Activity inbox = logIn(Harness.NUMBER, Harness.PIN);
        moreAction(inbox, 0, R.string.forward);
        Activity selector = open(inbox, ForwardBySelectorPopup.class);
        selector.findViewById(R.id.forward_by_email_button).performClick();
        finish(inbox, selector);
        // The composer opens without an expected class, since only its fields are used.
        Activity composer = open(inbox);
        ((EditText) composer.findViewById(R.id.et_recipient)).setText("alex.morgan@example.com");
        shadowOf(composer).clickMenuItem(R.id.Send);
        // The service's outbox holds the mail; its body names the forwarded fax's subject.
        Harness.waitUntil(() -> server.state().outbox.stream().anyMatch(m -> m.get("to").equals("alex.morgan@example.com")
                && m.get("body").contains("Signed lease agreement")));
        finish(inbox, composer);

        // Baseline count of sent faxes before the fax forward.
        int sent = server.state().messages(Harness.NUMBER, State.SENT).size();
        checkFirstTwo(inbox);
        // The field is private, so reflection reads it; performIdentifierAction then runs the menu
        // item as a tap would.
        Field editBar = ViewFaxesActivity.class.getDeclaredField("actionMode"); // its overflow's Forward
        editBar.setAccessible(true);
        ((ActionMode) editBar.get(inbox)).getMenu().performIdentifierAction(R.id.forward, 0);
        selector = open(inbox, ForwardBySelectorPopup.class);
        selector.findViewById(R.id.forward_by_fax_button).performClick();
        finish(inbox, selector);
        Activity fax = open(inbox);
        // The label counts the forwarded faxes, here two.
        assertEquals(fax.getString(R.string.ComposeFax_ForwardedFax) + " (2)",
                ((TextView) fax.findViewById(R.id.tv_forward_by_fax_label)).getText().toString());
        ((EditText) fax.findViewById(R.id.et_recipient)).setText("2125550177");
        shadowOf(fax).clickMenuItem(R.id.Send);
        Harness.waitUntil(() -> server.state().messages(Harness.NUMBER, State.SENT).size() == sent + 1);
        synchronized (server.state()) { // the answer is written
            // The test takes index 0 of the sent list as the fax just sent and expects 6 pages.
            assertEquals(1 + 3 + 2, server.state().messages(Harness.NUMBER, State.SENT).get(0).pages.size());
        }
    }

    // ------------------------------------------------------------------ driving the screens

    /** Logs in from the program's start and returns the fax list it lands on. */
    private Activity logIn(String number, String pin) throws Exception {
        // A fresh service per test; Harness also clears the app state of earlier tests.
        server = Harness.server();
        Activity login = Harness.launch();
        ((EditText) login.findViewById(R.id.login_phonenumBox)).setText(number);
        ((EditText) login.findViewById(R.id.login_passwordBox)).setText(pin);
        login.findViewById(R.id.login_loginButton).performClick();
        // Unlike Harness.logIn there is no fallback, so credentials that fail make this wait time
        // out.
        Harness.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity inbox = open(login, ViewFaxesActivity.class);
        // Tests rely on the first rows being loaded before they act.
        Harness.waitUntil(() -> list(inbox).getCount() > 0);
        return inbox;
    }

    /** The screen the activity started last, as the system brings it up (the starter pauses). */
    private Activity open(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen is built
        // only once.
        Intent next = started(from);
        ActivityController<? extends Activity> caller = screens.get(from);
        // Skipped for the login screen, which has no controller, and for a caller that is already
        // closing.
        if (caller != null && !from.isFinishing()) {
            caller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup takes the screen through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
        screens.put(screen.get(), screen);
        // One looper run lets the new screen's posted work begin.
        Harness.waitUntil(() -> true);
        return screen.get();
    }

    private Activity open(Activity from, Class<? extends Activity> expected) throws Exception {
        // The start may follow a background answer, so the test waits for it.
        Harness.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity screen = open(from);
        assertEquals(expected, screen.getClass());
        return screen;
    }

    private static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Falls back to screens started from the application context, which are recorded on the
        // application.
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the popup to close, hands its result to the caller and resumes the caller. */
    private void finish(Activity caller, Activity popup) throws Exception {
        // The popup sets its result before finishing, so once it is finishing the result is ready.
        Harness.waitUntil(popup::isFinishing);
        screens.get(popup).pause().stop().destroy();
        // The result is delivered before the caller resumes, in the order Android uses.
        shadowOf(caller).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        screens.get(caller).resume();
        Harness.waitUntil(() -> true);
    }

    /** Long-presses the first fax, which starts the edit bar, and checks the second by its image. */
    private static void checkFirstTwo(Activity inbox) throws Exception {
        ListView list = list(inbox);
        // Calls the listener directly with row 0's view, the effect of a long press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Row 1's image gets a click listener only once edit mode applies, so an earlier click
        // would do nothing.
        Harness.waitUntil(() -> list.getChildAt(1).findViewById(R.id.fax_img).hasOnClickListeners());
        list.getChildAt(1).findViewById(R.id.fax_img).performClick();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static FaxMessage item(Activity activity, int position) {
        return (FaxMessage) list(activity).getAdapter().getItem(position);
    }

    private State.Message message(String subject) {
        // get fails the test when no message has this subject.
        return server.state().messages.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    /** Drags a row sideways by a share of the list's width: to the left deletes, to the right offers more. */
    private static void swipe(ListView list, int position, float share) {
        // Converts the adapter position into a child index; for example, position 1 with first
        // visible 0 is child 1. The row must be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Starting at the middle, a width of 1000 and a share of -0.45 give dx -450: moves to
        // x-225, then x-450.
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, dx = list.getWidth() * share;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {x, x + dx / 2, x + dx, x + dx};
        for (int i = 0; i < actions.length; i++) {
            // Events are 10 ms apart, from t to t+30, with no meta state.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs what the swipe posted, such as showing the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes a fax row to the right and picks an action of the popup that offers more. */
    private static void moreAction(Activity activity, int position, int action) {
        swipe(list(activity), position, 0.45f);
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(more).getItems()).indexOf(activity.getString(action));
        // The action's name is the failure message when the popup does not offer it.
        assertTrue(activity.getString(action), index >= 0);
        shadowOf(more).clickOnItem(index);
    }

    private static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeContainer);
        // The drag starts 10 px from the top, moves 50 px, then half the layout's height, and is
        // released there.
        float x = layout.getWidth() / 2f, y = 10;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {y, y + 50, y + layout.getHeight() / 2f, y + layout.getHeight() / 2f};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], x, ys[i], 0);
            layout.dispatchTouchEvent(e);
            e.recycle();
        }
        // The spinner then settles in an animation of drawn frames, which this host does not draw;
        // its end calls the refresh listener, with the spinner showing.
        layout.setRefreshing(true);
        // mListener is private, so reflection reads it and calls onRefresh while the spinner
        // shows, as the animation's end would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Clicks the drawer row with this name and returns the activity for what it started. */
    private static Activity drawer(Activity activity, String name) throws Exception {
        // tapDrawer waits for the row, and returning the same activity lets open use the intent
        // the tap started.
        Harness.tapDrawer(activity, name);
        return activity;
    }

    private static String[] texts(ListView list) {
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            // Uses each item's string form; a null item becomes "null".
            texts[i] = String.valueOf(list.getAdapter().getItem(i));
        }
        return texts;
    }

    /** Types a name into the folder popup and presses one of its buttons. */
    private static void fillFolderPopup(String name, int button) {
        // The folder popup is a plain dialog, the latest one shown.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.signature_name)).setText(name);
        popup.findViewById(button).performClick();
    }

    /** The edit button a custom folder's screen adds to its toolbar. */
    private static View editFolderButton(Activity folder) {
        return find(folder.findViewById(R.id.toolbar), ImageView.class, R.id.messageview_no_messages);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // NO_ID accepts a view of any id.
        return find(root, type, View.NO_ID);
    }

    private static <T extends View> T find(View root, Class<T> type, int id) {
        // Depth first, the root before its children in child order; null when nothing matches.
        if (type.isInstance(root) && (id == View.NO_ID || root.getId() == id)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
