/*
 * Opens the launcher through AndroidHost and reads its list of eight screen titles. It then taps
 * the fourth row and checks that the activity it starts is Radio250412.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheEightScreensAndOpensTheOneTapped() {
        Activity launcher = new AndroidHost().launch();
        // The list is taken as the first child of the content frame, so the launcher must make the
        // ListView its whole content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, list.getCount());
        assertEquals(launcher.getString(R.string.Radio250412_activity_title), list.getItemAtPosition(3));
        assertEquals(launcher.getString(R.string.Audio465005_activity_title), list.getItemAtPosition(7));

        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(Radio250412.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
