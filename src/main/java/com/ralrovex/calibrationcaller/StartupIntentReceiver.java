/*
 * Starts CalibrationCallerBootUpActivity whenever a broadcast reaches this receiver, without
 * checking the intent's action. If the activity cannot be found, the error is logged and the
 * broadcast is dropped.
 */
package com.ralrovex.calibrationcaller;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "StartupIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bootUpIntent = new Intent(context, CalibrationCallerBootUpActivity.class);
		// A receiver's Context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
		// start an activity from it.
		bootUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(bootUpIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
