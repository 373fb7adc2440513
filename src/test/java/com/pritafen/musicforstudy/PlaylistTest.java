/*
 * Exercises Playlist and AudioItem with no screen involved. It expands remote playlist entries
 * into streams, steps next and previous under each repeat mode, walks a shuffled order, and
 * round-trips an AudioItem through a Parcel. The list helper builds asset-only playlists whose
 * file, title and description are all the same "trackN" string.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expanderReplacesPlsAndM3uPlaylistsByTheirStreams() throws Exception {
        // The local station servers must be running for the two remote entries to be fetched.
        StationServer.startAll();
        Playlist playlist = new Playlist.PlaylistExpander("Radio/list", "Radio/list").expand(
            new String[] {"http://localhost:8761/listen.pls", "http://localhost:8762/listen.m3u", "a.wav"},
            new String[] {"Focus", "Lo-fi", "Tone"}, new String[] {"", "", ""},
            new String[] {"playlist", "playlist", "asset"}).build();
        // Each pls or m3u entry is replaced by one stream, so three entries stay three items.
        assertEquals(3, playlist.size());
        assertEquals("http://localhost:8761/stream", playlist.getItem(0).uri);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(1).type);
        assertEquals("http://localhost:8762/stream", playlist.getItem(1).uri);
        // The folder is the part of the name before the slash.
        assertEquals("Radio", playlist.folder);
    }

    @Test
    public void expansionThatFetchesNothingFails() {
        // An entry whose fetch finds nothing makes build() return null rather than an empty
        // playlist.
        assertNull(new Playlist.PlaylistExpander("x", "x").expand(new String[] {"http://localhost:8761/missing.pls"},
            new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"}).build());
    }

    private static Playlist list(int size, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i;
            types[i] = "asset";
        }
        Playlist playlist = expander.expand(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        // A fresh playlist sits before its first track, so the first next gives 0.
        assertEquals(0, off.next(Playlist.AdvanceReason.COMPLETED));
        off.setCurrentIndex(2);
        // With repeat OFF, the last track has no next for either reason, so next returns -1.
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        off.setCurrentIndex(0);
        // previous at the first track stays at 0 rather than wrapping.
        assertEquals(0, off.previous());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats track 1 when it completed, but a manual next still moves on to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes on to 0, then previous from 0 goes back to 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceInTheShuffledOrder() {
        Playlist playlist = list(20, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() builds the order that next then follows.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        StringBuilder order = new StringBuilder();
        for (int index = playlist.next(Playlist.AdvanceReason.COMPLETED); index != -1;
             index = playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(index);
            order.append(index).append(' ');
        }
        assertEquals(20, played.size());
        // With 20 tracks, a shuffled order that begins 0 to 9 in sequence is vanishingly unlikely,
        // so this catches an unshuffled order.
        assertFalse(order.toString().startsWith("0 1 2 3 4 5 6 7 8 9 "));
        int last = playlist.getCurrentIndex();
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // A previous followed by a manual next returns to the last track, so both directions
        // follow the same shuffled order.
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8761/stream", "Focus", "Beats", AudioItem.TrackType.LIVE_STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameItem(item));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.type.isLiveStream());
        // Empty items never match, not even one another.
        assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
    }
}
