/*
 * Robolectric tests that drive the fax app the way a user would, against the server returned by
 * Harness.server(): each test launches, logs in, reaches a screen through the floating button or
 * the drawer, then checks both what the screens show and what the server's State recorded. Screens
 * are chained with Start.follow, and each test writes its own files on the emulated external
 * storage. The private helpers at the end are the user's moves (typing, picking a file through the
 * chooser's file browser, raw touches) and readers of list rows; add and pick take the file
 * browser as the chooser's first initial intent and the camera as its second.
 */
package com.j2.fax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.activity.FaxActionBarActivity;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.FileBrowserActivity;
import com.j2.fax.activity.UpsellPopup;
import com.j2.fax.activity.ViewDraftsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import faxserver.FaxServer;
import faxserver.State;

import static com.j2.fax.Harness.rows;
import static com.j2.fax.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Composing and sending a fax, its attachments and the file browser, drafts. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    @Test
    public void aFaxWithACoverPageAndAPickedFileArrivesInSent() throws Exception {
        FaxServer server = Harness.server();
        Activity composer = drawer(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN), RuntimeEnvironment.getApplication().getString(R.string.nav_drawer_compose_fax));
        type(composer, R.id.et_recipient, "213 555 0199");
        type(composer, R.id.et_attention, "Ann Lee");
        type(composer, R.id.et_subject, "Contract");
        type(composer, R.id.et_comments, "Please sign.");
        // pick goes through the add button, the chooser and the file browser, as a user would.
        pick(composer, file("letter.png"));
        shadowOf(composer).clickMenuItem(R.id.Send);
        // Waits for the composer to close before the toast is read.
        Harness.waitUntil(composer::isFinishing);
        assertEquals(composer.getString(R.string.toast_send_fax_success), ShadowToast.getTextOfLatestToast());

        // The sent message is found by its subject; get() fails the test when none arrived.
        State.Message sent = server.state().messages(Harness.NUMBER, State.SENT).stream()
                .filter(m -> m.subject.equals("Contract")).findFirst().get();
        // The spaced "213 555 0199" arrives as the 11 digits 12135550199, a 1 ahead of the ten
        // digits typed.
        assertEquals("12135550199", sent.to);
        // Two pages: the cover page made from the attention, subject and comments fields, plus the
        // one image file.
        assertEquals(2, sent.pages.size());
        // The sent folder is reached from the screen the composer led to when it finished.
        Activity sentFolder = drawer(Start.follow(composer), composer.getString(R.string.sent_folder));
        Harness.waitUntil(() -> Harness.shows(sentFolder, "12135550199"));
        Harness.waitUntil(() -> Harness.shows(sentFolder, composer.getString(R.string.fax_list_num_pages, 2)));
    }

    @Test
    @Config(qualifiers = "ne-rNP")
    public void theComposerOpensOnTheCountryCodeOfAUserOutsideTheUS() throws Exception {
        Harness.server();
        Activity composer = compose(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        // The ne-rNP locale must make the country code field open on +977.
        assertEquals("+977", text(composer.findViewById(R.id.et_country_code)));
        type(composer, R.id.et_recipient, "14412345");
        // Leaving with a recipient typed must bring up an alert dialog.
        composer.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anEmptyOrShortNumberAndAFaxWithoutContentAreRefused() throws Exception {
        FaxServer server = Harness.server();
        Activity composer = compose(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        // The sent count before the attempts; every refusal below must leave it unchanged.
        int sent = server.state().messages(Harness.NUMBER, State.SENT).size();
        // With the recipient still empty, the number check is what refuses.
        assertRefused(composer, R.string.toast_fax_number_invalid);
        // Five digits are refused as too short.
        type(composer, R.id.et_recipient, "555 01");
        assertRefused(composer, R.string.toast_fax_number_too_short);
        type(composer, R.id.et_recipient, "2135550199");
        type(composer, R.id.et_subject, "Nothing to send");
        // A valid number with only a subject is not content enough to send.
        assertRefused(composer, R.string.toast_enter_attachment_data_to_send_fax);
        // Ticking the cover page box, still with only a subject, is refused the same way.
        composer.findViewById(R.id.cb_cover_page).performClick();
        assertRefused(composer, R.string.toast_enter_attachment_data_to_send_fax);
        assertEquals(sent, server.state().messages(Harness.NUMBER, State.SENT).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no image is not decoded, as on a device
    public void attachmentsComeFromTheCameraAndTheFileBrowserAndAreReorderedAndRemoved() throws Exception {
        Harness.server();
        Activity composer = compose(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        pick(composer, file("first.png"));
        Intent chooser = add(composer);
        // Index 1 of the chooser's initial intents is the camera; its EXTRA_OUTPUT uri is where
        // the photo is read from.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        try (OutputStream out = composer.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Writes a 60 by 90 JPEG into that uri, as a camera app would.
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data intent, so the photo can only come from the output
        // uri.
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, null);
        pick(composer, file("third.png"));
        ListView list = composer.findViewById(android.R.id.list);
        // The camera photo sits between the two picked files, in the order they were added.
        assertEquals(Arrays.asList("first.png", "androidSendFax", "third.png"), names(list));

        // the first page's handle is dragged onto the last row
        Harness.waitUntil(() -> list.getChildCount() == 3);
        // x is two pixels inside the drag handle, so the press starts a drag instead of a row
        // click.
        View first = list.getChildAt(0), last = list.getChildAt(2);
        float x = first.findViewById(R.id.iv_drag_handle).getLeft() + 2;
        long down = SystemClock.uptimeMillis();
        // All three events share one down time, making them one gesture; the move lands on the
        // last row.
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + 5, down);
        touch(list, MotionEvent.ACTION_MOVE, x, last.getTop() + 5, down);
        touch(list, MotionEvent.ACTION_UP, x, last.getTop() + 5, down);
        // The first row ends up last and the other two shift up one place.
        assertEquals(Arrays.asList("androidSendFax", "third.png", "first.png"), names(list));

        // Removing the middle row, third.png, leaves two attachments, and the label's count
        // follows.
        list.getChildAt(1).findViewById(R.id.btn_remove_attachment).performClick();
        assertEquals(Arrays.asList("androidSendFax", "first.png"), names(list));
        assertEquals(composer.getString(R.string.attachment_button_text) + " (2)",
                ((TextView) composer.findViewById(R.id.tv_attachments_label)).getText().toString());

        // a file that is no image shows the generic icon
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(notes.toPath(), "Call Ann at noon.".getBytes(StandardCharsets.UTF_8));
        // pick only finds files in the folder the browser opens on, so notes.txt is written there.
        pick(composer, notes);
        // A fresh row view is built for position 2, where notes.txt was added.
        ImageView icon = list.getAdapter().getView(2, null, list).findViewById(R.id.iv_attachment_thumbnail);
        // Compared pixel by pixel with the decoded generic icon resource.
        assertTrue(BitmapFactory.decodeResource(composer.getResources(), R.drawable.generic_file_icon)
                .sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));
    }

    @Test
    public void aDraftIsSavedOnLeavingReopenedWithItsFieldsAndDeletedBySwipe() throws Exception {
        Harness.server();
        Activity composer = compose(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        type(composer, R.id.et_recipient, "2135550199");
        type(composer, R.id.et_subject, "Draft one");
        pick(composer, file("draft.png"));
        // Back with fields and a file filled in brings up a dialog; its first item is chosen,
        // after which the draft must appear in Drafts.
        composer.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The Drafts row is found by its literal English text.
        Activity drafts = drawer(Start.follow(composer), "Drafts");
        assertEquals(ViewDraftsActivity.class, drafts.getClass());
        Harness.waitUntil(() -> Harness.shows(drafts, "Draft one"));

        ListView list = drafts.findViewById(android.R.id.list);
        long down = SystemClock.uptimeMillis();
        // A press and release at one point with no move between them is a tap on the first row,
        // which must reopen the draft in the composer.
        touch(list, MotionEvent.ACTION_DOWN, 50, 20, down);
        touch(list, MotionEvent.ACTION_UP, 50, 20, down);
        Activity draft = Start.follow(drafts);
        assertEquals(FaxComposerActivity.class, draft.getClass());
        assertEquals("2135550199", text(draft.findViewById(R.id.et_recipient)));
        assertEquals("Draft one", text(draft.findViewById(R.id.et_subject)));
        // The attachment comes back with the draft.
        assertEquals(Arrays.asList("draft.png"), names(draft.findViewById(android.R.id.list)));
        type(draft, R.id.et_subject, "Draft two");
        // Only one row is later swiped away and the list is then empty, which shows the edit
        // replaced the draft instead of adding a second one.
        draft.onBackPressed();

        Activity again = drawer(Start.follow(draft), "Drafts");
        Harness.waitUntil(() -> Harness.shows(again, "Draft two"));
        ListView rows = again.findViewById(android.R.id.list);
        // The width is taken from the laid-out row, so the swipe scales with the screen.
        int width = rows.getChildAt(0).getWidth();
        down = SystemClock.uptimeMillis();
        // The swipe starts 10 pixels from the right edge and moves left in four steps of a fifth
        // of the width: for a 500-pixel row, 490, 390, 290, 190, 90, then released at 100, 390
        // pixels to the left.
        touch(rows, MotionEvent.ACTION_DOWN, width - 10, 20, down);
        for (int i = 1; i <= 4; i++) {
            touch(rows, MotionEvent.ACTION_MOVE, width - 10 - i * width / 5f, 20, down);
        }
        touch(rows, MotionEvent.ACTION_UP, width / 5f, 20, down);
        // The one draft gone, the empty-list view shows and the draft cache holds nothing for the
        // number.
        Harness.waitUntil(() -> !Harness.shows(again, "Draft two"));
        assertTrue(again.findViewById(R.id.messageview_no_messages).isShown());
        assertTrue(Main.getDraftCacheController().getDraftFaxes(Harness.NUMBER).isEmpty());
    }

    @Test
    public void theFileBrowserOpensFoldersGoesBackUpAndRefusesAFileItCannotFax() throws Exception {
        Harness.server();
        Activity composer = compose(Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN));
        // Both files hold the same PNG bytes, so accepting one and refusing the other cannot
        // depend on their contents.
        File pdf = file("Docs/scan.pdf");
        file("Docs/notes.zip");
        Intent chooser = add(composer);
        // Index 0 of the chooser's initial intents opens the file browser; it is built directly so
        // its rows can be clicked.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).setup().get();
        ListView list = browser.findViewById(android.R.id.list);
        // The folder the browser opens on, compared against after going back up.
        String top = text(browser.findViewById(R.id.current_directory));
        clickRow(list, "Docs");
        assertEquals(pdf.getParent(), text(browser.findViewById(R.id.current_directory)));
        // An unsupported file gives a toast and leaves the browser open.
        clickRow(list, "notes.zip");
        assertEquals(browser.getString(R.string.toast_send_fax_filetype_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());
        // The ".." row goes up one folder.
        clickRow(list, "..");
        assertEquals(top, text(browser.findViewById(R.id.current_directory)));
        clickRow(list, "Docs");
        clickRow(list, "scan.pdf");
        assertTrue(browser.isFinishing());
        assertEquals("file://" + pdf.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("selected_file"));
        // Handing that intent to the composer as the chooser's result adds the file.
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(Arrays.asList("scan.pdf"), names(composer.findViewById(android.R.id.list)));
    }

    @Test
    public void aFreeAccountPastItsFreePagesIsRefusedAndThenOfferedTheUpgrade() throws Exception {
        FaxServer server = Harness.server();
        Activity home = Harness.logIn(Harness.launch(), "2125550142", "4321");
        // Recording 10 sent pages on the server after login puts this account past its free pages.
        server.state().account("2125550142").sentPages = 10;
        Activity composer = compose(home);
        type(composer, R.id.et_recipient, "2135550199");
        type(composer, R.id.et_comments, "One more page");
        shadowOf(composer).clickMenuItem(R.id.Send);
        // The refusal toast is waited for instead of read at once.
        Harness.waitUntil(() -> composer.getString(R.string.toast_send_fax_not_authorized).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(composer.isFinishing());

        FaxActionBarActivity.logout(composer);
        // After logging out and in again, every way into the composer must be gone or lead
        // elsewhere.
        Activity again = Harness.logIn(Start.follow(composer), "2125550142", "4321");
        assertFalse(again.findViewById(R.id.fab).isShown());
        assertFalse(rows(again.findViewById(R.id.left_drawer)).contains(again.getString(R.string.nav_drawer_compose_fax)));
        // Sharing a file into the app from outside must end on the upsell screen.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("scan.png")));
        Activity upsell = Start.follow(Robolectric.buildActivity(Main.class, share).setup().get());
        assertEquals(UpsellPopup.class, upsell.getClass());
    }

    // ------------------------------------------------------------------ the user's moves

    private static Activity compose(Activity home) throws Exception {
        // The floating button opens the composer; Start.follow gives the screen it started.
        home.findViewById(R.id.fab).performClick();
        return Start.follow(home);
    }

    private static Activity drawer(Activity screen, String row) throws Exception {
        Harness.tapDrawer(screen, row);
        return Start.follow(screen);
    }

    /** Taps the add button, granting the permissions it asks for; returns the chooser it opens. */
    private static Intent add(Activity composer) {
        composer.findViewById(R.id.ib_add_attachment).performClick();
        Intent chooser = shadowOf(composer).getNextStartedActivity();
        // When the permissions are missing, the click asks for them and starts no chooser yet.
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            ShadowActivity.PermissionsRequest asked = shadowOf(composer).getLastRequestedPermission();
            // Grants exactly what was asked; new int[n] is all zeros, which is
            // PackageManager.PERMISSION_GRANTED for each permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            composer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            // With the permissions granted, the composer opens the chooser.
            chooser = shadowOf(composer).getNextStartedActivity();
        }
        return chooser;
    }

    /** Adds a file through the chooser's file browser entry. */
    private static void pick(Activity composer, File file) throws Exception {
        Intent chooser = add(composer);
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).setup().get();
        // The file must be listed in the folder the browser opens on; clickRow fails otherwise.
        clickRow(browser.findViewById(android.R.id.list), file.getName());
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
    }

    private static void assertRefused(Activity composer, int message) {
        // Each refusal is read from the latest toast, and the composer must stay open.
        shadowOf(composer).clickMenuItem(R.id.Send);
        assertEquals(composer.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(composer.isFinishing());
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void touch(View view, int action, float x, float y, long down) {
        // The event time is now, while the down time is shared by all events of one gesture; meta
        // state 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // dispatchTouchEvent sends the event through the view's intercept and touch handling, as a
        // real touch would.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created, so paths such as Docs/scan.pdf work.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Every file gets an 80 by 100 PNG, whatever its name says.
            Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ------------------------------------------------------------------ reading the screen

    private static void clickRow(ListView list, String text) {
        List<String> rows = rows(list);
        // An exact match wins; otherwise the first row containing the text is used, and get()
        // throws when no row does.
        int row = rows.indexOf(text) >= 0 ? rows.indexOf(text) : rows.indexOf(rows.stream().filter(r -> r.contains(text)).findFirst().get());
        // A freshly built row view is passed, so the click works for rows not on screen too.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    /** The attachment rows' file names, a camera photo's by its prefix. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are read from fresh adapter views, so rows scrolled off screen are counted too.
            String name = text(list.getAdapter().getView(i, null, list).findViewById(R.id.tv_attachment_name));
            // A camera photo's name varies after its androidSendFax prefix, so only the prefix is
            // compared.
            names.add(name.startsWith("androidSendFax") ? "androidSendFax" : name);
        }
        return names;
    }
}
