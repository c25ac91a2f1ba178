package utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fennenia.tus.R;
import com.fennenia.tus.mUtilities.OnAlarmReceiver;

import java.util.Locale;

/**
 * App-wide helpers: theme and language of a screen, notification art, and the arrival alarm.
 */
public class AppUtils {

    /** Request code of the repeating alarm that drives OnAlarmReceiver. */
    public static final int ALARM_REQUEST_CODE = 0;

    /** Called before super.onCreate. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    /** Applies the language saved under "language" in the preferences, if any. */
    public static void applyLanguage(Activity activity) {
        String language = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("language", null);
        if (language == null) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(locale);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    /** The drawable as a bitmap; large doubles its size, as a notification's large icon. */
    public static Bitmap getBitmap(Context context, int drawableId, boolean large) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        int scale = large ? 2 : 1;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * scale, drawable.getIntrinsicHeight() * scale,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Once the user has been told, the repeating alarm that checks the arrival is cancelled. */
    public static void onNotificationShown(Context context) {
        PendingIntent alarm = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                new Intent(context, OnAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null && alarmManager != null) {
            alarmManager.cancel(alarm);
            alarm.cancel();
        }
    }
}
