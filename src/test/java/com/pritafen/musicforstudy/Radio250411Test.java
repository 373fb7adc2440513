package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Radio250411Test {
    private AndroidHost host;
    private ActivityController<Radio250411> controller;
    private Radio250411 screen;

    @Before
    public void open() throws Exception {
        host = new AndroidHost().withApp();
        controller = Robolectric.buildActivity(Radio250411.class).setup();
        screen = controller.get();
        assertTrue(host.idleUntil(() -> screen.recyclerView.getAdapter() != null
            && screen.recyclerView.getAdapter().getItemCount() == 3));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Asks for the item's info as the row's menu does and gives the info dialog once it shows. */
    private Dialog trackInfo(AudioItem item) throws InterruptedException {
        screen.showingTrackInfo = false;
        screen.pendingTrack = item;
        screen.showDialog(3);
        assertTrue(host.idleUntil(() -> screen.showingTrackInfo));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream",
                "Gone FM", "No status page", AudioItem.TrackType.LIVE_STREAM);
            for (int i = 0; i < 2; i++) {
                assertEquals("Gone FM", text(trackInfo(item), R.id.title_text));
            }
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFileShowsItsTags() throws Exception {
        String uri = "http://localhost:8763/tracks/aria.wav";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bach");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1741");
        Dialog info = trackInfo(new AudioItem(uri, "Aria", "Goldberg", AudioItem.TrackType.REMOTE_FILE));
        assertEquals("Aria", text(info, R.id.title_text));
        assertEquals("Bach", text(info, R.id.artist_text));
        assertEquals("1741", text(info, R.id.year_text));
        assertEquals("Goldberg", text(info, R.id.description_text));
    }

    @Test
    public void aRestartClearsAStalePlayingMarkInTheCache() throws Exception {
        String stream = screen.getResources().getStringArray(R.array.Radio250411_track_files)[2];
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemStatus(stream, CacheItem.CacheState.PLAYING);
        controller.stop();
        controller.restart();
        assertTrue(host.idleUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.STOPPED));
    }
}
