/*
 * Checks under Robolectric that a screen built on AndromoActivity, with its hooks filled in the
 * way a real screen fills them, gets its toolbar title and its hook calls from the base, and that
 * Up starts the parent screen and finishes this one. The nested Screen records each hook the base
 * invokes, in order, so the test can assert on that sequence once the main looper has run. A last
 * check asks ActivityHelper.isReachable directly under a non-AppCompat theme.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen in small: its hooks as the eight screens write them, and what the base called. */
    public static class Screen extends AndromoActivity {
        /**
         * Holds one entry per hook call from the base, in call order; the test expects exactly a
         * swatch call and then the ad call.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio465005_activity_title);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio465005_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Whether Up may reach the parent is left to ActivityHelper with the "material" key;
            // the test's last assertion shows it answers false under the platform Material theme.
            return new ActivityHelper().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            // The test expects "swatch -1 -1", so with this setup the base passes -1 for both
            // colors.
            calls.add("swatch " + backgroundColor + " " + foregroundColor);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ad");
        }
    }

    @Test
    public void screenShowsItsTitleAndUpLeadsToTheParent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Runs everything queued on the main looper so that any work the base posted has happened
        // before the recorded calls are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("swatch -1 -1", "ad"), screen.calls);
        ActionBar actionBar = screen.getSupportActionBar();
        // The title is the string set in onCreate through setToolbarTitle, which the app's
        // resources give as "Calm Noise".
        assertEquals("Calm Noise", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Clicking home runs the base's Up handling: it must start MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // Under a theme that is not AppCompat's, the parent is not reachable.
        assertFalse(new AndromoActivity.ActivityHelper().isReachable(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material), "material"));
    }
}
