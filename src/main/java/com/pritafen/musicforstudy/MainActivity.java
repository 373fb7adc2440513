/*
 * Builds the list from two parallel arrays: SCREENS gives each screen's simple class name and
 * TITLES the string resource shown for it, so both must keep the same length and order. A tap
 * starts the activity by name within the app's package, without referring to its class in code.
 */
package com.pritafen.musicforstudy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the parent that R.array.activity_000_classes names: lists the 8 screens under
 * their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String[] SCREENS = {"Radio250409", "Radio250410", "Radio250411", "Radio250412",
        "Radio250414", "Audio464943", "Audio465002", "Audio465005"};
    /**
     * TITLES[i] labels SCREENS[i]; a TITLES array shorter than SCREENS throws in onCreate.
     */
    static final int[] TITLES = {R.string.Radio250409_activity_title, R.string.Radio250410_activity_title,
        R.string.Radio250411_activity_title, R.string.Radio250412_activity_title,
        R.string.Radio250414_activity_title, R.string.Audio464943_activity_title,
        R.string.Audio465002_activity_title, R.string.Audio465005_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are read once, as strings, because ArrayAdapter shows the objects it is given.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first row starts the app's package name plus ".Radio250409"; a name with no activity
        // declared in the manifest makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
