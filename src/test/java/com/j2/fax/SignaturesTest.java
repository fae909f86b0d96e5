/*
 * Drives the stored-signature screens under Robolectric, starting at the viewer of the newest fax.
 * Each test logs in against a FaxServer from Harness, opens that fax and its signature list, then
 * acts as the user would. A screen started by another is built by hand from the intent its caller
 * recorded (started), and a finishing screen hands its result back before the caller resumes
 * (back), so pause, start, finish, result and resume come in the system's order. Checks compare
 * the list's rows with the signatures the server stores for the account. PaperCamera replaces the
 * camera so a capture finishes without hardware.
 */
package com.j2.fax;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.activity.CreateSignatureWithCameraActivity;
import com.j2.fax.activity.FaxViewerActivity;
import com.j2.fax.activity.FingerSigningActivity;
import com.j2.fax.activity.SignatureListActivity;
import com.j2.fax.fragment.FaxViewerFragment;
import com.j2.fax.sign.FragFaxPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import faxserver.FaxServer;
import faxserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stored signatures, opened from the fax viewer: listed, picked, made with the camera or a finger, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignaturesTest.PaperCamera.class)
public class SignaturesTest {
    /**
     * Assigned by signatures() at the start of every test and stopped after it; each test starts
     * with exactly one stored signature on the account.
     */
    private FaxServer server;
    /**
     * Kept so the finger test can return to the viewer after picking a signature and read the
     * placed stamp from its pager.
     */
    private ActivityController<FaxViewerActivity> viewer;

    @After
    public void stop() {
        // Stops the server that signatures() started for this test.
        server.stop();
    }

    @Test
    public void storedSignaturesAreListedWithNameAndImage() throws Exception {
        // Row 0 is the one signature the account holds before any test step.
        ActivityController<? extends Activity> list = signatures();
        View row = row(list, 0);
        assertEquals("Dana Rivera", ((TextView) row.findViewById(R.id.list_signature_item)).getText().toString());
        // The row's image must have been decoded into a bitmap, not just given a placeholder.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_signature_image)).getDrawable()).getBitmap());
        // With at least one row, the empty-list message is hidden.
        assertEquals(View.GONE, list.get().findViewById(R.id.singature_viewer_no_signatures).getVisibility());
    }

    @Test
    public void aSignatureDrawnWithAFingerIsStoredListedAndPlacedOnTheFax() throws Exception {
        ActivityController<? extends Activity> list = signatures();
        // The floating button first expands its menu; action_b is the entry that starts
        // FingerSigningActivity.
        list.get().findViewById(R.id.fab_expand_menu_button).performClick();
        list.get().findViewById(R.id.action_b).performClick();
        ActivityController<? extends Activity> finger = started(list, FingerSigningActivity.class);
        // Saving with nothing drawn must be refused; menu() clears old toasts first, so the latest
        // toast comes from this save.
        menu(finger.get(), R.id.Signature_Save);
        assertEquals(finger.get().getString(R.string.create_signature_no_signature_yet_error), ShadowToast.getTextOfLatestToast());
        // The drawing pad is the first child of the activity's content view.
        View pad = ((android.view.ViewGroup) finger.get().findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (40,80), then moves to (200,40) and (320,90), 10 ms apart, with no
        // up event.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 320, 90, 0));
        menu(finger.get(), R.id.Signature_Save);
        // The finger screen finishes after saving; its result goes back to the list, which
        // reloads.
        back(list, finger);
        assertStoredAndListed(list, "Signature1");

        ListView rows = list.get().findViewById(android.R.id.list);
        // Row 1 is the signature just made; clicking it picks it and closes the list.
        rows.performItemClick(row(list, 1), 1, 1);
        back(viewer, list);
        FragFaxPager pager = viewer.get().findViewById(R.id.view_fax_pager);
        assertEquals(1, pager.getNumSignatures());
        // The first overlay entry is URL-encoded; decoded, it starts with the stored signature's
        // id followed by "|1|".
        String placed = java.net.URLDecoder.decode(pager.getStampQueryStringMetaData(true).get("ovrlyList").get(0), "UTF-8");
        assertTrue(placed.startsWith(server.state().account(Harness.NUMBER).signatures.get(1).id + "|1|"));
    }

    @Test
    public void aSignatureTakenWithTheCameraIsStoredAndListed() throws Exception {
        ActivityController<? extends Activity> list = signatures();
        list.get().findViewById(R.id.fab_expand_menu_button).performClick();
        // action_a is the camera entry, which asks for the camera permission before starting any
        // screen.
        list.get().findViewById(R.id.action_a).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(list.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission is granted in the shadow application first, then the result is fed to the
        // list with grant code 0, PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ActivityController<? extends Activity> camera = started(list, CreateSignatureWithCameraActivity.class);
        // the system makes the preview's surface, where the screen opens the camera
        SurfaceView preview = camera.get().findViewById(R.id.camera_preview);
        // Every callback the screen registered on the fake holder gets the surface created and
        // sized 480 by 640, as the system would report it.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 480, 640);
        }
        camera.pause().resume(); // paused under another window, the surface stays
        View shutter = camera.get().findViewById(R.id.capture_button);
        long t = SystemClock.uptimeMillis();
        // The shutter gets a raw down and up 10 ms apart, not performClick.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // The picture arrives through PaperCamera.takePicture; the screen shows it in the captured
        // preview before it can be saved.
        Harness.waitUntil(() -> ((ImageView) camera.get().findViewById(R.id.captured_preview)).getDrawable() != null);
        menu(camera.get(), R.id.Signature_Save);
        back(list, camera);
        assertStoredAndListed(list, "Signature1");
    }

    @Test
    public void aLongPressedSignatureIsDeletedFromTheListAndTheServer() throws Exception {
        ActivityController<? extends Activity> list = signatures();
        ListView rows = list.get().findViewById(android.R.id.list);
        // The long-click listener is called directly with row 0, which is the only row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(list, 0), 0, 0);
        // The condition holds at once; the call is used only for what Harness.waitUntil does
        // before checking, ahead of looking for the delete item.
        Harness.waitUntil(() -> true);
        // The delete item shows only its icon, so it is found by its content description.
        find(list.get().getWindow().getDecorView(), list.get().getString(R.string.popup_delete_signature_title)).performClick();
        // The confirmation dialog's positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil(() -> list.get().getString(R.string.toast_signature_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // The server must have removed the signature, not only the list.
        assertTrue(server.state().account(Harness.NUMBER).signatures.isEmpty());
        assertEquals(0, rowCount(list));
        // With no rows left, the empty-list message shows.
        assertTrue(list.get().findViewById(R.id.singature_viewer_no_signatures).isShown());
    }

    // ------------------------------------------------------------------ the user's moves

    /** Logs in, opens the newest fax, and the signature list from the viewer's add-signature button. */
    private ActivityController<? extends Activity> signatures() throws Exception {
        // The server starts before the app launches, since login talks to it.
        server = Harness.server();
        Activity inbox = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        ListView faxes = inbox.findViewById(android.R.id.list);
        // The inbox fills its list after its request returns.
        Harness.waitUntil(() -> faxes.getChildCount() > 0);
        View first = faxes.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The tap point is half the first row's own size, which lands in that row as long as it
        // sits at the list's top left.
        faxes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, first.getHeight() / 2f, 0));
        faxes.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, first.getWidth() / 2f, first.getHeight() / 2f, 0));
        // The viewer is built from the intent the inbox recorded, not started by the system.
        viewer = Robolectric.buildActivity(FaxViewerActivity.class, shadowOf(inbox).getNextStartedActivity()).setup();
        FaxViewerFragment fragment = (FaxViewerFragment) viewer.get().getSupportFragmentManager().findFragmentById(R.id.list_fragment_container);
        // The page total is read from a static; both the count and every page's cache must be
        // ready before the add-signature button is used.
        Harness.waitUntil(() -> FaxViewerFragment.getTotalNumPages() > 0 && fragment.faxPagesAllCached(FaxViewerFragment.getTotalNumPages()));
        // action_b in the viewer opens the signature list.
        viewer.get().findViewById(R.id.action_b).performClick();
        ActivityController<? extends Activity> list = started(viewer, SignatureListActivity.class);
        // Waits for the single starting signature and its downloaded image, so every test begins
        // from the same list.
        Harness.waitUntil(() -> rowCount(list) == 1 && loaded(list));
        return list;
    }

    /** The screen the caller started, brought up as the system does (the caller pauses). */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> started(ActivityController<? extends Activity> caller,
                                                                  Class<? extends Activity> expected) throws Exception {
        // peek leaves the intent queued; getNext below removes it so a later call sees only newer
        // starts.
        Harness.waitUntil(() -> shadowOf(caller.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(caller.get()).getNextStartedActivity();
        // Compares class names because the recorded intent carries its component as a name.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The caller pauses before the new screen is set up, in the order the system uses.
        caller.pause();
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Waits for the screen to close, hands its result to the caller and resumes the caller. */
    private static void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) throws Exception {
        // The screen finishes on its own, after a save or a pick.
        Harness.waitUntil(screen.get()::isFinishing);
        screen.pause().stop().destroy();
        // The screen's own starting intent serves as the request the result answers, with the code
        // and data the screen set.
        shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        caller.resume();
        // Lets the caller handle the result before the test reads it.
        Harness.waitUntil(() -> true);
    }

    private static void menu(Activity activity, int id) throws Exception {
        // Clears earlier toasts, so a toast read afterwards comes from this menu action or a later
        // one.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(id);
        Harness.waitUntil(() -> true);
    }

    private void assertStoredAndListed(ActivityController<? extends Activity> list, String name) throws Exception {
        List<State.Signature> stored = server.state().account(Harness.NUMBER).signatures;
        // Two signatures: the one held at the start, and the new one at index 1.
        assertEquals(2, stored.size());
        assertEquals(name, stored.get(1).name);
        // ImageIO returns null for bytes it cannot read as an image, so this checks the stored
        // bytes form a real picture.
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(stored.get(1).image)));
        // Waits for the new row and for both rows' images before reading the name.
        Harness.waitUntil(() -> rowCount(list) == 2 && loaded(list));
        assertEquals(name, ((TextView) row(list, 1).findViewById(R.id.list_signature_item)).getText().toString());
    }

    /** The view whose description is the text (an action bar item showing its icon only). */
    private static View find(View view, String description) {
        // String.valueOf turns a missing description into "null", so such views simply fail to
        // match.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // Depth-first in child order; the instanceof test stops the loop at once for views that
        // are not groups.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        // Null when no view in the tree carries the description.
        return null;
    }

    private static int rowCount(ActivityController<? extends Activity> list) {
        // Counts the adapter's items, not the rows laid out on screen.
        return ((ListView) list.get().findViewById(android.R.id.list)).getCount();
    }

    /** Whether every row has its image (downloaded): its loading indicator is gone. */
    private static boolean loaded(ActivityController<? extends Activity> list) {
        for (int i = 0; i < rowCount(list); i++) {
            // Each row is built fresh by row(), so this reads the adapter's current data for the
            // loading indicator.
            if (row(list, i).findViewById(R.id.loading_image).getVisibility() != View.GONE) return false;
        }
        return true;
    }

    private static View row(ActivityController<? extends Activity> list, int position) {
        ListView rows = list.get().findViewById(android.R.id.list);
        // A null convertView makes the adapter inflate a new, detached row on every call.
        return rows.getAdapter().getView(position, null, rows);
    }

    /** Robolectric's camera, aimed at a signed sheet of paper: it focuses at once and its pictures show the signature. */
    @Implements(Camera.class)
    public static class PaperCamera extends ShadowCamera {
        /**
         * The shadowed Camera itself, passed back to callbacks as the camera that produced them.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // A null callback is ignored instead of called.
            if (callback != null) {
                callback.onAutoFocus(true, camera);
            }
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 640 by 480 white sheet crossed by one 6-pixel line from (100,300) to (540,200),
            // black because that is Paint's default color.
            Bitmap sheet = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sheet);
            canvas.drawColor(Color.WHITE);
            Paint ink = new Paint();
            ink.setStrokeWidth(6);
            canvas.drawLine(100, 300, 540, 200, ink);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sheet.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is called, with JPEG bytes at quality 90; the shutter and raw
            // callbacks are never used.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
