/*
 * Sets the system property service.EETIDaemonOn to "start", then after a 500 ms delay launches the
 * calibrator's Calib25Pts activity for a result. When a result returns, it sets the property to
 * "stop" if the result is for the calibration request, then finishes and exits the process
 * whatever the result. onCreate and the launch are linked only through the delayed Handler
 * message.
 */
package com.ralrovex.calibrationcaller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

public class CalibrationCallerActivity extends Activity {
    private static final String TAG = "CalibrationCaller";

    private static final int REQ_CODE_CALIBRATER = 1;
    private static final int REQ_CODE_FUNCTION_TEST = 2;

    private static final String TARGET_PACKAGE_CALIB		= "com.eeti.android.egalaxcalibrator";
    private static final String TARGET_PACKAGE_2			= "epson.tp3.tp3functiontest";

    private static final String TARGET_ACTIVITY_CALIB		= "com.eeti.android.egalaxcalibrator.eGalaxCalibrator";
    private static final String TARGET_ACTIVITY_CALIB_25PTS	= "com.eeti.android.egalaxcalibrator.Calib25Pts";
    private static final String TARGET_ACTIVITY_2			= "epson.tp3.tp3functiontest.MainActivity";

    private static final int MSG_START_ACTIVITY = 1;
    private static final long DELAYTIME= 500;

    /**
     * Built without a Looper argument, so it binds to the thread creating the activity (the main
     * thread); messages other than MSG_START_ACTIVITY are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_ACTIVITY) {
                // Calling Calibration APP...
                startTargetActivity(new ComponentName(TARGET_PACKAGE_CALIB, TARGET_ACTIVITY_CALIB_25PTS), REQ_CODE_CALIBRATER);
            }
        }
    };

    /**
     * Uses an explicit component, so only that exact activity is tried; if it is not installed the
     * exception is only logged, onActivityResult never runs and this activity stays open.
     */
    protected void startTargetActivity(ComponentName cn, int reqCode) {
        Intent intent = new Intent();
        intent.setComponent(cn);
        try {
            Log.d(TAG, "startTargetActivity(): Calling Calibration APP...");
            startActivityForResult(intent, reqCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only the calibration request resets the property; every request code still reaches
        // finish and exit below.
        if(requestCode == REQ_CODE_CALIBRATER)
        {
            // Finish Calibration APP...
      	    Log.d(TAG, "onActivityResult(): Calling Function Test APP...");
      	
      	    // SystemProperties.set can throw, for example without the needed permission; catching
      	    // here keeps the exit path running.
      	    try{
                    SystemProperties.set("service.EETIDaemonOn","stop");
            } catch (Exception e) {
          	    e.printStackTrace();
            }
        }
        // System.exit(0) after finish ends the whole process, regardless of resultCode.
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	try {
			SystemProperties.set("service.EETIDaemonOn","start");
    	}	
    	catch (Exception e) {
    		e.printStackTrace();
    	}	
    
        // Each onCreate posts its own message, so if the activity is recreated before the delay
        // ends, the calibrator is launched again.
        mHandler.sendEmptyMessageDelayed(MSG_START_ACTIVITY, DELAYTIME);
    }
}
