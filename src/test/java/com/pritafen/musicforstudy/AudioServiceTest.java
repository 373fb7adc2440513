/*
 * Tests AudioService against Robolectric's ShadowMediaPlayer: the calm-noise playlist's three
 * asset tracks and one remote file are registered with durations that tell them apart, and a local
 * receiver turns each broadcast into a short string such as "STATE_CHANGED Playing". Tests send
 * start intents, idle the host, then compare the broadcast sequence, position, duration, playlist
 * state and foreground notification. They cover play, pause, seek, next and stop; what a track's
 * end does under each repeat mode; loading another playlist through a pending intent; handling an
 * expanded list; the notification's target screen; and failures opening a file or a stream.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.pritafen.musicforstudy.audio.action.";
    private static final String EXTRA = "com.pritafen.musicforstudy.extra.";
    private static final String FAN = "http://localhost:8763/tracks/fan.wav";

    private Application app;
    private AndroidHost host;
    private AudioService service;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // An asset is known by its offset in the package; the descriptor objects differ per open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] assets = {"white_noise.wav", "brown_noise.wav", "pink_noise.wav"};
        for (int i = 0; i < assets.length; i++) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio465005/" + assets[i])) {
                // The durations tell the tracks apart: 1000 ms for the first, 2000 for the second ...
                ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new MediaInfo(1000 * (i + 1), 0));
            }
        }
        // The remote track lasts 4000 ms, longer than any asset, so its end can be told apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FAN), new MediaInfo(4000, 0));
        host = new AndroidHost().bindable(AudioService.class, ACTION + "START");
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        String[] actions = {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"};
        for (String action : actions) {
            filter.addAction("com.pritafen.musicforstudy.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An event is the last segment of the action plus the STATE extra or, failing
                // that, the first of the other listed extras present; for example STATE_CHANGED
                // with STATE "Paused" becomes "STATE_CHANGED Paused".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA + "STATE");
                for (String key : new String[] {"NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (value == null && intent.hasExtra(EXTRA + key)) {
                        value = intent.getExtras().get(EXTRA + key);
                    }
                }
                events.add(value == null ? name : name + " " + value);
            }
        }, filter);
    }

    /** The calm-noise screen's list: three assets of its folder, then a remote file. */
    private Playlist calmList() {
        Playlist playlist = new Playlist.PlaylistExpander("calm", "Audio465005/list").fromResources(app,
            R.array.Audio465005_track_files, R.array.Audio465005_track_titles,
            R.array.Audio465005_track_descriptions, R.array.Audio465005_track_types).build();
        // The notification test expects the content intent to open this class.
        playlist.ownerClassName = "com.pritafen.musicforstudy.Audio465005";
        return playlist;
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex.intValue());
        }
        app.startService(intent);
        // Idling after each command lets the service finish handling it before anything is
        // asserted.
        host.idle();
    }

    /** The broadcasts since the last call. */
    private List<String> events() {
        // Returns a copy and clears the list, so each assertion sees only the broadcasts since the
        // previous call.
        List<String> sent = new ArrayList<>(events);
        events.clear();
        return sent;
    }

    /** Lets the track play for the given time. */
    private void playFor(int millis) {
        // Advancing the main looper's clock lets the shadow player reach track ends or scheduled
        // errors, and the host then handles what they caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    @Test
    public void playPauseNextAndStopDriveThePlayerAndTellTheScreens() {
        Playlist playlist = calmList();
        service.setPlaylist(playlist);
        service.setPlayWhenReady(false);
        send("PLAY", 1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Brown Noise",
            "STATE_CHANGED Playing"), events());
        // Track 1 was registered as 1000 * (1 + 1) = 2000 ms, which confirms brown noise is
        // loaded.
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        ShadowService shadow = shadowOf(service);
        assertEquals("Brown Noise", shadow.getLastForegroundNotification().extras.getString("android.text"));

        send("PAUSE", null);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        // Pausing leaves the foreground but keeps the notification; only STOP removes it, as the
        // end of the test checks.
        assertTrue(shadow.isForegroundStopped());
        assertFalse(shadow.getNotificationShouldRemoved());
        // A seek while paused broadcasts the new position, and resuming starts from it.
        service.seekTo(500);
        host.idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 500"), events());
        send("PLAY", null);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertEquals(500, service.getPosition());

        send("NEXT", null);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Pink Noise",
            "STATE_CHANGED Playing"), events());
        // NEXT moves from index 1 to index 2, registered as 3000 ms.
        assertEquals(3000, service.getDuration());

        send("STOP", null);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), events());
        assertFalse(service.hasTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Playlist playlist = calmList();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        playFor(1000);
        // The first 1000 ms bring the 1000 ms track to its end and those broadcasts are dropped;
        // the next 1000 ms end it again and must start the same track, White Noise, anew.
        events();
        playFor(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED White Noise",
            "STATE_CHANGED Playing"), events());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        // Index 3 is the remote file, so playback counts as streaming; after its 4000 ms,
        // ALL_TRACKS wraps round to index 0.
        assertTrue(service.isStreaming());
        playFor(4000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("White Noise", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        events();
        playFor(4000);
        // With repeat off, the end of the last track stops playback and clears the now-playing
        // text.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), events());
    }

    @Test
    public void aPlayForAnotherListLoadsItFirst() throws Exception {
        Intent load = new Intent("load calm list");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "calm")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        host.idle();
        // The service holds no list with id "calm", so it fires the load intent and stays stopped
        // until a list arrives.
        assertEquals("load calm list", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isStopped());

        Playlist other = calmList();
        other.id = "other";
        loadOnWorker(other);
        // A loaded list whose id does not match the requested one is not taken.
        assertNull(service.getPlaylist());
        Playlist loaded = calmList();
        loadOnWorker(loaded);
        assertSame(loaded, service.getPlaylist());
        // The matching list is taken and the requested index 2 starts at once.
        assertEquals("Pink Noise", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /** A playlist manager's worker thread hands the service a loaded list. */
    private void loadOnWorker(Playlist list) throws InterruptedException {
        // The service is handed the list from a separate thread; after join, idling the host runs
        // whatever that call left for the service.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(list));
        worker.start();
        worker.join();
        host.idle();
    }

    @Test
    public void anExpandedListReplacesTheHeldOneOnlyWhenStopped() {
        Playlist playlist = calmList();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        AudioService.onPlaylistExpanded(calmList());
        host.idle();
        // While a track plays, an expanded list does not replace the held one.
        assertSame(playlist, service.getPlaylist());
        send("STOP", null);
        AudioService.onPlaylistExpanded(calmList());
        host.idle();
        // Once stopped, the expanded list clears the held one instead of becoming it.
        assertNull(service.getPlaylist());
    }

    @Test
    public void theNotificationOpensTheListsScreen() {
        service.setPlaylist(calmList());
        send("PLAY", 0);
        // The foreground notification's content intent must open the playlist's owner screen and
        // mark that it came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.pritafen.musicforstudy.Audio465005", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        Playlist playlist = calmList();
        // Pointing at a folder with no assets makes opening track 0 fail, which stops playback
        // with an error broadcast.
        playlist.folder = "Missing";
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track",
            "ERROR Error opening the file for reading"), events());

        Playlist radio = new Playlist();
        radio.id = "radio";
        radio.add(new AudioItem("http://localhost:8761/stream", "Focus", "", AudioItem.TrackType.LIVE_STREAM));
        // One hour, so the stream cannot end before the scheduled error.
        MediaInfo station = new MediaInfo(3600000, 0);
        // The shadow player raises an error 100 ms into the stream; playFor(100) reaches it, and
        // the last broadcast must be the station error.
        station.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8761/stream"), station);
        service.setPlaylist(radio);
        send("PLAY", 0);
        playFor(100);
        List<String> sent = events();
        assertEquals("ERROR Error connecting to the station", sent.get(sent.size() - 1));
        assertTrue(service.isStopped());
    }
}
