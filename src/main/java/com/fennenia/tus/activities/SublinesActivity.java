/*
 * Shows one bus line's stops split into sublines, one swipeable tab per subline. onCreate reads
 * the "line" and "name" extras and has InfoDataImporter load that line's sublines. It then reads
 * back, from Type_Sublines' static getters, the flat stop list and the index where each subline
 * starts. setupPages cuts the stop list at those indices into SublineFragment pages titled by
 * their first and last stop, and the TabLayout is bound to the pager only afterwards. The menu's
 * find-me action forwards the line name to FindMe_Activity.
 */
package com.fennenia.tus.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fennenia.tus.R;
import com.fennenia.tus.types.Type_Sublines;
import com.google.android.material.tabs.TabLayout;

import database.InfoDataImporter;
import database.InfoDatabaseHelper;

import fragments.SublineFragment;

import utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SublinesActivity extends AppCompatActivity {

    /**
     * Line identifier from the "line" extra; it is also handed to FindMe_Activity, and stays null
     * when the extra is missing.
     */
    private String lineName;
    /**
     * Flat list of Type_Sublines stops for the whole line, in the order the sublineStarts indices
     * refer to.
     */
    private ArrayList sublines;
    /**
     * Index in sublines where each subline begins; the entry at position 0 is not read, as the
     * first page always starts at 0.
     */
    private int[] sublineStarts;

    /**
     * Menu click handler; returning true marks the click as handled.
     */
    private boolean openFindMe(MenuItem item){
        Intent findMeIntent = new Intent(this.getApplicationContext(), FindMe_Activity.class);
        findMeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        findMeIntent.putExtra("line", this.lineName);
        startActivity(findMeIntent);
        return true;
    }

    /**
     * Keeps fragments and titles in two parallel lists, so page i shows fragments[i] under
     * titles[i]; all pages are added before the adapter is set on the pager.
     */
    private static class SublinesPagerAdapter extends FragmentPagerAdapter{
        private final List fragments = new ArrayList<>();
        private final List titles = new ArrayList<>();

        private SublinesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addPage(SublineFragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) this.titles.get(position);
        }

        @Override
        public SublineFragment getItem(int position) {
            return (SublineFragment) fragments.get(position);
        }
    }


    private void setupPages(ViewPager host_pager){
        SublinesPagerAdapter pageAdapter = new SublinesPagerAdapter(getSupportFragmentManager());

        // sublineNum advances inside the body rather than in the header, so it is already past the
        // current subline when the empty-range continue runs. Example: starts {0, 4, 9} and 12
        // stops give pages [0,4), [4,9) and [9,12), the last one ending at sublines.size().
        for(int sublineNum = 0; sublineNum != sublineStarts.length; ){
            int sub1_pos = 0;
            int sub2_pos;

            if(sublineNum != 0){
                sub1_pos = sublineStarts[sublineNum];
            }

            sublineNum += 1;

            if(sublineNum > sublineStarts.length - 1){
                sub2_pos = sublines.size();
            }else {
                sub2_pos = sublineStarts[sublineNum];
            }

            List subList = sublines.subList(sub1_pos, sub2_pos);

            // Can happen sometimes
            if(subList.isEmpty()){
                // The empty range gets no page; the other sublines still do.
                continue;
            }


            String title_0 = ((Type_Sublines) subList.get(0)).getnParada();
            String title_1 = ((Type_Sublines) subList.get(subList.size() - 1)).getnParada();

            // The title runs from the first to the last stop of the page, e.g. "A-F"; a page whose
            // two ends share a name keeps just that name.
            String finalTitle = title_0 + "-" + title_1;

            if(title_0.equals(title_1)) {
                finalTitle = title_0;
            }

            SublineFragment stopFragment = new SublineFragment();
            // Copied into a new ArrayList so the fragment holds its own list rather than a view
            // backed by sublines.
            stopFragment.setStops(new ArrayList<>(sublines.subList(sub1_pos, sub2_pos)));
            pageAdapter.addPage(stopFragment, finalTitle);
        }

        host_pager.setAdapter(pageAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate and setContentView so the inflated
        // layout picks them up.
        AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sublines);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        TabLayout sublinesTabs = findViewById(R.id.tabs);

        ViewPager host = findViewById(R.id.pager);

        setSupportActionBar(mToolbar);
        final Bundle extras = this.getIntent().getExtras();

        // With no extras there is no line to show, so the activity closes at once.
        if(extras == null){
            finish();
            return;
        }

        String name = extras.getString("name");
        this.lineName = extras.getString("line");

        // Without a line the pager gets no pages, but the toolbar title below is still set.
        if(this.lineName != null) {
            InfoDatabaseHelper db = new InfoDatabaseHelper(this.getApplicationContext(), "info.db");
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            InfoDataImporter busInfo = new InfoDataImporter(this.getApplicationContext(), sqLiteDatabase, "info.db", null);
            busInfo.loadSublines(this.lineName);

            // Read only after loadSublines has run for this line.
            this.sublineStarts = Type_Sublines.getSublineasPos();
            this.sublines = Type_Sublines.getSublines();


            if(sublines == null || sublines.isEmpty()){
                finish();
                return;
            }

            setupPages(host);

            // Runs after setupPages has set the adapter, because the tabs take their titles from
            // the pager's adapter.
            sublinesTabs.setupWithViewPager(host);
        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(name);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sublines, menu);

        menu.findItem(R.id.action_find_me).setOnMenuItemClickListener(this::openFindMe);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
