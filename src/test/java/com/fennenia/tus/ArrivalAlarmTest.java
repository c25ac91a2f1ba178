/*
 * Runs the arrival-alarm flow against a local operator server that each test starts with a
 * temporary arrivals file and stops afterwards. An alarm reaches OnAlarmReceiver, which starts
 * AlarmService, and the test then runs that service's intent itself. The tests check the
 * notifications the service posts, the alarms it cancels, the arrivals DetailActivity shows and
 * whether JobSchedule asks to be rescheduled. AsyncTask work runs inline, so each fetch ends
 * before its assertions.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenia.tus.activities.DetailActivity;
import com.fennenia.tus.mUtilities.AlarmService;
import com.fennenia.tus.mUtilities.JobSchedule;
import com.fennenia.tus.mUtilities.OnAlarmReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ArrivalAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // AsyncTask bodies run on the calling thread, so the fetches made by AlarmService,
        // DetailActivity and JobSchedule finish before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Path data = Files.createTempFile("arrivals", ".txt");
        // At stop 1: line 1 to Sardinero in 2 and 9 minutes, line 2 to Cueto in 20 minutes.
        Files.writeString(data, "1;1;Sardinero;900;170;101\n1;1;Sardinero;2900;540;102\n1;2;Cueto;5000;1230;201\n");
        // The server listens on port 8642 and also serves the schedule PDF that SchedulePdfTest
        // uses.
        server = operator.OperatorServer.start(8642, data, SchedulePdfTest.PDF);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void alarm(String numBus) {
        Intent check = new Intent(app, OnAlarmReceiver.class).putExtra("ID", "1").putExtra("numBus", numBus)
                .putExtra("numStop", "1").putExtra("nameStop", "Estaciones").putExtra("timeLimit", "5 min.");
        new OnAlarmReceiver().onReceive(app, check);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its notification is posted
        // once this returns.
        Robolectric.buildIntentService(AlarmService.class, service).create().handleIntent();
    }

    @Test
    public void busWithinTheLimitNotifiesAndCancelsTheRepeatingAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A repeating alarm for OnAlarmReceiver is registered first, so the test can show
        // afterwards that the service removed it.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, 0, 60000, PendingIntent.getBroadcast(app, 0,
                new Intent(app, OnAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));

        alarm("1 - Sardinero");

        // The service posts under id 18 on channel "18O" and creates that channel. Tapping the
        // notification opens DetailActivity with the stop id and stop name.
        Notification notification = shadowOf(notifications).getNotification(18);
        assertNotNull(notification);
        assertEquals("18O", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("18O"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("ID"));
        assertEquals("Estaciones", tap.getStringExtra("nParada"));
        // No scheduled alarms left means the repeating check was cancelled once the bus came
        // within the limit.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmWithoutExtrasStillStartsTheServiceThatReleasesTheWakeLock() {
        // The intent carries none of the extras, yet the receiver must still start AlarmService.
        new OnAlarmReceiver().onReceive(app, new Intent(app, OnAlarmReceiver.class));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void busFartherThanTheLimitPostsNothing() {
        alarm("2 - Cueto");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void noArrivalsPostTheErrorNotificationAndTheStopSaysSo() {
        // With the server stopped, the arrivals fetch fails for both the service and the activity.
        server.stop(0);

        alarm("1 - Sardinero");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("ID", "1")).setup().get();
        // Runs the UI work posted after the failed load, so the empty view is already updated when
        // it is checked.
        ShadowLooper.idleMainLooper();

        // Id 1234 is the error notification, which is separate from the arrival notification's id
        // 18.
        assertNotNull(shadowOf(notifications).getNotification(1234));
        TextView empty = detail.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.loadError), empty.getText().toString());
    }

    @Test
    public void jobNotifiesANearBusAndReschedulesAFartherOne() {
        // A near bus is notified and the job does not reschedule. A bus beyond the limit returns
        // true, meaning it will be checked again.
        assertFalse(runJob("1 - Sardinero"));
        assertNotNull(shadowOf(notifications).getNotification(18));

        assertTrue(runJob("2 - Cueto"));
        // No bus of that line and route in the list yet: the job ends and is checked again later.
        assertTrue(runJob("3 - Cueto"));
    }

    /**
     * Puts the same keys and values as the alarm intent into a PersistableBundle, starts a fresh
     * JobSchedule with them and idles the main looper. It asserts that the job finished, and
     * returns whether it asked to be rescheduled.
     */
    private boolean runJob(String numBus) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ID", "1");
        extras.putString("numBus", numBus);
        extras.putString("numStop", "1");
        extras.putString("nameStop", "Estaciones");
        extras.putString("timeLimit", "5 min.");
        JobSchedule job = Robolectric.buildService(JobSchedule.class).create().get();
        // Only the job id (1) and the extras are given; every other JobParameters argument is
        // null, zero or false.
        job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job).getIsRescheduleNeeded();
    }

    @Test
    public void detailListsTheStopsArrivals() {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("ID", "1").putExtra("numParada", "1").putExtra("nParada", "Estaciones")).setup().get();
        ShadowLooper.idleMainLooper();

        // The title joins the stop number extra and the stop name with a space.
        assertEquals("1 Estaciones", detail.getSupportActionBar().getTitle().toString());
        ListView list = detail.findViewById(R.id.arrivalsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 - Sardinero: 2 min.", list.getAdapter().getItem(0));
        assertEquals("2 - Cueto: 20 min.", list.getAdapter().getItem(1));
    }
}
