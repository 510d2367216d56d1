package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass gives its layout and says whether it has a toolbar and
 * an Up arrow; the base adds the screen's toolbar, its own menu items and analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final int MENU_PREFERENCES = Menu.FIRST + 100;

    private Toolbar toolbar;

    /**
     * Tells whether a screen was opened from another screen of this app, which it can go Up to.
     */
    static class ParentChecker {
        /**
         * True when the screen was not started as the launcher's entry point and its parent list
         * names another screen. The style name does not change the answer.
         */
        boolean isReachable(Activity activity, String style) {
            Intent intent = activity.getIntent();
            if ((intent == null) || Intent.ACTION_MAIN.equals(intent.getAction())
                    || !(activity instanceof MivorioActivity)) {
                return false;
            }
            String ownName = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!ownName.equals(packagePrefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Screens of this app that may be this one's parent, without the package prefix.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * A detail screen always offers Up to the screen it details.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the subclass's views exist, with the toolbar's colour (-1 when it has none) and
     * -1 for the text colour, which the theme then gives.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) background).getColor();
        }
        if (getHandleCustomWindowColor() && (swatchColor != -1)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, -1);
    }

    protected final void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The subclass's menu is already in menu; withBaseItems adds the base's own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        if (withBaseItems) {
            menu.add(Menu.NONE, MENU_PREFERENCES, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
        Analytics.trackScreen(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
}
