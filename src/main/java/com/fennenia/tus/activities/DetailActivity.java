/*
 * Titles the toolbar with the stop's number and name and shows an empty list. It then fetches
 * arrivals for the "ID" extra on an AsyncTask. When the task finishes on the UI thread,
 * showArrivals fills the list with one text line per arrival or shows the load-error text.
 */
package com.fennenia.tus.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennenia.tus.R;
import com.fennenia.tus.types.Type_Info;

import java.util.ArrayList;

import database.ArrivalsFetcher;

/**
 * A stop and its arrivals: extras "numParada" and "nParada" name the stop, "ID" is the id the
 * operator's server knows it by.
 */
public class DetailActivity extends AppCompatActivity {

    private ArrayAdapter<String> arrivals;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("numParada") + " " + getIntent().getStringExtra("nParada"));
        }
        emptyText = findViewById(R.id.emptyText);
        // Starts empty; showArrivals clears and refills it once the fetch returns.
        arrivals = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.arrivalsList);
        list.setAdapter(arrivals);

        // The network call runs off the main thread. A new fetch starts each time onCreate runs,
        // such as after the activity is recreated.
        new ArrivalsTask().execute(getIntent().getStringExtra("ID"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showArrivals(ArrayList<Type_Info> result) {
        arrivals.clear();
        // ArrivalsFetcher returns null when the server does not answer with HTTP 200 or any step
        // throws. A failed fetch and an empty result both show the loadError text.
        if (result == null || result.isEmpty()) {
            emptyText.setText(R.string.loadError);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        for (Type_Info arrival : result) {
            // For example, Type_Info("5", "Centro", 3) gives "5 - Centro: " followed by the
            // minutes string formatted with 3.
            arrivals.add(arrival.getLinea() + " - " + arrival.getRuta() + ": "
                    + getString(R.string.minutes, arrival.getTiempo1()));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ArrivalsTask extends AsyncTask<String, Void, ArrayList<Type_Info>> {
        @Override
        protected ArrayList<Type_Info> doInBackground(String... ids) {
            // execute was given exactly one id, so ids[0] is that stop's id.
            return new ArrivalsFetcher().getArrivals(getApplicationContext(), ids[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Type_Info> result) {
            showArrivals(result);
        }
    }
}
