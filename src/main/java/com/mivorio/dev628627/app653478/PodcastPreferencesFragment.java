/*
 * Shows the podcast preferences from the podcast_prefs XML and keeps each ListPreference's summary
 * showing its chosen entry. The play-mode summary is set on resume. Later changes arrive through a
 * listener that is registered in onResume and removed in onPause, so callbacks only come while the
 * screen is active.
 */
package com.mivorio.dev628627.app653478;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        Analytics.trackFragment(this);

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails the instanceof check, and non-list
        // preferences keep their summary.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
