package com.j2.fax.helper;

import android.content.Context;
import android.widget.Toast;

import com.j2.fax.Main;

/**
 * Builds toasts on the application context; callers show() them.
 */
public class ToastHelper {

    public static Toast toastAlert(String message) {
        return toastAlert(message, false);
    }

    public static Toast toastAlert(int messageResId) {
        return toastAlert(messageResId, false);
    }

    /**
     * @param longDuration true to keep the toast up for the long duration
     */
    public static Toast toastAlert(String message, boolean longDuration) {
        return Toast.makeText(getContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static Toast toastAlert(int messageResId, boolean longDuration) {
        return Toast.makeText(getContext(), messageResId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static Context getContext() {
        return Main.currentActivity.getApplicationContext();
    }
}
