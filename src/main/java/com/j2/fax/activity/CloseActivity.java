package com.j2.fax.activity;

import android.app.Activity;

/**
 * Activity that finishes itself with result code 23 as soon as it starts
 */
public class CloseActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		// Because this runs in onStart, every start, including a restart, closes the activity
		// immediately.
		setResult(23);
		finish();

	}
}
