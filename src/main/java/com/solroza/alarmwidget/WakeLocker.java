package com.solroza.alarmwidget;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen for the siren started from the watch.
 */
public class WakeLocker {

    /**
     * Turns the screen on and keeps it on; the lock releases itself after timeout ms.
     */
    public static void acquire(Context context, long timeout) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "alarmwidget:siren");
        wakeLock.acquire(timeout);
    }
}
