/*
 * Robolectric tests of the subline screen and of the ellipsizing text view. The first starts
 * SublinesActivity with a line number and a display name in its intent. It checks one tab per
 * direction, the toolbar title and the first tab's stop list, then fires the find-me menu action
 * and inspects the intent it started. The second measures, lays out and draws a two-line
 * EllipsizingTextView on a real bitmap, then checks how its text was cut.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fennenia.tus.activities.FindMe_Activity;
import com.fennenia.tus.activities.SublinesActivity;
import com.fennenia.tus.types.EllipsizingTextView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SublinesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneTabPerSublineListingItsStops_andTheMenuOpensTheRouteMap() {
        SublinesActivity activity = Robolectric.buildActivity(SublinesActivity.class, new Intent(app, SublinesActivity.class)
                .putExtra("line", "2").putExtra("name", "Castilla-Hermida - Cueto")).setup().get();
        // Runs the work that setup posted to the main looper, before any view is read.
        ShadowLooper.idleMainLooper();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Castilla-Hermida-Cueto", tabs.getTabAt(0).getText().toString());
        assertEquals("Cueto-Castilla-Hermida", tabs.getTabAt(1).getText().toString());
        assertEquals("Castilla-Hermida - Cueto", activity.getSupportActionBar().getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        // Takes the pager's first child as the first subline's stop list, so the cast fails if
        // that page is not a ListView.
        ListView stops = (ListView) pager.getChildAt(0);
        assertEquals(5, stops.getCount());
        assertEquals("Universidad", stops.getItemAtPosition(3));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_find_me, 0);
        // Robolectric records started activities instead of launching them; this takes the one the
        // menu action started, or null if there was none.
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(FindMe_Activity.class.getName(), map.getComponent().getClassName());
        assertEquals("2", map.getStringExtra("line"));
    }

    /**
     * Native graphics mode measures and draws text with real font metrics, so where the lines
     * break, and so where the text is cut, depends on them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ellipsizingTextEndsAnOverLongTextWithinItsMaxLines() {
        // As inflated from a layout that sets android:maxLines.
        EllipsizingTextView text = new EllipsizingTextView(app,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "2").build());
        // A width of 300 with wrap-content height; the measure spec below gives the matching exact
        // width and caps the height at 600.
        text.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setText("Valdecilla, Cuatro Caminos, Estaciones, Ayuntamiento, Puertochico, Sardinero, Cueto, Universidad");
        text.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        text.layout(0, 0, 300, text.getMeasuredHeight());

        // Drawing happens before the checks, since the test expects the text to be shortened by
        // then.
        text.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)));

        assertTrue(text.getText().toString().endsWith("..."));
        assertTrue(text.getLayout().getLineCount() <= 2);
    }
}
