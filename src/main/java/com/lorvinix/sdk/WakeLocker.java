/*
 * Holds one partial wake lock in a static field, taken by acquire and given back by release. Both
 * calls must therefore come from the same process and in that order.
 */
package com.lorvinix.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a launch checks the connection and starts its session report.
 */
class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    static void acquire(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorviNix:WakeLock");
        wakeLock.acquire();
    }

    static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
