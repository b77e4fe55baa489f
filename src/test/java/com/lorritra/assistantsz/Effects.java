package com.lorritra.assistantsz;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Host devices for tests: an accelerometer to feed, and what the app's threads start or play. */
final class Effects {

    private final Application app;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    final SensorManager sensorManager;
    final Sensor accelerometer;

    Effects(Application app) {
        this.app = app;
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
    }

    void accelerate(long timestamp, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(timestamp).build());
    }

    /** The last vibration's length, once it is the expected one or a second has passed. */
    long vibration(long expected) throws InterruptedException {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() != expected; i++) {
            Thread.sleep(10);
        }
        return shadowOf(vibrator).getMilliseconds();
    }

    /** The sounds played so far, once the threads that play them have set their source. */
    List<Integer> soundsPlayed() throws InterruptedException {
        Thread.sleep(100);
        List<Integer> sounds = new ArrayList<>();
        for (int i = 0; i < 200 && (sounds.isEmpty() || sounds.contains(0)); i++) {
            sounds.clear();
            synchronized (players) {
                for (ShadowMediaPlayer player : players) {
                    sounds.add(player.getSourceResId());
                }
            }
            Thread.sleep(10);
        }
        return sounds;
    }

    /** The next start, or stop, of a service that the app asks for, or null after a second. */
    Intent service(boolean started) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Makes the host's ActivityManager list ZombieService as running. */
    void markServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ZombieService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** The next start of the given screen, skipping others, or null after a second. */
    Intent startedActivity(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
