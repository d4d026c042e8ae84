/*
 * Builds a plain-text device capability report for Pitboard and can measure live sensor delivery
 * rates. onCreate runs the static hardware queries once and shows the result. The live test button
 * starts a 10-second run: accelerometer and gyroscope listeners are registered at the fastest
 * rate, events are counted, and a delayed handler callback turns the counts into rates stored in
 * liveReport. The button's enabled state is the shared "test running" flag read by the start
 * guard, the countdown and both listener callbacks. The combined report can be copied to the
 * clipboard, after which the task is sent to the back.
 */
package com.evrodex.pitboard.compatibility;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.UUID;

/**
 * The activity is itself the sensor and location listener, so a single unregisterListener(this) or
 * removeUpdates(this) detaches every registration it made.
 */
public class CompatibilityActivity extends AppCompatActivity implements SensorEventListener, LocationListener {

    /**
     * Length of one live run. The initial "TESTING… 10" text in beginLiveSampling and the
     * 10-second status message assume this stays at 10 seconds.
     */
    private static final long LIVE_TEST_MS = 10_000L;

    private SensorManager sensorManager;
    private LocationManager locationManager;

    private TextView reportText;
    private TextView liveStatus;
    private Button liveButton;
    private TextView liveCountdown;

    /**
     * Both report parts start empty. renderReport and the clipboard copy always show staticReport
     * followed by liveReport, so liveReport begins with a newline to separate them.
     */
    private String staticReport = "";
    private String liveReport = "";

    /**
     * These counters are reset at the start of each run and only grow while the live button is
     * disabled, so events arriving outside a run are ignored.
     */
    private int accelerometerSamples;
    private int gyroscopeSamples;
    private int gpsSamples;
    private long liveStartNanos;
    private float gpsAccuracyTotal;
    /**
     * An empty value means no GPS note. A non-empty value selects the third GPS branch in
     * finishLiveSampling.
     */
    private String gpsStartError = "";
    /**
     * Updated before each step of beginLiveSampling, so if that step throws, the error text can
     * name the last stage reached.
     */
    private String liveTestStage = "idle";

    /**
     * Set by buildStaticReport and read later by the completion dialog. It is empty until onCreate
     * has built the static report.
     */
    private String detectedLandscapeResolution = "";


    /**
     * Ticks every 250 ms while a run is active and shows the whole seconds left, rounded up. For
     * example, 2.3 s elapsed gives ceil(10 − 2.3) = 8. It stops rescheduling at 0 or as soon as
     * the button is enabled again.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override public void run() {
            // An enabled button means no run is active, so a leftover tick after an error or
            // completion ends here without rescheduling.
            if (liveButton == null || liveButton.isEnabled()) return;
            double elapsed = (System.nanoTime() - liveStartNanos) / 1_000_000_000d;
            int secondsLeft = Math.max(0, (int) Math.ceil((LIVE_TEST_MS / 1000d) - elapsed));
            if (liveCountdown != null) {
                liveCountdown.setText(secondsLeft > 0 ? "TESTING… " + secondsLeft : "FINISHING…");
                liveCountdown.setVisibility(TextView.VISIBLE);
            }
            if (secondsLeft > 0) handler.postDelayed(this, 250);
        }
    };

    /**
     * Posts run on the main looper, so countdown ticks and the completion callback touch views on
     * the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Registered as a field initializer so it exists before the activity is started, which the
     * result API requires. The test starts whether or not permission is granted; only the status
     * text differs.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    beginLiveSamplingSafely();
                } else {
                    beginLiveSamplingSafely();
                    // The status is overwritten only if sampling actually started, meaning the
                    // button is now disabled. After a start failure, the error message is kept.
                    if (!liveButton.isEnabled()) liveStatus.setText("Location permission was not granted. Sensor rates will be measured; GPS rate will remain unavailable.");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        reportText = findViewById(R.id.reportText);
        liveStatus = findViewById(R.id.liveTestStatus);
        liveButton = findViewById(R.id.runLiveTestButton);
        liveCountdown = findViewById(R.id.liveCountdown);

        // Runs before the report is built because the ID is embedded in both the on-screen label
        // and the report text.
        String installId = getOrCreateInstallationId();
        TextView installIdView = findViewById(R.id.installId);
        installIdView.setText("Pitboard Installation ID\n" + installId);

        TextView summary = findViewById(R.id.deviceSummary);
        summary.setText(Build.MANUFACTURER + " " + Build.MODEL + " · Android "
                + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT);

        // The static report is built once per activity creation. A later live run only replaces
        // liveReport.
        staticReport = buildStaticReport(installId);
        renderReport();

        liveButton.setOnClickListener(v -> startLiveTest());
        findViewById(R.id.copyReportButton).setOnClickListener(v -> copyCapabilityReport());
    }

    private void copyCapabilityReport() {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(
                "Pitboard capability report", staticReport + liveReport);
        clipboard.setPrimaryClip(clip);
        android.widget.Toast.makeText(this, "Capability report copied", android.widget.Toast.LENGTH_SHORT).show();
    }

    private void returnToPreviousApp() {
        moveTaskToBack(true);
    }

    /**
     * Not cancelable, so the only way out is the button, which copies the report and then moves
     * the task back. The resolution shown comes from buildStaticReport.
     */
    private void showReportReadyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Compatibility test complete")
                .setMessage("Your capability report is ready.\n\n"
                        + "Your screen resolution is " + detectedLandscapeResolution
                        + " landscape. Remember this size. Pitboard Studio should select it automatically, "
                        + "but if it does not, choose " + detectedLandscapeResolution + " manually."
                        + "\n\nReturn to Pitboard to paste the report and finish device registration.")
                .setPositiveButton("COPY REPORT & RETURN TO PITBOARD", (dialog, which) -> {
                    copyCapabilityReport();
                    returnToPreviousApp();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the ID saved in app-private preferences if present. Otherwise it generates and saves
     * one, so the same ID is reused across launches until app data is cleared.
     */
    private String getOrCreateInstallationId() {
        android.content.SharedPreferences prefs =
                getSharedPreferences("pitboard_compatibility", MODE_PRIVATE);
        String existing = prefs.getString("installation_id", "");
        if (existing != null && !existing.isEmpty()) return existing;

        // A random UUID with its four hyphens removed leaves 32 uppercase hex characters. The
        // first 16 become four groups of four, giving the form PB-XXXX-XXXX-XXXX-XXXX.
        String raw = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        String id = "PB-" + raw.substring(0, 4) + "-" + raw.substring(4, 8)
                + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16);
        // apply() writes asynchronously, but the returned id is already correct for this session.
        prefs.edit().putString("installation_id", id).apply();
        return id;
    }

    private String buildStaticReport(String installId) {
        PackageManager pm = getPackageManager();
        StringBuilder report = new StringBuilder();
        report.append("PITBOARD DEVICE CAPABILITY REPORT\n\n");
        report.append("Installation ID: ").append(installId).append("\n");
        report.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        report.append("Model: ").append(Build.MODEL).append("\n");
        report.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n\n");

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        // getRealMetrics includes system bars, so this is the full physical panel size rather than
        // the app window size.
        display.getRealMetrics(metrics);
        // Orders the two sides regardless of current rotation. A portrait reading of 1080 × 2400
        // becomes "2400 × 1080" landscape, while the Resolution line below keeps the orientation
        // as measured.
        int landscapeWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        int landscapeHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        detectedLandscapeResolution = landscapeWidth + " × " + landscapeHeight;
        report.append("DISPLAY\n");
        report.append("Resolution: ").append(metrics.widthPixels)
                .append(" × ").append(metrics.heightPixels).append("\n");
        report.append("Density: ").append(metrics.densityDpi).append(" dpi\n");
        report.append("Refresh rate: ")
                .append(String.format(Locale.US, "%.1f Hz",
                        display.getRefreshRate()))
                .append("\n");
        report.append("Multitouch: ").append(yesNo(pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))).append("\n\n");

        report.append("CAMERA\n");
        appendCameraReport(report);
        report.append("\n");

        report.append("LOCATION\n");
        report.append("GPS hardware/provider: ").append(yesNo(hasGps())).append("\n");
        report.append("Network location: ").append(yesNo(hasNetworkLocation())).append("\n\n");

        report.append("SENSORS\n");
        appendSensor(report, "Accelerometer", Sensor.TYPE_ACCELEROMETER);
        appendSensor(report, "Gyroscope", Sensor.TYPE_GYROSCOPE);
        appendSensor(report, "Magnetometer", Sensor.TYPE_MAGNETIC_FIELD);
        appendSensor(report, "Rotation vector", Sensor.TYPE_ROTATION_VECTOR);
        appendSensor(report, "Gravity", Sensor.TYPE_GRAVITY);
        appendSensor(report, "Linear acceleration", Sensor.TYPE_LINEAR_ACCELERATION);
        appendSensor(report, "Barometer", Sensor.TYPE_PRESSURE);
        report.append("\n");

        report.append("CONNECTIVITY\n");
        report.append("Bluetooth Classic: ").append(yesNo(pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))).append("\n");
        report.append("Bluetooth LE: ").append(yesNo(pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))).append("\n");
        report.append("USB Host: ").append(yesNo(pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST))).append("\n");
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        report.append("Bluetooth adapter present: ")
                .append(yesNo(btManager != null && btManager.getAdapter() != null))
                .append("\n\n");

        report.append("LIVE MEASUREMENTS\n");
        report.append("Run the live sensor + GPS test to measure observed update rates.\n");
        return report.toString();
    }

    /**
     * Counts cameras by lens direction. Any query failure, such as a CameraAccessException,
     * replaces the section with a single "unavailable" line naming the exception class.
     */
    private void appendCameraReport(StringBuilder report) {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] ids = cameraManager.getCameraIdList();
            report.append("Detected cameras: ").append(ids.length).append("\n");
            int front = 0;
            int rear = 0;
            int external = 0;
            for (String id : ids) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // A camera with no reported facing is still included in the "Detected cameras"
                // total but adds to none of the three counts.
                if (facing == null) continue;
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) front++;
                else if (facing == CameraCharacteristics.LENS_FACING_BACK) rear++;
                else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) external++;
            }
            report.append("Front camera: ").append(front > 0 ? "YES" : "NO").append("\n");
            report.append("Rear camera: ").append(rear > 0 ? "YES" : "NO").append("\n");
            report.append("External camera: ").append(external > 0 ? "YES" : "NO").append("\n");
        } catch (Exception e) {
            report.append("Camera query: unavailable (").append(e.getClass().getSimpleName()).append(")\n");
        }
    }

    /**
     * A missing default sensor prints NO. Otherwise the line adds the advertised rate when one
     * exists, plus the range and resolution.
     */
    private void appendSensor(StringBuilder report, String label, int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor == null) {
            report.append(label).append(": NO\n");
            return;
        }
        report.append(label).append(": YES");
        // getMinDelay is in microseconds and is 0 for sensors that only report on change, so the
        // rate is printed only when it is positive. For example, 5000 µs gives 1,000,000 / 5000 =
        // 200 Hz.
        if (sensor.getMinDelay() > 0) {
            double theoreticalHz = 1_000_000d / sensor.getMinDelay();
            report.append(" · advertised max ~")
                    .append(String.format(Locale.US, "%.0f Hz", theoreticalHz));
        }
        report.append(" · range ").append(String.format(Locale.US, "%.2f", sensor.getMaximumRange()));
        report.append(" · resolution ").append(String.format(Locale.US, "%.5f", sensor.getResolution()));
        report.append("\n");
    }

    /**
     * Reports GPS only when the package manager declares the feature and the location manager also
     * exposes a GPS provider.
     */
    private boolean hasGps() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && locationManager != null
                && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    private boolean hasNetworkLocation() {
        return locationManager != null
                && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
    }

    private String yesNo(boolean value) {
        return value ? "YES" : "NO";
    }

    /**
     * A disabled button means a run is in progress, so repeated taps are ignored. Permission is
     * requested only when GPS exists and fine location is not yet granted.
     */
    private void startLiveTest() {
        if (!liveButton.isEnabled()) return;
        boolean needsLocation = hasGps()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        if (needsLocation) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            beginLiveSamplingSafely();
        }
    }

    /**
     * If any setup step throws, this detaches the listeners, re-enables the button and writes the
     * failing stage into both the status and the report. Re-enabling the button also stops the
     * countdown on its next tick.
     */
    private void beginLiveSamplingSafely() {
        try {
            beginLiveSampling();
        } catch (RuntimeException e) {
            try { if (sensorManager != null) sensorManager.unregisterListener(this); }
            catch (RuntimeException ignored) {}
            if (locationManager != null) {
                try { locationManager.removeUpdates(this); }
                catch (RuntimeException ignored) {}
            }
            liveButton.setEnabled(true);
            liveButton.setText("RUN LIVE SENSOR + GPS TEST AGAIN");
            String message = e.getMessage() == null ? "" : e.getMessage();
            liveStatus.setText("Live test stopped safely at: " + liveTestStage
                    + ". Error: " + e.getClass().getSimpleName()
                    + (message.isEmpty() ? "" : " · " + message));
            liveReport = "\nOBSERVED LIVE TEST\nLive test stopped safely\n"
                    + "Stage: " + liveTestStage + "\n"
                    + "Error: " + e.getClass().getSimpleName()
                    + (message.isEmpty() ? "" : " · " + message) + "\n";
            renderReport();
        }
    }

    /**
     * Disabling the button happens before the listeners are registered, so the first sensor events
     * are already counted. The completion callback is posted last, after every step that could
     * throw.
     */
    private void beginLiveSampling() {
        liveTestStage = "reset counters";
        accelerometerSamples = 0;
        gyroscopeSamples = 0;
        gpsSamples = 0;
        gpsAccuracyTotal = 0f;
        gpsStartError = "";
        liveTestStage = "start timer";
        liveStartNanos = System.nanoTime();
        liveTestStage = "update controls";
        liveButton.setEnabled(false);
        liveButton.setText("TEST RUNNING…");
        if (liveCountdown != null) {
            liveCountdown.setText("TESTING… 10");
            liveCountdown.setVisibility(TextView.VISIBLE);
        }
        // Removing any previous countdown first keeps only one tick chain running after a rerun.
        handler.removeCallbacks(countdownRunnable);
        handler.post(countdownRunnable);
        liveStatus.setText("Measuring real sensor delivery for 10 seconds. "
                + "GPS hardware/provider and permission are checked in safe mode "
                + "without attaching a live GPS listener.");

        liveTestStage = "query accelerometer";
        Sensor accelerometer = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        liveTestStage = "query gyroscope";
        Sensor gyroscope = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        liveTestStage = "register accelerometer";
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        liveTestStage = "register gyroscope";
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // GPS is only checked for provider and permission here; no live
        // location listener is attached during the test.
        liveTestStage = "check GPS provider";
        boolean gpsProviderAvailable = hasGps();
        liveTestStage = "check location permission";
        boolean locationPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (gpsProviderAvailable && locationPermissionGranted) {
            gpsStartError = "live GPS listener disabled in safe mode";
        }

        liveTestStage = "schedule completion";
        // The run length comes from this delayed post, not from sensor timestamps. The actual
        // elapsed time is measured again when it fires.
        handler.postDelayed(this::finishLiveSamplingSafely, LIVE_TEST_MS);
        liveTestStage = "sampling";
    }

    /**
     * Handles a failure while finishing the same way as a failure at start: it unregisters the
     * sensors, re-enables the button and records the exception in liveReport.
     */
    private void finishLiveSamplingSafely() {
        try {
            finishLiveSampling();
        } catch (RuntimeException e) {
            try { if (sensorManager != null) sensorManager.unregisterListener(this); }
            catch (RuntimeException ignored) {}
            liveButton.setEnabled(true);
            liveButton.setText("RUN LIVE SENSOR + GPS TEST AGAIN");
            String message = e.getMessage() == null ? "" : e.getMessage();
            liveStatus.setText("Live test finish stopped safely. Error: "
                    + e.getClass().getSimpleName()
                    + (message.isEmpty() ? "" : " · " + message));
            liveReport = "\nOBSERVED LIVE TEST\nFinish error: "
                    + e.getClass().getSimpleName()
                    + (message.isEmpty() ? "" : " · " + message) + "\n";
            renderReport();
        }
    }

    private void finishLiveSampling() {
        sensorManager.unregisterListener(this);
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); }
            catch (SecurityException ignored) {}
        }

        // Clamped to at least 1 ms to avoid dividing by zero. For example, 1000 accelerometer
        // events over 10.02 s give about 99.8 Hz.
        double elapsed = Math.max(0.001d, (System.nanoTime() - liveStartNanos) / 1_000_000_000d);
        double accelerometerHz = accelerometerSamples / elapsed;
        double gyroscopeHz = gyroscopeSamples / elapsed;
        double gpsHz = gpsSamples / elapsed;

        StringBuilder result = new StringBuilder();
        result.append("\nOBSERVED LIVE TEST\n");
        result.append("Duration: ").append(String.format(Locale.US, "%.1f s", elapsed)).append("\n");
        // Support is re-checked here, so a missing sensor shows NOT SUPPORTED instead of 0.0 Hz.
        result.append("Accelerometer: ")
                .append(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null
                        ? "NOT SUPPORTED"
                        : String.format(Locale.US, "%.1f Hz (%d samples)",
                        accelerometerHz, accelerometerSamples))
                .append("\n");
        result.append("Gyroscope: ")
                .append(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null
                        ? "NOT SUPPORTED"
                        : String.format(Locale.US, "%.1f Hz (%d samples)",
                        gyroscopeHz, gyroscopeSamples))
                .append("\n");
        // The GPS line takes the first matching case: no GPS, permission missing, a recorded note,
        // zero fixes, or measured fixes.
        if (!hasGps()) {
            result.append("GPS: NOT SUPPORTED\n");
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            result.append("GPS: permission not granted\n");
        } else if (!gpsStartError.isEmpty()) {
            result.append("GPS: hardware/provider present · permission granted · ")
                    .append(gpsStartError).append("\n");
        } else if (gpsSamples == 0) {
            result.append("GPS: hardware present, no fixes observed during test\n");
        } else {
            result.append("GPS: ")
                    .append(String.format(Locale.US, "%.2f Hz (%d fixes)", gpsHz, gpsSamples))
                    .append("\n");
            // Only reached when gpsSamples > 0, so the average never divides by zero.
            result.append("GPS average reported accuracy: ")
                    .append(String.format(Locale.US, "%.1f m", gpsAccuracyTotal / gpsSamples))
                    .append("\n");
        }

        liveReport = result.toString();
        liveStatus.setText("Live sampling complete. These observed rates are more useful than the hardware advertisement alone.");
        // Re-enabling the button ends counting in the callbacks. It also makes the countdown's
        // guard stop any tick already queued.
        liveButton.setEnabled(true);
        liveButton.setText("RUN LIVE SENSOR + GPS TEST AGAIN");
        handler.removeCallbacks(countdownRunnable);
        if (liveCountdown != null) {
            liveCountdown.setText("COMPLETE");
            liveCountdown.setVisibility(TextView.VISIBLE);
        }
        renderReport();
        // The dialog opens only after renderReport, so the copied text includes this run's
        // results.
        showReportReadyDialog();
    }

    private void renderReport() {
        reportText.setText(staticReport + liveReport);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // Events are counted only during a run. Listeners are unregistered when a run ends, so
        // this check also discards any events already queued.
        if (!liveButton.isEnabled()) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) accelerometerSamples++;
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) gyroscopeSamples++;
        }
    }

    /**
     * Accuracy changes are ignored; the test counts events only.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override public void onLocationChanged(Location location) {
        if (!liveButton.isEnabled()) {
            gpsSamples++;
            // Only fixes that report an accuracy add to the total.
            if (location.hasAccuracy()) gpsAccuracyTotal += location.getAccuracy();
        }
    }


    @Override protected void onDestroy() {
        // Passing null clears every pending post, including the completion callback, so
        // finishLiveSampling cannot run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(countdownRunnable);
        // Detaches the sensors in case the activity is destroyed during a run.
        sensorManager.unregisterListener(this);
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); } catch (RuntimeException ignored) { }
        }
        super.onDestroy();
    }
}
