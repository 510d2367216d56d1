/*
 * Covers two areas: the preferences screen reached from the radio's menu, and the store links
 * opened by Market126016 (app page) and Market126017 (developer page). The installer name set on
 * the package manager decides which store a link targets: Play by default, otherwise Amazon or
 * Samsung through StoreLauncher's constants. When the test makes Robolectric start only activities
 * that resolve, links no app handles fall back to web addresses. nextView() takes exactly one
 * started VIEW intent and fails on any extra one.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The preferences screen opened from the radio's menu, and the Market classes' store
 * links through StoreLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesAndStoreTest {
    /**
     * The app's package name, which every app-page link ends with.
     */
    private static final String PACKAGE = "com.mivorio.dev628627.app653478";
    private static final String SAMSUNG_PAGE = "http://www.samsungapps.com/appquery/appDetail.as?appId=";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesOpenFromRadioMenuAndFollowPlayMode() {
        Radio185958 radio = new AndroidHost().launch().get();
        Menu menu = shadowOf(radio).getOptionsMenu();
        int preferencesId = -1;
        // The item is found by its title and not by id; if several items match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if ("Preferences".contentEquals(menu.getItem(i).getTitle())) {
                preferencesId = menu.getItem(i).getItemId();
            }
        }
        assertTrue(shadowOf(radio).clickMenuItem(preferencesId));
        // The menu click only records the intent, so the preferences activity is built from that
        // same intent.
        Intent started = shadowOf(radio).getNextStartedActivity();
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();

        assertEquals("Preferences", prefs.toolbar.getTitle().toString());
        assertTrue(prefs.getSupportActionBar().isShowing());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        RecyclerView list = fragment.getListView();
        // The first row is the play-mode preference; with nothing stored its summary is Stream.
        assertEquals("Stream", summaryOf(list.getChildAt(0)));

        // A choice in the list's dialog is stored through the preference.
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        // Lets the list rebind so the row shows the new summary.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", summaryOf(list.getChildAt(0)));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

        ImageButton up = null;
        // The toolbar's up arrow is its ImageButton child; it is found by type because it has no
        // id.
        for (int i = 0; i < prefs.toolbar.getChildCount(); i++) {
            if (prefs.toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) prefs.toolbar.getChildAt(i);
            }
        }
        assertTrue(up.performClick());
        // Up finishes the preferences screen instead of starting another activity.
        assertTrue(prefs.isFinishing());
    }

    private static String summaryOf(View row) {
        // Preference rows show their summary in the platform's android.R.id.summary view.
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void playModeIsStreamWhenNoneStoredAndUnknownNameThrows() {
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        // RADIO is not a PlayerType name, and the test expects reading it back to throw instead of
        // falling back to Stream.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "RADIO").commit();
        assertThrows(IllegalArgumentException.class, () -> PodcastPreferences.getDefaultPlayMode(app));
    }

    @Test
    public void marketClassesOpenPlayLinks() {
        // No installer is set, so both links go to the Play store.
        new Market126016().runIntent(app);
        assertEquals("market://details?id=" + PACKAGE, nextView());
        new Market126017().runIntent(app);
        assertEquals("market://developer?id=Mivorio", nextView());
    }

    @Test
    public void amazonOpensAppPageOrToastsForDeveloperLink() {
        app.getPackageManager().setInstallerPackageName(PACKAGE, StoreLauncher.AMAZON_INSTALLER);
        new Market126016().runIntent(app);
        assertEquals("amzn://apps/" + PACKAGE, nextView());
        new Market126017().runIntent(app);
        // The Amazon developer link starts nothing and shows a toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungOpensSamsungLink() {
        app.getPackageManager().setInstallerPackageName(PACKAGE, StoreLauncher.SAMSUNG_INSTALLER);
        new Market126016().runIntent(app);
        assertEquals(SAMSUNG_PAGE + PACKAGE, nextView());
        new Market126017().runIntent(app);
        // The Samsung developer link also starts nothing; no toast text is checked here.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void webAddressWhenNoAppHandlesStoreLink() {
        // From here on, Robolectric starts an intent only if some activity resolves it.
        shadowOf(app).checkActivities(true);
        String[] web = {
            "http://play.google.com/store/apps/details?id=" + PACKAGE,
            "http://play.google.com/store/apps/developer?id=Mivorio",
            "http://www.amazon.com/gp/mas/dl/" + PACKAGE,
            SAMSUNG_PAGE + PACKAGE};
        for (String url : web) {
            // A fake browser is registered for the web addresses only, so the store-scheme links
            // find no handler and fall back to these.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }
        new Market126016().runIntent(app);
        assertEquals(web[0], nextView());
        new Market126017().runIntent(app);
        assertEquals(web[1], nextView());
        app.getPackageManager().setInstallerPackageName(PACKAGE, StoreLauncher.AMAZON_INSTALLER);
        new Market126016().runIntent(app);
        assertEquals(web[2], nextView());
        // Samsung's web address serves as both links; a browser that opens it is enough.
        app.getPackageManager().setInstallerPackageName(PACKAGE, StoreLauncher.SAMSUNG_INSTALLER);
        new Market126016().runIntent(app);
        assertEquals(web[3], nextView());
    }

    private String nextView() {
        // Exactly one activity must have been started since the last check; its data string is
        // returned.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        return intent.getDataString();
    }
}
