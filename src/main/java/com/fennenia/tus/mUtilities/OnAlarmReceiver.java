/*
 * Broadcast entry point for the alarm: it takes a wake lock, copies the bus, stop and limit extras
 * onto an intent for AlarmService and starts that service.
 */
package com.fennenia.tus.mUtilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before any check; every path starts AlarmService, which releases it.
        WakefulService.acquireLock(context);

        Intent serviceIntent = new Intent(context, AlarmService.class);

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            // With no extras the service still starts, and its handleIntent then stops on the
            // missing values.
            if (bundle == null) {
                context.startService(serviceIntent);
                return;
            }

            String ID = bundle.getString("ID");

            String numBus = bundle.getString("numBus");
            String numStop = bundle.getString("numStop");
            String nameStop = bundle.getString("nameStop");
            String timeLimit = bundle.getString("timeLimit");

            // The same keys as received, so AlarmService reads them unchanged; absent ones are put
            // as null.
            serviceIntent.putExtra("ID", ID);
            serviceIntent.putExtra("numBus", numBus);
            serviceIntent.putExtra("numStop", numStop);
            serviceIntent.putExtra("nameStop", nameStop);
            serviceIntent.putExtra("timeLimit", timeLimit);
        }

        context.startService(serviceIntent);
    }
}
