/*
 * Robolectric tests that drive MainActivity through its camera view and check what it does in
 * response. Each test commits any preferences first, opens the activity with open(), then feeds
 * synthetic frames through CameraFrames.deliver and accelerometer samples through hold(). Results
 * are read back through the shared Effects helper: the last vibration length, the sounds played,
 * MessageActivity starts, the torch mode, and registered sensor listeners. Main-looper time is
 * moved on with later(), so cooldowns are measured in that clock. ZombieService.messageShown is
 * static; setUp clears it, and tests clear it again before expecting a second MessageActivity
 * start.
 */
package com.lorritra.assistantsz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.smartphone_sombies.assistantsz.pro.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraFrames;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Robolectric runner supplies shadowed framework classes, so Camera, SensorManager and Looper
 * here are host fakes driven through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private Effects effects;
    /**
     * Sensor timestamps in nanoseconds, starting from zero in each test instance; hold() advances
     * it before each sample, so the first sample is stamped 20,000,000.
     */
    private long sensorTime;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file the app opens by MainActivity.prefsName; tests commit
        // their settings here before open() so the activity reads them when it is created.
        prefs = app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
        // Built before the activity is opened, so the accelerometer is already registered and any
        // media player the activity creates is captured by the create listener.
        effects = new Effects(app);
        // The flag is static and would otherwise carry over from an earlier test.
        ZombieService.messageShown = false;
    }

    private ActivityController<MainActivity> open() {
        // Names the activity explicitly by class name.
        Intent byName = new Intent().setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // whatever those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, byName).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static CameraBridgeViewBase camera(MainActivity activity) {
        // R.id.view is the camera preview; the cast lets CameraFrames deliver frames to it and
        // read back what it shows.
        return (CameraBridgeViewBase) activity.findViewById(R.id.view);
    }

    private static void later(long millis) {
        // idleFor advances the main looper's clock by the given span and runs every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds the phone: y and z as gravity falls on them. */
    private void hold(float y, float z) {
        // 20,000,000 ns is 20 ms, so consecutive holds form a 50 Hz stream with strictly rising
        // timestamps.
        sensorTime += 20_000_000L;
        // x is always 0; only the split of gravity between y and z changes.
        effects.accelerate(sensorTime, 0f, y, z);
    }

    @Test
    public void crossingAlertsDrawsAndHoldsCooldowns() throws Exception {
        // The order of deliveries matters: each block relies on the cooldowns started by the block
        // before it.
        CameraBridgeViewBase view = camera(open().get());
        CameraFrames.deliver(view, CameraFrames.BLANK);
        // clone() takes a deep copy, so the later pixel checks read this frame even if the view's
        // buffer is written again.
        Mat blankShown = CameraFrames.shownFrame(view).clone();
        // A blank frame must not raise an alert; startedActivity spends its full second looking
        // before it returns null.
        assertNull(effects.startedActivity(MessageActivity.class));
        // The guide lines mark the band's edge (default tilt 0.9 of 320 columns: x = 32).
        assertEquals(255.0, blankShown.get(120, 31)[1], 0.0);
        // get(row, col) returns the pixel's channel values: channel 1 on column 31 and channel 0
        // on column 33, either side of x = 32.
        assertEquals(255.0, blankShown.get(120, 33)[0], 0.0);

        CameraFrames.deliver(view, CameraFrames.ZEBRA);
        // Waits until the vibration is 700 ms long, or a second has passed.
        assertEquals(700, effects.vibration(700));
        assertNotNull(effects.startedActivity(MessageActivity.class));
        // Red segments are drawn over the stripes' edges.
        double[] stripeEdge = CameraFrames.shownFrame(view).get(120, 65);
        // At row 120, column 65 the pixel must have channel 0 at 255 and channel 1 at 0.
        assertTrue(stripeEdge[0] == 255 && stripeEdge[1] == 0);

        CameraFrames.deliver(view, CameraFrames.BAR);
        // Straight after the crossing, the bar frame leaves the last vibration at 700 (the wait
        // for 100 runs out), and horn_short is still the only sound recorded.
        assertEquals(700, effects.vibration(100));
        assertEquals(Collections.singletonList(R.raw.horn_short), effects.soundsPlayed());

        // One second later a bar vibrates for 100 ms, but it adds no sound and starts no
        // MessageActivity.
        later(1000);
        CameraFrames.deliver(view, CameraFrames.BAR);
        assertEquals(100, effects.vibration(100));
        assertEquals(1, effects.soundsPlayed().size());
        assertNull(effects.startedActivity(MessageActivity.class));

        // Two seconds after the crossing, a bar does add the attention sound after horn_short.
        later(1000);
        CameraFrames.deliver(view, CameraFrames.BAR);
        assertEquals(Arrays.asList(R.raw.horn_short, R.raw.attention), effects.soundsPlayed());

        // Five seconds after the crossing, a bar starts MessageActivity again.
        later(3000);
        CameraFrames.deliver(view, CameraFrames.BAR);
        assertNotNull(effects.startedActivity(MessageActivity.class));
    }

    @Test
    public void settingsSwitchDetectionAndAlertsOff() throws Exception {
        // All four switches are turned off before the activity reads them.
        prefs.edit().putBoolean("horizontalZebraObstacles", false).putBoolean("horizontalObstacles", false)
                .putBoolean("notification_vibro", false).putBoolean("notification_sound", false).commit();
        CameraBridgeViewBase view = camera(open().get());
        CameraFrames.deliver(view, CameraFrames.ZEBRA);
        // With crossings switched off, the zebra frame raises nothing.
        assertNull(effects.startedActivity(MessageActivity.class));

        CameraFrames.deliver(view, CameraFrames.BAR);
        // Bars still start MessageActivity, but with vibration and sound turned off the vibrator
        // stays at 0 and no player is created.
        assertNotNull(effects.startedActivity(MessageActivity.class));
        assertEquals(0, effects.vibration(100));
        assertTrue(effects.soundsPlayed().isEmpty());
    }

    @Test
    public void sourceCapsFrameAndBwPicksMode() throws Exception {
        // A shadow camera is opened and released only to add 288x216 to its supported preview
        // sizes before the activity opens its own camera.
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(288, 216);
        device.setParameters(parameters);
        device.release();
        // source "3" and b_w "2" are read when the activity is created.
        prefs.edit().putString("source", "3").putString("b_w", "2").commit();
        MainActivity activity = open().get();
        // The preview size the activity chose is read back from the camera behind the view.
        Camera.Size size = CameraFrames.cameraOf(camera(activity)).getParameters().getPreviewSize();
        assertEquals(288, size.width);
        assertEquals(216, size.height);
        // Mode 2 keeps only edges brighter than their surroundings and thins them away.
        CameraFrames.deliver(camera(activity), CameraFrames.ZEBRA);
        // Under mode 2 the zebra frame raises no alert.
        assertNull(effects.startedActivity(MessageActivity.class));
    }

    @Test
    public void tiltAndOrientationPickTheAnalysedBand() throws Exception {
        // Maps (x, y) to a grey level: 40 on columns 40 to 63 and 200 elsewhere, a dark stripe 24
        // columns wide; rightStripe puts it on columns 256 to 279.
        IntBinaryOperator leftStripe = (x, y) -> x >= 40 && x < 64 ? 40 : 200;
        IntBinaryOperator rightStripe = (x, y) -> x >= 256 && x < 280 ? 40 : 200;
        CameraBridgeViewBase view = camera(open().get());

        // Gravity falls wholly on z (y = 0, z = -9.8); a zebra frame then raises no alert.
        hold(0f, -9.8f);
        CameraFrames.deliver(view, CameraFrames.ZEBRA);
        assertNull(effects.startedActivity(MessageActivity.class));

        // Upright: orientation 0, z = 0 gives a band of 0.3 on the right.
        hold(9.8f, 0f);
        CameraFrames.deliver(view, leftStripe);
        // With the band on the right, a stripe on the left is not seen.
        assertNull(effects.startedActivity(MessageActivity.class));
        CameraFrames.deliver(view, rightStripe);
        assertNotNull(effects.startedActivity(MessageActivity.class));

        // Upside down: orientation 2 moves the band to the left.
        ZombieService.messageShown = false;
        // Five seconds of looper time pass before the next alert is expected, and messageShown is
        // cleared.
        later(5000);
        hold(-9.8f, 0f);
        CameraFrames.deliver(view, rightStripe);
        assertNull(effects.startedActivity(MessageActivity.class));
        CameraFrames.deliver(view, leftStripe);
        assertNotNull(effects.startedActivity(MessageActivity.class));
    }

    @Test
    public void seekBarLevelSetsSlotCount() throws Exception {
        // Each pattern is dark left of one column and bright to its right, so the two frames show
        // one vertical edge at 100 and then one at 124.
        IntBinaryOperator edgeAt100 = (x, y) -> x < 100 ? 40 : 200;
        IntBinaryOperator edgeAt124 = (x, y) -> x < 124 ? 40 : 200;
        for (int level = 0; level <= 1; level++) {
            // Each level is committed before a fresh activity is opened, so that activity reads it
            // at creation.
            prefs.edit().putInt("seekbar", level).commit();
            ActivityController<MainActivity> controller = open();
            CameraBridgeViewBase view = camera(controller.get());
            CameraFrames.deliver(view, edgeAt100);
            CameraFrames.deliver(view, edgeAt124);
            // One slot sees one edge a frame; two slots pair it with the last frame's edge.
            assertEquals(level == 1, effects.startedActivity(MessageActivity.class) != null);
            // The activity is torn down, and messageShown cleared, so the next level starts from
            // nothing.
            controller.pause().stop().destroy();
            ZombieService.messageShown = false;
        }
    }

    @Test
    public void darkFramesForTwoSecondsTurnTorchOn() {
        // Declares a flash on the host; the torch assertions below depend on it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraBridgeViewBase view = camera(open().get());
        Camera device = CameraFrames.cameraOf(view);
        CameraFrames.deliver(view, CameraFrames.NIGHT);
        // 1.5 s after the first dark frame the torch is still off; at 2.1 s it is on.
        later(1500);
        CameraFrames.deliver(view, CameraFrames.NIGHT);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        later(600);
        CameraFrames.deliver(view, CameraFrames.NIGHT);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
    }

    @Test
    public void pauseAndDestroyReleaseCameraAndSensorListeners() {
        ActivityController<MainActivity> controller = open();
        Camera device = CameraFrames.cameraOf(camera(controller.get()));
        // Listener count while resumed, used as the baseline below.
        int listeners = shadowOf(effects.sensorManager).getListeners().size();
        controller.pause();
        // The camera is already released on pause, before stop and destroy.
        assertTrue(shadowOf(device).isReleased());
        controller.stop().destroy();
        // Both the orientation and the tilt listener are unregistered.
        assertEquals(listeners - 2, shadowOf(effects.sensorManager).getListeners().size());
    }
}
