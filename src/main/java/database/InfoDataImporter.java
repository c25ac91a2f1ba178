package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.fennenia.tus.types.BusRoute;
import com.fennenia.tus.types.KeyValue;
import com.fennenia.tus.types.Type_Lines;
import com.fennenia.tus.types.Type_Sublines;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Reads the bus network from an open info.db: the lines list, a line's sublines and routes, and
 * the stop and line look-ups of the trip planner.
 */
public class InfoDataImporter {

    private static final String SUBLINES = "SELECT s.id, s.line, l.name, s.name FROM sublines s"
            + " JOIN lines l ON l.line = s.line";
    private static final String ORDER = " ORDER BY CAST(s.line AS INTEGER), s.line, s.id";

    private final SQLiteDatabase db;

    public InfoDataImporter(Context context, SQLiteDatabase db, String name, SQLiteDatabase.CursorFactory factory) {
        this.db = db;
    }

    public void close() {
        db.close();
    }

    private ArrayList<Type_Lines> readLines(String sql, String... args) {
        ArrayList<Type_Lines> lines = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                lines.add(new Type_Lines(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return lines;
    }

    /**
     * Fills Type_Lines with every subline of the network in line order, and the positions in
     * that list where each line's sublines begin.
     */
    public void loadData() {
        ArrayList<Type_Lines> sublines = readLines(SUBLINES + ORDER);
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 0; i != sublines.size(); i++) {
            if (i == 0 || !sublines.get(i).getLinea().equals(sublines.get(i - 1).getLinea())) {
                starts.add(i);
            }
        }
        Type_Lines.setSublines(sublines, toArray(starts));
    }

    /**
     * Fills Type_Sublines with the stops of every subline of the line, subline after subline,
     * and the positions where each subline begins.
     */
    public void loadSublines(String line) {
        ArrayList<Type_Sublines> stops = new ArrayList<>();
        ArrayList<Integer> starts = new ArrayList<>();
        int subline = -1;
        try (Cursor c = db.rawQuery("SELECT ss.subline, st.name FROM subline_stops ss"
                + " JOIN sublines s ON s.id = ss.subline JOIN stops st ON st.id = ss.stop"
                + " WHERE s.line = ? ORDER BY s.id, ss.seq", new String[]{line})) {
            while (c.moveToNext()) {
                if (c.getInt(0) != subline) {
                    subline = c.getInt(0);
                    starts.add(stops.size());
                }
                stops.add(new Type_Sublines(c.getString(1)));
            }
        }
        Type_Sublines.setSublines(stops, toArray(starts));
    }

    /**
     * One route per subline of the line, in order, each with its stops in order.
     */
    public ArrayList<BusRoute> getRoutes(String line) {
        ArrayList<BusRoute> routes = new ArrayList<>();
        for (Type_Lines subline : readLines(SUBLINES + " WHERE s.line = ?" + ORDER, line)) {
            ArrayList<BusRoute.BusStop> stops = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT st.id, st.name, st.lat, st.lng FROM subline_stops ss"
                    + " JOIN stops st ON st.id = ss.stop WHERE ss.subline = ? ORDER BY ss.seq",
                    new String[]{String.valueOf(subline.getId())})) {
                while (c.moveToNext()) {
                    stops.add(new BusRoute.BusStop(c.getString(0), c.getString(1),
                            new LatLng(c.getDouble(2), c.getDouble(3)), 0));
                }
            }
            BusRoute route = new BusRoute(String.valueOf(subline.getId()), subline.getSublinea(), stops);
            route.setLinea(line);
            routes.add(route);
        }
        return routes;
    }

    /**
     * The stop nearest to the point: its id as key and its distance in metres as value, or null
     * when there are no stops.
     */
    public KeyValue getNearestStop(LatLng point) {
        KeyValue nearest = null;
        float[] distance = new float[1];
        try (Cursor c = db.rawQuery("SELECT id, lat, lng FROM stops", null)) {
            while (c.moveToNext()) {
                Location.distanceBetween(point.latitude, point.longitude, c.getDouble(1), c.getDouble(2), distance);
                KeyValue stop = new KeyValue(c.getInt(0), distance[0]);
                if (nearest == null || stop.compareTo(nearest) < 0) {
                    nearest = stop;
                }
            }
        }
        return nearest;
    }

    public String getStopName(int stopId) {
        try (Cursor c = db.rawQuery("SELECT name FROM stops WHERE id = ?", new String[]{String.valueOf(stopId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Every subline that stops at the stop.
     */
    public ArrayList<Type_Lines> getLinesAtStop(int stopId) {
        return readLines(SUBLINES + " WHERE s.id IN (SELECT subline FROM subline_stops WHERE stop = ?)" + ORDER,
                String.valueOf(stopId));
    }

    /**
     * The name of the subline when it reaches the stop, or null.
     */
    public String getSubline(Type_Lines subline, int stopId) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM subline_stops WHERE subline = ? AND stop = ?",
                new String[]{String.valueOf(subline.getId()), String.valueOf(stopId)})) {
            return c.moveToFirst() ? subline.getSublinea() : null;
        }
    }

    /**
     * The sublines of other lines that share a stop with the subline.
     */
    public ArrayList<Type_Lines> getTransferLines(Type_Lines subline) {
        return readLines(SUBLINES + " WHERE s.line <> ? AND s.id IN (SELECT a.subline FROM subline_stops a"
                        + " JOIN subline_stops b ON a.stop = b.stop WHERE b.subline = ?)" + ORDER,
                subline.getLinea(), String.valueOf(subline.getId()));
    }

    /**
     * One KeyValue (a, b, stop name) for each stop the two sublines share, in a's order.
     */
    public ArrayList<KeyValue> getConnections(Type_Lines a, Type_Lines b) {
        ArrayList<KeyValue> connections = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT st.name FROM subline_stops x JOIN subline_stops y ON x.stop = y.stop"
                        + " JOIN stops st ON st.id = x.stop WHERE x.subline = ? AND y.subline = ? ORDER BY x.seq",
                new String[]{String.valueOf(a.getId()), String.valueOf(b.getId())})) {
            while (c.moveToNext()) {
                connections.add(new KeyValue(a, b, c.getString(0)));
            }
        }
        return connections;
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i != array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
