/*
 * Robolectric tests that start CompatibilityActivity through the app's launcher intent on a 360 ×
 * 640 mdpi screen and check what it shows: the stored installation ID, the static capability
 * report, copying to the clipboard, the timed live sensor and GPS test with its closing dialog,
 * and a failure while the test is starting. The helpers add fake sensors and cameras to the
 * shadowed system services before launch, push sensor events to whatever listeners are registered
 * at that moment, and move the main looper clock forward so the timed window can end.
 * FailingSensorManager shadows the sensor service in every test, and its static switch is cleared
 * after each test.
 */
package com.evrodex.pitboard.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = CompatibilityActivityTest.FailingSensorManager.class)
public class CompatibilityActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /** Starts the screen the way the host does: through the manifest's launcher entry. */
    private CompatibilityActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry stops resolving to CompatibilityActivity.
        assertEquals(CompatibilityActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the report text
        // is already filled in when this returns.
        return Robolectric.buildActivity(CompatibilityActivity.class, intent).setup().get();
    }

    private static String text(CompatibilityActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Assumes something has already been copied; with an empty clipboard getPrimaryClip()
        // returns null and this line throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Sensors must be added before launch() so the activity finds them when it builds its
        // report and registers listeners.
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private void deliver(Sensor sensor, int count) {
        for (int i = 0; i < count; i++) {
            // Events reach only listeners registered at the moment of the call, so events sent
            // before the test starts or after it ends are not counted.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {0f, 0f, 9.8f}).setTimestamp(i).build());
        }
    }

    private static void idleFor(Duration duration) {
        // Moving the main looper clock runs any delayed work that falls due in that span; this is
        // how the tests make the live test's timed window run out.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void launchShowsStoredInstallationIdSummaryAndReport() {
        CompatibilityActivity activity = launch();
        String idText = text(activity, R.id.installId);
        System.out.println(idText + "\n" + text(activity, R.id.deviceSummary) + "\n\n"
                + text(activity, R.id.reportText));

        // Expects "PB" followed by four dash-separated groups of four uppercase hex digits.
        assertTrue(idText, idText.matches("Pitboard Installation ID\nPB(-[0-9A-F]{4}){4}"));
        assertTrue(text(activity, R.id.deviceSummary).contains(" · Android "));
        String report = text(activity, R.id.reportText);
        for (String section : new String[] {"PITBOARD DEVICE CAPABILITY REPORT", "DISPLAY\nResolution: 360 × 640",
                "CAMERA\n", "LOCATION\n", "SENSORS\n", "CONNECTIVITY\n", "LIVE MEASUREMENTS\n"}) {
            assertTrue(section, report.contains(section));
        }
        // Cuts the ID from "PB-" onward, so the report must carry the same ID that is shown on
        // screen.
        assertTrue(report.contains("Installation ID: " + idText.substring(idText.indexOf("PB-"))));
        // The countdown stays hidden until a live test is started.
        assertEquals(View.GONE, activity.findViewById(R.id.liveCountdown).getVisibility());

        // A second launch must show the same ID, which shows it is stored rather than made anew on
        // each start.
        assertEquals(idText, text(launch(), R.id.installId));
    }

    @Test
    public void staticReportCountsCamerasByFacingAndListsSensors() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", rear);
        // Camera "1" has no LENS_FACING set, so it counts toward the total of 2 but is neither
        // front nor external.
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        // The minimum delay is in microseconds: 1,000,000 / 5000 = 200, which is the "~200 Hz" the
        // report is expected to show.
        shadowOf(accelerometer).setMinDelay(5000);

        String report = text(launch(), R.id.reportText);

        assertTrue(report, report.contains("Detected cameras: 2\nFront camera: NO\nRear camera: YES\n"
                + "External camera: NO\n"));
        assertTrue(report, report.contains("Accelerometer: YES · advertised max ~200 Hz · range "));
        assertTrue(report, report.contains("Gyroscope: NO\n"));
        assertTrue(report, report.contains("GPS hardware/provider: NO\n"));
    }

    @Test
    public void copyButtonPutsReportOnClipboard() {
        CompatibilityActivity activity = launch();

        activity.findViewById(R.id.copyReportButton).performClick();

        assertEquals(text(activity, R.id.reportText), clipboardText());
        assertEquals("Capability report copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveTestCountsSamplesForTenSecondsThenShowsDialog() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        CompatibilityActivity activity = launch();
        Button button = activity.findViewById(R.id.runLiveTestButton);
        // These two events arrive before the test starts and must not appear in the sample counts.
        deliver(accelerometer, 2);

        button.performClick();
        idleFor(Duration.ofSeconds(1));
        // The status text is used as the failure message if the button is still enabled one second
        // into the test.
        assertFalse(text(activity, R.id.liveTestStatus), button.isEnabled());
        TextView countdown = activity.findViewById(R.id.liveCountdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().startsWith("TESTING… "));
        deliver(accelerometer, 5);
        deliver(gyroscope, 3);
        // No dialog may appear while the window is still open.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // This brings the total elapsed time to ten seconds and ends the window, so the four later
        // events leave the accelerometer count at 5.
        idleFor(Duration.ofSeconds(9));
        deliver(accelerometer, 4);

        String report = text(activity, R.id.reportText);
        assertTrue(report, report.contains("\nOBSERVED LIVE TEST\nDuration: "));
        // matches() has to cover the whole string, so (?s).* lets it span the earlier lines, and
        // the GPS line must be the last; with no GPS feature declared it reads NOT SUPPORTED.
        assertTrue(report, report.matches("(?s).*\nAccelerometer: [0-9.]+ Hz \\(5 samples\\)\n"
                + "Gyroscope: [0-9.]+ Hz \\(3 samples\\)\nGPS: NOT SUPPORTED\n"));
        assertTrue(button.isEnabled());
        assertEquals("RUN LIVE SENSOR + GPS TEST AGAIN", button.getText().toString());
        assertEquals("COMPLETE", countdown.getText().toString());
        // The activity must have unregistered itself from the sensor service when the window
        // closed.
        assertFalse(shadowOf(sensors).hasListener(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Your screen resolution is 640 × 360 landscape."));
    }

    /**
     * With GPS present and location not yet granted, taps the live test button, answers the
     * permission request that it makes and runs the window out; returns the report.
     */
    private String runLiveTestAnsweringLocationRequest(boolean grant) {
        // With GPS declared, the button asks for ACCESS_FINE_LOCATION first instead of starting
        // right away.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        CompatibilityActivity activity = launch();
        activity.findViewById(R.id.runLiveTestButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The shadow app is granted the permission before the callback, so any permission check
        // the activity makes inside it sees the new state.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric shows no system permission prompt, so the answer is passed straight to the
        // activity's callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        if (!grant) assertTrue(text(activity, R.id.liveTestStatus).startsWith("Location permission"));
        idleFor(Duration.ofSeconds(10));
        return text(activity, R.id.reportText);
    }

    @Test
    public void refusedLocationPermissionStillRunsTestWithoutGps() {
        // Even after a refusal the test runs to the end and reports GPS as not granted.
        assertTrue(runLiveTestAnsweringLocationRequest(false).endsWith("GPS: permission not granted\n"));
    }

    @Test
    public void grantedLocationPermissionReportsSafeMode() {
        String report = runLiveTestAnsweringLocationRequest(true);

        assertTrue(report.contains("GPS hardware/provider: YES\n"));
        assertTrue(report.endsWith("GPS: hardware/provider present · "
                + "permission granted · live GPS listener disabled in safe mode\n"));
    }

    /** The sensor service, failing to attach a listener while {@code failing} is set. */
    @Implements(SensorManager.class)
    public static class FailingSensorManager extends ShadowSensorManager {
        /**
         * Static, because Robolectric creates the shadow instances itself and the tests cannot
         * reach them; restoreSensorService() clears it.
         */
        static boolean failing;

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // Makes every listener registration fail while the switch is on.
            if (failing) throw new IllegalStateException("sensor service gone");
            return super.registerListener(listener, sensor, rate);
        }
    }

    @After
    public void restoreSensorService() {
        // Without this reset, later tests run in the same JVM would also fail to register
        // listeners.
        FailingSensorManager.failing = false;
    }

    @Test
    public void failureWhileStartingIsReportedWithItsStage() {
        FailingSensorManager.failing = true;
        // An accelerometer must exist, or the activity never reaches the "register accelerometer"
        // stage that fails.
        addSensor(Sensor.TYPE_ACCELEROMETER);
        CompatibilityActivity activity = launch();
        Button button = activity.findViewById(R.id.runLiveTestButton);

        button.performClick();

        assertEquals("Live test stopped safely at: register accelerometer. "
                + "Error: IllegalStateException · sensor service gone", text(activity, R.id.liveTestStatus));
        assertTrue(text(activity, R.id.reportText).endsWith("\nOBSERVED LIVE TEST\nLive test stopped safely\n"
                + "Stage: register accelerometer\nError: IllegalStateException · sensor service gone\n"));
        assertTrue(button.isEnabled());
        assertEquals("RUN LIVE SENSOR + GPS TEST AGAIN", button.getText().toString());
        // Ten seconds later there is still no dialog, so a start that failed does not lead to the
        // completion step.
        idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void dialogButtonCopiesReportAndReturnsToPreviousApp() {
        CompatibilityActivity activity = launch();
        activity.findViewById(R.id.runLiveTestButton).performClick();
        idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before the clipboard and task
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();

        String copied = clipboardText();
        assertTrue(copied, copied.contains("\nOBSERVED LIVE TEST\n"));
        assertEquals(text(activity, R.id.reportText), copied);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The activity is moved to the back of its task rather than finished.
        assertFalse(activity.isFinishing());
    }
}
