/*
 * Tests FindMe_Activity, the map that shows a line's stops as markers and its routes as coloured
 * polylines beside a bottom sheet. The tests cover the marker and info-window taps, the route
 * filter dialog, the satellite toggle, Back with the sheet open, keeping route colours across a
 * recreate, and following the device location until the user moves the map. Before each test, the
 * static cameraManuallyMoved flag is reset and the findMeHelp preference is set to false. The map
 * instance comes from PointActivityTest.mapOf.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fennenia.tus.activities.DetailActivity;
import com.fennenia.tus.activities.FindMe_Activity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindMeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The flag is static, so a value set by an earlier test in the same process would
        // otherwise carry over.
        FindMe_Activity.cameraManuallyMoved = false;
        // commit() writes the preference synchronously, so it is stored before the activity reads
        // it.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("findMeHelp", false).commit();
    }

    /**
     * Opens the activity for one line through the "line" extra and idles the main looper, so
     * markers and polylines are drawn before it returns.
     */
    private FindMe_Activity showLine(String line) {
        FindMe_Activity activity = Robolectric.buildActivity(FindMe_Activity.class,
                new Intent(app, FindMe_Activity.class).putExtra("line", line)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Keeps only polylines that have points, so the count and colours cover just the drawn routes
     * and skip any empty ones.
     */
    private static List<Polyline> drawnPaths(GoogleMap map) {
        List<Polyline> paths = new ArrayList<>();
        for (Polyline polyline : map.getPolylines()) {
            if (!polyline.getPoints().isEmpty()) {
                paths.add(polyline);
            }
        }
        return paths;
    }

    @Test
    public void drawsEachRouteInOneColourAndATappedMarkerShowsItsRoute() {
        FindMe_Activity activity = showLine("1");
        GoogleMap map = PointActivityTest.mapOf(activity, R.id.GoogleMap);

        // Line 1 has two routes of six stops each.
        assertEquals(12, map.getMarkers().size());
        List<Polyline> paths = drawnPaths(map);
        assertEquals(2, paths.size());
        assertEquals(6, paths.get(1).getPoints().size());
        // Each route's colour must be one of the routeColors palette entries.
        int[] palette = app.getResources().getIntArray(R.array.routeColors);
        for (Polyline path : paths) {
            assertTrue(java.util.Arrays.stream(palette).anyMatch(c -> c == path.getColor()));
        }

        // Markers 6 to 11 belong to the second route, so tapping marker 7 puts that route's name
        // in the sheet header and fills the list with 7 items.
        map.performMarkerClick(map.getMarkers().get(7));
        RecyclerView sheet = activity.findViewById(R.id.nearbyList);
        assertEquals("Sardinero - Valdecilla", ((TextView) activity.findViewById(R.id.whereAmIText)).getText().toString());
        assertEquals(7, sheet.getAdapter().getItemCount());

        // The info window of the same marker opens DetailActivity for stop id "3", named
        // Puertochico.
        map.performInfoWindowClick(map.getMarkers().get(7));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("ID"));
        assertEquals("Puertochico", detail.getStringExtra("nParada"));
    }

    @Test
    public void filterKeepsOneRouteAndHidesTheOthers() {
        FindMe_Activity activity = showLine("1");
        GoogleMap map = PointActivityTest.mapOf(activity, R.id.GoogleMap);

        // Opens the route filter dialog and idles the looper, so the dialog is the latest one
        // shown.
        shadowOf(activity).clickMenuItem(R.id.action_filter_findme);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView routes = dialog.getListView();
        // After both rows are tapped, only the first route remains checked, as the next two
        // assertions check.
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        routes.performItemClick(routes.getChildAt(1), 1, 1);
        assertEquals(1, routes.getCheckedItemCount());
        assertTrue(routes.isItemChecked(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Once the filter is accepted, only the first route's six markers (indices 0 to 5) stay
        // visible.
        for (Marker marker : map.getMarkers()) {
            assertEquals(map.getMarkers().indexOf(marker) < 6, marker.isVisible());
        }
        // The header switches to the kept route's name.
        assertEquals("Valdecilla - Sardinero", ((TextView) activity.findViewById(R.id.whereAmIText)).getText().toString());
    }

    @Test
    public void satelliteToggles_backCollapsesTheSheet_andRotationKeepsTheRouteColours() {
        // The controller is kept so the activity can be recreated later in this test.
        ActivityController<FindMe_Activity> controller = Robolectric.buildActivity(FindMe_Activity.class,
                new Intent(app, FindMe_Activity.class).putExtra("line", "1")).setup();
        ShadowLooper.idleMainLooper();
        FindMe_Activity activity = controller.get();
        GoogleMap map = PointActivityTest.mapOf(activity, R.id.GoogleMap);

        // Each tap flips the map between hybrid and normal, so two taps return it to normal.
        shadowOf(activity).clickMenuItem(R.id.action_satellite);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.action_satellite);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        map.performMarkerClick(map.getMarkers().get(0));
        // Tapping the sheet background expands the static bottomSheet behaviour that the activity
        // holds.
        activity.findViewById(R.id.bottomSheet_Background).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, FindMe_Activity.bottomSheet.getState());
        // Back with the sheet expanded only collapses it; the activity does not finish.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, FindMe_Activity.bottomSheet.getState());
        assertFalse(activity.isFinishing());

        // Colours are recorded in polyline order before the recreate; after it, the same colours
        // must appear in the same order.
        List<Integer> colours = new ArrayList<>();
        drawnPaths(map).forEach(path -> colours.add(path.getColor()));
        controller.recreate();
        ShadowLooper.idleMainLooper();
        GoogleMap rotated = PointActivityTest.mapOf(controller.get(), R.id.GoogleMap);

        List<Integer> after = new ArrayList<>();
        drawnPaths(rotated).forEach(path -> after.add(path.getColor()));
        assertEquals(colours, after);
    }

    @Test
    public void followsTheLocationUntilTheUserMovesTheMap() {
        // Fine location is granted before the activity starts, so it can receive the simulated
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FindMe_Activity activity = Robolectric.buildActivity(FindMe_Activity.class).setup().get();
        GoogleMap map = PointActivityTest.mapOf(activity, R.id.GoogleMap);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // While the user has not moved the map, each fix recentres the camera on itself.
        shadowOf(locations).simulateLocation(location(43.47, -3.79));
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(43.47, -3.79), map.getCameraPosition().target);

        // A user gesture moves the camera, so the next fix leaves it where the user put it.
        map.performUserMove(CameraUpdateFactory.newLatLng(new LatLng(43.40, -3.70)));
        shadowOf(locations).simulateLocation(location(43.48, -3.80));
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(43.40, -3.70), map.getCameraPosition().target);

        // The floating button recentres on the latest fix (43.48, -3.80) and clears the
        // manual-move flag.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(new LatLng(43.48, -3.80), map.getCameraPosition().target);
        assertFalse(FindMe_Activity.cameraManuallyMoved);
    }

    /**
     * Builds a network-provider fix at the given point. The main looper's clock is advanced by 30
     * seconds before the fix is stamped, so each fix carries a later wall-clock time and
     * elapsed-realtime stamp than the one before.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
