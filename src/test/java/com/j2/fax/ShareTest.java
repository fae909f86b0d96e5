package com.j2.fax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/** A file shared with the app or opened with it is attached in the composer, after the login it needs. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void aSharedOrViewedFileIsAttachedInTheComposerAfterTheLoginItNeeds() throws Exception {
        Harness.server();
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image("invoice.png")).setType("image/png");
        Activity login = Start.follow(Robolectric.buildActivity(Main.class, send).setup().get());
        assertEquals(LoginActivity.class, login.getClass());
        login.findViewById(R.id.login_remember_me).performClick();
        assertEquals("invoice.png", attached(Harness.logIn(login, Harness.NUMBER, Harness.PIN)));

        // logged in and remembered: a file opened with the app goes straight to the composer
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(image("scan.png"), "image/png");
        assertEquals("scan.png", attached(Start.follow(Robolectric.buildActivity(Main.class, view).setup().get())));
    }

    private static Uri image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The name of the composer's last attachment (the fax being composed keeps the earlier ones). */
    private static String attached(Activity composer) {
        assertEquals(FaxComposerActivity.class, composer.getClass());
        ListView attachments = composer.findViewById(android.R.id.list);
        return ((TextView) attachments.getAdapter().getView(attachments.getCount() - 1, null, attachments)
                .findViewById(R.id.tv_attachment_name)).getText().toString();
    }
}
