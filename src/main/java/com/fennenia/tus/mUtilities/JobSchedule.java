/*
 * Job-scheduler version of the bus arrival check. onStartJob hands the job parameters to
 * startCheck, which runs a CheckArrivalTask off the main thread. The task reads bus, stop and
 * limit extras, fetches the stop's arrivals, and either posts an alert or asks for the job to run
 * again. Each path that reaches the fetch ends with jobFinished, whose flag decides rescheduling.
 * Alerts and request codes follow AlarmService, sharing its preferences counter.
 */
package com.fennenia.tus.mUtilities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.fennenia.tus.R;
import com.fennenia.tus.activities.DetailActivity;
import com.fennenia.tus.types.Type_Info;

import database.ArrivalsFetcher;

import utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class JobSchedule extends JobService {

    /**
     * As in AlarmService, all five values give the arrival alert under ID 18 with a tap to
     * DetailActivity, and any null gives the error alert under ID 1234. Here both are posted
     * without an API-level or enabled check.
     */
    private void showNotification(String ID, String numBus, String numStop, String nameStop, String timeLimit){
        String channelID;
        Notification notify;
        PendingIntent pendingIntent;

        Context curContext = this.getApplicationContext();

        // Without a context there are no resources to build from, so nothing is shown.
        if(curContext == null){
            return;
        }

        if(ID != null && numBus != null && numStop != null && nameStop != null && timeLimit != null) {
            String name = curContext.getResources().getString(R.string.alarm_title);

            String userString = curContext.getResources().getString(R.string.alarm_message);
            String description = String.format(userString, timeLimit, numBus);

            Intent notificationIntent = new Intent(curContext, DetailActivity.class);
            notificationIntent.putExtra("ID", ID);
            notificationIntent.putExtra("type", "bus");
            notificationIntent.putExtra("nParada", nameStop);
            notificationIntent.putExtra("numParada", numStop);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // The request code comes from the counter shared with AlarmService, giving each alert
            // its own PendingIntent.
            pendingIntent = PendingIntent.getActivity(curContext, this.nextRequestCode(), notificationIntent, flags);

            NotificationManager notifyManager = (NotificationManager) curContext.getSystemService(NOTIFICATION_SERVICE);
            if (notifyManager != null) {
                notifyManager.cancel(0);
            }

            notifyManager = (NotificationManager) curContext.getSystemService(NOTIFICATION_SERVICE);
            channelID = "18O";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(curContext, channelID);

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
            notifyManager.notify(18, notify);
        }else{
            String name = curContext.getResources().getString(R.string.alarm_error_title);
            String description = curContext.getResources().getString(R.string.alarm_error_message);

            channelID = "18O";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(curContext, channelID);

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
            notifyManager.notify(1234, notify);
        }

        AppUtils.onNotificationShown(curContext);
    }


    /**
     * Returning true tells the system that work goes on in the background and the job stays active
     * until jobFinished is called.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        startCheck(params);
        return true;
    }

    /**
     * Not static, so it can call jobFinished and showNotification on the enclosing JobSchedule;
     * all inputs are read from the job's extras when it is built.
     */
    public class CheckArrivalTask extends AsyncTask<String, Integer, String>{
        private final String ID;

        private final String numBus;
        private final String numStop;
        private final String nameStop;
        private final String timeLimit;
        private final JobParameters params;



        public CheckArrivalTask(JobParameters startparams){
            this.params = startparams;

            // Same keys as AlarmService's intent extras: ID, numBus, numStop, nameStop and
            // timeLimit.
            this.ID = startparams.getExtras().getString("ID");

            this.numBus = startparams.getExtras().getString("numBus");
            this.numStop = startparams.getExtras().getString("numStop");
            this.nameStop = startparams.getExtras().getString("nameStop");
            this.timeLimit = startparams.getExtras().getString("timeLimit");
        }

        /**
         * The varargs argument is not read; all input comes from the fields.
         */
        @Override
        protected String doInBackground(String... params) {
            // Missing extras end the task without an alert.
            if(this.numBus == null || this.numStop == null || this.timeLimit == null || this.nameStop == null){
                return null;
            }

            int timeLimitVal = -1;

            // Only "5 min.", "10 min." and "15 min." set a limit; any other text leaves -1.
            if(this.timeLimit.equals("5 min.")){
                timeLimitVal = 5;
            }

            if(this.timeLimit.equals("10 min.")){
                timeLimitVal = 10;
            }

            if(this.timeLimit.equals("15 min.")){
                timeLimitVal = 15;
            }

            // The text before the first "-" is what the alert shows, e.g. "12 - 2" gives "12 ".
            String number = this.numBus.split("-")[0];

            ArrivalsFetcher arrivalsFetcher = new ArrivalsFetcher();
            ArrayList<Type_Info> arrivalTimes = arrivalsFetcher.getArrivals(JobSchedule.this.getApplicationContext(), this.ID);

            if(arrivalTimes != null) {
                boolean found = false;

                for (int x = 0; x != arrivalTimes.size(); x++) {
                    String outID = arrivalTimes.get(x).getLinea() + " - " + arrivalTimes.get(x).getRuta();
                    // Built in the same "line - route" form as numBus and compared as a string.
                    if (outID.equals(this.numBus)) {
                        found = true;
                        // Within the limit the job finishes without a retry and the alert is
                        // posted; otherwise true asks the scheduler to run it again later.
                        if (arrivalTimes.get(x).getTiempo1() <= timeLimitVal) {
                            JobSchedule.this.jobFinished(this.params, false);
                            JobSchedule.this.showNotification(this.ID, number, this.numStop, this.nameStop, this.timeLimit);
                        } else {
                            JobSchedule.this.jobFinished(this.params, true);
                        }
                    }
                }
                // No bus of that line and route in sight yet: the check runs again later.
                if (!found) {
                    JobSchedule.this.jobFinished(this.params, true);
                }
            }else{
                // A null list is taken as a failed fetch: no retry, and the error alert is shown.
                JobSchedule.this.jobFinished(this.params, false);
                JobSchedule.this.showNotification(null, null, null, null, null);
            }

            // The result is not used, as no onPostExecute is defined.
            return null;
        }
    }

    void startCheck(JobParameters startparams) {
        // Null parameters are ignored; the task needs them to read its extras and to finish the
        // job.
        if(startparams == null){
            return;
        }
        CheckArrivalTask task = new CheckArrivalTask(startparams);
        // The "" argument reaches doInBackground and is ignored there.
        task.execute("");
    }

    /**
     * Returning false means a job the system stops is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


    /**
     * Same counter as AlarmService.nextRequestCode: it reads "randomValue", adds one, stores the
     * result asynchronously with apply and returns it, so a stored 0 gives 1.
     */
    public int nextRequestCode() {
        SharedPreferences shredPrefs = this.getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = shredPrefs.edit();
        int pos = shredPrefs.getInt("randomValue", 0);
        int value = new AtomicInteger(pos).incrementAndGet();
        edit.putInt("randomValue", value);
        edit.apply();

        return value;
    }
}
