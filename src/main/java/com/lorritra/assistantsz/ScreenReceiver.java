/*
 * Receives system broadcasts, records whether the screen went off or on, and passes that state and
 * its own name to ZombieService as extras.
 */
package com.lorritra.assistantsz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Класс - ресивер широковещательных сообщений от системы
 */
public class ScreenReceiver extends BroadcastReceiver {

    private boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action leaves screenOff as it was, and the service is still started with that
        // stored value.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }
        Intent i = new Intent(context, ZombieService.class);
        i.putExtra("screen_state", screenOff);
        i.putExtra("source", "ScreenReceiver");
        context.startService(i);
    }

}
