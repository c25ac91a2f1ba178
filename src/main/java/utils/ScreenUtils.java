package utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fennenia.tus.R;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

/**
 * Screen helpers: colours, paddings, the map style check, and the toolbar of the current screen,
 * which scrolling lists hide and show.
 */
public class ScreenUtils {

    public static final LatLng MADRID = new LatLng(40.416775, -3.703790);

    private static final ScreenUtils INSTANCE = new ScreenUtils();
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    /** The activity whose toolbar hideViews and showViews move. */
    public static void setupActivity(Activity activity) {
        INSTANCE.activity = new WeakReference<>(activity);
    }

    public void hideViews() {
        View toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.animate().translationY(-toolbar.getHeight());
        }
    }

    public void showViews() {
        View toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.animate().translationY(0);
        }
    }

    private View getToolbar() {
        Activity current = activity.get();
        return current == null ? null : current.findViewById(R.id.toolbar);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The height of the system navigation bar, so that a list's last row is not under it. */
    public static int getBottomPadding(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** The colour resource of a line; "E" and "N" stand for the E and N line groups. */
    public static int getLineColor(String line) {
        switch (line) {
            case "1":
                return R.color.line_1;
            case "2":
                return R.color.line_2;
            case "3":
                return R.color.line_3;
            case "E":
                return R.color.line_E;
            case "N":
                return R.color.line_N;
            default:
                return R.color.color_tab_2;
        }
    }

    /** Maps take the dark style in night mode. */
    public static boolean shouldApplyMapStyle(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
