/*
 * Hosts the podcast settings screen: an app-bar activity that places PodcastPreferencesFragment in
 * its content area and closes on the Up button. An Analytics session is begun in onCreate and
 * ended in onStop. The static getDefaultPlayMode reads the same DEFAULT_PLAY_MODE preference the
 * fragment edits, so other code can learn the chosen player type.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the preference is unset; a stored string that names no PlayerType
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            playerType = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.startSession(this);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Only a layout that includes a toolbar gets it installed as the support action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up closes the screen, and the item still passes to super, whose result is
                // returned.
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Prefs");
    }

    @Override
    protected void onStop() {
        super.onStop();
        InterstitialManager.onActivityStopped(this);
        Analytics.endSession(this);
    }
}
