package com.j2.fax.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.j2.fax.R;
import com.j2.fax.helper.ToastHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies the file at the "ExtraSourcePath" extra to the "ExtraDestinationPath" extra (chosen in
 * the file browser's save-to-device mode), tells the user the outcome and closes.
 */
public class SaveToDeviceActivity extends Activity {
    private static final String LOG_TAG = "SaveToDeviceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sourcePath = getIntent().getStringExtra("ExtraSourcePath");
        String destinationPath = getIntent().getStringExtra("ExtraDestinationPath");
        try {
            FileUtils.copyFile(new File(sourcePath), new File(destinationPath));
            ToastHelper.toastAlert(getString(R.string.toast_save_to_device_success, destinationPath)).show();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Saving " + sourcePath + " to " + destinationPath + " failed", e);
            ToastHelper.toastAlert(getString(R.string.toast_save_to_device_failed)).show();
        }
        finish();
    }
}
