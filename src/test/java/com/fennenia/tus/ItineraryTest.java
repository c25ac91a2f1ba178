/*
 * Tests ItineraryActivity. Origin and destination are picked by feeding results back from
 * PointActivity, and the test checks the nearest-stop labels. It also checks the direct-line and
 * change chips that ItineraryDetailActivity shows after Guide me, and the field error when no
 * origin is set.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fennenia.tus.activities.ItineraryActivity;
import com.fennenia.tus.activities.ItineraryDetailActivity;
import com.fennenia.tus.activities.PointActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Taps a point field, asserts that PointActivity was launched, and delivers RESULT_OK with the
     * "lat", "lng" and "direction" extras. These are the same keys PointActivityTest expects
     * PointActivity to return.
     */
    private void pick(ItineraryActivity activity, int field, double lat, double lng, String address) {
        activity.findViewById(field).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("direction", address));
    }

    /**
     * Collects the chip labels in child order, so assertions compare both content and order.
     */
    private static List<String> chips(ChipGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i != group.getChildCount(); i++) {
            texts.add(((Chip) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Taps Guide me, asserts that the started intent targets ItineraryDetailActivity, and builds
     * that activity from the same intent, extras included.
     */
    private ItineraryDetailActivity guideMe(ItineraryActivity activity) {
        activity.findViewById(R.id.guideMe).performClick();
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(ItineraryDetailActivity.class.getName(), results.getComponent().getClassName());
        return Robolectric.buildActivity(ItineraryDetailActivity.class, results).setup().get();
    }

    @Test
    public void guideMeListsDirectLinesAndChanges() {
        ItineraryActivity activity = Robolectric.buildActivity(ItineraryActivity.class).setup().get();

        // Near Valdecilla (line 1 only) and near Cueto (lines 2 and 3): a change is needed.
        pick(activity, R.id.pointA, 43.4561, -3.8269, "Valdecilla");
        pick(activity, R.id.pointB, 43.4799, -3.7951, "Cueto");

        assertEquals(app.getString(R.string.nearestStop) + ": Valdecilla",
                ((TextView) activity.findViewById(R.id.paradaCercanaOrigen)).getText().toString());
        assertEquals(app.getString(R.string.nearestStop) + ": Cueto",
                ((TextView) activity.findViewById(R.id.paradaCercanaFinal)).getText().toString());
        ItineraryDetailActivity detail = guideMe(activity);
        // No line serves both Valdecilla and Cueto, so the direct group has no chips.
        assertEquals(List.of(), chips(detail.findViewById(R.id.chipGroupDirecto)));
        // Eight routes over three lines start on line 1; then the first line of each change: 1, 2 and 3.
        assertEquals(List.of("1", "1", "1", "1", "1", "1", "1", "1", "1", "2", "3"),
                chips(detail.findViewById(R.id.chipGroupTransbordo)));

        // Sardinero is on line 1: both its sublines reach it directly.
        pick(activity, R.id.pointB, 43.4719, -3.7811, "Sardinero");
        // Only the destination is picked again; the Valdecilla origin from the first pick is still
        // used.
        assertEquals(List.of("Valdecilla - Sardinero", "Sardinero - Valdecilla"),
                chips(guideMe(activity).findViewById(R.id.chipGroupDirecto)));
    }

    @Test
    public void guideMeWithoutAnOriginSetsTheFieldError() {
        ItineraryActivity activity = Robolectric.buildActivity(ItineraryActivity.class).setup().get();
        pick(activity, R.id.pointB, 43.4799, -3.7951, "Cueto");

        // Only point B has been picked, so Guide me fails validation on the origin field.
        activity.findViewById(R.id.guideMe).performClick();

        assertEquals("Esa dirección no es válida", ((TextInputLayout) activity.findViewById(R.id.name_text_inputA)).getError().toString());
        // A null next activity shows that validation stopped before ItineraryDetailActivity was
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
