/*
 * Checks in the background, from the intent OnAlarmReceiver sends, whether a chosen bus is close
 * enough to a stop. handleIntent reads the bus, stop and limit extras, turns the limit text into
 * minutes and fetches the stop's arrivals through ArrivalsFetcher. It posts an alert for each
 * matching bus within the limit, and a failed fetch posts an error alert instead. Tapping an alert
 * opens DetailActivity for that stop through a PendingIntent whose request code comes from a
 * counter in shared preferences.
 */
package com.fennenia.tus.mUtilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.fennenia.tus.R;
import com.fennenia.tus.activities.DetailActivity;
import com.fennenia.tus.types.Type_Info;

import database.ArrivalsFetcher;

import utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmService extends WakefulService {

    public AlarmService() {
        super("AlarmService");
    }


    /**
     * Increments the "randomValue" counter in the "preferences" file and returns the new value, so
     * a first call gives 1 and the next 2. JobSchedule uses the same key, so both share one
     * sequence. A distinct request code per alert gives each its own PendingIntent, so
     * FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier alert's intent.
     */
    public int nextRequestCode(){
        SharedPreferences shredPrefs = this.getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = shredPrefs.edit();
        int value = new AtomicInteger(shredPrefs.getInt("randomValue", 0)).incrementAndGet();
        edit.putInt("randomValue", value);
        edit.apply();
        return value;
    }

    // Shows a notification with the provided data
    private void showNotification(String ID, String numBus, String numStop, String nameStop, String timeLimit){
        // With all five values present it builds the arrival alert under ID 18; with any of them
        // null it builds the error alert under ID 1234, which has no tap action.
        String channelID;
        Notification notify;
        PendingIntent pendingIntent;

        if(ID != null && numBus != null && numStop != null && nameStop != null && timeLimit != null) {
            String name = this.getApplicationContext().getResources().getString(R.string.alarm_title);
            String userString = this.getApplicationContext().getResources().getString(R.string.alarm_message);
            // alarm_message is filled with the limit text first and the bus number second.
            String description = String.format(userString, timeLimit, numBus);

            // Tapping opens DetailActivity for the stop, with the ID, type "bus", the stop name as
            // nParada and the stop number as numParada.
            Intent notificationIntent = new Intent(this.getApplicationContext(), DetailActivity.class);
            notificationIntent.putExtra("ID", ID);
            notificationIntent.putExtra("type", "bus");
            notificationIntent.putExtra("nParada", nameStop);
            notificationIntent.putExtra("numParada", numStop);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Android 12 and later require a mutability flag on every PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), this.nextRequestCode(), notificationIntent, flags);

            NotificationManager notifyManager = (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            if(notifyManager != null){
                notifyManager.cancel(0);
            }

            notifyManager = (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            channelID = "18O";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelID);

            builder.setContentTitle(name)
                    .setContentText(description)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setLargeIcon(AppUtils.getBitmap(this, R.drawable.ic_notification, true))
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                    .setLights(Color.YELLOW, 1500, 1500)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .build(); // Set all options and colors

            notify = builder.build();

            // Posted only on API 24 and above, and only while the user allows notifications;
            // otherwise the alert is built but not shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(notifyManager.areNotificationsEnabled()) {
                    notifyManager.notify(18, notify);
                }
            }
        }else{
            String name = this.getApplicationContext().getResources().getString(R.string.alarm_error_title);
            String description = this.getApplicationContext().getResources().getString(R.string.alarm_error_message);

            channelID = "18O";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelID);

            builder.setContentTitle(name)
                    .setContentText(description)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setLargeIcon(AppUtils.getBitmap(this, R.drawable.ic_notification, true))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                    .setLights(Color.YELLOW, 1500, 1500)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .build(); // Set all options and colors

            notify = builder.build();

            NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(notifyManager.areNotificationsEnabled()) {
                    notifyManager.notify(1234, notify);
                }
            }
        }

        // Runs on both branches, even when nothing was posted.
        AppUtils.onNotificationShown(this.getApplicationContext());
    }

    // Check the arrival of the requested bus.
    // Shows a notification if the bus arrival time is less than or equal to the specified
    @Override
    void handleIntent(Intent intent) {
        if(intent == null){
            return;
        }

        String ID = intent.getStringExtra("ID");
        int timeLimit = -1;

        String numBus = intent.getStringExtra("numBus");
        String numStop = intent.getStringExtra("numStop");
        String nameStop = intent.getStringExtra("nameStop");
        String stringTimeLimit = intent.getStringExtra("timeLimit");

        // A missing bus, stop, name or limit ends the check silently, with no error alert.
        if(numBus == null || numStop == null || stringTimeLimit == null || nameStop == null){
            return;
        }

        // Only these three texts set a limit in minutes; any other text leaves -1.
        if(stringTimeLimit.equals("5 min.")){
            timeLimit = 5;
        }

        if(stringTimeLimit.equals("10 min.")){
            timeLimit = 10;
        }

        if(stringTimeLimit.equals("15 min.")){
            timeLimit = 15;
        }

        // Keeps the text before the first "-" for the alert; e.g. "12 - 2" gives "12 ".
        String number = numBus.split("-")[0];

        ArrivalsFetcher arrivalsFetcher = new ArrivalsFetcher();
        ArrayList<Type_Info> arrivalTimes = arrivalsFetcher.getArrivals(this.getApplicationContext(), ID);

        if(arrivalTimes != null) {

            for (int x = 0; x != arrivalTimes.size(); x++) {
                // Built in the same "line - route" form as numBus so the two compare as strings.
                String outID = arrivalTimes.get(x).getLinea() + " - " + arrivalTimes.get(x).getRuta();

                // Check for a bus arrival time to be lower or equal than limit
                if (outID.equals(numBus)) {
                    // Each matching arrival within the limit posts under ID 18, so a later match
                    // replaces the earlier alert.
                    if (arrivalTimes.get(x).getTiempo1() <= timeLimit) {
                        this.showNotification(ID, number, numStop, nameStop, stringTimeLimit);
                    }
                }
            }
        }else{
            // A null list is taken as a failed fetch and gets the error alert.
            this.showNotification(null, null, null, null, null);
        }

    }
}
