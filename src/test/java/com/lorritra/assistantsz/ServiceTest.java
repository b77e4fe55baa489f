/*
 * Robolectric tests for ZombieService and the detectors it uses. The service is built and started
 * by startService(), kept in a field so tearDown can destroy it, and then fed accelerometer or
 * step-detector events while runFor lets real time pass and drains the main looper. startWalking()
 * brings the service into its walking state with a camera window open; later tests deliver frames
 * to that window and check notification 101, toasts, the vibrator, sounds, overlay windows and the
 * flash. Screen on and off are relayed through the same start-command path the app's receiver
 * uses, and the closing test checks ShakeDetector directly with synthetic samples.
 */
package com.lorritra.assistantsz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.smartphone_sombies.assistantsz.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraFrames;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The Robolectric runner supplies shadowed framework classes such as WindowManager,
 * NotificationManager and Camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private Effects effects;
    /**
     * Held so tearDown can destroy whatever service a test left running; a test that destroys it
     * itself sets this to null.
     */
    private ServiceController<ZombieService> service;
    /**
     * Sample timestamps start at 1 s in nanoseconds, and each sample adds 20 ms.
     */
    private long sensorTime = 1_000_000_000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
        effects = new Effects(app);
        sensorManager = effects.sensorManager;
        // Both flags are static and are cleared so no earlier test's screens count here.
        ZombieService.messageShown = false;
        ZombieService.accelShown = false;
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service runs its teardown, for the case where a test did not.
            service.destroy();
        }
    }

    private ZombieService startService() {
        // The service is created and then given one start command with flags 0 and start id 1; the
        // idle runs what onCreate and onStartCommand posted.
        service = Robolectric.buildService(ZombieService.class, new Intent(app, ZombieService.class)).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's own ticker run for real time while the main looper serves it. */
    private static void runFor(long millis) throws InterruptedException {
        // Real wall time passes, because the ticker this waits on does not run on Robolectric's
        // looper clock; every 10 ms the main looper is drained so its posts are handled.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // A final drain handles whatever was posted during the last sleep.
        idle();
    }

    /** Accelerometer samples at 50 Hz of a walk: one jolt every 0.6 s. */
    private void walk(int steps) {
        for (int step = 0; step < steps; step++) {
            // Each step is 30 samples 20 ms apart, 0.6 s in all; the first 3 (60 ms) read 16 on z
            // and the rest 9.81, so walk(8) spans 4.8 s.
            for (int i = 0; i < 30; i++) {
                float z = i < 3 ? 16f : 9.81f;
                sensorTime += 20_000_000L;
                effects.accelerate(sensorTime, 0f, 0f, z);
            }
        }
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views the service has added as windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private CameraBridgeViewBase cameraWindow() {
        for (View view : windows()) {
            if (view instanceof CameraBridgeViewBase) {
                return (CameraBridgeViewBase) view;
            }
        }
        return null;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 101 is the notification id the assertions read.
        return shadowOf(manager).getNotification(101);
    }

    private String notificationText() {
        // String.valueOf turns a missing text into "null", so the comparison fails with an
        // assertion error instead of a NullPointerException.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String serviceOn() {
        return app.getString(R.string.service) + " " + app.getString(R.string.set_ON_service);
    }

    /** Walks until the service starts walking and opens the camera. */
    private CameraBridgeViewBase startWalking() throws InterruptedException {
        // 50 ms lets the service settle, 8 steps are sent, then 5.4 s of real time lets the walk
        // be detected and the camera window be added.
        startService();
        runFor(50);
        walk(8);
        runFor(5400);
        return cameraWindow();
    }

    @Test
    public void startPostsServiceOnNotificationThatOpensStartScreen() {
        startService();
        assertEquals(serviceOn(), ShadowToast.getTextOfLatestToast());
        assertEquals(serviceOn(), notificationText());
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void walkStartsCameraAndStillnessEndsIt() throws Exception {
        CameraBridgeViewBase camera = startWalking();
        // A walk start launches AccelActivity and vibrates for 100 ms.
        assertNotNull(effects.startedActivity(AccelActivity.class));
        assertEquals(100, effects.vibration(100));
        assertNotNull(camera);
        Camera device = CameraFrames.cameraOf(camera);
        assertNotNull(device);
        // The camera behind the window is opened and previewing.
        assertTrue(shadowOf(device).isPreviewing());
        assertEquals(app.getString(R.string.startWalking) + "\n" + app.getString(R.string.cameraCaptured), notificationText());

        // 4.2 s with no samples ends the walk, which removes the window, releases the camera and
        // puts the notification back to the service-on text.
        runFor(4200);
        assertNull(cameraWindow());
        assertTrue(shadowOf(device).isReleased());
        assertEquals(app.getString(R.string.stopWalking) + "\n" + app.getString(R.string.cameraReleased),
                ShadowToast.getTextOfLatestToast());
        assertEquals(serviceOn(), notificationText());
    }

    @Test
    public void crossingRaisesDangerAndCooldownHoldsTheNextAlert() throws Exception {
        // With the crosswalk screen lock on, the danger alert below leaves a second window open.
        prefs.edit().putBoolean("crosswalkScreenLock", true).commit();
        CameraBridgeViewBase camera = startWalking();
        // Consumes the walk start's vibration and activity, so the checks below see only the
        // frames' effects.
        effects.vibration(100);
        effects.startedActivity(AccelActivity.class);

        // Each walk(1) adds one 0.6 s step of samples before the next frame.
        walk(1);
        CameraFrames.deliver(camera, CameraFrames.BLANK);
        runFor(50);
        // A blank frame changes nothing: the last vibration is still the walk's 100 and no sound
        // has played.
        assertEquals(100, effects.vibration(700));
        assertTrue(effects.soundsPlayed().isEmpty());

        walk(1);
        CameraFrames.deliver(camera, CameraFrames.ZEBRA);
        assertEquals(700, effects.vibration(700));
        CameraFrames.deliver(camera, CameraFrames.BAR);
        runFor(50);
        // The bar straight after the crossing does not replace the 700 ms vibration, and
        // horn_short is the only sound.
        assertEquals(700, effects.vibration(100));
        assertEquals(java.util.Collections.singletonList(R.raw.horn_short), effects.soundsPlayed());
        assertNotNull(effects.startedActivity(MessageActivity.class));
        assertEquals(app.getString(R.string.danger), notificationText());
        assertEquals(app.getString(R.string.danger), ShadowToast.getTextOfLatestToast());
        // The camera window and one more view; without the screen lock the obstacle test below
        // finds only one.
        assertEquals(2, windows().size());
    }

    @Test
    public void parallelEdgesRaiseObstacle() throws Exception {
        CameraBridgeViewBase camera = startWalking();
        effects.vibration(100);
        // A second of real time passes after the walk start before the bar is delivered.
        runFor(1000);
        CameraFrames.deliver(camera, CameraFrames.BAR);
        runFor(50);
        assertEquals(java.util.Collections.singletonList(R.raw.attention), effects.soundsPlayed());
        assertEquals(app.getString(R.string.obstical), notificationText());
        // No window is added beyond the camera's.
        assertEquals(1, windows().size());

        // A crossing is not held by the obstacle's alert cooldown.
        CameraFrames.deliver(camera, CameraFrames.ZEBRA);
        runFor(50);
        assertEquals(app.getString(R.string.danger), notificationText());
    }

    @Test
    public void stepDetectorWalkWithScreenLockShowsOverlayInsteadOfCamera() throws Exception {
        // Adding a step detector to the host lets the service count steps from its events instead
        // of from jolts.
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensorManager).addSensor(stepDetector);
        prefs.edit().putBoolean("walkScreenLock", true).commit();
        startService();
        runFor(50);
        for (int i = 0; i < 6; i++) {
            // Six step events, each with value 1, are sent only to listeners of the step detector.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(new float[] {1f}).build(), stepDetector);
        }
        runFor(5400);
        assertNull(cameraWindow());
        // The screen lock shows one window that is not the camera.
        assertEquals(1, windows().size());
        // Both the toast and the notification carry the " (SDS)" suffix for this walk.
        String walking = app.getString(R.string.startWalking) + " (SDS)";
        assertEquals(walking, ShadowToast.getTextOfLatestToast());
        assertEquals(walking, notificationText());
    }

    @Test
    public void moreThanTenStepsInTheWindowStartNoWalk() throws Exception {
        startService();
        runFor(50);
        // Twelve steps span 7.2 s; after them no camera window is open.
        walk(12);
        runFor(5400);
        assertNull(cameraWindow());
    }

    @Test
    public void darknessTurnsFlashOnThenWarnsOnce() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraBridgeViewBase camera = startWalking();
        Camera device = CameraFrames.cameraOf(camera);
        CameraFrames.deliver(camera, CameraFrames.NIGHT);
        runFor(50);
        // A single dark frame does not switch the torch on.
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(device.getParameters().getFlashMode()));

        // After about 2.3 s more of darkness, the next dark frame turns on the torch and shows the
        // set_flash_on toast, and no dialog appears yet.
        runFor(2300);
        walk(1);
        CameraFrames.deliver(camera, CameraFrames.NIGHT);
        runFor(50);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        assertEquals(app.getString(R.string.set_flash_on), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Two more periods of 2.3 s each, each followed by a step, keep the walk going until a
        // dark frame brings the dark_camera dialog.
        runFor(2300);
        walk(1);
        runFor(2300);
        walk(1);
        CameraFrames.deliver(camera, CameraFrames.NIGHT);
        runFor(50);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dark_camera), shadowOf(warning).getMessage().toString());
        // Once dismissed, the warning is not shown again: the latest dialog is still the same one.
        warning.dismiss();
        CameraFrames.deliver(camera, CameraFrames.NIGHT);
        runFor(50);
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void previewWindowStartsAtSavedPlaceAndDragSavesIt() throws Exception {
        // The saved place is stored as strings and read when the preview window is created.
        prefs.edit().putBoolean("viewCamera", true).putString("video_cur_x", "30").putString("video_cur_y", "40").commit();
        CameraBridgeViewBase camera = startWalking();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) camera.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // Down at (100, 100) and a move to (125, 90) shift the window by +25 and -10: x becomes 30
        // + 25 = 55 and y becomes 40 - 10 = 30.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 125, 90, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 125, 90, 0));
        params = (WindowManager.LayoutParams) camera.getLayoutParams();
        assertEquals(55, params.x);
        assertEquals(30, params.y);
        // The lift of the finger stores the new place as strings.
        assertEquals("55", prefs.getString("video_cur_x", ""));
        assertEquals("30", prefs.getString("video_cur_y", ""));
    }

    private void relayScreen(String action) {
        // The broadcast is expected to produce a service start marked with source
        // "ScreenReceiver", which the test hands to the running service as start command 2.
        app.sendBroadcast(new Intent(action));
        idle();
        Intent relayed = shadowOf(app).getNextStartedService();
        assertEquals("ScreenReceiver", relayed.getStringExtra("source"));
        service.withIntent(relayed).startCommand(0, 2);
        idle();
    }

    @Test
    public void screenOffEndsWalkAndScreenOnRestartsTickerAndSensors() throws Exception {
        CameraBridgeViewBase camera = startWalking();
        Camera device = CameraFrames.cameraOf(camera);
        effects.startedActivity(AccelActivity.class);

        relayScreen(Intent.ACTION_SCREEN_OFF);
        assertNull(cameraWindow());
        assertTrue(shadowOf(device).isReleased());
        // Screen off unregisters the service's sensor listener as well as closing the camera.
        assertFalse(shadowOf(sensorManager).hasListener(service.get().sensorListener));

        relayScreen(Intent.ACTION_SCREEN_ON);
        // A second screen-on finds the ticker running and must restart it, not stop it.
        relayScreen(Intent.ACTION_SCREEN_ON);
        // After screen on, the listener is registered again and the walk start opens AccelActivity
        // once more.
        assertTrue(shadowOf(sensorManager).hasListener(service.get().sensorListener));
        assertNotNull(effects.startedActivity(AccelActivity.class));
        // A fresh walk after screen on opens the camera window again.
        walk(8);
        runFor(5400);
        assertNotNull(cameraWindow());
    }

    @Test
    public void stopReleasesEverythingAndPostsServiceOff() throws Exception {
        CameraBridgeViewBase camera = startWalking();
        Camera device = CameraFrames.cameraOf(camera);
        // The instance is kept so its listener can be checked after destroy.
        ZombieService running = service.get();
        service.destroy();
        service = null;
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(device).isReleased());
        assertFalse(shadowOf(sensorManager).hasListener(running.sensorListener));
        // No receiver for ACTION_SCREEN_OFF remains registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        String off = app.getString(R.string.service) + " " + app.getString(R.string.set_OFF_service);
        assertEquals(off, ShadowToast.getTextOfLatestToast());
        // Both the toast and notification 101 show the service-off text.
        assertEquals(off, notificationText());
    }

    private Intent bootAndAwaitService(boolean serviceOn) throws InterruptedException {
        prefs.edit().putBoolean("service", serviceOn).commit();
        // The boot broadcast is sent with the service flag stored first; the return is the started
        // service intent, or null after a second.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return effects.service(true);
    }

    @Test
    public void bootStartsServiceWhenSwitchedOn() throws Exception {
        assertEquals(ZombieService.class.getName(), bootAndAwaitService(true).getComponent().getClassName());
    }

    @Test
    public void bootLeavesServiceOffOrAlreadyRunning() throws Exception {
        // With the switch off, boot starts nothing.
        assertNull(bootAndAwaitService(false));
        // A service already listed as running keeps boot from starting a second one.
        effects.markServiceRunning();
        assertNull(bootAndAwaitService(true));
    }

    private static long samples(ShakeDetector detector, long time, int count, float z) {
        // Each sample is 20 ms after the last; the return is the last timestamp used, so calls
        // chain.
        for (int i = 0; i < count; i++) {
            detector.addSample(time += 20_000_000L, 0f, 0f, z);
        }
        return time;
    }

    @Test
    public void shakeFiresOnRisingEdgeOnlyAndAtMostEvery250Milliseconds() {
        ShakeDetector detector = new ShakeDetector();
        List<Long> shakes = new ArrayList<>();
        detector.setOnShakeListener((timestamp, jerk, lastJerk) -> shakes.add(timestamp));
        // 60 resting samples (1.2 s) come first.
        long t = samples(detector, 0, 60, 9.81f);
        // A jolt held for 300 ms fires once, where its sum crosses the threshold.
        long first = t + 20_000_000L;
        // The 15 jolt samples at 30 last 300 ms and are followed by 1.2 s of rest.
        t = samples(detector, samples(detector, t, 15, 30f), 60, 9.81f);
        // A single sample at 30 after the rest is the second shake.
        long second = t = samples(detector, t, 1, 30f);
        // A fall and a new rise within 250 ms of the last shake fire nothing.
        samples(detector, samples(detector, t, 1, -40f), 4, 30f);
        assertEquals(Arrays.asList(first, second), shakes);
    }
}
