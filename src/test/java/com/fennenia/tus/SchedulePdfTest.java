/*
 * Tests the schedule PDF row on MainActivity. The first tap downloads the PDF from the local
 * operator server into the app's external-storage folder. It opens the file through a content URI
 * with read permission granted, and the row's label changes to "open". Later taps reopen the saved
 * file without the server. A refused connection, or one dropped mid-transfer, starts no viewer,
 * leaves no file and shows the download error.
 */
package com.fennenia.tus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.fennenia.tus.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SchedulePdfTest {

    /**
     * The path is relative to the working directory; ArrivalAlarmTest serves the same file.
     */
    static final Path PDF = Paths.get("stubs/server/horario.pdf");

    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fennenia.tus");

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers a viewer activity for ACTION_VIEW with the DEFAULT category and the content
        // scheme, so an intent to view the PDF's content URI has an activity to resolve to.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private MainActivity tapScheduleRow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearLayout).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstTapDownloadsThePdfAndOpensIt_laterTapsOpenTheSavedFile() throws Exception {
        HttpServer server = operator.OperatorServer.start(8642, Paths.get("stubs/server/arrivals.txt"), PDF);
        MainActivity activity;
        // The server is stopped in finally, so port 8642 is released even if the tap throws.
        try {
            activity = tapScheduleRow();
        } finally {
            server.stop(0);
        }

        File[] saved = folder.listFiles();
        // Exactly one file is saved, and it is byte-identical to the served PDF.
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(PDF), Files.readAllBytes(saved[0].toPath()));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI uses the app's provider authority, a schedule path and the saved file's name.
        assertEquals("content://com.fennenia.tus.provider/schedule/" + saved[0].getName(), view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider serves the saved file's
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(PDF), in.readAllBytes());
        }
        assertEquals(app.getString(R.string.open), ((TextView) activity.findViewById(R.id.customName)).getText().toString());

        // The server is already stopped, so this second tap can only open the saved file; it
        // starts a view intent with the same URI.
        activity.findViewById(R.id.linearLayout).performClick();
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadShowsTheErrorAndLeavesNoFile() throws Exception {
        // No server is listening, so the download fails at once.
        MainActivity activity = tapScheduleRow();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!folder.exists() || folder.listFiles().length == 0);
        assertNotNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.downloadError)));

        // The connection is lost in the middle of the transfer: no partial file stays behind.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        // Sends a 200 with length 0, which makes the response chunked. It writes the first 100
        // bytes of the PDF, flushes them and then throws, so the client receives a truncated
        // transfer.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(PDF), 0, 100);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            activity = tapScheduleRow();
        } finally {
            server.stop(0);
        }

        assertNull(shadowOf(app).getNextStartedActivity());
        // The folder must be empty: the partial download was deleted rather than kept.
        assertEquals(0, folder.listFiles().length);
        assertNotNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.downloadError)));
    }

    /**
     * Searches depth-first and returns the first TextView whose characters equal the given text,
     * or null if none matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i != ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
