package com.lorritra.assistantsz;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.smartphone_sombies.assistantsz.pro.R;

import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as the ShakeDetector's listener, set in onCreate, and as the frame listener of each camera
 * view that startCamera creates.
 */
public class ZombieService extends Service implements ShakeListener, CameraBridgeViewBase.CvCameraViewListener2 {

    final String logTag = "myLogs";
    final String serviceName = "ZombieService";

    /**
     * Set by onDestroy. onTick checks it after the countdowns, so ticks already posted to the
     * handler do no UI work once the service is going away.
     */
    private boolean destroyed = false;
	private boolean stopRequested = false;
    private boolean enabled = true;

    private PowerManager powerManager = null;
    private WindowManager windowManager = null;
    private SharedPreferences prefs;

    /**
     * Drives onTick. startTicker replaces it, and both the screen-off path in onStartCommand and
     * onDestroy cancel it and set it to null.
     */
    private Timer timer = null;

    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    /**
     * Null when the device has no hardware step detector. That absence is what enables the
     * accelerometer-based step paths in the listener and in onTick.
     */
    private Sensor stepDetectorSensor = null;
    /**
     * Receives every accelerometer sample when there is no hardware step detector and
     * useAccelSteps is not 1, and its callback is onShake.
     */
    private ShakeDetector stepDetector = null;
    private OrientationEventListener orientationListener = null;

    /**
     * stepCount is the running total shown in the debug overlay and is cleared when walking
     * starts. stepsInWindow counts the steps since the current walk window opened.
     */
    private int stepCount = 0;
    private int stepsInWindow = 0;
    final int stepThreshold = 10;
	/**
	 * Walking starts only if the steps counted in one closed walk window lie within
	 * minWalkSteps..maxWalkSteps inclusive. For example, 6 steps qualify, while 3 or 12 do not;
	 * after a miss, the next step opens a new window.
	 */
	final int minWalkSteps = 4;
	final int maxWalkSteps = 10;

    /**
     * Length of the walk window in ticks; at the nominal 10 ms tick, 500 ticks is about 5 s.
     */
    final int walkWindow = 500;
    private int walkWindowTimer = 0;

    /**
     * Ticks without a step after which walking ends. Each step while walking reloads
     * stopWindowTimer to this value, so 400 ticks is about 4 s of stillness.
     */
    final int stopWindow = 400;

    private int stopWindowTimer = 0;

    private boolean walking = false;
    /**
     * False while a walk is in progress, so a walk window that closes during walking cannot start
     * the walk a second time. It is set back to true whenever walking ends.
     */
    private boolean canStartWalk = true;
    /**
     * These guard startSensors and stopWalking, so listener registration and the teardown in
     * stopWalking each run once per start/stop cycle. startSensors sets the pair to started, and
     * stopWalking sets it to stopped.
     */
    private boolean sensorsStarted = false;
    private boolean sensorsStopped = false;

    /**
     * All cooldowns and delays below are in timer ticks. alertCooldownTime keeps obstacle
     * notifications at least 200 ticks apart, and notifyDelay is how long after an alert the
     * walking notification comes back.
     */
    private int alertCooldownTime = 200;
    private int notifyDelay = 400;
    private int longVibroCooldown = 150;
    private int shortVibroCooldown = 100;
    private int hornCooldownTime = 250;
    private int soundCooldownTime = 250;
    private int messageCooldownTime = 500;
    private int toastCooldownTime = 750;
    private int crosswalkToastCooldownTime = 750;
    /**
     * Length, in ticks, of the period over which accelerometer sample counts and intervals are
     * gathered for the debug overlay. At 100 ticks, elapsedPeriods is roughly a count of seconds.
     */
    private int ambientPeriod = 100;
    private int ambientCountdown = ambientPeriod; 
    private int elapsedPeriods = 0;

    /**
     * Selects the service's own accelerometer step detector when it equals 1 and the device lacks
     * a hardware step detector; any other value routes samples to ShakeDetector.
     */
    private int useAccelSteps = 0;
    /**
     * Indexes 0..2 hold a slow low-pass of each accelerometer axis, index 3 a slow low-pass of
     * that filtered vector's length, and index 4 a fast-smoothed length of the raw sample.
     */
    private float[] filterState = new float[5];
    /**
     * With a decay of 0.98, each sample moves the slow filters only 2% toward the new value, so
     * they change little within one step and serve as the baseline.
     */
    private final float filterDecay = 0.98f;
    /**
     * Weight kept by the fast magnitude filter. Each new sample contributes 25%, so filterState[4]
     * follows the rise and fall of a footfall.
     */
    private final float peakRatio = 0.75f;
    private final float filterGain = 1f - filterDecay;

    /**
     * Ticks a completed step candidate waits before onTick judges it. A new rise during this hold
     * cancels the candidate.
     */
    private int stepHoldLength = 10;
    private int stepCooldown = 0;
    private int sampleIndex = 0;
    /**
     * Must be zero for a new rise to be accepted; onTick counts it down once per tick.
     */
    private int peakHoldCounter = 0;

    /**
     * A candidate counts as a step only if its rise-to-fall time lies strictly between 0.22 s and
     * 0.75 s. nanosToSeconds converts the nanosecond sensor timestamps.
     */
    private final float minStepSeconds = 0.22f;
    private final float maxStepSeconds = 0.75f;
    private final float nanosToSeconds = 0.000000001f;

    /**
     * Sensor timestamps in nanoseconds, held as floats. stepStartTime is the rise, stepEndTime the
     * fall, and lastSampleTime the newest sample, which onTick uses for the 0.9 s abandon check.
     */
    private float stepEndTime = 0.0f;
    private float stepStartTime = 0.0f;
    private float lastSampleTime = 0.0f;
    /**
     * riseDetected marks the fast magnitude rising above the baseline; peakDetected marks its
     * later fall below it, which completes a candidate.
     */
    private boolean peakDetected = false;
    private boolean riseDetected = false;

    /**
     * Debug statistics: the shortest and longest interval between accelerometer samples and the
     * sample count within the running period, plus the last-period copies drawn on the frame.
     */
    private float minSampleInterval = 0.0f;
    private float maxSampleInterval = 0.0f;
    private float lastMinInterval = 0.0f;
    private float lastMaxInterval = 0.0f;
    private float lastSampleTimestamp = 0.0f;
    private int sampleCount = 0;
    private int lastSampleCount = 0;
    /**
     * Written by onTick from PowerManager; the walk and stop windows only advance while it is
     * true.
     */
    private boolean screenOn = false;

    /**
     * Orientation buckets set by the orientation listener in onCreate. modeZero and modeTwo share
     * one set of line rules in detectLines and modeOne and modeThree the other, and each mode also
     * picks the crop side in preprocessFrame.
     */
    final int modeThree = 3;
    final int modeTwo = 2;
    final int modeOne = 1;
    final int modeZero = 0;
    private int rotation = 0;

    private final Handler handler = new Handler();

    /**
     * Created during service construction, so the timer thread hands each tick to the main thread,
     * where toasts, dialogs and window changes are made.
     */
    private Handler uiHandler = new Handler();

    /**
     * Index of the ring slot that the current frame's segments go into; detectLines advances it
     * modulo lineSlots after each frame.
     */
    private int lineSlot = 0;
    private int videoX = 0;
    private int videoY = 0;
    /**
     * Side of the square camera window, computed in onCreate as videoSizePercent of the smaller
     * display side, or 1 when the preview is hidden.
     */
    private int windowWidth = 200;
    private int windowHeight = 200;
    private final int defaultVideoSize = 40;
    private int videoSizePercent = defaultVideoSize;
    private final int minLineCount = 1;

    private boolean showCameraPreview = false;
    private boolean showDebugOverlay = false;
    /**
     * Chooses the camera's maximum frame size in startCamera: values 1 through 10 cap it at
     * value×100 pixels square, and other values set no cap.
     */
    private int cameraSource = 4;

    /**
     * Angles are degrees from the image's y axis, as detectLines computes them. minAngleDeg bounds
     * the angle difference for vertical-obstacle pairs. maxAngleDeg (30) and angleLimit (60) split
     * segments into bands near the y axis and near the x axis. angleTolerance bounds the
     * difference for the other two rules.
     */
    final double minAngleDeg = 10.0;
    final double maxAngleDeg = 30.0;
    final double angleTolerance = 5.0;
    final double angleLimit = 60.0;
    final double angleStep = 30.0;

    /**
     * Percent values, overridable from prefs. maxLineGapRatio scales the Hough gap. The span, side
     * and distance pairs bound the gap between two paired segments as a percent of a frame side.
     * minZebraLenRatio is the minimum length of each crosswalk segment as a percent of a frame
     * side.
     */
    private int maxLineGapRatio = 5;
    private int minSpanRatio = 5;
    private int maxSpanRatio = 20;
    private int minZebraLenRatio = 50;
    private int minSideRatio = 5;
    private int maxSideRatio = 25;
    private int minDistRatio = 5;
    private int maxDistRatio = 15;
    /**
     * Number of frames whose segments are kept and compared with the current frame; onCreate
     * raises values below 1 to 1.
     */
    private int lineSlots = 1;

    /**
     * Percent margins trimmed from both ends of the frame for the vertical-obstacle rule; which
     * one applies depends on rotation.
     */
    private int hideLeft = 0;
    private int hideRight = 0;
    /**
     * When true, onCameraFrame returns the thresholded binary image to the preview instead of the
     * color frame.
     */
    private boolean rawFrameMode = false;
    private boolean verticalObstacles = true;
    private boolean horizontalObstacles = true;
    private boolean horizontalZebraObstacles = true;
    /**
     * walkScreenLock shows the blocking overlay instead of starting the camera when walking
     * begins. obstaclesScreenLock allows a toast and overlay for any alert, and
     * crosswalkScreenLock only for level-1 alerts. The two ToastPending flags carry that request
     * from frame processing to onTick.
     */
    private boolean walkScreenLock = false;
    private boolean obstaclesScreenLock = false;
    private boolean obstacleToastPending = false;
    private boolean crosswalkScreenLock = false;
    private boolean dangerToastPending = false;
    private boolean iconEnabled = true;
    /**
     * Set by triggerAlert and consumed by onTick, which shows the danger or obstacle notification
     * on the main thread; danger wins if both are set.
     */
    private boolean dangerPending = false;
    private boolean obstaclePending = false;
    private boolean vibroEnabled = true;
    private boolean soundEnabled = true;
    private boolean messageEnabled = true;
    /**
     * Player volume from 0 to 1, derived in onCreate from the stored volume setting.
     */
    private float soundVolume = 1f;
    /**
     * Fraction of the frame kept for line detection, derived from the Z acceleration; a value of 0
     * skips analysis in onCameraFrame entirely.
     */
    private double splitRatio = 0.9;
    /**
     * True from just before preprocessFrame until detectLines returns.
     */
    private volatile boolean processingFrame = false;

    private double accelX = 0.0;
    private double accelY = 0.0;
    private double accelZ = 0.0;

    /**
     * Tick countdowns. Each channel acts only when its counter is 0 and reloads the counter on
     * use; notifyTimer restores the walking notification when it reaches 0.
     */
    private int hornCooldown = 0;
    private int vibroCooldown = 0;
    private int messageCooldown = 0;
    private int toastCooldown = 0;
    private int alertCooldown = 0;
    private int notifyTimer = 0;

    private final int defaultFreePeriod = 6000;
    private int freePeriodCountdown = defaultFreePeriod;
    private int freePeriod = 0;

    /**
     * Non-null only between startCamera and releaseCamera. Code that uses it either checks for
     * null or runs inside a try block, so a missing view just skips the action.
     */
    private CameraBridgeViewBase cameraView;

    private final int maxFrameRate = 60;

    private int frameWidth;
    private int frameHeight;

    /**
     * Set in onCameraViewStarted when the camera reports a nonzero frame size. The dark and
     * low-light checks require it, and startCamera clears it.
     */
    private boolean cameraReady = false;
    private boolean flashEnabled = true;
    private boolean hasFlash = false;
    private boolean darkDetected = false;
    private boolean flashOn = false;

    /**
     * Mean brightness, as a percent of full scale, below which the scene counts as dark.
     * Brightness must stay below it for darkDelay ticks before darkDetected is set.
     */
    private final double darkThreshold = 35.0;
    private int darkDelay = 200;
    private int darkCountdown = darkDelay;

    /**
     * Brightness below 10% for minLightDelay ticks requests the one-time low-light dialog.
     */
    private final double minLightLevel = 10.0;
    private int minLightDelay = 600;
    private int minLightCountdown = minLightDelay;
    /**
     * darkWarningPending asks onTick for the dialog, and darkWarningShown stops it appearing
     * twice; both clear when brightness rises above darkThreshold. screenOffMode, once set, stops
     * onTick from calling startSensors.
     */
    private boolean darkWarningPending = false;
    private boolean darkWarningShown = false;
    private boolean screenOffMode = false;

    /**
     * Per-frame images. rgbaFrame holds the color frame that lines are drawn on, grayFrame its
     * grayscale copy, and binaryFrame the cropped, thresholded image fed to HoughLinesP. The last
     * two are allocated at the frame size in onCameraViewStarted.
     */
    private Mat rgbaFrame;
    private Mat grayFrame;
    private Mat binaryFrame;
    /**
     * Window manager the camera view is added to and removed from; obtained in onCreate.
     */
    private WindowManager cameraWindowManager;
    /**
     * Holds the HoughLinesP output for one frame and is released at the end of detectLines.
     */
    private Mat lineMat;
    /**
     * The full-screen blocking overlay, non-null only while it is attached.
     */
    private View floatingView;

    /**
     * Ring buffer of segments per frame, with the slot as the outer index. Within a slot, index i
     * in each array describes the same segment: its endpoints, draw color, angle in degrees and
     * whether it is drawn.
     */
    Point[][] lineStarts;
    Point[][] lineEnds;
    Scalar[][] lineColors;
    float[][] lineAngles;
    boolean[][] lineValid;

    /**
     * Read before launching MessageActivity and AccelActivity; while a flag is true, that launch
     * is skipped.
     */
    public static volatile boolean messageShown = false;
    public static volatile boolean accelShown = false;
    /**
     * Set to the service in onCreate and used as the Context for players, notifications, dialogs
     * and activity launches.
     */
    public static Context appContext = null;

    /**
     * Registered in onCreate for screen on and off broadcasts and unregistered in onDestroy.
     */
    BroadcastReceiver screenReceiver;

    /**
     * Cancels any running timer before creating a new one, so a repeated call replaces the ticker
     * rather than adding a second one. Each timer run only posts onTick to uiHandler, and an
     * exception from onTick is swallowed so one failing tick does not stop later ones.
     */
    private void startTicker() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            try {
                                onTick();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            // Every countdown in this class is measured in these 10 ms ticks, so changing the
            // period changes every duration. With fixed-rate scheduling, late runs are followed by
            // catch-up runs, so posted ticks can bunch up when the main thread is busy.
            int period = 10;
            timer.scheduleAtFixedRate(task, 0L, period);
        } catch (Exception e) {
        }
    }

    /**
     * Plays the attention clip at the given volume on a new thread. The completion listener
     * releases the player, so each call owns one short-lived MediaPlayer. If creation fails, the
     * exception is printed and no sound plays.
     */
    private void playAttentionSound(final float volume) {
        try {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.attention);
                        mp.setVolume(volume, volume);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thr.start();
        } catch (Exception e) {
        }
    }

    /**
     * Posts or replaces the service's single notification, id 101, with the given icon and text,
     * and does nothing when the icon setting is off. Tapping it opens StartActivity, and
     * FLAG_UPDATE_CURRENT reuses the same pending intent. Every call in this class uses the same
     * id, so the latest call's text and icon are what the user sees.
     */
    private void showNotification(int iconResId, String text) {
        try {
            if (iconEnabled) {
                String title = getString(R.string.app_name);
                Resources r = appContext.getResources();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                        .setSmallIcon(iconResId)
                        .setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.logo_app))
                        .setContentTitle(title)
                        .setAutoCancel(false)
                        .setContentText(text);
                Intent intent = new Intent(appContext, StartActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(101, builder.build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds line segments in binaryFrame and stores them in the current ring slot. It then tests
     * every pair formed by a current segment and a current or stored segment against the crosswalk
     * and obstacle rules for the current rotation, draws the results on rgbaFrame and advances the
     * slot. At most one triggerAlert is made per frame, at the level of the first rule that
     * matches. An obstacle match found first therefore keeps a later crosswalk match in the same
     * frame from raising a level-1 alert. The color argument is what current segments start with
     * before a match recolors them.
     */
    private void detectLines(Scalar color) {
        try {
            lineMat = new Mat();
            // Uses a resolution of 1 pixel and 1 degree with a 10-vote threshold. For a
            // 300-pixel-high frame, minLineLength(4) is 75 pixels and maxLineGap(4) is 5×300/400 =
            // 3 pixels with the default ratio, using integer division.
            Imgproc.HoughLinesP(binaryFrame, lineMat, 1.0, Math.PI / 180.0, houghThreshold(4), minLineLength(4), maxLineGap(4));
            // Becomes 1 after the first alert of this frame; later matches still recolor segments
            // but no longer alert.
            int alerted = 0;
            if (lineMat.rows() > 0) {
                // Fresh arrays, sized to this frame's segment count, replace whatever this slot
                // held from lineSlots frames ago.
                lineStarts[lineSlot] = new Point[lineMat.rows()];
                lineEnds[lineSlot] = new Point[lineMat.rows()];
                lineColors[lineSlot] = new Scalar[lineMat.rows()];
                lineAngles[lineSlot] = new float[lineMat.rows()];
                lineValid[lineSlot] = new boolean[lineMat.rows()];

                for (int idx = 0; idx < lineMat.rows(); idx++) {
                    // Each HoughLinesP row holds x1, y1, x2, y2 of one segment.
                    final double[] vec = lineMat.get(idx, 0);
                    final double x1 = vec[0];
                    final double y1 = vec[1];
                    final double x2 = vec[2];
                    final double y2 = vec[3];
                    lineStarts[lineSlot][idx] = new Point(x1, y1);
                    lineEnds[lineSlot][idx] = new Point(x2, y2);
                    // The tangent is dx/dy, so an angle of 0 is a segment parallel to the image's
                    // y axis and ±90 one parallel to its x axis. A segment with dy = 0 gives
                    // ±Infinity, whose atan is ±90 degrees; a zero-length segment gives NaN, which
                    // fails every later comparison.
                    final double tangent = (x2 - x1) / (y2 - y1);
                    final double angleRad = Math.atan(tangent);
                    lineAngles[lineSlot][idx] = (float) Math.toDegrees(angleRad);
                    lineColors[lineSlot][idx] = color;
                    // All current segments start out drawn; older ones are drawn only after a
                    // match, as handled below.
                    lineValid[lineSlot][idx] = true;
                }

                // Pairs each current segment i with every segment j of every slot. Within the
                // current slot, j starts at i+1, so a segment is never paired with itself and each
                // current pair is tested once.
                for (int i = 0; i < lineStarts[lineSlot].length; i++) {
                    for (int slot = 0; slot < lineSlots; slot++) {
                        int startIdx = 0;
                        if (slot == lineSlot) {
                            startIdx = i + 1;
                        }
                        for (int j = startIdx; j < lineStarts[slot].length; j++) {
                            // Angles lie in [-90, 90], so the raw difference can reach 180;
                            // folding values over 90 gives the smaller angle between the lines.
                            // For example, -85 and 85 differ by 170, which folds to 10.
                            double delta = Math.abs(lineAngles[lineSlot][i] - lineAngles[slot][j]);
                            if (delta > 90.0) {
                                delta = 180.0 - delta;
                            }

                            final double len1 = Math.sqrt(Math.pow(lineStarts[lineSlot][i].x - lineEnds[lineSlot][i].x, 2.0)
                                    + Math.pow(lineStarts[lineSlot][i].y - lineEnds[lineSlot][i].y, 2.0));

                            double len2 = Math.sqrt(Math.pow(lineStarts[slot][j].x - lineEnds[slot][j].x, 2.0)
                                    + Math.pow(lineStarts[slot][j].y - lineEnds[slot][j].y, 2.0));
                            // Guards the length ratio and the altitude division against a
                            // zero-length segment on the other side of the pair.
                            if (len2 == 0.0) {
                                len2 = 1.0;
                            }
                            // Current length over the other length. The rules accept 0.66..1.5 for
                            // crosswalk stripes and 0.5..2 for obstacles, so 180 against 160
                            // pixels (1.125) passes both.
                            final double lenRatio = len1 / len2;
                            double altitude;
                            if (slot != lineSlot && i == 0) {
                                // Lines from earlier slots are hidden on the first current line and
                                // turned back on when any pair with them matches.
                                lineValid[slot][j] = false;
                            }
                            // distance from the shorter segment's midpoint to the longer segment (Heron's formula)
                            if (len2 >= len1) {
                                // Worked example: a longer segment from (0,0) to (0,100) and a
                                // shorter one centered at (20,50) give d1 = d2 ≈ 53.85 and s ≈
                                // 103.85. The product under the root is about 999,600, so the
                                // altitude is 2×999.8/100 ≈ 20 pixels. The result is the distance
                                // to the infinite line through the longer segment, so a short
                                // segment lying beyond the end of a long one can still measure
                                // close.
                                final double midX = (lineStarts[lineSlot][i].x + lineEnds[lineSlot][i].x) / 2.0;
                                final double midY = (lineStarts[lineSlot][i].y + lineEnds[lineSlot][i].y) / 2.0;
                                double d1 = Math.sqrt(Math.pow(midX - lineStarts[slot][j].x, 2.0) + Math.pow(midY - lineStarts[slot][j].y, 2.0));
                                double d2 = Math.sqrt(Math.pow(midX - lineEnds[slot][j].x, 2.0) + Math.pow(midY - lineEnds[slot][j].y, 2.0));
                                double s = (d1 + d2 + len2) / 2.0;
                                altitude = (Math.sqrt((s - d2) * ((s - d1) * s) * (s - len2)) * 2.0) / len2;
                            } else {
                                // Same construction with the roles swapped when the other segment
                                // is the shorter. Its midpoint is measured against the current
                                // segment and the result divided by len1, which is positive here
                                // because it exceeds len2.
                                final double midX = (lineStarts[slot][j].x + lineEnds[slot][j].x) / 2.0;
                                final double midY = (lineStarts[slot][j].y + lineEnds[slot][j].y) / 2.0;
                                final double d1 = Math.sqrt(Math.pow(midX - lineStarts[lineSlot][i].x, 2.0) + Math.pow(midY - lineStarts[lineSlot][i].y, 2.0));
                                final double d2 = Math.sqrt(Math.pow(midX - lineEnds[lineSlot][i].x, 2.0) + Math.pow(midY - lineEnds[lineSlot][i].y, 2.0));
                                double s = (d1 + d2 + len1) / 2.0;
                                altitude = (Math.sqrt((s - d2) * ((s - d1) * s) * (s - len1)) * 2.0) / len1;
                            }
                            // Rotations 0 and 2 use one rule set. A crosswalk pair here must
                            // differ by under 5° and lie within ±30° of the y axis. The segments
                            // must be 5–25% of frameWidth apart, of similar length, and each at
                            // least minZebraLenRatio percent of frameHeight long. Example with a
                            // 400×300 frame: segments of 180 and 160 pixels at 3° and 6°, 40
                            // pixels apart (10%), match and raise a level-1 alert.
                            if (rotation == modeZero || rotation == modeTwo) {
                                if (horizontalZebraObstacles && delta < angleTolerance
                                        && lineAngles[lineSlot][i] > -maxAngleDeg && lineAngles[lineSlot][i] < maxAngleDeg
                                        && (100.0 * altitude / frameWidth) >= minSideRatio && (100.0 * altitude / frameWidth) <= maxSideRatio
                                        && lenRatio > 0.66 && lenRatio < 1.5
                                        && (100.0 * len1 / frameHeight) >= minZebraLenRatio && (100.0 * len2 / frameHeight) >= minZebraLenRatio) {
                                    // Matched current segments turn red; matched segments from
                                    // older slots turn cyan and are made visible again.
                                    lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                    if (slot == lineSlot) {
                                        lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                    } else {
                                        lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                        lineValid[slot][j] = true;
                                    }
                                    if (alerted == 0) {
                                        alerted = 1;
                                        triggerAlert(1);
                                    }
                                }
                                // Obstacle rule with a looser angle difference (under 10°) for
                                // segments beyond ±60°, that is, close to the x axis. All four
                                // endpoints must lie strictly inside the band left after trimming
                                // hideRight percent (rotation 0) or hideLeft percent (rotation 2)
                                // from both the top and bottom of the frame. The gap must be 5–20%
                                // of frameHeight.
                                if (verticalObstacles && delta < minAngleDeg) {
                                    double topLimit;
                                    double bottomLimit;
                                    if (rotation == modeZero) {
                                        // Integer arithmetic: with frameHeight 300 and a margin of
                                        // 10, the band is y 30..270, and an endpoint at exactly 30
                                        // is rejected.
                                        topLimit = frameHeight * hideRight / 100;
                                        bottomLimit = frameHeight - (frameHeight * hideRight / 100);
                                    } else {
                                        topLimit = frameHeight * hideLeft / 100;
                                        bottomLimit = frameHeight - (frameHeight * hideLeft / 100);
                                    }
                                    if ((lineAngles[lineSlot][i] > angleLimit || lineAngles[lineSlot][i] < -angleLimit)
                                            && lineStarts[lineSlot][i].y > topLimit && lineStarts[lineSlot][i].y < bottomLimit
                                            && lineStarts[slot][j].y > topLimit && lineStarts[slot][j].y < bottomLimit
                                            && lineEnds[lineSlot][i].y > topLimit && lineEnds[lineSlot][i].y < bottomLimit
                                            && lineEnds[slot][j].y > topLimit && lineEnds[slot][j].y < bottomLimit
                                            && (100.0 * altitude / frameHeight) >= minSpanRatio
                                            && (100.0 * altitude / frameHeight) <= maxSpanRatio
                                            && lenRatio > 0.5 && lenRatio < 2.0) {
                                        lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                        if (slot == lineSlot) {
                                            lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                        } else {
                                            lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                            lineValid[slot][j] = true;
                                        }
                                        if (alerted == 0) {
                                            alerted = 1;
                                            triggerAlert(0);
                                        }
                                    }
                                }
                                // Near-parallel segments within ±60° of the y axis, 5–15% of
                                // frameWidth apart and of similar length, count as an obstacle.
                                // The same pair may also have matched a rule above, but only the
                                // first match alerts.
                                if (horizontalObstacles && delta < angleTolerance
                                        && lineAngles[lineSlot][i] > -angleLimit
                                        && lineAngles[lineSlot][i] < angleLimit
                                        && (100.0 * altitude / frameWidth) >= minDistRatio
                                        && (100.0 * altitude / frameWidth) <= maxDistRatio
                                        && lenRatio > 0.5 && lenRatio < 2.0) {
                                    lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                    if (slot == lineSlot) {
                                        lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                    } else {
                                        lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                        lineValid[slot][j] = true;
                                    }
                                    if (alerted == 0) {
                                        alerted = 1;
                                        triggerAlert(0);
                                    }
                                }
                            }
                            // Rotations 1 and 3 mirror the rules above with the axes swapped. Each
                            // distance and length is compared with the other frame side, and the
                            // bands near the y axis and near the x axis trade places, so crosswalk
                            // segments must lie beyond ±60° here.
                            if (rotation == modeOne || rotation == modeThree) {
                                if (horizontalZebraObstacles && delta < angleTolerance
                                        && (lineAngles[lineSlot][i] > angleLimit || lineAngles[lineSlot][i] < -angleLimit)
                                        && (100.0 * altitude / frameHeight) >= minSideRatio
                                        && (100.0 * altitude / frameHeight) <= maxSideRatio
                                        && lenRatio > 0.66 && lenRatio < 1.5
                                        && (100.0 * len1 / frameWidth) >= minZebraLenRatio
                                        && (100.0 * len2 / frameWidth) >= minZebraLenRatio) {
                                    lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                    if (slot == lineSlot) {
                                        lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                    } else {
                                        lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                        lineValid[slot][j] = true;
                                    }
                                    if (alerted == 0) {
                                        alerted = 1;
                                        triggerAlert(1);
                                    }
                                }
                                if (verticalObstacles && delta < minAngleDeg) {
                                    double topLimit;
                                    double bottomLimit;
                                    // The margin band now runs along x: hideLeft applies for
                                    // rotation 1 and hideRight for rotation 3.
                                    if (rotation == modeOne) {
                                        topLimit = frameWidth * hideLeft / 100;
                                        bottomLimit = frameWidth - (frameWidth * hideLeft / 100);
                                    } else {
                                        topLimit = frameWidth * hideRight / 100;
                                        bottomLimit = frameWidth - (frameWidth * hideRight / 100);
                                    }
                                    if (lineAngles[lineSlot][i] > -maxAngleDeg && lineAngles[lineSlot][i] < maxAngleDeg
                                            && lineStarts[lineSlot][i].x > topLimit && lineStarts[lineSlot][i].x < bottomLimit
                                            && lineStarts[slot][j].x > topLimit && lineStarts[slot][j].x < bottomLimit
                                            && lineEnds[lineSlot][i].x > topLimit && lineEnds[lineSlot][i].x < bottomLimit
                                            && lineEnds[slot][j].x > topLimit && lineEnds[slot][j].x < bottomLimit
                                            && (100.0 * altitude / frameWidth) >= minSpanRatio
                                            && (100.0 * altitude / frameWidth) <= maxSpanRatio
                                            && lenRatio > 0.5 && lenRatio < 2.0) {
                                        lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                        if (slot == lineSlot) {
                                            lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                        } else {
                                            lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                            lineValid[slot][j] = true;
                                        }
                                        if (alerted == 0) {
                                            alerted = 1;
                                            triggerAlert(0);
                                        }
                                    }
                                }
                                if (horizontalObstacles && delta < angleTolerance
                                        && (lineAngles[lineSlot][i] > maxAngleDeg || lineAngles[lineSlot][i] < -maxAngleDeg)
                                        && (100.0 * altitude / frameHeight) >= minDistRatio
                                        && (100.0 * altitude / frameHeight) <= maxDistRatio
                                        && lenRatio > 0.5 && lenRatio < 2.0) {
                                    lineColors[lineSlot][i] = new Scalar(255.0, 0.0, 0.0);
                                    if (slot == lineSlot) {
                                        lineColors[slot][j] = new Scalar(255.0, 0.0, 0.0);
                                    } else {
                                        lineColors[slot][j] = new Scalar(0.0, 255.0, 255.0);
                                        lineValid[slot][j] = true;
                                    }
                                    if (alerted == 0) {
                                        alerted = 1;
                                        triggerAlert(0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Draws every segment still marked valid, from all slots, 3 pixels wide onto
                // rgbaFrame, which onCameraFrame returns when the debug overlay is on.
                for (int k = 0; k < lineSlots; k++) {
                    for (int m = 0; m < lineStarts[k].length; m++) {
                        if (lineValid[k][m]) {
                            Imgproc.line(rgbaFrame, lineStarts[k][m], lineEnds[k][m], lineColors[k][m], 3);
                        }
                    }
                }
            } else {
                // With no segments, the slot gets empty arrays so later frames can loop over it
                // without null checks. Nothing is drawn for this frame, not even stored segments;
                // only the boundary lines appear.
                lineStarts[lineSlot] = new Point[0];
                lineEnds[lineSlot] = new Point[0];
                lineColors[lineSlot] = new Scalar[0];
                lineAngles[lineSlot] = new float[0];
                lineValid[lineSlot] = new boolean[0];
            }

            // Advances the ring. With lineSlots = 1 the slot stays 0 and each frame overwrites the
            // previous one.
            lineSlot++;
            if (lineSlot >= lineSlots) {
                lineSlot = 0;
            }

            // Boundary lines are drawn after the segments, so they stay on top.
            drawBoundaryLines(new Scalar(0.0, 255.0, 0.0));

            // Released here because a new Mat is allocated on every call.
            lineMat.release();
            lineMat = null;
        } catch (Exception e) {
        }
    }

    /**
     * Minimum Hough segment length as a fraction of the frame height; 300/4 gives 75 pixels.
     */
    private int minLineLength(int denom) {
        return frameHeight / denom;
    }

    /**
     * Tears down walking and sensing; onStartCommand uses it when the screen goes off. The first
     * block runs once per start/stop cycle: it drops the camera and overlay, shows the idle
     * notification, cancels the pending notification revert and unregisters the accelerometer and
     * orientation listeners. The rest always clears the walk state, so new steps must fill a fresh
     * walk window before walking resumes.
     */
    private void stopWalking() {
        try {
            if (!sensorsStopped) {
                releaseCamera();
                removeFloatingView();
                showNotification(R.drawable.ic_service, getString(R.string.service) + " " + getString(R.string.set_ON_service));
                notifyTimer = 0;
				stopRequested = false;
                sensorsStopped = true;
                sensorsStarted = false;
                try {
                    sensorManager.unregisterListener(sensorListener);
                    orientationListener.disable();
                } catch (Exception e) {
                }
            }
            // A walk in progress ends with the same short buzz and idle notification that onTick
            // uses when the stop window runs out.
            if (walking) {
                showNotification(R.drawable.ic_service, getString(R.string.service) + " " + getString(R.string.set_ON_service));
                if (vibroEnabled && vibroCooldown == 0) {
                    vibrate(100);
                }
            }
            stopWindowTimer = 0;
            walkWindowTimer = 0;
            walking = false;
            canStartWalk = true;
            stepsInWindow = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as playAttentionSound with the horn clip, used for level-1 alerts.
     */
    private void playHornSound(final float volume) {
        try {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.horn_short);
                        mp.setVolume(volume, volume);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thr.start();
        } catch (Exception e) {
        }
    }

    private void drawBoundaryLines(Scalar color) {
        try {
            if (rotation == modeZero) {
                Imgproc.line(rgbaFrame, new Point(frameWidth * (1.0 - splitRatio), 0.0),
                        new Point(frameWidth * (1.0 - splitRatio), frameHeight), new Scalar(0.0, 255.0, 0.0), 2);
                Imgproc.line(rgbaFrame, new Point(frameWidth * (1.0 - splitRatio) + 2.0, 0.0),
                        new Point(frameWidth * (1.0 - splitRatio) + 2.0, frameHeight), new Scalar(255.0, 0.0, 0.0), 2);
            }
            if (rotation == modeTwo) {
                Imgproc.line(rgbaFrame, new Point(frameWidth * splitRatio, 0.0),
                        new Point(frameWidth * splitRatio, frameHeight), new Scalar(0.0, 255.0, 0.0), 2);
                Imgproc.line(rgbaFrame, new Point(frameWidth * splitRatio - 2.0, 0.0),
                        new Point(frameWidth * splitRatio - 2.0, frameHeight), new Scalar(255.0, 0.0, 0.0), 2);
            }
            if (rotation == modeOne) {
                Imgproc.line(rgbaFrame, new Point(0.0, frameHeight * (1.0 - splitRatio)),
                        new Point(frameWidth, frameHeight * (1.0 - splitRatio)), new Scalar(0.0, 255.0, 0.0), 2);
                Imgproc.line(rgbaFrame, new Point(0.0, frameHeight * (1.0 - splitRatio) + 2.0),
                        new Point(frameWidth, frameHeight * (1.0 - splitRatio) + 2.0), new Scalar(255.0, 0.0, 0.0), 2);
            }
            if (rotation == modeThree) {
                Imgproc.line(rgbaFrame, new Point(0.0, frameHeight * splitRatio),
                        new Point(frameWidth, frameHeight * splitRatio), new Scalar(0.0, 255.0, 0.0), 2);
                Imgproc.line(rgbaFrame, new Point(0.0, frameHeight * splitRatio - 2.0),
                        new Point(frameWidth, frameHeight * splitRatio - 2.0), new Scalar(255.0, 0.0, 0.0), 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Largest gap HoughLinesP bridges inside one segment: maxLineGapRatio percent of the frame
     * height, divided by factor. Integer division rounds down, so a 60-pixel-high frame gives
     * 5×60/400 = 0.
     */
    private int maxLineGap(int factor) {
        return maxLineGapRatio * frameHeight / (factor * 100);
    }

    /**
     * Returns at once if sensors are already started. Otherwise it registers the accelerometer at
     * the fastest rate and the hardware step detector at the normal rate (each only if present),
     * enables the orientation listener when the device supports it, and opens AccelActivity.
     * onTick calls it on every screen-on tick unless screenOffMode is set, so the guard keeps
     * those calls cheap.
     */
    private void startSensors() {
        try {
            if (sensorsStarted) {
                return;
            }
            sensorsStarted = true;
            sensorsStopped = false;
        } catch (Exception e) {
            return;
        }
        try {
            if (accelerometer != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (stepDetectorSensor != null) {
                sensorManager.registerListener(sensorListener, stepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                orientationListener.disable();
            }
            openAccelActivity();
        } catch (Exception e) {
        }
    }

    /**
     * Vote threshold for HoughLinesP; returns a fixed 10.
     */
    private int houghThreshold(int denom) {
        return 10;
    }

    /**
     * One tick of the service's clock, run on the main thread, and the order of its steps matters.
     * Step candidates are judged first, so this tick's steps count toward the windows below.
     * Countdowns decrement before the destroyed check, and UI requests queued by frame processing
     * are served next. The walk and stop windows advance last, and only while the screen is on.
     */
    private void onTick() {
        try {
            if (useAccelSteps == 1 && stepDetectorSensor == null) {
                if (peakHoldCounter > 0) {
                    peakHoldCounter--;
                }
                if (stepCooldown > 0) {
                    stepCooldown--;
                }
                // A candidate is judged only after its stepCooldown hold has run out. Example: a
                // rise at 1.00 s and a fall at 1.40 s give dt = 0.40 s, inside 0.22..0.75, so it
                // counts; 0.15 s or 0.90 s would be dropped. Either way, both flags clear for the
                // next candidate.
                if (stepCooldown == 0 && peakDetected == true && riseDetected == true) {
                    final float dt = (stepEndTime - stepStartTime) * nanosToSeconds;
                    if (dt > minStepSeconds && dt < maxStepSeconds) {
                        stepCount++;
                        stepsInWindow++;
                        if (walking) {
                            stopWindowTimer = stopWindow;
                        }
                        // The first step after a window has closed opens a new window and counts
                        // as its step 1.
                        if (walkWindowTimer == 0) {
                            stepsInWindow = 1;
                            walkWindowTimer = walkWindow;
                        }
                    }
                    peakDetected = false;
                    riseDetected = false;
                }
                // A rise with no fall for more than 0.9 s of sensor time is abandoned, so a slow
                // drift above the baseline does not hold the detector in the risen state.
                if (riseDetected) {
                    final float dt = (lastSampleTime - stepStartTime) * nanosToSeconds;
                    if (dt > 0.9) {
                        peakDetected = false;
                        riseDetected = false;
                        stepCooldown = 0;
                    }
                }
            }
            // Every 100 ticks, the sample statistics are copied into the last-period fields shown
            // on the frame and restarted. Clearing lastSampleTimestamp makes the next sample start
            // a fresh interval chain.
            if (ambientCountdown > 0) {
                ambientCountdown--;
                if (ambientCountdown == 0) {
                    ambientCountdown = ambientPeriod;
                    elapsedPeriods++;
                    lastMinInterval = minSampleInterval;
                    lastMaxInterval = maxSampleInterval;
                    minSampleInterval = 0.0f;
                    maxSampleInterval = 0.0f;
                    lastSampleTimestamp = 0.0f;
                    lastSampleCount = sampleCount;
                    sampleCount = 0;
                }
            }
            if (hornCooldown > 0) {
                hornCooldown--;
            }
            if (vibroCooldown > 0) {
                vibroCooldown--;
            }
            if (messageCooldown > 0) {
                messageCooldown--;
            }
            if (alertCooldown > 0) {
                alertCooldown--;
            }
            if (toastCooldown > 0) {
                toastCooldown--;
            }
            if (darkCountdown > 0) {
                darkCountdown--;
            }
            if (minLightCountdown > 0) {
                minLightCountdown--;
            }
            if (destroyed) {
                return;
            }
            // Shown once per dark episode as a system-alert window, since the service context has
            // no activity window to host a dialog. onCameraFrame clears both flags when the light
            // recovers.
            if (!darkWarningShown && darkWarningPending) {
                darkWarningShown = true;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.dark_camera))
                            .setIcon(R.drawable.logo_app)
                            .setCancelable(false)
                            .setNegativeButton("\u041e\u041a", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                } catch (Exception e) {
                }
            }
            // flashOn is set before the attempt, so the flash is tried at most once per camera
            // start even if the view is gone; startCamera clears both flags.
            if (flashOn == false && darkDetected) {
                flashOn = true;
                try {
                    if (cameraView != null) {
                        cameraView.turnFlashlightOn();
                        Toast.makeText(appContext, getString(R.string.set_flash_on), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
            // Danger supersedes obstacle: both flags clear and only the danger notification
            // appears. Notifications are skipped when not walking.
            if (dangerPending) {
                dangerPending = false;
                obstaclePending = false;
                if (walking) {
                    showNotification(R.drawable.hard_stop, getString(R.string.danger));
                }
            } else {
                if (obstaclePending) {
                    obstaclePending = false;
                    if (walking) {
                        showNotification(R.drawable.stop, getString(R.string.obstical));
                    }
                }
            }
            // Toasts and the overlay use flags separate from the notifications, so the screen-lock
            // settings and the icon setting act independently.
            if (dangerToastPending) {
                dangerToastPending = false;
                obstacleToastPending = false;
                Toast.makeText(appContext, getString(R.string.danger), Toast.LENGTH_SHORT).show();
                showFloatingView();
            } else {
                if (obstacleToastPending) {
                    obstacleToastPending = false;
                    Toast.makeText(appContext, getString(R.string.obstical), Toast.LENGTH_SHORT).show();
                    showFloatingView();
                }
            }
            // 400 ticks after the last alert that passed the notification cooldown, the
            // notification returns to the walking-with-camera text; each such alert restarts the
            // delay.
            if (notifyTimer > 0) {
                notifyTimer--;
                if (notifyTimer == 0) {
                    String text = getString(R.string.startWalking) + "\n" + getString(R.string.cameraCaptured);
                    showNotification(R.drawable.walking_camera, text);
                }
            }
            try {
                if (freePeriodCountdown > 0) {
                    freePeriodCountdown--;
                    if (freePeriodCountdown == 0) {
                        freePeriodCountdown = defaultFreePeriod;
                    }
                }
            } catch (Exception e) {
            }
            // isInteractive replaces the deprecated isScreenOn on API 20 and later.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    screenOn = powerManager.isInteractive();
                } else {
                    screenOn = powerManager.isScreenOn();
                }
            } catch (Exception e) {
            }
            // While the screen is off nothing below runs, so the walk and stop windows freeze
            // rather than expire.
            if (screenOn) {
                if (!screenOffMode) {
                    startSensors();
                }
                if (walkWindowTimer > 0) {
                    walkWindowTimer--;
                    if (walkWindowTimer == 0) {
                        // Starting a walk reloads the stop window, blocks further starts and
                        // clears the counters. With walkScreenLock, the blocking overlay and a
                        // toast replace opening the camera.
                        if (canStartWalk == true && stepsInWindow >= minWalkSteps && stepsInWindow <= maxWalkSteps) {
                            stopWindowTimer = stopWindow;
                            canStartWalk = false;
                            walking = true;
                            stepsInWindow = 0;
                            stepCount = 0;
                            if (vibroEnabled && vibroCooldown == 0) {
                                vibrate(100);
                            }
                            if (walkScreenLock) {
                                showFloatingView();
                                String text = getString(R.string.startWalking);
                                if (stepDetectorSensor != null) {
                                    text = text + " (SDS)";
                                }
                                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                                showNotification(R.drawable.walking, text);
                            } else {
                                // Opens the camera overlay; from then on, frames flow to
                                // onCameraFrame.
                                startCamera();
                            }
                        }
                    }
                }
                if (stopWindowTimer > 0) {
                    stopWindowTimer--;
                    // Walking ends after 400 ticks without a step. The camera and overlay are
                    // removed, and the toast mentions the camera release only if the last camera
                    // start reported a nonzero frame size.
                    if (stopWindowTimer == 0 && walking == true) {
                        walkWindowTimer = 0;
                        walking = false;
                        canStartWalk = true;
                        releaseCamera();
                        removeFloatingView();
                        String text = getString(R.string.stopWalking);
                        if (cameraReady) {
                            text = text + "\n" + getString(R.string.cameraReleased);
                        }
                        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                        if (vibroEnabled && vibroCooldown == 0) {
                            vibrate(100);
                        }
                        showNotification(R.drawable.ic_service, getString(R.string.service) + " " + getString(R.string.set_ON_service));
                        notifyTimer = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the overlay if present and forgets it, so repeated calls are harmless.
     */
    private void removeFloatingView() {
        try {
            if (floatingView != null) {
                windowManager.removeView(floatingView);
                floatingView = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fans one detection out to every enabled channel, each with its own cooldown. Level 1, from
     * the zebra rule, gives the long buzz and the horn; level 0 gives the short buzz and the
     * attention sound. Level 1 bypasses the notification cooldown but no other cooldown. It runs
     * during frame processing, so notifications, toasts and the overlay are only flagged here for
     * onTick.
     */
    private void triggerAlert(int level) {
        try {
            if (iconEnabled && (alertCooldown == 0 || level == 1)) {
                alertCooldown = alertCooldownTime;
                notifyTimer = notifyDelay;
                if (level == 1) {
                    dangerPending = true;
                } else {
                    obstaclePending = true;
                }
            }
            if (vibroEnabled && vibroCooldown == 0) {
                if (level == 1) {
                    vibroCooldown = longVibroCooldown;
                    vibrate(700);
                } else {
                    vibroCooldown = shortVibroCooldown;
                    vibrate(100);
                }
            }
            if (soundEnabled && hornCooldown == 0) {
                if (level == 1) {
                    hornCooldown = hornCooldownTime;
                    playHornSound(soundVolume);
                } else {
                    hornCooldown = soundCooldownTime;
                    playAttentionSound(soundVolume);
                }
            }
            if (messageEnabled && messageCooldown == 0) {
                messageCooldown = messageCooldownTime;
                openMessageActivity();
            }
            // With obstaclesScreenLock, a toast and overlay are queued for either level at most
            // every 750 ticks, and a danger request drops a queued obstacle request. With only
            // crosswalkScreenLock, just level-1 alerts queue them.
            if (obstaclesScreenLock) {
                if (toastCooldown == 0) {
                    toastCooldown = toastCooldownTime;
                    if (level == 1) {
                        dangerToastPending = true;
                        obstacleToastPending = false;
                    } else {
                        obstacleToastPending = true;
                    }
                }
            } else if (crosswalkScreenLock) {
                if (level == 1) {
                    if (toastCooldown == 0) {
                        toastCooldown = crosswalkToastCooldownTime;
                        dangerToastPending = true;
                        obstacleToastPending = false;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Covers the whole screen with an opaque overlay that swallows Back key presses and all
     * touches until removeFloatingView runs. Any existing overlay is removed first, so only one is
     * attached at a time. Because inflate is given a root, it returns the container itself, so
     * floatingView is the FrameLayout whose dispatchKeyEvent is overridden.
     */
    private void showFloatingView() {
        try {
            removeFloatingView();
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    0,
                    PixelFormat.OPAQUE);
            FrameLayout container = new FrameLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    try {
                        // Consuming the Back key-down keeps it from reaching whatever is
                        // underneath.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                Log.v("ContentValues", "BACK Button Pressed");
                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            floatingView = inflater.inflate(R.layout.floating_view, container);
            try {
                floatingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.v("ContentValues", "onTouch...");
                        // Returning true consumes every touch.
                        return true;
                    }
                });
            } catch (Exception e) {
            }
            windowManager.addView(floatingView, params);
        } catch (Exception e) {
        }
    }

    /**
     * Handles both the accelerometer and the hardware step detector. Accelerometer samples set the
     * tilt-based splitRatio, feed one of the two software step paths when no hardware detector
     * exists, and update the debug statistics. Step detector events run the shared walk-window
     * logic.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        try {
                            accelX = event.values[0];
                            accelY = event.values[1];
                            accelZ = event.values[2];
                            // Left unchanged while processingFrame is set, from preprocessFrame
                            // through detectLines, so the crop, mask and boundary lines of one
                            // frame use one ratio. The flag is tested and the ratio written under
                            // this listener's lock, which onCameraFrame takes to set the flag.
                            synchronized (this) {
                                if (!processingFrame) {
                                    // Worked values: a Z reading below 0 gives 0, so frames are
                                    // skipped; Z = 0 gives 0.3; Z = 4 gives 0.72. From 20/3 (about
                                    // 6.67) upward the whole frame is used, which is where the
                                    // linear formula reaches 1.0.
                                    if (accelZ < 0.0) {
                                        splitRatio = 0.0;
                                    } else {
                                        if (accelZ >= 20.0 / 3.0) {
                                            splitRatio = 1.0;
                                        } else {
                                            splitRatio = 0.3 + 1.0499999999999998 * accelZ / 10.0;
                                        }
                                        if (splitRatio > 1.0) {
                                            splitRatio = 1.0;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        if (stepDetectorSensor == null) {
                            if (useAccelSteps == 1) {
                                try {
                                    // In the software step detector, a step is a rise of the fast
                                    // magnitude above 105% of the slow baseline followed by a fall
                                    // below 95% of it. Example: with a baseline of 9.8, the fast
                                    // value must exceed about 10.29 to rise and then drop under
                                    // about 9.31 to complete the candidate.
                                    float sumDynSq = 0.0f;
                                    float sumTotSq = 0.0f;
                                    for (int axis = 0; axis < 3; axis++) {
                                        filterState[axis] = filterDecay * filterState[axis] + filterGain * event.values[axis];
                                        sumDynSq += filterState[axis] * filterState[axis];
                                        sumTotSq += event.values[axis] * event.values[axis];
                                    }
                                    filterState[3] = filterDecay * filterState[3] + filterGain * (float) Math.sqrt(sumDynSq);
                                    filterState[4] = peakRatio * filterState[4] + (1.0f - peakRatio) * (float) Math.sqrt(sumTotSq);
                                    // A second rise while a completed candidate is still in its
                                    // hold drops the candidate before onTick judges it.
                                    if (riseDetected && peakDetected == true) {
                                        if (filterState[4] > 1.05f * filterState[3]) {
                                            if (stepCooldown > 0) {
                                                stepCooldown = 0;
                                                peakDetected = false;
                                                riseDetected = false;
                                            }
                                        }
                                    } else {
                                        if (!riseDetected) {
                                            if (filterState[4] > 1.05f * filterState[3] && peakHoldCounter == 0) {
                                                riseDetected = true;
                                                stepStartTime = event.timestamp;
                                            } else if (filterState[4] < 0.95f * filterState[3]) {
                                                // A dip below the baseline without a rise loads
                                                // peakHoldCounter from sampleIndex, and a new rise
                                                // must wait until onTick counts it back to zero.
                                                peakHoldCounter = sampleIndex;
                                            }
                                        } else {
                                            if (filterState[4] < 0.95f * filterState[3]) {
                                                peakDetected = true;
                                                stepEndTime = event.timestamp;
                                                stepCooldown = stepHoldLength;
                                            }
                                        }
                                    }
                                    lastSampleTime = event.timestamp;
                                } catch (Exception e) {
                                }
                            } else {
                                // Timestamps are passed in nanoseconds. ShakeDetector's callbacks
                                // arrive in onShake, as registered in onCreate.
                                stepDetector.addSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
                            }
                        }
                        // Interval statistics in seconds. The first interval of a period seeds
                        // both the minimum and the maximum, and later zero or negative intervals
                        // never lower the minimum.
                        if (showDebugOverlay) {
                            sampleCount++;
                            if (lastSampleTimestamp > 0.0f) {
                                float interval = (event.timestamp - lastSampleTimestamp) * nanosToSeconds;
                                if (minSampleInterval == 0.0f) {
                                    minSampleInterval = interval;
                                } else {
                                    if (minSampleInterval > interval && interval > 0.0f) {
                                        minSampleInterval = interval;
                                    }
                                }
                                if (maxSampleInterval == 0.0f) {
                                    maxSampleInterval = interval;
                                } else {
                                    if (maxSampleInterval < interval) {
                                        maxSampleInterval = interval;
                                    }
                                }
                            }
                            lastSampleTimestamp = event.timestamp;
                        }
                        break;
                    // Each hardware step runs the same window logic as the accelerometer path in
                    // onTick and as onShake; the three copies must change together if the walk
                    // rules change.
                    case Sensor.TYPE_STEP_DETECTOR:
                        stepCount++;
                        stepsInWindow++;
                        if (walking) {
                            stopWindowTimer = stopWindow;
                        }
                        if (walkWindowTimer == 0) {
                            stepsInWindow = 1;
                            walkWindowTimer = walkWindow;
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Vibrates for the given number of milliseconds from a new thread; failures are printed and
     * otherwise ignored.
     */
    private void vibrate(final int durationMs) {
        try {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(durationMs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thr.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops frame delivery, detaches the camera window and drops the view. It does nothing once
     * the view is null, so any teardown path can call it.
     */
    private void releaseCamera() {
		try {
			if (cameraView != null) {
				cameraView.disableView();
				cameraWindowManager.removeView(cameraView);
				cameraView = null;
			}
		} catch (Exception e) {
		}
    }

    /**
     * Opens the back camera in a window of its own and registers this service for its frames. Dark
     * and warning flags are cleared first, and any earlier camera view is released so only one is
     * attached. The window is either a movable preview at the saved position or, when the preview
     * is off or sized 0, a fully transparent window pinned to the bottom-left corner and sized 1×1
     * by onCreate.
     */
    private void startCamera() {
        try {
            cameraReady = false;
            darkDetected = false;
            flashOn = false;
            darkWarningShown = false;
            darkWarningPending = false;
            releaseCamera();
            // The drag listener below saves positions as strings. A non-numeric value throws and
            // aborts the whole start, leaving the camera closed.
            if (prefs.contains("video_cur_x")) {
                videoX = Integer.parseInt(prefs.getString("video_cur_x", "0"));
            }
            if (prefs.contains("video_cur_y")) {
                videoY = Integer.parseInt(prefs.getString("video_cur_y", "0"));
            }
            cameraView = new JavaCameraView(appContext, CameraBridgeViewBase.CAMERA_ID_BACK);
            // Caps the frame size; the default cameraSource of 4 limits frames to 400×400.
            if (cameraSource == 1) {
                cameraView.setMaxFrameSize(100, 100);
            }
            if (cameraSource == 2) {
                cameraView.setMaxFrameSize(200, 200);
            }
            if (cameraSource == 3) {
                cameraView.setMaxFrameSize(300, 300);
            }
            if (cameraSource == 4) {
                cameraView.setMaxFrameSize(400, 400);
            }
            if (cameraSource == 5) {
                cameraView.setMaxFrameSize(500, 500);
            }
            if (cameraSource == 6) {
                cameraView.setMaxFrameSize(600, 600);
            }
            if (cameraSource == 7) {
                cameraView.setMaxFrameSize(700, 700);
            }
            if (cameraSource == 8) {
                cameraView.setMaxFrameSize(800, 800);
            }
            if (cameraSource == 9) {
                cameraView.setMaxFrameSize(900, 900);
            }
            if (cameraSource == 10) {
                cameraView.setMaxFrameSize(1000, 1000);
            }
            // Landscape passes 0 and any other orientation 90, the same rule
            // onConfigurationChanged applies.
            if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cameraView.setUserRotation(0);
            } else {
                cameraView.setUserRotation(90);
            }
            cameraView.setUserView(true);
            if (showDebugOverlay) {
                cameraView.enableFpsMeter();
            }
            cameraView.setVisibility(View.VISIBLE);
            cameraView.setCvCameraViewListener(this);
            cameraView.enableView();
            // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it,
            // and FLAG_NOT_FOCUSABLE keeps key input away from it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    windowWidth, windowHeight,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            if (videoSizePercent != 0 && showCameraPreview == true) {
                params.x = videoX;
                params.y = videoY;
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.alpha = 0.0f;
            }
            cameraWindowManager.addView(cameraView, params);
            boolean moveable = false;
            if (videoSizePercent > 0 && showCameraPreview == true) {
                moveable = true;
            }
            // Dragging moves the preview: ACTION_DOWN records the window and finger positions,
            // ACTION_MOVE offsets the window by the finger's travel, and ACTION_UP saves the
            // position. Example: pressed at raw (100, 200) with the window at (10, 10), a move to
            // (130, 180) puts the window at (40, -10). Returning false leaves each event to the
            // view's own handling.
            if (moveable) {
                cameraView.setOnTouchListener(new View.OnTouchListener() {
                    private float touchX;
                    private float touchY;
                    private int startX;
                    private int startY;
                    private WindowManager.LayoutParams layoutParams = params;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startX = layoutParams.x;
                                    startY = layoutParams.y;
                                    touchX = event.getRawX();
                                    touchY = event.getRawY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    final SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("video_cur_x", Integer.toString(layoutParams.x));
                                    edit.putString("video_cur_y", Integer.toString(layoutParams.y));
                                    edit.commit();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    layoutParams.x = startX + (int) (event.getRawX() - touchX);
                                    layoutParams.y = startY + (int) (event.getRawY() - touchY);
                                    cameraWindowManager.updateViewLayout(cameraView, layoutParams);
                                    break;
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the line-detection input. It copies the tilt-chosen band of grayFrame into
     * binaryFrame, thresholds it, then blanks the one-pixel frame border and everything outside
     * the band. Rotation 1 keeps the bottom rows, 3 the top rows, 0 the right columns and 2 the
     * left columns. With frameHeight 300, splitRatio 0.3 and rotation 1, rows 210..299 are kept.
     */
    private void preprocessFrame() {
        try {
            if (rotation == modeOne) {
                grayFrame.submat((int) (frameHeight * (1.0 - splitRatio)), frameHeight, 0, frameWidth)
                        .copyTo(binaryFrame.submat((int) (frameHeight * (1.0 - splitRatio)), frameHeight, 0, frameWidth));
            } else if (rotation == modeThree) {
                grayFrame.submat(0, (int) (frameHeight * (0.0 + splitRatio)), 0, frameWidth)
                        .copyTo(binaryFrame.submat(0, (int) (frameHeight * (0.0 + splitRatio)), 0, frameWidth));
            } else if (rotation == modeZero) {
                grayFrame.submat(0, frameHeight, (int) (frameWidth * (1.0 - splitRatio)), frameWidth)
                        .copyTo(binaryFrame.submat(0, frameHeight, (int) (frameWidth * (1.0 - splitRatio)), frameWidth));
            } else if (rotation == modeTwo) {
                grayFrame.submat(0, frameHeight, 0, (int) (frameWidth * (0.0 + splitRatio)))
                        .copyTo(binaryFrame.submat(0, frameHeight, 0, (int) (frameWidth * (0.0 + splitRatio))));
            }
            // Uses a Gaussian-weighted 7×7 neighbourhood. A pixel becomes 255 when it is no
            // brighter than its local weighted mean minus 7, and 0 otherwise, so darker markings
            // on a lighter surface turn white for HoughLinesP.
            Imgproc.adaptiveThreshold(binaryFrame, binaryFrame, 255.0,
                    Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                    Imgproc.THRESH_BINARY_INV,
                    7,
                    7.0);
            // Zeroes the outer row and column on each side, so the frame edge itself cannot form
            // segments.
            binaryFrame.rowRange(0, 1).setTo(new Scalar(0.0));
            binaryFrame.rowRange(frameHeight - 1, frameHeight).setTo(new Scalar(0.0));
            binaryFrame.colRange(0, 1).setTo(new Scalar(0.0));
            binaryFrame.colRange(frameWidth - 1, frameWidth).setTo(new Scalar(0.0));
            // binaryFrame keeps stale pixels outside the band from earlier frames, and the
            // threshold runs over the whole image, so this pass clears that area again. It reaches
            // one pixel into the band, so the cut edge is cleared too. For rotation 1 with
            // frameHeight 300 and splitRatio 0.3, rows 0..210 become 0.
            if (rotation == modeOne) {
                binaryFrame.rowRange(0, (int) (frameHeight * (1.0 - splitRatio)) + 1).setTo(new Scalar(0.0));
            } else if (rotation == modeThree) {
                binaryFrame.rowRange((int) (frameHeight * splitRatio) - 1, frameHeight).setTo(new Scalar(0.0));
            } else if (rotation == modeZero) {
                binaryFrame.colRange(0, (int) (frameWidth * (1.0 - splitRatio) + 1.0)).setTo(new Scalar(0.0));
            } else if (rotation == modeTwo) {
                binaryFrame.colRange((int) (frameWidth * splitRatio) - 1, frameWidth).setTo(new Scalar(0.0));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts MessageActivity in a new task unless messageShown is set. The NEW_TASK flag is
     * required because the caller is a service, not an activity.
     */
    private void openMessageActivity() {
        try {
            if (messageShown == false) {
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Intent i = new Intent(appContext, MessageActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thr.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same launch pattern for AccelActivity, guarded by accelShown; startSensors calls it each
     * time it registers the sensors.
     */
    private void openAccelActivity() {
        try {
            if (accelShown == false) {
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Intent i = new Intent(appContext, AccelActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thr.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs whether a start request carries the redelivery or retry flag.
     */
    void logStartFlags(int flags) {
        if ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY) {
            Log.d(logTag, serviceName + " START_FLAG_REDELIVERY");
        }
        if ((flags & Service.START_FLAG_RETRY) == Service.START_FLAG_RETRY) {
            Log.d(logTag, serviceName + " START_FLAG_RETRY");
        }
    }

    /**
     * Each call counts as one step and runs the shared walk-window logic, whatever the timestamp,
     * strength and direction arguments are.
     */
    @Override
    public void onShake(long timestamp, float strength, float dir) {
        try {
			stepCount++;
			stepsInWindow++;
			if (walking) {
				stopWindowTimer = stopWindow;
			}
			if (walkWindowTimer == 0) {
				stepsInWindow = 1;
				walkWindowTimer = walkWindow;
			}
		} catch (Exception e) {
		}
    }

    /**
     * On API 20 and later, the screen counts as on when any display is in a state other than off;
     * before that, PowerManager.isScreenOn decides. onCreate uses it to decide whether to start
     * the ticker at once.
     */
    public boolean isScreenOn(Context context) {
        boolean screenOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Binding returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, serviceName + " Service_onBind");
        return null;
    }

    /**
     * Runs for every camera frame. When splitRatio is above 0, it grays the frame, updates the
     * flash and low-light checks, then preprocesses and scans the frame for line pairs; at 0
     * nothing is analysed. The returned Mat is what the preview shows: the binary image in raw
     * mode, the annotated frame with the debug overlay, and otherwise the plain camera frame,
     * which is also returned on any exception.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        try {
            rgbaFrame = frame.rgba();
            if (splitRatio > 0.0) {
                Imgproc.cvtColor(rgbaFrame, grayFrame, Imgproc.COLOR_RGB2GRAY, 4);
                if (showDebugOverlay) {
                    Imgproc.putText(rgbaFrame, stepCount + "," + lastSampleCount + ","
                            + String.format("%1$.0f", 1000 * lastMinInterval) + ","
                            + String.format("%1$.0f", 1000 * lastMaxInterval),
                            new Point(40, 60), Imgproc.FONT_HERSHEY_SCRIPT_SIMPLEX, 1.0, new Scalar(255.0, 0.0, 0.0), 2);
                    Imgproc.putText(rgbaFrame, elapsedPeriods + " sec",
                            new Point(40, 100), Imgproc.FONT_HERSHEY_SCRIPT_SIMPLEX, 1.0, new Scalar(255.0, 0.0, 0.0), 2);
                }
                // Mean gray level as a percent; a mean of 51 gives 20%.
                double lightLevel = 100.0 * Core.mean(grayFrame).val[0] / 255.0;
                if (hasFlash) {
                    if (showDebugOverlay) {
                        Imgproc.putText(rgbaFrame, "light=" + String.format("%.1f", lightLevel) + "% " + darkDetected,
                                new Point(40, 140), Imgproc.FONT_HERSHEY_SCRIPT_SIMPLEX, 1.0, new Scalar(255.0, 0.0, 0.0), 2);
                    }
                    // Any bright frame restarts the dark countdown, so darkDetected needs
                    // darkDelay ticks (about 2 s) of unbroken darkness with a ready camera, and
                    // only with a flash present and enabled.
                    if (lightLevel >= darkThreshold) {
                        darkCountdown = darkDelay;
                    }
                    if (flashEnabled && lightLevel < darkThreshold && darkDetected == false && darkCountdown == 0 && cameraReady) {
                        darkDetected = true;
                    }
                }
                if (lightLevel > darkThreshold) {
                    darkWarningPending = false;
                    darkWarningShown = false;
                }
                if (lightLevel >= minLightLevel) {
                    minLightCountdown = minLightDelay;
                }
                // The one-time dialog needs 600 ticks below 10% with no brighter frame in between.
                if (lightLevel < minLightLevel && darkWarningPending == false && minLightCountdown == 0 && cameraReady) {
                    darkWarningPending = true;
                }
                synchronized (sensorListener) {
                    processingFrame = true;
                }
                preprocessFrame();
                detectLines(new Scalar(0.0, 255.0, 0.0));
                // Cleared without the lock; the field is volatile, so the listener sees the change
                // and resumes updating splitRatio.
                processingFrame = false;
            }
            if (rawFrameMode) {
                return binaryFrame;
            } else if (showDebugOverlay) {
                return rgbaFrame;
            } else {
                return frame.rgba();
            }
        } catch (Exception e) {
            return frame.rgba();
        }
    }

    /**
     * Called with the camera's frame size when the view starts. It records the size used by every
     * crop and rule, allocates the work images, and reports either a busy camera (zero size) or a
     * captured one, which sets cameraReady. Both brightness countdowns restart, so darkness must
     * persist from this point on.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        try {
            frameWidth = width;
            frameHeight = height;
            rgbaFrame = new Mat(height, width, CvType.CV_8UC4);
            grayFrame = new Mat(height, width, CvType.CV_8UC1);
            binaryFrame = new Mat(height, width, CvType.CV_8UC1);
            if (width * height == 0) {
                String text = getString(R.string.startWalking) + "\n" + getString(R.string.cameraBusy);
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                showNotification(R.drawable.walking, text);
            } else {
                cameraReady = true;
                String text = getString(R.string.startWalking) + "\n" + getString(R.string.cameraCaptured);
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                showNotification(R.drawable.walking_camera, text);
            }
            darkCountdown = darkDelay;
            minLightCountdown = minLightDelay;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCameraViewStopped() {
        try {
            // onCameraViewStarted allocates these again for the next start.
            rgbaFrame.release();
            grayFrame.release();
            binaryFrame.release();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the camera rotation matched to the new orientation. With no camera open, the call on
     * the null view throws and is ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cameraView.setUserRotation(0);
            } else {
                cameraView.setUserRotation(90);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Initialises everything the ticker, sensors and frame path rely on. startTicker runs before
     * the orientation listener and line-slot arrays exist; this works because ticks are posted to
     * the main thread and cannot run until onCreate returns. The ticker starts here only if a
     * display is on; otherwise it waits for a screen request through onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.d(logTag, serviceName + " Service_onCreate");
        try {
            prefs = getSharedPreferences(MainActivity.prefsName, MODE_PRIVATE);
            // Permits every operation under the main thread's StrictMode policy, so disk and
            // network calls made there are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, filter);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            try {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            } catch (Exception e) {
            }
            stepDetector = new ShakeDetector();
            stepDetector.setOnShakeListener(this);
            destroyed = false;
            // screenOffMode is false here, so onTick registers the sensors on its first screen-on
            // tick.
            if (isScreenOn(appContext)) {
                screenOffMode = false;
                startTicker();
            }
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    try {
                        // Buckets the device orientation in degrees into four rotations. Readings
                        // in the gaps (41–49, 131–139, 221–229, 311–319) and the unknown value −1
                        // leave rotation as it was, so it changes only once a reading enters
                        // another bucket.
                        if (orientation >= 0 && orientation <= 40 || orientation >= 320 && orientation <= 360) {
                            rotation = modeZero;
                        }
                        if (orientation >= 140 && orientation <= 220) {
                            rotation = modeTwo;
                        }
                        if (orientation >= 230 && orientation <= 310) {
                            rotation = modeOne;
                        }
                        if (orientation >= 50 && orientation <= 130) {
                            rotation = modeThree;
                        }
                    } catch (Exception e) {
                    }
                }
            };
            try {
                // Loads OpenCV's native libraries before any Mat is created.
                OpenCVLoader.initDebug();
                cameraWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                try {
                    // Each setting is read only if present, so missing keys keep the field
                    // defaults. Numeric settings are stored as strings and parsed, and one bad
                    // value aborts the rest of this block, leaving the later settings at their
                    // defaults.
                    if (prefs.contains("hideLeft")) {
                        hideLeft = Integer.parseInt(prefs.getString("hideLeft", "0"));
                    }
                    if (prefs.contains("hideRight")) {
                        hideRight = Integer.parseInt(prefs.getString("hideRight", "0"));
                    }
                    if (prefs.contains("checkBox_rowData")) {
                        rawFrameMode = prefs.getBoolean("checkBox_rowData", false);
                    }
                    if (prefs.contains("maxLineGapRatio")) {
                        maxLineGapRatio = Integer.parseInt(prefs.getString("maxLineGapRatio", "5"));
                    }
                    if (prefs.contains("maxDistRatio")) {
                        maxDistRatio = Integer.parseInt(prefs.getString("maxDistRatio", "15"));
                    }
                    if (prefs.contains("minDistRatio")) {
                        minDistRatio = Integer.parseInt(prefs.getString("minDistRatio", "5"));
                    }
                    if (prefs.contains("minZebraLenRatio")) {
                        minZebraLenRatio = Integer.parseInt(prefs.getString("minZebraLenRatio", "50"));
                    }
                    if (prefs.contains("source")) {
                        cameraSource = Integer.parseInt(prefs.getString("source", "4"));
                    }
                    if (prefs.contains("checkBox_engData")) {
                        showDebugOverlay = prefs.getBoolean("checkBox_engData", false);
                    }
                    if (prefs.contains("verticalObstacles")) {
                        verticalObstacles = prefs.getBoolean("verticalObstacles", true);
                    }
                    if (prefs.contains("horizontalObstacles")) {
                        horizontalObstacles = prefs.getBoolean("horizontalObstacles", true);
                    }
                    if (prefs.contains("horizontalZebraObstacles")) {
                        horizontalZebraObstacles = prefs.getBoolean("horizontalZebraObstacles", true);
                    }
                    if (prefs.contains("notification_sound")) {
                        soundEnabled = prefs.getBoolean("notification_sound", true);
                    }
                    int vol = 99;
                    if (prefs.contains("volume")) {
                        vol = prefs.getInt("volume", 99);
                    }
                    // Logarithmic volume curve: the default 99 gives 1.0, 90 gives 0.5, and 0
                    // gives 0.
                    soundVolume = (float) (1.0 - Math.log(100 - vol) / Math.log(100.0));
                    if (prefs.contains("notification_vibro")) {
                        vibroEnabled = prefs.getBoolean("notification_vibro", true);
                    }
                    if (prefs.contains("notification_message")) {
                        messageEnabled = prefs.getBoolean("notification_message", true);
                    }
                    if (prefs.contains("notification_icon")) {
                        iconEnabled = prefs.getBoolean("notification_icon", true);
                    }
                    if (prefs.contains("walkScreenLock")) {
                        walkScreenLock = prefs.getBoolean("walkScreenLock", false);
                    }
                    if (prefs.contains("obstaclesScreenLock")) {
                        obstaclesScreenLock = prefs.getBoolean("obstaclesScreenLock", false);
                    }
                    if (prefs.contains("crosswalkScreenLock")) {
                        crosswalkScreenLock = prefs.getBoolean("crosswalkScreenLock", false);
                    }
                    if (prefs.contains("flash")) {
                        flashEnabled = prefs.getBoolean("flash", true);
                    }
                    if (prefs.contains("video_cur_size")) {
                        videoSizePercent = prefs.getInt("video_cur_size", defaultVideoSize);
                    }
                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    // Square preview sized as a percent of the shorter display side; 40% of 1080
                    // pixels gives 432.
                    windowWidth = videoSizePercent * Math.min(display.getWidth(), display.getHeight()) / 100;
                    windowHeight = videoSizePercent * Math.min(display.getWidth(), display.getHeight()) / 100;
                    if (prefs.contains("viewCamera")) {
                        showCameraPreview = prefs.getBoolean("viewCamera", false);
                    }
                    // A hidden preview is still added to a window, only 1×1 and, in startCamera,
                    // fully transparent.
                    if (videoSizePercent == 0 || showCameraPreview == false) {
                        windowWidth = 1;
                        windowHeight = 1;
                    }
                    if (prefs.contains("freePeriod")) {
                        freePeriod = prefs.getInt("freePeriod", 0);
                    }
                } catch (Exception e) {
                }
                // Every slot array is sized by lineSlots here, so it must be at least 1 for the
                // ring index 0 to be valid.
                if (lineSlots < 1) {
                    lineSlots = 1;
                }
                lineStarts = new Point[lineSlots][];
                lineEnds = new Point[lineSlots][];
                lineColors = new Scalar[lineSlots][];
                lineAngles = new float[lineSlots][];
                lineValid = new boolean[lineSlots][];
                lineSlot = 0;
                // Without a flash, the dark detection in onCameraFrame is skipped and the flash is
                // never turned on.
                hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            } catch (Exception e) {
            }
            String text = getString(R.string.service) + " " + getString(R.string.set_ON_service);
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            showNotification(R.drawable.ic_service, text);
        } catch (Exception e) {
        }
    }

    /**
     * Marks the service destroyed first, so ticks already queued stop before their UI work. It
     * then unregisters the screen receiver, removes the overlay and camera, cancels the timer and
     * stops the sensor and orientation listeners before posting the sleep notification.
     */
    @Override
    public void onDestroy() {
        try {
            destroyed = true;
            try {
                if (screenReceiver != null) {
                    unregisterReceiver(screenReceiver);
                }
                removeFloatingView();
                releaseCamera();
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                sensorManager.unregisterListener(sensorListener);
                orientationListener.disable();
            } catch (Exception e) {
            }
            String text = getString(R.string.service) + " " + getString(R.string.set_OFF_service);
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            showNotification(R.drawable.ic_sleep, text);
        } catch (Exception e) {
        }
        super.onDestroy();
        Log.d(logTag, serviceName + " Service_onDestroy");
    }

    /**
     * Acts only on requests whose "source" extra is "ScreenReceiver". A true or missing
     * screen_state cancels the ticker and ends walking through stopWalking; false sets
     * screenOffMode, restarts the ticker and starts the sensors directly. A null intent, which a
     * sticky restart can deliver, throws inside the try and goes straight to logging. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, serviceName + " Service_onStartCommand");
        try {
            String source = intent.getStringExtra("source");
            if ("ScreenReceiver".equals(source)) {
                boolean screenOff = intent.getBooleanExtra("screen_state", true);
                if (screenOff) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // stopWalking also unregisters the sensors; startSensors registers them again
                    // on the next request with screen_state false.
                    stopWalking();
                } else {
                    screenOffMode = true;
                    startTicker();
                    startSensors();
                }
            }
        } catch (Exception e) {
        }
        logStartFlags(flags);
        Log.d(logTag, serviceName + " #" + startId + " create");
        return START_STICKY;
    }

}
