package com.j2.fax;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.j2.fax.activity.FaqActivity;
import com.j2.fax.activity.WebViewContainer;
import com.j2.fax.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support and the FAQ, reached from the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void aFaqEntryOpensWithItsAnswer() throws Exception {
        Harness.server();
        Activity home = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        Activity faq = SettingsTest.drawer(home, R.string.nav_drawer_faq);
        ((ListView) faq.findViewById(android.R.id.list)).performItemClick(null, 6, 6);
        // The answer's title is faq_titles[6] for list position 6, so list positions are assumed
        // to match the title array one for one.
        Activity answer = Start.follow(faq);
        assertEquals(faq.getResources().getStringArray(R.array.faq_titles)[6], answer.getTitle());
        TextView text = answer.findViewById(R.id.faq_details_text);
        // The expected text is built from Main.getDefaultCsNumber(), so the check follows whatever
        // number Main supplies.
        assertEquals("To cancel your account, please contact customer service at " + Main.getDefaultCsNumber() + ".",
                text.getText().toString());
        Spanned shown = (Spanned) text.getText();
        // Only the first clickable span is taken. With no link in the text, the [0] index throws.
        ClickableSpan link = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
        assertEquals(answer.getString(R.string.faq_description_how_to_cancel_link),
                shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
        link.onClick(text);
        Intent page = shadowOf(answer).getNextStartedActivity();
        assertEquals(WebViewContainer.class.getName(), page.getComponent().getClassName());
        assertEquals("http://" + answer.getString(R.string.clickified_contact_url), page.getStringExtra("url"));

        // bold between stars; the settings row leads to the same list
        ((ListView) faq.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        // A second click on the FAQ list is followed from the FAQ screen, which is still the
        // current one in the test.
        Spanned upgrade = (Spanned) ((TextView) Start.follow(faq).findViewById(R.id.faq_details_text)).getText();
        StyleSpan bold = upgrade.getSpans(0, upgrade.length(), StyleSpan.class)[0];
        assertEquals("Upgrade", upgrade.subSequence(upgrade.getSpanStart(bold), upgrade.getSpanEnd(bold)).toString());
        // The settings fragment is looked up in the framework fragment manager of the screen the
        // drawer opens, then cast.
        SettingsFragment settings = (SettingsFragment) SettingsTest.drawer(faq, R.string.nav_drawer_settings)
                .getFragmentManager().findFragmentById(R.id.list_fragment_container);
        // The preference is tapped by its key and must lead back to FaqActivity.
        assertEquals(FaqActivity.class, SettingsTest.tap(settings, "faq_preference").getClass());
    }

    @Test
    public void supportCallsAndMailsCustomerServiceWithTheChosenTopicAndPages() throws Exception {
        Harness.server();
        Activity home = Harness.logIn(Harness.launch(), Harness.NUMBER, Harness.PIN);
        FragmentActivity support = (FragmentActivity) SettingsTest.drawer(home, R.string.nav_drawer_support);
        // The number may show only after it loads, so the call button is pressed only once it is
        // on screen.
        Harness.waitUntil(() -> Harness.shows(support, "1 (800) 555-0151"));
        // The package manager is made to report telephony before the click.
        shadowOf(support.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        support.findViewById(R.id.support_call_btn).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The shown "1 (800) 555-0151" is dialed as digits only: tel:18005550151.
        assertEquals("tel:18005550151", dial.getDataString());

        support.findViewById(R.id.support_email_btn).performClick();
        // The email dialog is added under the tag "dialog" but not at once, so the test waits for
        // it before reading its view.
        Harness.waitUntil(() -> support.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag("dialog");
        // Camera and image permissions are granted up front, so the attachment click meets no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        dialog.getView().findViewById(R.id.ib_add_attachment).performClick();
        File page = new File(support.getFilesDir(), "page.png");
        try (OutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(support).receiveResult(shadowOf(support).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_file", "file://" + page.getAbsolutePath()));
        ((Spinner) dialog.getView().findViewById(R.id.spinner_topics)).setSelection(2);
        // The next button is enabled only after the topic choice and the attachment are taken in,
        // so the test waits for it.
        Harness.waitUntil(() -> dialog.getView().findViewById(R.id.next_button).isEnabled());
        dialog.getView().findViewById(R.id.next_button).performClick();

        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does. The checks
        // apply to the inner intent.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{support.getString(R.string.rate_app_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String topic = support.getResources().getStringArray(R.array.support_topics)[2];
        assertEquals(topic, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, pages.size());
        assertEquals("content", pages.get(0).getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the fax-number label followed by the account number, the issue label
        // followed by the topic, and the app name followed by " PLUS".
        assertTrue(body, body.contains(support.getString(R.string.rate_app_fax_number) + Harness.NUMBER)
                && body.contains(support.getString(R.string.support_issue) + topic)
                && body.contains(support.getString(R.string.app_name) + " PLUS"));
    }
}
