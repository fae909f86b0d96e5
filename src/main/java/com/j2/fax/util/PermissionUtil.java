package com.j2.fax.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.j2.fax.Main;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. A check that finds a permission missing asks for it; the fragment's
 * onRequestPermissionsResult gets request code 3 (Keys.Permission.Request.PERMISSIONS_REQUEST_CAMERA),
 * the code both calling fragments handle.
 */
public class PermissionUtil {

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(Main.currentActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraPermission(Fragment fragment) {
        return checkAndRequest(fragment, Manifest.permission.CAMERA);
    }

    /**
     * Camera and the storage its photo is read from: the media images from Android 13, the
     * external storage before (what AttachmentBuilder checks before attaching a photo).
     */
    public static boolean checkCameraNStoragePermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return checkAndRequest(fragment, Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return checkAndRequest(fragment, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static boolean checkAndRequest(Fragment fragment, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), Keys.Permission.Request.PERMISSIONS_REQUEST_CAMERA);
        return false;
    }

    /**
     * Calls are handed to the dialer, which needs no permission; only a device that can phone may
     * call.
     */
    public static boolean checkPhonePermissionBeforeCall() {
        return Main.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void CallPhoneNumber(String phoneNumber) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + StringUtils.cleanNumber(phoneNumber)));
        Main.currentActivity.startActivity(dial);
    }
}
