/*
 * Sets up the layout and toolbar and registers this activity with ScreenUtils, so scrolling lists
 * can hide and show its toolbar. It then places a ScheduleFragment in the container.
 */
package com.fennenia.tus.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennenia.tus.R;

import app.schedule.ScheduleFragment;
import utils.ScreenUtils;

/**
 * The start: hosts the lines list.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ScreenUtils.setupActivity(this);
        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ScheduleFragment())
                    .commit();
        }
    }
}
