/*
 * Drives each playlist screen's start-up in a fixed order. onCreate sets the layout and decides
 * the Up arrow from isToolbarEnabled, isParentReachable and the parent names. onPostCreate hands
 * the toolbar hook no colours and queues onDelayedAdLoad. Pressing Up starts the first parent
 * class by name and closes this screen, while subclasses supply every abstract answer.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the playlist screens: sets the screen's content and its action bar, leads Up to the
 * parent screen, and calls the screen's hooks for the toolbar colours and the delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen may lead Up to its parent: only under an AppCompat (material) theme. */
    public static class ActivityHelper {
        /**
         * Both conditions must hold: the theme word must be exactly "material" and the context's
         * theme must resolve colorPrimary; for example "holo" gives false whatever the theme
         * defines.
         */
        public boolean isReachable(Context context, String theme) {
            return "material".equals(theme)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The fully qualified class names of the parent screens; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colours, -1 for none: the screen then takes them from its toolbar theme. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is read; getSupportActionBar is null under a
        // theme without one, and then Up is left as it is.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // Up is shown only with a reachable parent and at least one name; an empty array hides
            // it, which also keeps index 0 valid in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no artwork, so there is no swatch of its colours.
        onToolbarSwatchReady(-1, -1);
        // Posting puts onDelayedAdLoad on the main thread's queue, so it runs after onPostCreate
        // and the start-up work already queued have finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the screen is up; screens load their content ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        // The activity's title is the support action bar's title.
        setTitle(titleRes);
    }

    /** The screens' menu, inflated by them, is shown as the framework decides; the flag changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP closes the activities above an existing instance of the parent in the task
            // instead of stacking a second copy on top.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // The screen finishes itself as well, so it leaves the back stack even when the parent
            // was not below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
