// The event-tracking services behind this helper are not part of this build: conversion events
// (signups, upgrades) go to the log only.
package com.j2.fax.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Conversion events such as a paid signup or an upgrade.
 */
public class TrackingHelper {

    private static final String LOG_TAG = "Tracking";

    /**
     * @param value e.g. the order number of a signup
     */
    public static void trackEvent(Context context, String eventName, String value) {
        Log.i(LOG_TAG, "event " + eventName + ": " + value);
    }
}
