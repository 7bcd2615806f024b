/*
 * Robolectric tests check the calibration caller's path from the app's launcher entry or a
 * boot-completed broadcast. Each path must set the daemon property to "start" and open an eGalax
 * calibrator activity for request 1 once 500 ms of main-looper time has passed. The calibrator's
 * result must then set "stop", finish the activity and exit with status 0. The tests advance the
 * main looper by hand, register calibrator activities with the shadow package manager, and trap
 * System.exit so its status can be asserted.
 */
package com.ralrovex.calibrationcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import java.security.Permission;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CalibrationCallerTest {
    private static final String CALIBRATOR = "com.eeti.android.egalaxcalibrator";
    private static final String PROPERTY = "service.EETIDaemonOn";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes starting an unregistered activity throw ActivityNotFoundException; the test
        // without a calibrator depends on this.
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void launcherOpensCalib25PtsAndStopsOnItsResult() throws Exception {
        register(".Calib25Pts");
        // Uptime is read just before the activity is created, so opensCalibratorAndStops measures
        // its 500 ms deadline from onCreate.
        long created = SystemClock.uptimeMillis();
        opensCalibratorAndStops(launch(), created, ".Calib25Pts");
    }

    @Test
    public void launcherWithoutCalibratorStaysOpen() throws Exception {
        Activity activity = launch();
        // Lets the whole 500 ms delay pass, so the failed start attempt has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The missing calibrator must surface only as a log entry under this tag with the
        // exception attached, not as a thrown error.
        assertTrue(ShadowLog.getLogsForTag("CalibrationCaller").stream()
                .anyMatch(log -> log.throwable instanceof ActivityNotFoundException));
        assertFalse(activity.isFinishing());
        assertEquals("start", SystemProperties.get(PROPERTY));
    }

    @Test
    public void bootCompletedOpensEGalaxCalibratorAndStopsOnItsResult() {
        register(".eGalaxCalibrator");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver starts the boot-up activity from the application, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(app, CalibrationCallerBootUpActivity.class), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        long created = SystemClock.uptimeMillis();
        // Building the activity from the captured intent lets it see exactly what the receiver
        // sent.
        Activity activity = Robolectric.buildActivity(CalibrationCallerBootUpActivity.class, started).setup().get();
        opensCalibratorAndStops(activity, created, ".eGalaxCalibrator");
    }

    @Test
    public void otherRequestCodeEndsLauncherButNotBootUpActivity() throws Exception {
        Activity launcher = launch();
        // Request code 2 is not the calibrator's 1; the launcher still finishes and exits with 0
        // but leaves the property at "start".
        assertExits(() -> shadowOf(launcher).callOnActivityResult(2, Activity.RESULT_OK, null));
        assertTrue(launcher.isFinishing());
        assertEquals("start", SystemProperties.get(PROPERTY));

        Activity bootUp = Robolectric.setupActivity(CalibrationCallerBootUpActivity.class);
        // This call runs without the exit trap, because the boot-up activity must ignore other
        // request codes and not exit.
        shadowOf(bootUp).callOnActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(bootUp.isFinishing());
        assertEquals("start", SystemProperties.get(PROPERTY));
    }

    private void register(String activity) {
        // Lets explicit intents to this calibrator component resolve while activity checks are on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(CALIBRATOR, CALIBRATOR + activity));
    }

    /** Starts the activity that the package manager gives as the launcher entry, as a launcher does. */
    @SuppressWarnings("unchecked")
    private Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component class is loaded, so the real launcher class is built; the
        // cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The property is "start"; 500 ms of main-looper time after onCreate, and not before, the calibrator
     * opens for request 1; its result sets "stop", finishes the activity and exits with 0.
     */
    private static void opensCalibratorAndStops(Activity activity, long created, String calibrator) {
        assertEquals("start", SystemProperties.get(PROPERTY));
        // Example: with created at 1000 and uptime now 1000, the looper idles 499 ms to 1499,
        // where nothing may be started yet; the next 1 ms reaches 1500, and the delayed start
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 499 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(CALIBRATOR, CALIBRATOR + calibrator), opened.intent.getComponent());
        assertEquals(1, opened.requestCode);
        // receiveResult delivers the result with the request code the activity used, here 1.
        assertExits(() -> shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null));
        assertEquals("stop", SystemProperties.get(PROPERTY));
        assertTrue(activity.isFinishing());
    }

    /** Runs the action with System.exit trapped, and asserts that it exited with 0. */
    private static void assertExits(Runnable action) {
        // The empty checkPermission lets every other check pass, including the later removal of
        // this manager; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the RuntimeException catch below does not
            // swallow.
            fail("System.exit was not called");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The trapped exit can arrive wrapped by the shadow's reflective call, so the cause
            // chain is searched.
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                // Failures not caused by an exit are rethrown unchanged.
                throw e;
            }
            assertEquals(0, ((ExitTrapped) cause).status);
        } finally {
            // Clearing the manager even on failure keeps later code from having its exits trapped.
            System.setSecurityManager(null);
        }
    }

    /**
     * Extends SecurityException, which is unchecked, so it can leave checkExit and the Runnable
     * without being declared.
     */
    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }
}
