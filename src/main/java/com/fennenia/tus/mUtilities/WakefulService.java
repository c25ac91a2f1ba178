package com.fennenia.tus.mUtilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: acquireLock takes it before the
 * service is started, and it is released once handleIntent returns.
 */
public abstract class WakefulService extends IntentService {

    private static PowerManager.WakeLock lock;

    public WakefulService(String name) {
        super(name);
    }

    public static synchronized void acquireLock(Context context) {
        if (lock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulService.class.getName());
        }
        lock.acquire();
    }

    private static synchronized void releaseLock() {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    abstract void handleIntent(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            handleIntent(intent);
        } finally {
            releaseLock();
        }
    }
}
