/*
 * An SQLiteOpenHelper for the named database at version 1. onCreate runs the info.sql asset only
 * when the database is first created, and onUpgrade does nothing.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Opens the bus network database. When it is first created, the SQL script in the app's assets
 * builds the tables and fills them.
 */
public class InfoDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number calls onUpgrade, which is empty, so existing tables and rows would stay
     * as they are.
     */
    private static final int VERSION = 1;
    private static final String SCRIPT = "info.sql";

    private final Context context;

    public InfoDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(SCRIPT), StandardCharsets.UTF_8))) {
            String line;
            // Each trimmed, non-blank line that does not start with "--" runs as one statement.
            // Every statement in the script must therefore fit on a single line.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("--")) {
                    db.execSQL(line);
                }
            }
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so the open that triggered onCreate
            // fails rather than finishing with missing tables.
            throw new IllegalStateException("Cannot read " + SCRIPT, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
