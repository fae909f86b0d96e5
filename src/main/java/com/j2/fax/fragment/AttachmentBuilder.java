/*
 * Manages the pages attached to an outgoing fax: shows them in a drag-and-drop list, adds files
 * through a system chooser that also offers the app's file browser and a camera capture, and opens
 * a page for viewing when tapped. Both the page list and a list of temporary file paths live in
 * CacheController's outgoing-fax cache and are read through the two getters on each use. Adding
 * runs onClick, a permission check, the chooser, onActivityResult and attachmentSelected, which
 * turns each picked URI into a local path with convertUri and adds it through addFaxAttachment.
 * Visibility follows the sibling FaxComposerFragment's cover-page and forward modes.
 */
package com.j2.fax.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.activity.FaxComposerActivity;
import com.j2.fax.activity.FileBrowserActivity;
import com.j2.fax.activity.ViewFaxImage;
import com.j2.fax.adapter.AttachmentListAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.cache.CacheController;
import com.j2.fax.helper.MimeTypeHelper;
import com.j2.fax.helper.SendFaxHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.listener.DragListener;
import com.j2.fax.listener.DropListener;
import com.j2.fax.listener.RemoveListener;
import com.j2.fax.struct.FaxUploadPage;
import com.j2.fax.util.AppLog;
import com.j2.fax.util.BitmapUtil;
import com.j2.fax.util.DownloadUtils;
import com.j2.fax.util.PermissionUtil;
import com.j2.fax.view.DragAndDropListView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Acts as its own click, item-click, drop, remove and drag listener. initViews casts the list view
 * to DragAndDropListView, so the layout must supply that view type under android.R.id.list.
 */
public class AttachmentBuilder extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DropListener, RemoveListener, DragListener {
    private static final String TAG = "AttachmentBuilder";
    private final String LOG_TAG = "AttachmentBuilder";

    /**
     * Lower-case extensions that open in the in-app image viewer; onItemClick lower-cases the
     * found extension before checking membership, so "JPG" also matches.
     */
    private static final String[] VALID_IMAGE_EXTENSIONS = {"gif", "jpg", "png", "jpeg"};

    private View layout;
    private RelativeLayout attachmentLabelCon;
    private TextView attachmentsLabel;
    private ImageButton addAttachment;
    /**
     * Cap on attached pages. onClick refuses to open the chooser once the size reaches 10 (size >
     * 9), and the result handlers reject a whole batch whose total would pass 10, e.g. 8 attached
     * plus 3 chosen.
     */
    private final int Max_Attachment = 10;
    /**
     * Next number for the queued/attachment copies made in convertUri; it only grows, and before
     * each use it is raised to at least the temp list size plus one.
     */
    private Integer tempFileIndex = 1;

    private LinearLayout forwardModeCon;
    private TextView forwardModeLabel;
    /**
     * Comma-separated ids set through setForwardMessageIds; here they are only used to count the
     * forwarded faxes for the label.
     */
    private String forwardMessageIds;

    /**
     * Must be called before the fragment resumes, since onResume is where the draft gets loaded.
     */
    public void setDraftId(int draftId) {
        this.draftId = draftId;
    }

    /**
     * -1 means no draft. draftLoaded turns true at the end of loadDraftData, so a later resume
     * does not add the draft's attachments a second time.
     */
    private int draftId = -1;
    private Boolean draftLoaded = false;
    /**
     * Each instance has its own adapter; initAdapter binds it to the cached page list on onCreate.
     */
    private AttachmentListAdapter attachmentListAdapter;
    private ListView listView;

    /**
     * Sibling composer fragment found in initViews; it is only set when the host is a
     * FaxComposerActivity.
     */
    private FaxComposerFragment fragment;

    public AttachmentBuilder() {
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The adapter is built here, before onCreateView, because initViews binds it to the list
        // view straight away.
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        layout = inflater.inflate(R.layout.attachment_builder, container, false);

        initViews();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Loading waits for resume rather than creation because adding a page refreshes the list
        // view and label, which exist only after onCreateView.
        if (draftId != -1 && !draftLoaded) {
            loadDraftData(draftId);
            updateAttachmentList();
        }
    }

    @Override
    public void onActivityCreated(Bundle b) {

        super.onActivityCreated(b);
        Log.d(TAG, "onActivityCreated() called with: b = [" + b + "]");
        // Cover-page mode hides the attachment list entirely; forward mode replaces it with a
        // label counting the forwarded faxes. In any other case the visibility chosen in initViews
        // stays.
        if (isEmailCoverPage()) {
            attachmentLabelCon.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            forwardModeCon.setVisibility(View.GONE);
        }
        else if (isInForwardMode()) {
            updateAttachmentListForForward();
            attachmentLabelCon.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            forwardModeCon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions + "], grantResults = [" + grantResults + "]");
        // Any result for request code 3 retries addAttachment without looking at grantResults;
        // addAttachment rechecks through PermissionUtil and opens the chooser only if that check
        // passes.
        if (requestCode == 3) {
            addAttachment();
        }
    }

    /**
     * Empties both cached lists and redraws. The cache is not saved here, and files named by the
     * temp paths stay on disk.
     */
    public void clearFields() {
        Log.d(TAG, "clearFields() called");
        getFaxPageList().clear();
        getTempFaxPageUploadedList().clear();
        refreshListUI();
    }

    private void initViews() {
        AppLog.d(TAG, "initViews() called with: layout = [" + layout + "]");
        RelativeLayout attachmentsLayout = (RelativeLayout) layout.findViewById(R.id.attachment_builder);
        attachmentLabelCon = (RelativeLayout) layout.findViewById(R.id.rl_fax_attachmentCon);
        attachmentsLabel = (TextView) layout.findViewById(R.id.tv_attachments_label);
        // Starts the label at a count of 0; the refreshListUI call at the end of this method
        // rewrites it with the real size.
        attachmentsLabel.setText(getString(R.string.attachment_button_text) + " (0)");
        addAttachment = (ImageButton) layout.findViewById(R.id.ib_add_attachment);
        addAttachment.setOnClickListener(this);

        //forward message id.
        forwardModeCon = (LinearLayout) layout.findViewById(R.id.rl_fax_forward_by_fax);
        forwardModeLabel = (TextView) layout.findViewById(R.id.tv_forward_by_fax_label);


        listView = (ListView) layout.findViewById(android.R.id.list);
        // onCreate's initAdapter has already run, so the adapter is never null at this point.
        listView.setAdapter(attachmentListAdapter);
        listView.setOnItemClickListener(this);
        ((DragAndDropListView) listView).setDropListener(this);
        ((DragAndDropListView) listView).setRemoveListener(this);
        ((DragAndDropListView) listView).setDragListener(this);

        FragmentManager manager = getActivity().getSupportFragmentManager();

        // Inside FaxComposerActivity the list_fragment_container is expected to hold a
        // FaxComposerFragment; anything else there would fail the cast. Other hosts keep the
        // layout's default visibility.
        if (getActivity() instanceof FaxComposerActivity) {
            fragment = (FaxComposerFragment) manager.findFragmentById(R.id.list_fragment_container);
            if (fragment.isEmailCoverPage()) {
                attachmentsLayout.setVisibility(View.GONE);
                attachmentsLabel.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            } else {
                attachmentsLayout.setVisibility(View.VISIBLE);
                attachmentsLabel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        // Runs once the views exist so the label, the selection and the list height match whatever
        // pages are already in the cache.
        refreshListUI();
    }

    private void initAdapter() {
        Log.d(TAG, "initAdapter() called");
        // The adapter wraps the cached list object itself, so pages added through getFaxPageList
        // appear after notifyDataSetChanged without building a new adapter.
        attachmentListAdapter = new AttachmentListAdapter(getActivity(), getFaxPageList());
        attachmentListAdapter.setRemoveListener(this);
        attachmentListAdapter.notifyDataSetChanged();
    }

    /**
     * Invalidation tells the list its data is no longer valid and makes it drop its current views,
     * a stronger reset than the notifyDataSetChanged used elsewhere.
     */
    public void notifyAdapterRefresh() {
        attachmentListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick() called with: parent = [" + parent + "], view = [" + view + "], position = [" + position + "], id = [" + id + "]");
        try {
            // The MIME type comes first from the stored URI and falls back to the path; the
            // extension comes from that MIME type and falls back to the path. So a file scan.PDF
            // whose type is unknown still yields the extension PDF.
            String filePath = getFaxPageList().get(position).getAttachmentPath();
            String mimeType = MimeTypeHelper.getMimeTypeFromUri(getFaxPageList().get(position).getAttachmentUri());
            if (mimeType == null) {
                mimeType = MimeTypeHelper.getMimeTypeFromPath(filePath);
            }
            String extension = null;

            if (mimeType != null) {
                extension = MimeTypeHelper.getExtensionFromMimeType(mimeType);
            }
            if (extension == null || extension.length() ==  0) {
                extension = MimeTypeHelper.getExtensionFromPath(filePath);
            }
            AppLog.d(TAG, "extension: " + extension);
            // A missing extension or gif/jpg/png/jpeg goes to the in-app image viewer with the
            // stored path. Any other type goes to an outside ACTION_VIEW app, and only if
            // MimeTypeHelper reports the type as viewable.
            if (extension == null || Arrays.asList(VALID_IMAGE_EXTENSIONS).contains(extension.toLowerCase())) {
                Intent viewFaxIntent = new Intent(getActivity(), ViewFaxImage.class);
                viewFaxIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                viewFaxIntent.putExtra("viewFaxImageFilename", getFaxPageList().get(position).getAttachmentPath());
                startActivityForResult(viewFaxIntent, 122);
            } else {
                if (MimeTypeHelper.isMimeTypeAvailableToViewFax(getActivity(), mimeType, extension.toLowerCase())) {
                    Log.d(TAG, "onItemClick() filePath: " + filePath);
                    File theFile = new File(filePath);
                    Log.d(TAG, "theFile: " + theFile);
                    Uri fileUri = null;
                    // A content URI under the app's FileProvider authority, package name plus
                    // ".provider", is built for the file. getUriForFile throws if the path lies
                    // outside the provider's configured roots, and the outer catch then only
                    // prints the trace.
                    if (filePath.contains(Main.currentActivity.getPackageName()))
                        fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", theFile);
                    else
                        fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", theFile);
                    Log.d(TAG, "onItemClick() new Path: " + fileUri);

                    // The read and write grants let the receiving app open the content URI, which
                    // it could not reach through the raw file path.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(fileUri, mimeType);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // resolveActivity keeps startActivityForResult from throwing when no installed
                    // app handles the type; in that case the user gets a toast naming the
                    // extension.
                    if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null)
                        startActivityForResult(viewIntent, 122);
                    else
                        ToastHelper.toastAlert(getString(R.string.toast_cannot_view_filetype).replace("%FILETYPE%", extension)).show();
                } else {
                    ToastHelper.toastAlert(getString(R.string.toast_cannot_view_filetype).replace("%FILETYPE%", extension)).show();
                }
            }
        } catch (Exception e) {
            // Any failure, such as an out-of-range position or a null path, is only printed, and
            // the tap has no visible effect.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick() called with: v = [" + view + "]");
        if (view == addAttachment) {
            // Google Analytics
            GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Attachments", "Attachment icon", null, 0);
            // size > 9 blocks the chooser at 10 attachments. Batches picked later are checked
            // separately in attachmentSelected and handle3rdPartyAttachment.
            if (getFaxPageList().size() > (Max_Attachment - 1))
                ToastHelper.toastAlert(getString(R.string.toast_send_fax_reach_max_attachment)).show();
            else
                addAttachment();
        }
    }

    private void addAttachment() {
        Log.d(TAG, "addAttachment() called");
        // The chooser opens only when PermissionUtil reports camera and storage access. When it
        // does not, a later permission result for request 3 calls this method again.
        if (PermissionUtil.checkCameraNStoragePermission(this))
            showAddAttachmentIntentList();
    }

    /**
     * Opens this app's page in system settings. NEW_TASK lets the start work from a context that
     * is not an activity.
     */
    public void goToDeviceSetting(Context mContext) {
        Log.d(TAG, "goToDeviceSetting() called with: mContext = [" + mContext + "]");
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null));
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(appSettingsIntent);
    }

    private void showAddAttachmentIntentList() {
        AppLog.d(TAG, "showAddAttachmentIntentList() called");
        // The branded browser and the camera are offered as initial intents beside the chooser's
        // main target, a plain GET_CONTENT for any type.
        Intent intent = new Intent(Main.currentActivity, FileBrowserActivity.class);

        LabeledIntent brandedFileBrowser = new LabeledIntent(intent, Main.appPackageName, getResources().getString(R.string.branded_file_browser_text), R.drawable.ic_brand_filebrowser);

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a file in the app's external DCIM folder, named with the current
        // millisecond count so that each capture gets its own path.
        String path = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DCIM) + "/androidSendFax" + System.currentTimeMillis() + ".jpg";
        AppLog.d(TAG, "path: " + path);
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(path));
        AppLog.d(TAG, "outputFileUri: " + outputFileUri);
        // The path is pushed onto the temp list and the cache is saved before the chooser opens,
        // so the result handling can find it as the last entry.
        getTempFaxPageUploadedList().add(path);
        saveOutgoingFaxPageCache();
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        takePicture.putExtra("return-data", true);


        Intent[] extraIntents = {brandedFileBrowser, takePicture};

        Intent target = new Intent(Intent.ACTION_GET_CONTENT, null);
        target.setType("*/*");

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, target);

        chooser.putExtra(Intent.EXTRA_TITLE, getActivity().getString(R.string.choose_attachment_from));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        // Request code 155 routes the result to the matching branch in onActivityResult.
        startActivityForResult(chooser, 155);

    }

    /**
     * Builds a chooser over the camera apps and every app handling baseIntent's action and type,
     * minus the packages in forbiddenChoices, with the branded file browser placed first. An empty
     * query, or a result where every package is forbidden, falls back to a plain chooser over
     * baseIntent.
     */
    private Intent buildAddAttachmentIntentList(Intent baseIntent, String[] forbiddenChoices) {
        Log.d(TAG, "buildAddAttachmentIntentList() called with: rootIntent = [" + baseIntent + "], forbiddenChoices = [" + forbiddenChoices.toString() + "]");
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();

        Intent shareIntent = new Intent(baseIntent.getAction());
        shareIntent.setType(baseIntent.getType());
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // implicit starts require.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos.isEmpty())
            return Intent.createChooser(baseIntent, getString(R.string.choose_attachment_from));

        for (ResolveInfo resInfo : resInfos) {
            AppLog.d(TAG, "appName: " + resInfo.activityInfo.loadLabel(getActivity().getPackageManager()));
            // Entries from forbidden packages are skipped. The rest keep package, class and label
            // so they can be sorted by label and turned into explicit intents.
            if (resInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(resInfo.activityInfo.packageName))
                continue;
            else {
                AppLog.d(TAG, "else activityInfo: " + resInfo.activityInfo);
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resInfo.activityInfo.packageName);
                info.put("className", resInfo.activityInfo.name);
                info.put("simpleName", String.valueOf(resInfo.activityInfo.loadLabel(getActivity().getPackageManager())));
                intentMetaInfo.add(info);
            }
        }

        if (intentMetaInfo.isEmpty())
            return Intent.createChooser(baseIntent, getString(R.string.choose_attachment_from));

        // sorted based on simple name.
        Collections.sort(intentMetaInfo, (map1, map2) -> (map1.get("simpleName")).compareTo(map2.get("simpleName")));

        // Create camera image.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera output file sits at the external storage root under a millisecond-stamped
        // name, and it is recorded in the temp list and the cache before any choice is made.
        String fileName = "/androidSendFax" + System.currentTimeMillis() + ".jpg";
        String pathToNewImage = Environment.getExternalStorageDirectory() + fileName;
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(pathToNewImage));
        getTempFaxPageUploadedList().add(pathToNewImage);
        saveOutgoingFaxPageCache();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        takePhotoIntent.putExtra("return-data", true);

        // first add intent with camera selected
        List<ResolveInfo> camResInfos = getActivity().getPackageManager().queryIntentActivities(takePhotoIntent, 0);
        // One explicit intent per camera activity, each with the same output URI, so whichever
        // camera the user picks writes to the recorded path.
        for (ResolveInfo resInfo : camResInfos) {
            AppLog.d(TAG, "Cam appName: " + resInfo.activityInfo.loadLabel(getActivity().getPackageManager()));
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(takePhotoIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            targetedShareIntents.add(intent);
        }

        // The sorted app targets follow the cameras, each cloned from baseIntent and pinned to its
        // own package and class.
        for (HashMap<String, String> metaInfo : intentMetaInfo) {
            AppLog.d(TAG, "metaInfo appName: " + metaInfo.get("simpleName"));
            Intent targetedShareIntent = (Intent) baseIntent.clone();
            targetedShareIntent.setPackage(metaInfo.get("packageName"));
            targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
            targetedShareIntents.add(targetedShareIntent);
        }

        AppLog.d(TAG, "targetedShareIntents size : " + targetedShareIntents.size());
        for (Intent intent : targetedShareIntents) {
            AppLog.d(TAG, "getPackage : " + intent.getPackage());
        }

        LabeledIntent brandedFileBrowser = new LabeledIntent(new Intent(Main.currentActivity, FileBrowserActivity.class), Main.appPackageName, getResources().getString(R.string.branded_file_browser_text), R.drawable.ic_brand_filebrowser);

        // Index 0 puts the branded browser at the head of the initial intents.
        targetedShareIntents.add(0, brandedFileBrowser);

        // The last intent becomes the chooser's main target and the rest become
        // EXTRA_INITIAL_INTENTS. With one camera C and apps A, B the list is [browser, C, A, B],
        // so B is the target and browser, C, A are the extras.
        Intent chooserIntent = (Intent) targetedShareIntents.remove(targetedShareIntents.size() - 1);
        Intent chooserIntent2 = Intent.createChooser(chooserIntent, getString(R.string.choose_attachment_from));
        chooserIntent2.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        chooserIntent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooserIntent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return chooserIntent2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], intent = [" + data + "]");
        // Only request 155 has a branch here; every other code goes to the default case.
        switch (requestCode) {
            case 155:
                // On cancel, a file at the reserved camera path means the camera wrote it anyway,
                // so it is attached like a success. With no file there, the reserved path is
                // dropped from the temp list.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Relies on showAddAttachmentIntentList having pushed a path; on an empty temp
                    // list get(-1) throws.
                    String oldPath = getTempFaxPageUploadedList().get(getTempFaxPageUploadedList().size() - 1);
                    Log.d(TAG, "oldPath: " + oldPath);
                    Log.d(TAG, "faxlist: " + getTempFaxPageUploadedList().size());
                    boolean isFileExist = new File(oldPath).exists();
                    if (!isFileExist) {
                        Log.d(TAG, "!isFileExist");
                        try {
                            // Removal is by value, so the first entry equal to oldPath is the one
                            // taken out.
                            boolean isRemove = getTempFaxPageUploadedList().remove(oldPath);
                            Log.d(TAG, "isRemove: " + isRemove);
                            Log.d(TAG, "faxlist: " + getTempFaxPageUploadedList().size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        attachmentSelected(data);
                    }
                } else {
                    // Every result other than a cancel, whatever its code, goes to
                    // attachmentSelected.
                    attachmentSelected(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the source from what the result carries: a selected_files list, a selected_file
     * string, a data URI, and failing all three the reserved camera file. A null intent is also
     * handled as a camera result.
     */
    public void attachmentSelected(Intent intent) {
        Log.d(TAG, "attachmentSelected() called with: intent = [" + intent + "]");
        if (intent != null) {
            Log.d(TAG, "intent != null");
            int attached = getFaxPageList().size();
            Log.d(TAG, "attached [" + attached + "]");
            if (intent.hasExtra("selected_files")) {
                Log.d(TAG, "intent SELECTED_FILES");
                ArrayList<String> selectedFiles = intent.getStringArrayListExtra("selected_files");
                if (selectedFiles != null && !selectedFiles.equals("")) {
                    int attaching = selectedFiles.size();
                    Log.d(TAG, "attaching [" + attaching + "]");
                    // The batch is all or nothing: 7 attached plus 4 chosen is 11, above 10, so
                    // none of them is added and a toast shows.
                    if ((attached + attaching) <= Max_Attachment) {
                        for (int x = 0; x < selectedFiles.size(); x++) {
                            Uri fileUri = Uri.parse(selectedFiles.get(x));
                            fileUri = convertUri(fileUri);
                            Log.d(TAG, "fileUriL " + fileUri);
                            // A failed conversion stops the loop; files converted earlier in the
                            // same batch stay attached.
                            if (fileUri == null) {
                                // Google Analytics
                                GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Add Attachment", "Failure", 0);
                                return;
                            }
                            addAttachmentWithThumbnail(fileUri);
                        }
                    } else {
                        ToastHelper.toastAlert(R.string.toast_send_fax_reach_max_attachment).show();
                    }
                }
            } else if (intent.hasExtra("selected_file")) {
                Log.d(TAG, "intent SELECTED_FILE");
                String selectedFile = intent.getStringExtra("selected_file");
                Log.d(TAG, "selectedFile [" + selectedFile + "]");
                if (selectedFile != null && !selectedFile.equals("")) {
                    // The string may hold several entries; handle3rdPartyAttachment splits it on
                    // commas.
                    handle3rdPartyAttachment(selectedFile);
                }
            } else if (intent.getDataString() != null && !intent.getDataString().isEmpty()) {
                Log.d(TAG, "intent getDataString");
                String selectedFile = intent.getDataString();
                Log.d(TAG, "selectedFile [" + selectedFile + "]");
                if (selectedFile != null && !selectedFile.equals("")) {
                    handle3rdPartyAttachment(selectedFile);
                }
            } else {
                Log.d(TAG, "else");
                // Extras and data are both empty, so the reserved camera file is taken as the
                // result.
                handleCameraImageAttachment();
            }
        } else {
            handleCameraImageAttachment();
        }
    }

    /**
     * Handles a list-shaped string such as "[a, b]": the comma split gives "[a" and " b]", and
     * getCleanUri turns these into "a" and "b" before each is converted and added.
     */
    private void handle3rdPartyAttachment(String selectedFile) {
        Log.d(TAG, "handle3rdPartyAttachment() called with: selectedFile = [" + selectedFile + "]");
        String[] selectedFiles = selectedFile.split(",");
        int attached = getFaxPageList().size();
        int attaching = selectedFiles.length;
        Log.d(TAG, "attached  [" + attached + "]");
        Log.d(TAG, "attaching [" + attaching + "]");
        // Same all-or-nothing cap check as the selected_files branch in attachmentSelected.
        if ((attached + attaching) <= Max_Attachment) {
            for (int x = 0; x < selectedFiles.length; x++) {
                String tempStr = getCleanUri(selectedFiles[x]);
                Uri fileUri = Uri.parse(tempStr);
                fileUri = convertUri(fileUri);
                Log.d(TAG, "fileUri: " + fileUri);
                Log.d(TAG, "tempStr: " + tempStr);
                // The first failed conversion ends the batch; pieces added before it stay
                // attached.
                if (fileUri == null) {
                    // Google Analytics
                    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Failure", "Failure - Add Attachment", "Failure", 0);
                    return;
                }
                addAttachmentWithThumbnail(fileUri);
            }
        } else {
            ToastHelper.toastAlert(R.string.toast_send_fax_reach_max_attachment).show();
        }
    }

    private String getCleanUri(String selectedFile) {
        // Strips one '[', then one ']', then one space; null passes through as null.
        return selectedFile != null ? removechar(removechar(removechar(selectedFile, '['), ']'), ' ') : null;
    }

    /**
     * Removes only the first occurrence of rChar, so "a b c" with ' ' becomes "ab c".
     */
    private String removechar(String selectedFile, Character rChar) {
        int charPosition = selectedFile.indexOf(rChar);
        if (charPosition == -1)
            return selectedFile;
        else
            return selectedFile.substring(0, charPosition) + selectedFile.substring(charPosition + 1);
    }

    /**
     * Turns a picked URI into something the rest of the code reads as a path. Content URIs are
     * copied into the queued folder through DownloadUtils, the copy's path is recorded in the temp
     * list and replaces the URI; other URIs return unchanged. A failed copy returns null, which
     * callers treat as a failed attachment.
     */
    private Uri convertUri(Uri fUri) {
        Log.d(TAG, "convertUri() called with: fUri = [" + fUri + "]");

        boolean isVirtual = isVirtualFile(fUri);
        Log.d(TAG, "isVirtual: " + isVirtual);

        // getFileFromUri copies only documents from one fixed authority. Its errors are printed,
        // and processing continues with the original URI either way.
        if (isVirtual) {
            try {
                getFileFromUri(getContext(), fUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fUri != null && fUri.toString().contains("content://")) {
            Log.d(TAG, "attachmentSelected() fileUri Path: " + fUri.getPath());
            try {
                // The index starts past the entries already in the shared temp list, and the
                // post-increment names each copy with the next number. Each copy is recorded in the temp list.
                this.tempFileIndex = Math.max(this.tempFileIndex, getTempFaxPageUploadedList().size() + 1);
                // Example: with two temp entries and the index at 1, the index becomes 3, the copy
                // is named queued/attachment3, and the index then moves on to 4.
                String filePath = DownloadUtils.copyFileFromContentUri(fUri, "queued/attachment" + this.tempFileIndex++);
                getTempFaxPageUploadedList().add(filePath);
                Log.d(TAG, "attachmentSelected() filePath: " + filePath);
                fUri = Uri.parse(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        Log.d(TAG, "convertUri() returned: " + fUri);
        return fUri;
    }

    /**
     * A document counts as virtual when its FLAGS column has FLAG_VIRTUAL_DOCUMENT set. URIs that
     * are not documents and devices before KitKat answer false, and a document with no row reads
     * as flags 0, so not virtual.
     */
    private boolean isVirtualFile(Uri uri) {
        Log.d(TAG, "isVirtualFile() called with: uri = [" + uri + "]");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DocumentsContract.isDocumentUri(getActivity(), uri)) {
                return false;
            }

            Cursor cursor = getActivity().getContentResolver().query(
                    uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null);

            int flags = 0;
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        } else {
            return false;
        }
    }

    /**
     * Opens a virtual document as the first stream type its provider offers for mimeTypeFilter. If
     * the provider offers no type, it throws FileNotFoundException.
     */
    private InputStream getInputStreamForVirtualFile(Uri uri, String mimeTypeFilter)
            throws IOException {

        ContentResolver resolver = getActivity().getContentResolver();

        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);

        if (openableMimeTypes == null ||
                openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        return resolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
                .createInputStream();
    }

    /**
     * Only URIs from the authority matched by isGoogleDrive are copied to external storage; every
     * other URI yields null.
     */
    public File getFileFromUri(Context context, Uri uri) throws Exception {
        Log.d(TAG, "getFileFromUri() called with: context = [" + context + "], uri = [" + uri + "]");
        if (isGoogleDrive(uri)) {
            return saveFileIntoExternalStorageByUri(context, uri);
        } else {
            return null;
        }
    }

    public boolean isGoogleDrive(Uri uri) {
        Log.d(TAG, "isGoogleDrive() called with: uri = [" + uri + "]");
        // The literal is the receiver of equals, so a URI with a null authority gives false
        // instead of throwing.
        return "com.google.android.apps.docs.storage.legacy".equals(uri
                .getAuthority());
    }

    /**
     * Copies the URI's bytes into a file named after the document's display name at the external
     * storage root, overwriting any existing file of that name.
     */
    public File saveFileIntoExternalStorageByUri(Context context, Uri uri)
            throws Exception {
        Log.d(TAG, "saveFileIntoExternalStorageByUri() called with: context = [" + context + "], uri = [" + uri + "]");
        InputStream inputStream = context.getContentResolver().openInputStream(
                uri);
        BufferedOutputStream bos = null;
        try {
            // available() only sizes the buffer and is never taken as the length to copy.
            int lengthOfFile = inputStream.available();

            String fileName = getFileName(context, uri);
            Log.d(TAG, "fileName: " + fileName);

            File file = makeEmptyFileIntoExternalStorageWithTitle(fileName);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            bos = new BufferedOutputStream(
                    new FileOutputStream(file, false));

            // copy only the bytes actually read; available() may be zero or partial
            byte[] buf = new byte[Math.max(lengthOfFile, 8192)];
            int bytesRead;
            while ((bytesRead = bis.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
            }

            // The finally block closes both streams as well, so an exception during the copy still
            // releases them.
            bos.flush();
            bos.close();
            bis.close();

            return file;
        } finally {
            if (bos != null)
                bos.close();
            inputStream.close();
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and falls back to the last path
     * segment, so /docs/scan.pdf gives scan.pdf.
     */
    public String getFileName(Context context, Uri uri) {
        Log.d(TAG, "getFileName() called with: uri = [" + uri + "]");
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null,
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor
                            .getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Builds a File under the external storage root without creating it. The canonical-path check
     * rejects titles that lead outside the root: "../x" throws IllegalArgumentException, while
     * "scan.pdf" passes.
     */
    public File makeEmptyFileIntoExternalStorageWithTitle(String title) {
        Log.d(TAG, "makeEmptyFileIntoExternalStorageWithTitle() called with: title = [" + title + "]");
        String root = Environment.getExternalStorageDirectory()
                .getAbsolutePath();

        File rootDir = new File(root);
        File file = new File(rootDir, title);
        try {
            // The trailing separator stops a sibling directory that merely shares the prefix, such
            // as /sdcard2 next to /sdcard, from passing the check.
            String basePath = rootDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + title);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + title, e);
        }
        return file;
    }

    /**
     * When no thumbnail can be made, the page gets the generic icon and isPortraitAttachment stays
     * false. Whether the page is attached depends only on MimeTypeHelper.isValidMimeType.
     */
    public void addAttachmentWithThumbnail(Uri fileUri) {
        Log.d(TAG, "addAttachmentWithThumbnail() called with: fileUri = [" + fileUri + "]");
        boolean isPortraitAttachment = false;
        Bitmap thumbnail;
        try {
            thumbnail = BitmapUtil.convertToPortrait(BitmapUtil.getBitmapThumbnail(fileUri));

            // The flag is set when getBitmapArea returns less than 1920 × 1000 = 1,920,000. A
            // value of 1,920,000 leaves it false, while 1,200,000 sets it.
            isPortraitAttachment = (BitmapUtil.getBitmapArea(fileUri) < 1920 * 1000) ? true : false;
        } catch (Exception e) { // if can't get thumbnail, then use the generic icon instead.
            e.printStackTrace();
            thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.generic_file_icon);
        }

        // The page is stored under the path from SendFaxHelper.getFaxImagePathFromUri, and
        // addFaxAttachment then refuses a page the list already contains.
        if (MimeTypeHelper.isValidMimeType(fileUri))
            addFaxAttachment(new FaxUploadPage(SendFaxHelper.getFaxImagePathFromUri(fileUri), thumbnail, isPortraitAttachment, FaxUploadPage.UploadTypes.FILE_ATTACHMENT));
        else
            ToastHelper.toastAlert(R.string.toast_send_fax_filetype_not_supported).show();
    }

    /**
     * Finishes a camera capture. Once permissions pass, it moves the last temp file to the
     * download save directory under a fresh millisecond-stamped name, points the temp entry at the
     * new path, saves the cache and adds a CAMERA_IMAGE page. Missing permissions show a dialog
     * leading to settings; an empty temp list returns without doing anything.
     */
    private void handleCameraImageAttachment() {
        AppLog.d(TAG, "handleCameraImageAttachment()");
        // From API 33 the camera and READ_MEDIA_IMAGES permissions are checked; older versions
        // check the camera plus the read and write external storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
            if (ContextCompat.checkSelfPermission(Main.currentActivity, permissions[0]) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Main.currentActivity, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                ShowPermissionDialog(getActivity());
                return;
            }
        } else if (!PermissionUtil.isPermissionGranted(Manifest.permission.CAMERA) || !PermissionUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !PermissionUtil.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ShowPermissionDialog(getActivity());
            return;
        }
        Log.d(TAG, "getTempFaxPageUploadedList: " + getTempFaxPageUploadedList().size());
        if (getTempFaxPageUploadedList().size() == 0)
            return;
        String oldPath = getTempFaxPageUploadedList().get(getTempFaxPageUploadedList().size() - 1);
        try {
            String newPath = DownloadUtils.getSaveDirectoryPath() + "androidSendFax" + System.currentTimeMillis() + ".jpg";
            // If the move fails, for example because nothing was written at the old path, the
            // outer catch prints it and nothing is attached, and the temp entry keeps the old
            // path.
            FileUtils.moveFile(new File(oldPath), new File(newPath));
            Log.d(TAG, "handleCameraImageAttachment() oldPath: " + oldPath);
            Log.d(TAG, "handleCameraImageAttachment() newPath: " + newPath);
            getTempFaxPageUploadedList().set(getTempFaxPageUploadedList().size() - 1, newPath);
            saveOutgoingFaxPageCache();
            Bitmap thumbnail = BitmapUtil.convertToPortrait(BitmapUtil.getBitmapThumbnail(Uri.parse(newPath)));
            try {
                // Also adds the image to the device's media store; a failure here is only printed
                // and the page is still attached.
                MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), newPath, "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            addFaxAttachment(new FaxUploadPage(newPath, thumbnail, FaxUploadPage.UploadTypes.CAMERA_IMAGE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button opens the app's settings page, where the permissions can be granted; the
     * negative button only dismisses the dialog.
     */
    private void ShowPermissionDialog(Context mContext) {
        Log.d(TAG, "ShowPermissionDialog() called with: mContext = [" + mContext + "]");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.permission_camera_storage_explanations)
                .setPositiveButton(R.string.permission_camera_storage_button_yes, (dialog, id) -> goToDeviceSetting(mContext))
                .setNegativeButton(R.string.permission_camera_storage_button_no, (dialog, id) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Duplicates are found with the list's contains, so FaxUploadPage.equals decides what counts
     * as the same page. A duplicate gets a toast and a redraw but is not added. Returns whether
     * the page was added.
     */
    private boolean addFaxAttachment(FaxUploadPage faxAttachment) throws SecurityException {
        Log.d(TAG, "addFaxAttachment() called with: faxAttachment = [" + faxAttachment + "]");
        if (getFaxPageList().contains(faxAttachment)) {
            ToastHelper.toastAlert(getString(R.string.toast_send_fax_file_already_attached)).show();
            refreshListUI();
            return false;
        }

        getFaxPageList().add(faxAttachment);
        saveOutgoingFaxPageCache();
        refreshListUI();
        return true;
    }

    /**
     * Called after pages are added or reordered and after a camera path is reserved or moved.
     */
    private void saveOutgoingFaxPageCache() {
        CacheController.saveCachedData(CacheController.OUTGOING_FAX_CACHE);
    }

    /**
     * Sets the adapter again, scrolls to the last row so a new page is in view, then updates the
     * count label and the list height. With an empty list the selection is -1.
     */
    private void refreshListUI() {
        Log.d(TAG, "refreshListUI() called");
        if (attachmentListAdapter == null)
            initAdapter();
        listView.setAdapter(attachmentListAdapter);
        attachmentListAdapter.notifyDataSetChanged();
        listView.setSelection(listView.getCount() - 1);
        updateAttachmentList();
    }

    /**
     * Each saved attachment string is parsed as a URI and added like a fresh pick, so the type and
     * duplicate checks apply but the attachment cap does not.
     */
    public void loadDraftData(int draftId) {
        Log.d(TAG, "loadDraftData() called with: draftId = [" + draftId + "]");
        ArrayList<String> attachments = Main.getDraftCacheController().getAttachments(Main.getEfaxNumber(), draftId);
        for (int i = 0; i < attachments.size(); i++) {
            Uri fileUri = Uri.parse(attachments.get(i));
            addAttachmentWithThumbnail(fileUri);
        }
        draftLoaded = true;
    }

    @Override
    public void onDrag(int from, int to) {
        Log.d(TAG, "onDrag() called with: from = [" + from + "], to = [" + to + "]");
        if (from >= this.getFaxPageList().size() ||
                to >= this.getFaxPageList().size() ||
                from < 0 ||
                to < 0)
            return;

        FaxUploadPage aux1 = this.getFaxPageList().get(from);
        FaxUploadPage aux2 = this.getFaxPageList().get(to);
        aux2.setIsRowVisible(true);
        aux1.setIsRowVisible(false);
        getFaxPageList().set(from, aux2);
        getFaxPageList().set(to, aux1);
        this.listView.invalidateViews();
        attachmentListAdapter.notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {

        // Google Analytics
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Attachments", "Attachments - Delete", null, 0);
        refreshListUI();
    }

    @Override
    public void onDrop(int from, int to) {
        Log.d(TAG, "onDrop() called with: from = [" + from + "], to = [" + to + "]");
        // Google Analytics
        GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "Attachments", "Attachments - Reorder", null, 0);

        if (this.getFaxPageList().size() < 1) {
            return;// nothing to reorder
        }
        if (from < 0) {
            from = 0;
        }
        if (to < 0) {
            to = 0;
        }
        if (from >= this.getFaxPageList().size()) {
            from = getFaxPageList().size();
        }
        if (to >= this.getFaxPageList().size()) {
            to = getFaxPageList().size() - 1;
        }

        FaxUploadPage aux2 = this.getFaxPageList().get(to);
        aux2.setIsRowVisible(true);
        getFaxPageList().set(to, aux2);
        saveOutgoingFaxPageCache();
    }


    /**
     * Sizes the list to show every row without scrolling inside its parent. Three rows of 100 px
     * with a 2 px divider give 300 + 2 × 2 = 304. An empty adapter gives minus one divider height,
     * which is clamped to 0.
     */
    private int setListViewHeightBasedOnChildren(ListView listView) {
        Log.d(TAG, "setListViewHeightBasedOnChildren() called with: listView = [" + listView + "]");
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) return 0;
        int totalHeight = 0;
        final int listWidth = listView.getWidth();
        // AT_MOST with the list's current width caps each row's width; before the list is first
        // laid out that width is 0.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.AT_MOST);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so the adapter may reuse a
            // single view for every measurement.
            listItem = listAdapter.getView(i, listItem, listView);

            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // A height spec of 0 means UNSPECIFIED, so each row measures at its natural height.
            listItem.measure(widthMeasureSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        if (params.height < 0)
            params.height = 0;
        listView.setLayoutParams(params);
        listView.requestLayout();
        return params.height;
    }

    /**
     * Discards the height returned by setListViewHeightBasedOnChildren.
     */
    private void setAttachmentsLayoutHeight(ListView listView) {
        Log.d(TAG, "setAttachmentsLayoutHeight() called with: listView = [" + listView + "]");
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * True only inside FaxComposerActivity when the sibling composer fragment reports
     * email-cover-page mode; other hosts return false before the fragment lookup.
     */
    private boolean isEmailCoverPage() {
        Log.d(TAG, "isEmailCoverPage() called");
        if (!(getActivity() instanceof FaxComposerActivity))
            return false;

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FaxComposerFragment fragment = (FaxComposerFragment) manager.findFragmentById(R.id.list_fragment_container);
        return (getActivity() instanceof FaxComposerActivity && fragment.isEmailCoverPage());
    }

    /**
     * Same lookup as isEmailCoverPage, but it asks the sibling fragment whether it is in forward
     * mode.
     */
    private boolean isInForwardMode() {
        Log.d(TAG, "isInForwardMode() called");
        if (!(getActivity() instanceof FaxComposerActivity))
            return false;

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FaxComposerFragment fragment = (FaxComposerFragment) manager.findFragmentById(R.id.list_fragment_container);
        return (getActivity() instanceof FaxComposerActivity && fragment.inForwardMode());
    }

    /**
     * Sets the count label, e.g. "(3)" for three pages, and resizes the list to fit its rows.
     */
    private void updateAttachmentList() {
        Log.d(TAG, "updateAttachmentList() called");
        attachmentsLabel.setText(getString(R.string.attachment_button_text) + " (" + getFaxPageList().size() + ")");
        attachmentListAdapter.notifyDataSetChanged();
        setAttachmentsLayoutHeight(listView);
    }

    private void updateAttachmentListForForward() {
        Log.d(TAG, "updateAttachmentListForForward() called");
        // The ids are the checked messages' ids separated by ',' (the list's execIdCSV): "12,34,56"
        // gives 3, and an empty string still gives 1. forwardMessageIds must be set before
        // onActivityCreated in forward mode.
        int numForwardedFax = forwardMessageIds.split(",").length;
        forwardModeLabel.setText(getString(R.string.ComposeFax_ForwardedFax) + " (" + numForwardedFax + ")");
    }

    public void setForwardMessageIds(String forwardMessageIds) {
        this.forwardMessageIds = forwardMessageIds;
    }

    /**
     * Any attached page makes the form valid; with none, the result asks for cover page comments
     * instead.
     */
    public SendFaxHelper.InputValidityStates isFragmentValid() {
        if (getFaxPageList().size() > 0)
            return SendFaxHelper.InputValidityStates.VALID;
        else
            return SendFaxHelper.InputValidityStates.NEEDS_COVER_PAGE_COMMENTS;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    /**
     * Nothing is written to the bundle; the attachments are kept in the outgoing-fax cache
     * instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() called with: outState = [" + outState + "]");
    }


    /**
     * Read from the cache on each call rather than held in a field, so every method works on the
     * same list object.
     */
    public ArrayList<FaxUploadPage> getFaxPageList() {
        return CacheController.getOutgoingFaxCache().faxPageList;
    }

    /**
     * Receives the reserved camera paths and each content-URI copy; the cancel branch and
     * handleCameraImageAttachment read its last entry.
     */
    public ArrayList<String> getTempFaxPageUploadedList() {
        return CacheController.getOutgoingFaxCache().tempFaxPageUploadedList;
    }
}
