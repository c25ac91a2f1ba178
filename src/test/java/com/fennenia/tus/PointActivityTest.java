/*
 * Tests PointActivity, the map picker. A map tap places the marker and Accept returns its
 * coordinates and address, while Discard and Back cancel. A Geocoder shadow turns each point into
 * an address made from its coordinates, so the returned "direction" is predictable. mapOf, which
 * hands back the map an activity's map fragment holds, is shared with the other map tests.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.fennenia.tus.activities.PointActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PointActivityTest.DeviceGeocoder.class)
public class PointActivityTest {

    /** The device's geocoder: the address of a point names its coordinates. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, "Calle " + latitude + ", " + longitude);
            return List.of(address);
        }
    }

    /** The stand-in map that the activity's map fragment hands out. */
    static GoogleMap mapOf(AppCompatActivity activity, int fragmentId) {
        // A one-element array lets the lambda store the map. The result is only set if getMapAsync
        // calls back before returning; otherwise null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void tapThenAcceptReturnsThePointAndItsAddress() {
        PointActivity activity = Robolectric.buildActivity(PointActivity.class).setup().get();
        GoogleMap map = mapOf(activity, R.id.point_map);

        // Accept before any point is picked does nothing.
        activity.findViewById(R.id.btnAccept).performClick();
        assertFalse(activity.isFinishing());

        map.performMapClick(new LatLng(43.3, -3.9));
        // The second tap replaces the first: one marker remains and the result carries only the
        // last point.
        map.performMapClick(new LatLng(43.46, -3.81));
        activity.findViewById(R.id.btnAccept).performClick();

        assertEquals(1, map.getMarkers().size());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(43.46, shadow.getResultIntent().getDoubleExtra("lat", 0), 0);
        assertEquals(-3.81, shadow.getResultIntent().getDoubleExtra("lng", 0), 0);
        assertEquals("Calle 43.46, -3.81", shadow.getResultIntent().getStringExtra("direction"));
    }

    @Test
    public void discardAndBackCancel() {
        // Each button gets a fresh activity with a point already picked, and must finish with
        // RESULT_CANCELED.
        for (int button : new int[]{R.id.btnDiscard, R.id.btnBack}) {
            PointActivity activity = Robolectric.buildActivity(PointActivity.class).setup().get();
            mapOf(activity, R.id.point_map).performMapClick(new LatLng(43.46, -3.81));

            activity.findViewById(button).performClick();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
