/*
 * Drives PlaylistAdapter inside a small activity that binds Audio465005's tracks to a RecyclerView
 * and records what the adapter reports back. Rows are checked for their text and their
 * current-track marks, and taps must reach onItemClick. Long presses open a context menu dialog
 * whose items come from the adapter first and from the activity's own callback last. Each item
 * carries its row as item id, so a pick can be traced back to its row.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen in small: lists Audio465005's tracks, the remote one (row 3) current. */
    public static class ListActivity extends Activity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Positions reported by onItemClick, in tap order.
         */
        final List<Integer> clicked = new ArrayList<>();
        MenuItem picked;
        RecyclerView recycler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The four resource arrays are read side by side: entry i of each describes track i.
            Playlist playlist = new Playlist.PlaylistExpander(this).fromResources(this, R.array.Audio465005_track_files,
                R.array.Audio465005_track_titles, R.array.Audio465005_track_descriptions, R.array.Audio465005_track_types).build();
            playlist.setCurrentIndex(3);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The activity serves as context, tap listener and menu listener at once.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio465005));
            setContentView(recycler);
        }

        @Override
        public void onItemClick(int position) {
            clicked.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            // Group 6 marks the screen's own item, and using the position as item id lets
            // onContextItemSelected tell which row was pressed.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            picked = item;
            return true;
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the recycler has bound its
     * rows before any test reads them.
     */
    private final ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();

    private View row(int position) {
        // Throws a NullPointerException for a position whose row is not bound.
        return activity.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean isBold(TextView text) {
        // A null typeface counts as not bold, and only an exact BOLD style passes, so BOLD_ITALIC
        // would not.
        return text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Long-presses the row: its context menu's dialog shows up. */
    private AlertDialog longPress(int position) {
        row(position).performLongClick();
        // Idling the main looper runs any work the long press posted before the latest dialog is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The group ids of the menu's items, each checked to carry the row as item id. */
    private static List<Integer> groups(AlertDialog menu, int position) {
        ListAdapter items = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Fails if any item lacks the row's position as its item id.
            assertEquals(position, item.getItemId());
            groups.add(item.getGroupId());
        }
        return groups;
    }

    @Test
    public void rowShowsItsTrackMarksTheCurrentOneAndPlaysOnTap() {
        TextView title = (TextView) row(0).findViewById(R.id.row_title);
        assertEquals("White Noise", title.getText().toString());
        assertEquals("Even noise", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        // Row 0 is not the current track, so it is neither activated nor bold.
        assertFalse(row(0).isActivated());
        assertFalse(isBold(title));
        assertTrue(row(3).isActivated());
        assertTrue(isBold((TextView) row(3).findViewById(R.id.row_title)));

        row(1).performClick();
        assertEquals(Arrays.asList(1), activity.clicked);
    }

    @Test
    public void longPressOffersTheActionsThatApplyThenTheScreensOwn() {
        // An asset that is not the current track: it can only be played.
        assertEquals(Arrays.asList(14, 6), groups(longPress(0), 0));

        // The current track, a remote file: pause, stop, start over and the cache actions too.
        AlertDialog menu = longPress(3);
        // The current remote track gets more actions, and group 6 from the screen still comes
        // last.
        assertEquals(Arrays.asList(14, 16, 17, 18, 11, 12, 13, 19, 6), groups(menu, 3));
        // Index 1 is the second item, group 16; the click must reach the activity's
        // onContextItemSelected with the row still attached.
        Shadows.shadowOf(menu).clickOnItem(1);
        assertEquals(16, activity.picked.getGroupId());
        assertEquals(3, activity.picked.getItemId());
    }
}
