/*
 * Each method maps one status or upsell event to a single DialogHelper.MESSAGING_DIALOGS entry and
 * passes it, with the caller's activity and showNow flag unchanged, to
 * DialogHelper.pushToDialogQueue. No state is kept here, so calls may come in any order.
 */
package com.j2.fax.helper;

import android.app.Activity;

/**
 * Puts the status and upsell dialogs into DialogHelper's queue. showNow shows the dialog at once
 * when no other is up; otherwise it waits for its turn.
 */
public class StatusDialogHelper {

    public static void showWelcomeDialog(Activity activity, boolean showNow) {
        // The activity goes to the queue with the dialog, so callers pass the screen the dialog
        // should appear over.
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.FREE_SENT_WELCOME, showNow);
    }

    /**
     * The methods ending in New differ from showWelcomeDialog only in the dialog constant they
     * push.
     */
    public static void showErrorNumberNotAvailableDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.NUMBER_NOT_AVAILABLE, showNow);
    }

    public static void showFreeSendLimitDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.FREE_SEND_LIMIT, showNow);
    }

    public static void showSendGiftExpiredDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.SEND_GIFT_EXPIRED, showNow);
    }

    public static void showSendFaxUpsellDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.SEND_FAX_UPSELL, showNow);
    }

    public static void showContactUpsellDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.CONTACT_UPSELL, showNow);
    }

    public static void showForwardByFaxUpsellDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.FORWARD_BY_FAX_UPSELL, showNow);
    }

    public static void showSignatureUpsellDialogNew(Activity activity, boolean showNow) {
        DialogHelper.pushToDialogQueue(activity, DialogHelper.MESSAGING_DIALOGS.SIGNATURE_UPSELL, showNow);
    }
}
