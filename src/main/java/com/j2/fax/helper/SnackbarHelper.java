package com.j2.fax.helper;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.j2.fax.Main;

/**
 * Builds snackbars on the screen in front; callers show() them.
 */
public class SnackbarHelper {

    public static Snackbar snackbarAlert(String message) {
        return snackbarAlert(message, Main.currentActivity.findViewById(android.R.id.content));
    }

    public static Snackbar snackbarAlert(String message, View view) {
        return Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    }
}
