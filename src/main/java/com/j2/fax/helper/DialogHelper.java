package com.j2.fax.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.j2.fax.Main;
import com.j2.fax.R;
import com.j2.fax.dialog.StatusDialogUpgradeUpsell;
import com.j2.fax.dialog.TwoButtonDialog;
import com.j2.fax.util.Keys;

import java.util.LinkedList;

/**
 * The queue of messaging dialogs (status and upsell dialogs): one is shown at a time, the next
 * follows when the shown one is popped. A dialog hidden when its screen paused is shown again when
 * a screen resumes.
 */
public class DialogHelper {

    private static final String DIALOG_FRAGMENT_TAG = "messaging_dialog";

    /**
     * The messaging dialogs, each with its Keys.DialogType layout.
     */
    public enum MESSAGING_DIALOGS {
        FREE_SENT_WELCOME(Keys.DialogType.FREE_SENT_WELCOME),
        NUMBER_NOT_AVAILABLE(Keys.DialogType.NUMBER_NOT_AVALIABLE),
        FREE_SEND_LIMIT(Keys.DialogType.FREE_SEND_LIMIT),
        SEND_GIFT_EXPIRED(Keys.DialogType.SEND_GIFT_EXPIRED),
        SEND_FAX_UPSELL(Keys.DialogType.SEND_FAX_UPSELL),
        CONTACT_UPSELL(Keys.DialogType.CONTACT_UPSELL),
        FORWARD_BY_FAX_UPSELL(Keys.DialogType.FORWARD_BY_FAX),
        SIGNATURE_UPSELL(Keys.DialogType.SIGNATURE),
        UPGRADE_COMPLETE(Keys.DialogType.UPGRADE_COMPLETE),
        UPGRADE_IN_PROGRESS(Keys.DialogType.ACTIVATION_IN_PROGRESS);

        private final int statusDialogType;

        MESSAGING_DIALOGS(int statusDialogType) {
            this.statusDialogType = statusDialogType;
        }

        public int getStatusDialogType() {
            return statusDialogType;
        }
    }

    /**
     * A dialog waiting in (or at the head of) the queue.
     */
    public static class QueuedDialog {
        private final MESSAGING_DIALOGS dialogType;
        private StatusDialogUpgradeUpsell fragment;

        QueuedDialog(MESSAGING_DIALOGS dialogType) {
            this.dialogType = dialogType;
        }

        public MESSAGING_DIALOGS getDialogType() {
            return dialogType;
        }
    }

    private static final LinkedList<QueuedDialog> dialogQueue = new LinkedList<>();
    private static Dialog currentAlertDialog;
    private static int queuedDialogMarginTop = 0;

    /**
     * Adds a dialog to the queue; it is shown on the activity at once when showNow is true and no
     * other is up.
     */
    public static void pushToDialogQueue(Activity activity, MESSAGING_DIALOGS dialogType, boolean showNow) {
        dialogQueue.add(new QueuedDialog(dialogType));
        if (showNow && dialogQueue.size() == 1) {
            show(activity);
        }
    }

    /**
     * The dialog at the head of the queue (shown or waiting to be), or null.
     */
    public static QueuedDialog getCurrentDialog() {
        return dialogQueue.peek();
    }

    /**
     * Removes the current dialog and shows the next one.
     */
    public static void popFromDialogQueueNew() {
        QueuedDialog current = dialogQueue.poll();
        if (current != null) {
            dismiss(current);
        }
        tryReshowCurrentDialog();
    }

    /**
     * Shows the current dialog on the screen in front if it is not showing.
     */
    public static void tryReshowCurrentDialog() {
        show(Main.currentActivity);
    }

    private static void show(Activity activity) {
        QueuedDialog current = dialogQueue.peek();
        if (current == null || activity == null || activity.isFinishing()) {
            return;
        }
        if (current.fragment != null && current.fragment.isAdded()) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        current.fragment = StatusDialogUpgradeUpsell.newInstance(current.dialogType.getStatusDialogType());
        current.fragment.show(fm, DIALOG_FRAGMENT_TAG);
        fm.executePendingTransactions();
        applyMarginTop(current);
    }

    /**
     * Takes the shown dialog off the screen (it stays queued and comes back with
     * tryReshowCurrentDialog).
     */
    public static void hideDialog() {
        QueuedDialog current = dialogQueue.peek();
        if (current != null) {
            dismiss(current);
        }
    }

    /**
     * Closes the single alert dialog built here (e.g. the low-resolution image alert).
     */
    public static void closeDialog() {
        if (currentAlertDialog != null && currentAlertDialog.isShowing()) {
            currentAlertDialog.dismiss();
        }
        currentAlertDialog = null;
    }

    /**
     * Closes a messaging dialog left on screen; the queue keeps it.
     */
    public static void closeDialogFragment() {
        hideDialog();
    }

    private static void dismiss(QueuedDialog dialog) {
        if (dialog.fragment != null && dialog.fragment.isAdded()) {
            dialog.fragment.dismissAllowingStateLoss();
        }
        dialog.fragment = null;
    }

    /**
     * Places the messaging dialog under the screen's action bar.
     */
    public static void updateQueuedDialogMarginTop(Activity activity) {
        if (activity == null) {
            return;
        }
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            queuedDialogMarginTop = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        QueuedDialog current = dialogQueue.peek();
        if (current != null) {
            applyMarginTop(current);
        }
    }

    private static void applyMarginTop(QueuedDialog dialog) {
        if (dialog.fragment == null || dialog.fragment.getDialog() == null) {
            return;
        }
        Window window = dialog.fragment.getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.y = queuedDialogMarginTop;
            window.setAttributes(params);
        }
    }

    /**
     * A dialog asking about the content (for example an e-mail address to confirm); the caller
     * sets its two buttons and shows it.
     */
    public static TwoButtonDialog createTwoButtonDialog(Activity activity, String infoLabel, String content) {
        return new TwoButtonDialog(activity, infoLabel, content);
    }

    /**
     * Warns that an attached picture has a low resolution; "Don't show again" turns the warning
     * off in the settings.
     */
    public static Dialog getLowResImageAlertDialog(final Context context) {
        closeDialog();
        currentAlertDialog = new AlertDialog.Builder(context, R.style.alertDialog)
                .setTitle(R.string.low_res_image_alert_title)
                .setMessage(R.string.low_res_image_alert_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.low_res_image_alert_dont_show_again, (dialog, which) -> {
                    context.getSharedPreferences(Keys.Preferences.SETTINGS_PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putBoolean(Keys.Preferences.SHOW_ATTACHMENT_LOW_QUALITY_ALERT_KEY, false).apply();
                    dialog.dismiss();
                })
                .create();
        return currentAlertDialog;
    }
}
