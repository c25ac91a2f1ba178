package database;

import android.content.Context;

import com.fennenia.tus.R;
import com.fennenia.tus.types.SearchResponse2;
import com.fennenia.tus.types.Type_Info;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Asks the operator's server for the arrivals at a stop, on the caller's thread. The server's
 * address is the arrivals_url setting.
 */
public class ArrivalsFetcher {

    private static final int TIMEOUT_MS = 5000;

    /**
     * One entry per line and destination, with its nearest bus in whole minutes, or null when no
     * answer can be had.
     */
    public ArrayList<Type_Info> getArrivals(Context context, String stopId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.arrivals_url) + URLEncoder.encode(String.valueOf(stopId), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            SearchResponse2[] lines;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                lines = new Gson().fromJson(reader, SearchResponse2[].class);
            }
            if (lines == null) {
                return null;
            }
            ArrayList<Type_Info> arrivals = new ArrayList<>();
            for (SearchResponse2 line : lines) {
                if (line.estimations == null) {
                    continue;
                }
                for (SearchResponse2.Estimations estimation : line.estimations) {
                    addNearest(arrivals, String.valueOf(line.line), estimation);
                }
            }
            return arrivals;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Keeps, for each line and destination, only the bus that arrives first. */
    private static void addNearest(ArrayList<Type_Info> arrivals, String line, SearchResponse2.Estimations estimation) {
        Type_Info arrival = new Type_Info(line, estimation.destination, estimation.remainingTime / 60);
        for (int i = 0; i != arrivals.size(); i++) {
            Type_Info other = arrivals.get(i);
            if (other.getLinea().equals(line) && other.getRuta().equals(estimation.destination)) {
                if (arrival.getTiempo1() < other.getTiempo1()) {
                    arrivals.set(i, arrival);
                }
                return;
            }
        }
        arrivals.add(arrival);
    }
}
