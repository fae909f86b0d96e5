package com.j2.fax.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.adapter.FileBrowserAdapter;
import com.j2.fax.analytics.GoogleAnalyticsTrackingHelper;
import com.j2.fax.helper.MimeTypeHelper;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.struct.ApiCallInfo;
import com.j2.fax.util.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserActivity extends FaxListActivity {
  private static final String LOG_TAG = "FileBrowser";
  private TextView curDir;
  private FileBrowserAdapter fileList;
  private ListView listView;
  /**
   * List rows map to these entries by index: ".." comes first when the current directory has a
   * parent, followed by the full paths of its children.
   */
  private List<String> directoryEntries = new ArrayList<String>();
  /**
   * A placeholder start; onCreate always browses somewhere else before the list is shown.
   */
  private File currentDirectory = new File("/");
  private String saveToDeviceExtra = null;
  /**
   * Static, so the dialog buttons can clear it from the anonymous listeners; both Yes and No reset
   * it to null.
   */
  private static AlertDialog alertDialog;
  /** Result code of the last leave-screen dialog, so it can be built again after recreation. */
  private static int leaveScreenResultCode;

  public static String FILE_BROWSER_MODE = "file browser mode";
  public static String CHOOSE_FILE = "choose file";
  /**
   * The extra's value is the path of the file to save; when it is absent, the screen is in
   * choose-file mode.
   */
  public static String SAVE_TO_DEVICE = "save to device";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_browser);
    super.setScreenName(21);

    this.curDir = (TextView) findViewById(R.id.current_directory);

    this.listView = (ListView) findViewById(android.R.id.list);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
        int selectionRowID = (int) id;
        // The row id is used directly as the index into directoryEntries, and a negative id is
        // ignored.
        if (id >= 0) {
          String selectedFileString = FileBrowserActivity.this.directoryEntries.get(selectionRowID);
          if (selectedFileString.equals(".")) {
            // Refresh
            FileBrowserActivity.this.browseTo(FileBrowserActivity.this.currentDirectory);

          } else if (selectedFileString.equals("..")) {
            FileBrowserActivity.this.browseUpOneLevel();

          } else {
            // Entries are full paths because fill adds file.getPath(), so the entry string alone
            // rebuilds the clicked File.
            File clickedFile = new File(FileBrowserActivity.this.directoryEntries.get(selectionRowID));

            if (clickedFile != null) {
              FileBrowserActivity.this.browseTo(clickedFile);
            }
          }
        }
      }

    });

    this.saveToDeviceExtra = this.getIntent().getStringExtra(SAVE_TO_DEVICE);

    Object[] objs = (Object[]) this.getLastCustomNonConfigurationInstance();
    // A length above 1 means this class's own retained array; an object holding only the base's
    // slot falls through to a fresh start.
    if (objs != null && objs.length > 1) {
      FileBrowserInstanceInformation instanceInfo = (FileBrowserInstanceInformation) objs[1];
      this.fileList = instanceInfo.getAdapter();
      this.listView.setAdapter(fileList);
      // browseTo refills the entries and fill replaces the retained adapter with a new one over
      // them.
      this.browseTo(new File(instanceInfo.getCurrentDirectoryString()));
      alertDialog = instanceInfo.getAlertDialog();
      if (alertDialog != null) {
        // The old dialog was dismissed in onRetainCustomNonConfigurationInstance, so an equal one
        // is rebuilt here with the stored result code.
        this.userTryingToLeaveScreen(leaveScreenResultCode);
      }
    } else if (this.saveToDeviceExtra != null) {
      android.util.Log.d(LOG_TAG, "onCreate: browseTo: " + DownloadUtils.getSaveToDeviceDirectoryPath());
      // When the save path passes the SD card check, browsing starts at the external storage root;
      // otherwise it starts at the save directory itself, which is created if missing.
      if (Main.isSDCardMounted(DownloadUtils.getSaveToDeviceDirectoryPath())) {
        this.browseToSdCard();
      } else {
        this.browseToSaveToDevice();
      }
    } else {
      android.util.Log.d(LOG_TAG, "onCreate: browseTo: /sdcard/");
      this.browseToSdCard();
    }

    this.setTitleAndHomeIconEnabled(getString(this.saveToDeviceExtra == null ? R.string.title_file_browser
        : R.string.title_save_to_device));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (this.saveToDeviceExtra != null) {
      MenuItem selectButton = menu.findItem(R.id.Signature_Save);
      // This item serves as the Save button and is made visible only in save mode.
      selectButton.setVisible(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    int itemId = item.getItemId();

    if (itemId == R.id.Signature_Save) {
      this.doSaveToDevice();
    }
    return true;
  }

  public void doSaveToDevice() {
    GoogleAnalyticsTrackingHelper.sendEvent(Main.currentActivity, "View Fax", "Share - Save as", null, 0);
    Intent saveToDeviceIntent = new Intent(this.getApplicationContext(), SaveToDeviceActivity.class);
    saveToDeviceIntent.putExtra("ExtraSourcePath", this.saveToDeviceExtra);
    // Example: a source of /data/fax.pdf while /sdcard/Download is open gives the destination
    // /sdcard/Download/fax.pdf, because the substring keeps the source's last slash.
    saveToDeviceIntent.putExtra("ExtraDestinationPath",
        this.currentDirectory + this.saveToDeviceExtra.substring(this.saveToDeviceExtra.lastIndexOf("/")));
    startActivity(saveToDeviceIntent);
    // Finished, so going back from the save screen skips the browser.
    this.finish();
  }

  private void browseToSaveToDevice() {
    File directory = new File(DownloadUtils.getSaveToDeviceDirectoryPath());
    if (!directory.exists()) {
      directory.mkdirs();
    }
    this.browseTo(directory);
  }

  private void browseToSdCard() {
    this.browseTo(Environment.getExternalStorageDirectory());
  }

  private void browseUpOneLevel() {
    // At the root getParent is null and the press does nothing.
    if (this.currentDirectory.getParent() != null) {
      this.browseTo(this.currentDirectory.getParentFile());
    }
  }

  private void browseTo(File file) {
    // A path that does not exist is not a directory, so it takes the file branch below.
    if (file.isDirectory()) {
      this.currentDirectory = file;

      this.curDir.setText(file.getAbsolutePath());

      // listFiles gives null for an unreadable directory, and fill then shows only "..".
      this.fill(file.listFiles());

    } else {
      // Regular file -> Open it and return

      if (this.saveToDeviceExtra == null) {
        if (MimeTypeHelper.isFileSupportedForSendFax(file.getAbsolutePath())) {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("selected_file", "file://" + file.getAbsolutePath());
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {
          ToastHelper.toastAlert(getString(R.string.toast_send_fax_filetype_not_supported)).show();
        }
      }
    }

    if (this.fileList != null) {
      this.fileList.notifyDataSetChanged();
    }
  }

  private void fill(File[] files) {
    this.directoryEntries.clear();

    // Brief pause before the list is refilled
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
    }

    if (this.currentDirectory.getParent() != null) {
      // Add the ".." == "go up one level" option
      this.directoryEntries.add("..");
    }

    if (files != null && files.length > 0) {
      for (File file : files) {
        // In effect, save mode keeps only directories, while choose mode keeps every entry.
        if ((this.saveToDeviceExtra != null && file.isDirectory()) || this.saveToDeviceExtra == null) {
          this.directoryEntries.add(file.getPath());
        }
      }
    }

    // A new adapter is built on each fill, over the same directoryEntries list.
    this.fileList = new FileBrowserAdapter(this, this.directoryEntries);

    this.listView.setAdapter(this.fileList);
  }

  @Override
  public void apiRequestPostProcessing(ApiCallInfo result) {
  }

  /**
   * Yes sets requestedResultCode as the result only when it is positive and then finishes; No just
   * closes the dialog.
   */
  public void userTryingToLeaveScreen(final int requestedResultCode) {
    leaveScreenResultCode = requestedResultCode;
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_dialog_alert_holo_light)
        .setTitle(getString(R.string.popup_confirm_entire_fax_in_progress_deletion_title))
        .setMessage(getString(R.string.popup_confirm_entire_fax_in_progress_deletion))
        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            FileBrowserActivity.alertDialog = null;
          }
        }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            FileBrowserActivity.alertDialog = null;
            // A code of zero or less leaves whatever result was already set.
            if (requestedResultCode > 0) {
              FileBrowserActivity.this.setResult(requestedResultCode);
            }
            finish();
          }
        });

    alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Restored after onCreate has run, so the saved value replaces the one onCreate read from the
    // intent.
    savedInstanceState.putString("saveToDeviceExtra", this.saveToDeviceExtra);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    this.saveToDeviceExtra = savedInstanceState.getString("saveToDeviceExtra");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object[] onRetainCustomNonConfigurationInstance() {
    // Dismissed before the old activity goes away so its window is not leaked. onCreate builds a
    // new one in its place.
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
    // curDir holds the absolute path of currentDirectory, which onCreate browses to again.
    return new Object[] { super.onRetainCustomNonConfigurationInstance(),
        new FileBrowserInstanceInformation(curDir.getText().toString(), alertDialog, fileList) };
  }

  /**
   * Holds the retained state between the old and the new instance.
   */
  class FileBrowserInstanceInformation {
    String currentDirectoryString;
    AlertDialog alertDialog;
    FileBrowserAdapter adapter;

    public FileBrowserInstanceInformation(String currentDirectoryString, AlertDialog alertDialog,
        FileBrowserAdapter adapter) {
      this.currentDirectoryString = currentDirectoryString;
      this.alertDialog = alertDialog;
      this.adapter = adapter;
    }

    public String getCurrentDirectoryString() {
      return currentDirectoryString;
    }

    public AlertDialog getAlertDialog() {
      return alertDialog;
    }

    public FileBrowserAdapter getAdapter() {
      return adapter;
    }
  }
}
