/*
 * Tests MainActivity's list of sublines grouped under line headers, and the tap that opens
 * SublinesActivity for a line. It also tests InfoDataImporter.loadData, which fills Type_Lines
 * with five sublines and the index where each line starts. The texts helper lays the RecyclerView
 * out and reads one view id from every bound row.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennenia.tus.activities.MainActivity;
import com.fennenia.tus.activities.SublinesActivity;
import com.fennenia.tus.types.Type_Lines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import database.InfoDataImporter;
import database.InfoDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LinesListTest {

    /**
     * Lays the list out at 1080×4000, so that many rows are bound as children, then reads the
     * given view from each child. Only visible views are kept: the five rows show three headers
     * because a header appears only on the rows where it is visible.
     */
    static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i != list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void mainActivityListsEverySublineGroupedByLine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        assertEquals(List.of("Valdecilla - Sardinero", "Sardinero - Valdecilla", "Castilla-Hermida - Cueto",
                "Cueto - Castilla-Hermida", "Sardinero - Cueto"), texts(list, R.id.sublineName));
        assertEquals(List.of("1  Valdecilla - Sardinero", "2  Castilla-Hermida - Cueto", "3  Sardinero - Cueto"),
                texts(list, R.id.lineHeader));
    }

    @Test
    public void tappingASublineOpensItsLine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The call is made only to lay out and bind the rows, so that child 3 exists for the
        // click.
        texts(list, R.id.sublineName);

        list.getChildAt(3).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SublinesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("line"));
        assertEquals("Castilla-Hermida - Cueto", started.getStringExtra("name"));
    }

    @Test
    public void loadDataMarksWhereEachLineBegins() {
        InfoDatabaseHelper helper = new InfoDatabaseHelper(RuntimeEnvironment.getApplication(), "info.db");
        new InfoDataImporter(RuntimeEnvironment.getApplication(), helper.getReadableDatabase(), "info.db", null).loadData();

        assertEquals(5, Type_Lines.getSublines().size());
        assertArrayEquals(new int[]{0, 2, 4}, Type_Lines.getSublineasPos());
    }
}
