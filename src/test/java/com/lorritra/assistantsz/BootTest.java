package com.lorritra.assistantsz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootAndAwaitService(boolean serviceOn) throws InterruptedException {
        app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE).edit().putBoolean("service", serviceOn).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void bootStartsServiceWhenSwitchedOn() throws Exception {
        assertEquals(ZombieService.class.getName(), bootAndAwaitService(true).getComponent().getClassName());
    }

    @Test
    public void bootLeavesServiceOffOrAlreadyRunning() throws Exception {
        assertNull(bootAndAwaitService(false));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ZombieService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertNull(bootAndAwaitService(true));
    }
}
