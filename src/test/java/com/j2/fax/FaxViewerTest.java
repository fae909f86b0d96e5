/*
 * Exercises the fax viewer end to end with Robolectric. Each test logs in to a freshly started
 * FaxServer, taps an inbox row with real touch events, and sets up the FaxViewerActivity that the
 * tap starts, waiting until every page image is on disk. The server, inbox and viewer fields carry
 * that state between open(), tap() and the helpers, so open() must run first. Screens started from
 * the viewer come up through started(), which pauses the viewer, and close through back(), which
 * delivers their result and resumes it.
 */
package com.j2.fax;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.FaxViewerActivity;
import com.j2.fax.dialog.AnnotationPopup;
import com.j2.fax.dialog.DeleteConfirmPopup;
import com.j2.fax.dialog.SelectPagePopup;
import com.j2.fax.fragment.FaxViewerFragment;
import com.j2.fax.sign.FragFaxPager;
import com.j2.fax.sign.ScaleView;
import com.j2.fax.util.NavDrawerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fax viewer, opened from the inbox: pages, sharing, signing, forwarding, move, delete. */
@RunWith(RobolectricTestRunner.class)
public class FaxViewerTest {
    private static final String LEASE = "Signed lease agreement"; // the newest inbox fax: 3 pages, unread

    /**
     * Set by open(); stop() relies on it, so every test opens a fax first.
     */
    private FaxServer server;
    /**
     * The activity reached after login, replaced when a test moves on to the trash folder.
     */
    private Activity inbox;
    /**
     * Replaced by each tap(), so after a fax is reopened the helpers act on the new viewer.
     */
    private ActivityController<FaxViewerActivity> viewer;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Checks three pages in both fragment and pager, each image 850 pixels wide, and that the
     * first layout points at the page file on disk. It also checks that the server marks the fax
     * read on open and that the menu flips it back to unread.
     */
    @Test
    public void openedFaxShowsItsPageImagesAndIsMarkedReadThenUnread() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        assertEquals(3, FaxViewerFragment.getTotalNumPages());
        assertEquals(3, pager().getChildCount());
        for (int page = 1; page <= 3; page++) {
            assertEquals(850, width(page));
        }
        assertEquals("file://" + fragment().getFaxPageFileName(1), pager().getDragScaleLayoutAt(0).getUrl());
        assertTrue(message(LEASE).read);

        menu(R.id.mark_as_unread);
        // Waited for, because the server update happens asynchronously.
        Harness.waitUntil(() -> !message(LEASE).read);
    }

    /**
     * Page 4 of 3 is refused and the popup stays open; page 3 moves the pager to index 2, since
     * items count from 0. Rotating right rewrites page 3's file at width 1100 while page 1 keeps
     * 850, and rotating left brings page 3 back to 850.
     */
    @Test
    public void goesToAPageAndRotatesIt() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        menu(R.id.Select_Page);
        ActivityController<? extends Activity> popup = started(SelectPagePopup.class);
        Harness.waitUntil(() -> Harness.shows(popup.get(), "page 1 of 3"));
        ((EditText) popup.get().findViewById(R.id.select_page_input)).setText("4");
        popup.get().findViewById(R.id.select_page_submit_button).performClick();
        // An out-of-range page leaves the popup open instead of finishing it.
        assertFalse(popup.get().isFinishing());
        ((EditText) popup.get().findViewById(R.id.select_page_input)).setText("3");
        popup.get().findViewById(R.id.select_page_submit_button).performClick();
        back(popup);
        assertEquals(2, pager().getCurrentItem());

        menu(R.id.Fax_Rotate_Right);
        assertEquals(1100, width(3));
        assertEquals(850, width(1));
        menu(R.id.Fax_Rotate_Left);
        assertEquals(850, width(3));
    }

    /**
     * Shares all pages through a chooser whose inner intent carries the stream, then reads the PDF
     * back from disk.
     */
    @Test
    public void sharesAllPagesAsAPdf() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        menu(R.id.Share_Fax);
        ShadowDialog.getLatestDialog().findViewById(R.id.print_all_button).performClick();
        Harness.waitUntil(() -> shadowOf(viewer.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(shared);
        // Looks the file up under the name of an all-pages share of this message, built from its
        // mid and the range 1-3.
        String pdf = new String(Files.readAllBytes(new File(FaxViewerFragment.getPDFPath("Fax Message "
                + message(LEASE).mid + " Pages 1-3", false)).toPath()), StandardCharsets.ISO_8859_1);
        // written by the PDF library, a page with its image for each of the fax's pages
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 3") && pdf.contains("/Producer (PDFjet"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one counts every
        // occurrence; here that is three images.
        assertEquals(3, pdf.split("/Subtype /Image", -1).length - 1);
    }

    /**
     * Each range must bring the invalid-entry toast and start nothing: an end past the last page,
     * a start after the end, page 0, and an empty start.
     */
    @Test
    public void rangesOutsideTheFaxOrNotDownloadedAreNotShared() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        String[][] ranges = {{"2", "4"}, {"3", "2"}, {"0", "1"}, {"", "2"}};
        for (String[] range : ranges) {
            menu(R.id.Share_Fax);
            Dialog share = ShadowDialog.getLatestDialog();
            ((EditText) share.findViewById(R.id.enter_start_page)).setText(range[0]);
            ((EditText) share.findViewById(R.id.enter_end_page)).setText(range[1]);
            ShadowToast.reset();
            share.findViewById(R.id.enter_range_submit_button).performClick();
            Harness.waitUntil(() -> true);
            // The range is the assertion message, so a failure names the range that got through.
            assertEquals(Arrays.toString(range), viewer.get().getString(R.string.toast_view_fax_page_invalid_entry),
                    ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(viewer.get()).getNextStartedActivity());
        }

        // a page not on disk: nothing is shared yet, the page is fetched again
        assertTrue(new File(fragment().getFaxPageFileName(2)).delete());
        // With page 2's file deleted, a share of all pages finds a page missing.
        menu(R.id.Share_Fax);
        ShadowDialog.getLatestDialog().findViewById(R.id.print_all_button).performClick();
        // An alert about downloading first is shown instead of a share.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("downloaded first"));
        // The page comes back on disk, yet no share is started afterwards.
        Harness.waitUntil(() -> fragment().faxPageAlreadyCached(2));
        assertNull(shadowOf(viewer.get()).getNextStartedActivity());
    }

    /**
     * Adds a text annotation and a stored signature, moves and scales the signature, then saves.
     * The server must then hold one more signed message of three pages. Its first page differs
     * from the source's, while page two is copied unchanged.
     */
    @Test
    public void textAndAStoredSignatureAreSavedAsASignedDocument() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        // Save stays disabled until something has been placed on a page.
        assertFalse(menuItem(R.id.Fax_Save).isEnabled());
        viewer.get().findViewById(R.id.action_a).performClick();
        ActivityController<? extends Activity> text = started(AnnotationPopup.class);
        ((EditText) text.get().findViewById(R.id.enter_annotation_input)).setText("Approved");
        text.get().findViewById(R.id.enter_annotation_submit_button).performClick();
        back(text);

        viewer.get().findViewById(R.id.action_b).performClick();
        ActivityController<? extends Activity> signatures = started(com.j2.fax.activity.SignatureListActivity.class);
        ListView list = signatures.get().findViewById(android.R.id.list);
        // a row takes clicks once its image has been downloaded
        Harness.waitUntil(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.loading_image).getVisibility() != View.VISIBLE);
        // The click needs a child view, so it comes only after the wait above has found the row
        // loaded.
        list.performItemClick(list.getChildAt(0), 0, 0);
        back(signatures);
        // Counts both placed items, the text and the signature.
        assertEquals(2, pager().getNumSignatures());

        // the signature (selected once placed) is dragged by its middle, then scaled by its corner
        ScaleView signature = (ScaleView) pager().getDragScaleLayoutAt(0).getChildAt(pager().getDragScaleLayoutAt(0).getChildCount() - 1);
        int[] placed = overlay();
        // Pressed at its centre, then moved by (40, 30).
        drag(signature, signature.getWidth() / 2f, signature.getHeight() / 2f, 40, 30);
        // Pressed two pixels inside its bottom-right corner, then widened by 60.
        drag(signature, signature.getWidth() - 2, signature.getHeight() - 2, 60, 0);
        int[] moved = overlay();
        // In overlay entries index 2 is x, 3 is y and 4 is width, so the move shifts x by 40 and y
        // by 30, and the scale adds 60 to the width.
        assertEquals(placed[2] + 40, moved[2]);
        assertEquals(placed[3] + 30, moved[3]);
        assertEquals(placed[4] + 60, moved[4]);

        assertTrue(menuItem(R.id.Fax_Save).isEnabled());
        // Counted before saving, so the check below holds whatever signed messages were seeded.
        int signed = server.state().messages(Harness.NUMBER, State.SIGNED).size();
        menu(R.id.Fax_Save);
        // Saving ends with the viewer finishing; server state is read only after that.
        Harness.waitUntil(viewer.get()::isFinishing);
        assertEquals(signed + 1, server.state().messages(Harness.NUMBER, State.SIGNED).size());
        State.Message doc = message("Signed: " + LEASE), source = message(LEASE);
        assertEquals(3, doc.pages.size());
        // Page 1 carries the placed items, so its bytes differ; page 2 had nothing placed and
        // matches byte for byte.
        assertFalse(Arrays.equals(source.pages.get(0), doc.pages.get(0)));
        assertArrayEquals(source.pages.get(1), doc.pages.get(1));
    }

    /**
     * Forwarding by email sends a message whose body names the fax id and page count. Forwarding
     * by fax sends a new fax to the number with a leading 1, its subject prefixed "Fwd: ", with a
     * cover page ahead of the three fax pages.
     */
    @Test
    public void forwardsByEmailAndByFax() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        menu(R.id.forward);
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_by_email_button).performClick();
        ActivityController<? extends Activity> email = started(FaxComposerActivity.class);
        ((EditText) email.get().findViewById(R.id.et_recipient)).setText("alex.morgan@example.com");
        menu(email.get(), R.id.Send);
        back(email);
        assertTrue(server.state().outbox.stream().anyMatch(m -> m.get("to").equals("alex.morgan@example.com")
                && m.get("body").contains("fax " + message(LEASE).mid + ", 3 pages")));

        int sent = server.state().messages(Harness.NUMBER, State.SENT).size();
        menu(R.id.forward);
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_by_fax_button).performClick();
        ActivityController<? extends Activity> fax = started(FaxComposerActivity.class);
        ((EditText) fax.get().findViewById(R.id.et_recipient)).setText("2125550177");
        menu(fax.get(), R.id.Send);
        back(fax);
        // Index 0 is taken as the new fax, so the sent list is expected newest first.
        State.Message forwarded = server.state().messages(Harness.NUMBER, State.SENT).get(0);
        assertEquals(sent + 1, server.state().messages(Harness.NUMBER, State.SENT).size());
        // The ten digits entered are stored with a leading 1.
        assertEquals("12125550177", forwarded.to);
        assertEquals("Fwd: " + LEASE, forwarded.subject);
        assertEquals(1 + 3, forwarded.pages.size()); // the cover page (on by default) and the fax
    }

    /**
     * Item 1 of the folder list is Invoices; choosing it finishes the viewer, and the server
     * records the new folder.
     */
    @Test
    public void movesTheFaxToAnotherFolder() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        menu(R.id.move);
        android.app.AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invoices", folders.getListView().getAdapter().getItem(1));
        shadowOf(folders).clickOnItem(1);
        Harness.waitUntil(viewer.get()::isFinishing);
        assertEquals("Invoices", message(LEASE).folder);
    }

    /**
     * The first delete moves the fax to the trash. The drawer then opens the trash folder, where
     * the same fax, now in the first row, is opened again. Deleting it there asks for
     * confirmation, after which the server has no message with that mid.
     */
    @Test
    public void deleteMovesToTrashAndDeletesForGoodFromThere() throws Exception {
        open(Harness.NUMBER, Harness.PIN, 0);
        // Kept beforehand, since once the fax is gone for good, message() would find nothing.
        int mid = message(LEASE).mid;
        menu(R.id.delete);
        Harness.waitUntil(viewer.get()::isFinishing);
        assertEquals(State.TRASH, message(LEASE).folder);

        ListView drawer = inbox.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // getChildAt takes a position among visible children, so the click subtracts the first
            // visible position from the adapter index.
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getName().equals(inbox.getString(R.string.trash_folder))) {
                drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, i);
            }
        }
        // The screen reached from the trash item replaces inbox, so tap() reads the trash list.
        inbox = Start.follow(inbox);
        tap(0);
        menu(R.id.delete);
        ActivityController<? extends Activity> confirm = started(DeleteConfirmPopup.class);
        confirm.get().findViewById(R.id.delete_confirm_yes_button).performClick();
        back(confirm);
        Harness.waitUntil(viewer.get()::isFinishing);
        assertTrue(server.state().messages.stream().noneMatch(m -> m.mid == mid));
    }

    /**
     * A free account gets no multiple-actions button, and forwarding by fax shows the messaging
     * dialog fragment instead of opening a composer.
     */
    @Test
    public void aFreeAccountCannotSignOrForwardByFax() throws Exception {
        open("2125550142", "4321", 0);
        assertEquals(View.GONE, viewer.get().findViewById(R.id.multiple_actions).getVisibility());
        menu(R.id.forward);
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_by_fax_button).performClick();
        Harness.waitUntil(() -> true);
        assertNotNull(viewer.get().getFragmentManager().findFragmentByTag("messaging_dialog"));
        assertNull(shadowOf(viewer.get()).getNextStartedActivity());
    }

    /** Logs in and taps the fax at the position in the inbox; waits until its pages are on disk. */
    private void open(String number, String pin, int position) throws Exception {
        // Assigned before anything else can fail, so stop() always finds a server.
        server = Harness.server();
        inbox = Harness.logIn(Harness.launch(), number, pin);
        tap(position);
    }

    /** Taps the row of the list on screen, as a finger does, and brings up the viewer it opens. */
    private void tap(int position) throws Exception {
        ListView list = inbox.findViewById(android.R.id.list);
        // Waits until the row exists as a laid-out child, since the touch point comes from its
        // bounds.
        Harness.waitUntil(() -> list.getChildCount() > position);
        View row = list.getChildAt(position);
        // The centre of the row in the list's own coordinates, where list.dispatchTouchEvent
        // expects them.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, make a tap that the list handles as an
        // item click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Consumes the intent the inbox started and builds the viewer from it.
        viewer = Robolectric.buildActivity(FaxViewerActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
        // Both parts are needed: the total stays 0 until the page count is known, and after that
        // every page file must be on disk.
        Harness.waitUntil(() -> FaxViewerFragment.getTotalNumPages() > 0
                && fragment().faxPagesAllCached(FaxViewerFragment.getTotalNumPages()));
    }

    /** The screen the viewer started, brought up as the system does (the viewer pauses). */
    private ActivityController<? extends Activity> started(Class<? extends Activity> expected) throws Exception {
        // The started screen is checked against the expected class, so a wrong screen fails here
        // rather than later.
        Harness.waitUntil(() -> shadowOf(viewer.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Paused as the system would pause it, since the viewer goes behind the new screen.
        viewer.pause();
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Waits for the screen to close, hands its result to the viewer and resumes the viewer. */
    private void back(ActivityController<? extends Activity> screen) throws Exception {
        Harness.waitUntil(screen.get()::isFinishing);
        // Torn down first; then the result is delivered and the viewer resumed, in the system's
        // order.
        screen.pause().stop().destroy();
        shadowOf(viewer.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        viewer.resume();
        Harness.waitUntil(() -> true);
    }

    private void menu(int id) throws Exception {
        menu(viewer.get(), id);
    }

    /**
     * Invalidating first makes the toolbar menu reflect the current enabled state before it is
     * read.
     */
    private MenuItem menuItem(int id) throws Exception {
        viewer.get().invalidateOptionsMenu();
        Harness.waitUntil(() -> true);
        return ((Toolbar) viewer.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks a shown and enabled item of the activity's toolbar menu. */
    private static void menu(Activity activity, int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        // Checked before the action runs, so a hidden or disabled item fails with its title in the
        // message.
        assertTrue(item.getTitle() + " shown", item.isVisible() && item.isEnabled());
        toolbar.getMenu().performIdentifierAction(id, 0);
        Harness.waitUntil(() -> true);
    }

    private FaxViewerFragment fragment() {
        // Found by the id of the container that holds it.
        return (FaxViewerFragment) viewer.get().getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
    }

    private FragFaxPager pager() {
        return viewer.get().findViewById(R.id.view_fax_pager);
    }

    /** The placed signature as saving sends it: id, page, x, y, width, height. */
    private int[] overlay() throws Exception {
        // Takes the first ovrlyList entry of the metadata produced when true is passed,
        // URL-decoded from its query form.
        String entry = URLDecoder.decode(pager().getStampQueryStringMetaData(true).get("ovrlyList").get(0), "UTF-8");
        // The fields are separated by '|' and parsed as integers; a non-numeric field throws
        // NumberFormatException.
        return Arrays.stream(entry.split("\\|")).mapToInt(Integer::parseInt).toArray();
    }

    /** Presses the view at (x, y) and moves the finger by (dx, dy) before lifting it. */
    private static void drag(View view, float x, float y, float dx, float dy) throws Exception {
        // Down, move and up 10 ms apart, with the move and the up at the same end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Harness.waitUntil(() -> true);
    }

    private int width(int page) throws Exception {
        // Reads the page file as it sits on disk, so rotations are judged by what was written.
        return ImageIO.read(new File(fragment().getFaxPageFileName(page))).getWidth();
    }

    private State.Message message(String subject) {
        // Returns the first message with exactly this subject across all accounts and folders; if
        // there is none, get() throws NoSuchElementException.
        return server.state().messages.stream().filter(m -> m.subject.equals(subject)).findFirst().get();
    }
}
