/*
 * Runs every screen as a user would, with one parameterized case per screen name. Each screen is
 * opened by tapping its launcher row. Its rows are then tapped, long-pressed and read while
 * AndroidHost idles the app until the player, dialogs or cache reach the expected state. Radio and
 * audio screens differ in where the stop control sits, which track info is shown and which row
 * actions appear, so the radio flag picks the branch. Each test starts from a fresh host with the
 * app and ends by shutting it down; the shuffle-mode test swaps in a second host for the app's
 * next run.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Each screen's jobs, run from the launcher as a user does them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The {0} pattern names each case after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {
            "Radio250409",
            "Radio250410",
            "Radio250411",
            "Radio250412",
            "Radio250414",
            "Audio464943",
            "Audio465002",
            "Audio465005",
        }) {
            // Each case gets one constructor argument: the screen name.
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final boolean radio;
    private AndroidHost host;
    private Activity activity;
    private RecyclerView rows;
    private List<String> titles;

    public ScreenTest(String screen) {
        this.screen = screen;
        this.radio = screen.startsWith("Radio");
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new AndroidHost().withApp();
        open();
    }

    private void open() throws Exception {
        Activity launcher = host.launch();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher row is found by the screen's place in MainActivity.SCREENS, so this list's
        // order need not match it.
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(list.getChildAt(index), index, index);
        // follow gives the activity that the launcher's tap started, and its class name must equal
        // the screen name.
        activity = host.follow(launcher);
        assertEquals(screen, activity.getClass().getSimpleName());
        titles = Arrays.asList(activity.getResources().getStringArray(
            activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName())));
        rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // The test waits until the adapter holds one row per title in the screen's resources.
        assertTrue("the list fills", host.idleUntil(() -> rowCount() == titles.size()));
    }

    @After
    public void endTheProcess() {
        host.shutDown();
    }

    private int rowCount() {
        // With no adapter set yet, the count is zero.
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    private View row(int position) {
        // An exact 480×800 measure and layout makes the recycler bind the rows that fit. Without
        // it, findViewHolderForAdapterPosition finds no holder and this throws.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Long-presses the row and gives its context menu's items. */
    private List<MenuItem> contextMenu(int position) {
        row(position).performLongClick();
        host.idle();
        ListAdapter adapter = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        // Closes the menu; its MenuItem objects stay in use for select.
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    private static List<Integer> groups(List<MenuItem> items) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : items) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    private void select(List<MenuItem> items, int group) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                // Calls the activity's handler directly with the item, as a tap in the menu would,
                // then idles so its work runs.
                activity.onContextItemSelected(item);
                host.idle();
                return;
            }
        }
        // Lists the groups present, so a failure shows what the menu held.
        throw new AssertionError("no item of group " + group + " in " + groups(items));
    }

    @Test
    public void listsItsTracks() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(titles, shown);
    }

    @Test
    public void playsPausesAndStopsATrack() throws Exception {
        row(1).performClick();
        // Playback runs in the player service, so the test idles until that service reports
        // playing.
        assertTrue(host.idleUntil(() -> player().isPlaying()));
        assertEquals(titles.get(1), player().getCurrentItem().title);
        // The playback notification leads back to this screen.
        Intent back = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), back.getComponent().getClassName());

        activity.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPaused());

        // Radio screens have a stop button; audio screens put stop in the options menu.
        if (radio) {
            activity.findViewById(R.id.stop).performClick();
        } else {
            shadowOf(activity).clickMenuItem(R.id.stop);
        }
        host.idle();
        assertTrue(player().isStopped());
    }

    /** Opened again while a track plays, the screen leaves it playing. */
    @Test
    public void leavesAPlayingTrackWhenOpenedAgain() throws Exception {
        row(1).performClick();
        assertTrue(host.idleUntil(() -> player().isPlaying()));
        // Goes through the launcher again while track 1 is still playing.
        open();
        assertTrue(host.settle());
        assertTrue(player().isPlaying());
        assertEquals(titles.get(1), player().getCurrentItem().title);
    }

    /** In the app's next run, the screen's list takes the shuffle mode that a screen's shuffle control stored. */
    @Test
    public void loadsItsListInTheStoredShuffleMode() throws Exception {
        // The mode is stored under the preference file and key the screen is expected to read, and
        // commit writes it before the host shuts down.
        activity.getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", Playlist.ShuffleMode.SHUFFLE.name()).commit();
        host.shutDown();
        // A fresh host stands for the app's next run.
        host = new AndroidHost().withApp();
        open();
        assertTrue(host.settle());
        row(0).performClick();
        assertTrue(host.idleUntil(() -> player().isPlaying()));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    /** The time runs with the track and blinks while it is paused. */
    @Test
    public void showsThePlayingTime() throws Exception {
        row(1).performClick();
        assertTrue(host.idleUntil(() -> player().isPlaying()));
        // Advancing host time by 3000 ms makes the time read 0:03.
        host.pass(3000);
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        assertEquals("0:03", time.getText().toString());
        activity.findViewById(R.id.pause).performClick();
        host.idle();
        // 500 ms into the pause the blinking time is hidden, and 500 ms later it shows again.
        host.pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * A station's status on the radio screens; a file's tags on the audio screens (their last track),
     * shown after another row's info in the same dialog.
     */
    @Test
    public void showsTrackInfo() throws Exception {
        // Radio screens are checked on their first row and audio screens on their last.
        int row = radio ? 0 : titles.size() - 1;
        if (!radio) {
            // The shadow retriever has tags only for the uri registered here, so the artist comes
            // from this line.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(row).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recordings");
        }
        // Another row's info is opened and dismissed first, so the second look checks that the
        // dialog is filled for the new row.
        trackInfo(1).dismiss();
        Dialog info = trackInfo(row);
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles.get(row)));
        if (radio) {
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            // The station status text must begin with the online string.
            assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        } else {
            assertEquals("Field Recordings", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        }
    }

    private Dialog trackInfo(int row) throws InterruptedException {
        // Group 6 is the track-info item.
        select(contextMenu(row), 6);
        assertTrue("the info dialog opens", host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog with the title_text view counts, so a progress dialog shown on the way
            // is not mistaken for the info.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
        return ShadowDialog.getLatestDialog();
    }

    /** A stream whose server gives no status page is asked once, closing the progress dialog; the screen then remembers it. */
    @Test
    public void doesNotAskAFailedStatusPageAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Loopback on port 0 gives a free port; every request is counted and answered 404 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            int row = titles.size() - 1;
            // Rewriting the item the adapter returns makes the last row a live stream on this
            // server.
            item(row).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            item(row).type = AudioItem.TrackType.LIVE_STREAM;
            // Info is asked for twice, and the count must still be 1 after each, so the second ask
            // must not reach the server.
            for (int i = 0; i < 2; i++) {
                select(contextMenu(row), 6);
                assertTrue(host.idleUntil(() -> asked.get() == 1));
                assertTrue(host.settle());
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertFalse("the progress dialog closes", dialog instanceof ProgressDialog && dialog.isShowing());
            }
            // A last idle lets any late request arrive before the final count.
            host.idle();
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** The cache sync that runs when the screen comes back clears a PLAYING mark of a track not playing. */
    @Test
    public void clearsAStalePlayingMarkWhenItComesBack() throws Exception {
        String uri = item(titles.size() - 1).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks the last track PLAYING in the cache while nothing plays, then restarts the
        // activity.
        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        host.restart(activity);
        // The sync must bring that mark back to STOPPED.
        assertTrue(host.idleUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.STOPPED));
    }

    @Test
    public void sharesWhatIsSelected() throws Exception {
        // Tapping the first row makes it the selection that share reports.
        row(0).performClick();
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with the listening_to string filled with the first title.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, titles.get(0))));
    }

    @Test
    public void offersItsRowActions() throws Exception {
        int last = titles.size() - 1;
        List<MenuItem> items = contextMenu(last);
        if (radio) {
            // Radio rows offer three groups, and picking group 14 plays that row's station.
            assertEquals(Arrays.asList(14, 6, 4), groups(items));
            select(items, 14);
            assertTrue(host.idleUntil(() -> player().isPlaying()));
            assertEquals(titles.get(last), player().getCurrentItem().title);
        } else {
            // Audio rows offer ten groups, and picking group 12 must download the file named in
            // the screen's track_files array.
            assertEquals(Arrays.asList(14, 11, 12, 13, 19, 6, 1, 2, 3, 4), groups(items));
            select(items, 12);
            AudioCacheService cache = host.service(AudioCacheService.class);
            String uri = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_files", "array", activity.getPackageName()))[last];
            // The cache is checked by the resource's file entry, not by the adapter item's uri.
            assertTrue("the track is downloaded", host.idleUntil(() -> cache.isCached(uri)));
        }
    }
}
