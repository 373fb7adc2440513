package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expanderReplacesPlsAndM3uPlaylistsByTheirStreams() throws Exception {
        StationServer.startAll();
        Playlist playlist = new Playlist.PlaylistExpander("Radio/list", "Radio/list").expand(
            new String[] {"http://localhost:8761/listen.pls", "http://localhost:8762/listen.m3u", "a.wav"},
            new String[] {"Focus", "Lo-fi", "Tone"}, new String[] {"", "", ""},
            new String[] {"playlist", "playlist", "asset"}).build();
        assertEquals(3, playlist.size());
        assertEquals("http://localhost:8761/stream", playlist.getItem(0).uri);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(1).type);
        assertEquals("http://localhost:8762/stream", playlist.getItem(1).uri);
        assertEquals("Radio", playlist.folder);
    }
}
