/*
 * Shows a support form where the user picks a topic and sends an email to the support address. The
 * body carries device model, app version, fax number, topic and plan, and the pages of the cached
 * outgoing fax go as attachments. Attachments become FileProvider content URIs, and the email is
 * built one of two ways by Android version. Up to API 29 each mail app gets its own explicit
 * intent inside a chooser. Above that, a single intent is offered after read access to the URIs is
 * granted. When the view is destroyed, any attachment builder fragment found by id is cleared and
 * removed.
 */
package com.j2.fax.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.cache.CacheController;
import com.j2.fax.cache.OutgoingFaxCacheObject;
import com.j2.fax.fragment.AttachmentBuilder;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailUsDialogFragment extends BaseDialogFragment {

    private static final String TAG = "EmailUsDialogFragment" ;
    /**
     * Inflated once and reused, so a repeated onCreateView returns the same view with its
     * listeners and adapter set again.
     */
    private View popupDialog;
    /**
     * Set in onDestroyView and read later by the posted removal, so they are fields the lambda can
     * use even though they are reassigned.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, themed with the supportDialog style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.supportDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (popupDialog == null) {
            popupDialog = inflater.inflate(R.layout.support_email_screen_layout, container, false);
        }

        Spinner spinner = (Spinner) popupDialog.findViewById(R.id.spinner_topics);
        ImageButton backButton = (ImageButton)popupDialog.findViewById(R.id.ib_status_dismissButton);
        Button cancelBtn = (Button)popupDialog.findViewById(R.id.cancel_button);
        Button nextBtn = (Button)popupDialog.findViewById(R.id.next_button);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Next is disabled while position 0 of support_topics is selected and enabled for
                // any other position.
                if(i == 0) {
                    nextBtn.setEnabled(false);
                }  else {
                    nextBtn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        nextBtn.setOnClickListener(v -> {
            Log.d(TAG, "nextBtn.setOnClickListe() ");
            try {
                // The selected topic goes into both the body and the subject; the plan suffix is
                // Free or PLUS from Main.isFree.
                String topicStr = spinner.getSelectedItem().toString();
                String planName = Main.isFree ? " Free" :
                        " PLUS";

                AppLog.d(TAG, "topicStr: " + topicStr);
                AppLog.d(TAG, "planName: " + planName);
                AppLog.d(TAG, "Email: " + Uri.encode(getActivity().getString(R.string.rate_app_email_address)));

                // Each page of the cached outgoing fax becomes one attachment. A page whose file
                // the provider cannot map is logged and skipped, so the list can be shorter than
                // the page list or empty.
                OutgoingFaxCacheObject out = CacheController.getOutgoingFaxCache();
                ArrayList<Uri> uris = new ArrayList<>();

                for (FaxUploadPage page : out.getFaxPageList()) {
                    File fileName = new File(page.getAttachmentPath());

                    try {
                        Log.d(TAG, "file: " + fileName.getPath());
                        // The authority is the package name plus .provider, and it must match the
                        // FileProvider declared for the app or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName() + ".provider",
                                fileName);
                        AppLog.d(TAG, "uri: " + uri);
                        uris.add(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The same body goes with every version's mail.
                String body = getActivity().getString(R.string.rate_app_device_label) + Build.MODEL + "\n"
                        + getActivity().getString(R.string.rate_app_mobile_version) + Main.appVersion + "\n"
                        + getActivity().getString(R.string.rate_app_fax_number) + Main.getEfaxNumber() + "\n"
                        + getActivity().getString(R.string.support_issue) + topicStr + "\n"
                        + getActivity().getString(R.string.rate_app_plan_details) + getString(R.string.app_name) + planName + "\n\n"
                        + getActivity().getString(R.string.rate_app_email_content) + "\n\n\n";

                // Up to API 29, querying a mailto ACTION_SENDTO intent narrows the list to apps
                // that handle email. Each match then gets its own explicit ACTION_SEND_MULTIPLE
                // intent that can carry the attachments.
                if (Build.VERSION.SDK_INT <= 29) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Uri.encode(getActivity().getString(R.string.rate_app_email_address)), null));
                    // This subject sits only on the mailto fallback; the per-app intents use the
                    // topic as subject.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.rate_app_email_subject));

                    List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
                    List<LabeledIntent> intents = new ArrayList<>();
                    Log.d(TAG, "resolveInfos: " + resInfos.size());

                    for (ResolveInfo info : resInfos) {
                        Log.d(TAG, "info: " + info.activityInfo.name);

                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        // The read and write grants let the chosen app open the content URIs in
                        // EXTRA_STREAM.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.rate_app_email_address)});
                        intent.putExtra(Intent.EXTRA_SUBJECT, topicStr);
                        // EXTRA_STREAM is added only when at least one page mapped to a URI.
                        if (uris.size() > 0)
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        intent.putExtra(Intent.EXTRA_TEXT, body);

                        // LabeledIntent keeps each app's own label and icon for its chooser entry.
                        intents.add(new LabeledIntent(intent,
                                info.activityInfo.packageName,
                                info.loadLabel(getActivity().getPackageManager()),
                                info.icon));
                    }

                    // The last labeled intent becomes the chooser target and the rest become
                    // initial intents. With no email app, the mailto intent is used so the chooser
                    // tells the user that no app can handle it.
                    Intent chooser = Intent.createChooser(intents.isEmpty() ? emailIntent : intents.remove(intents.size() - 1), "Send email with attachments...");
                    // The chooser carries the grant flags too, since it forwards the target
                    // intent.
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));
                    startActivity(chooser);
                } else {
                    Log.d(TAG, "above 29");
                    // Above API 29 a single intent is offered. Its action is switched to
                    // ACTION_SEND_MULTIPLE after construction.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    // On newer versions, attachments are added only when there are any.
                    if (uris.size() > 0) {
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                    // setType also clears the mailto: data set at construction, so the intent is
                    // matched by action and the message/rfc822 type.
                    emailIntent.setType("message/rfc822");

                    // Grant the attachment URIs to the caller and to every app that can handle the email intent
                    if (uris.size() > 0) {
                        try {
                            // Grants read access on each URI to the package behind the calling
                            // uid. A failure is logged and the email still goes ahead.
                            int uid = Binder.getCallingUid();
                            String packageName = getActivity().getPackageManager().getNameForUid(uid);
                            for (Uri uri : uris) {
                                getActivity().getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Each app that resolves the email intent with MATCH_DEFAULT_ONLY gets
                            // read and write access to every URI, so whichever one the user picks
                            // can open the attachments.
                            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo r : resInfoList) {
                                String packageName = r.activityInfo.packageName;
                                for (Uri uri : uris) {
                                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Recipient and subject are set just before the chooser starts; a failure
                        // to start is logged, not shown.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.rate_app_email_address)});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, topicStr);
                        startActivity(Intent.createChooser(emailIntent, "Send email with attachments..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog is dismissed whether or not the email was built and started, because the
            // outer catch has already swallowed any error.
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Cancel and the back image button both just dismiss, leaving the cached fax untouched.
        cancelBtn.setOnClickListener(v -> dismiss());

        backButton.setOnClickListener(v -> dismiss());

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.support_topics, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        return popupDialog;
    }

    /**
     * After the view is torn down, an AttachmentBuilder fragment is looked up first in the
     * activity's manager, then in this dialog's child manager. The transaction is begun on
     * whichever manager is searched last. The builder's fields are cleared at once. Its removal is
     * posted to a handler and committed allowing state loss, so it runs after the current destroy
     * pass and does not throw if state was already saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            fragmentManager = requireActivity().getSupportFragmentManager();
            fragment = fragmentManager.findFragmentById(R.id.attachment_builder_fragment);
            fragmentTransaction = fragmentManager.beginTransaction();
            if(fragment == null){
                Log.d(TAG, "fragment null");
                fragment = getChildFragmentManager().findFragmentById(R.id.attachment_builder_fragment);
                fragmentTransaction = getChildFragmentManager().beginTransaction();
            }
            if (fragment != null) {
                if (fragment instanceof AttachmentBuilder) {
                    ((AttachmentBuilder) fragment).clearFields();
                }

                new Handler().post(() -> {
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

}
