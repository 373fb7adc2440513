package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Radio250409Test {
    private AndroidHost host;
    private ActivityController<Radio250409> controller;
    private Radio250409 screen;

    @Before
    public void open() throws Exception {
        host = new AndroidHost().withApp();
        controller = Robolectric.buildActivity(Radio250409.class).setup();
        screen = controller.get();
        assertTrue(host.idleUntil(() -> screen.recyclerView.getAdapter() != null
            && screen.recyclerView.getAdapter().getItemCount() == 3));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.shutDown();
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
            // The failed lookup only closes its progress dialog (this screen's rule).
            screen.trackInfoItem = item;
            screen.showDialog(3);
            assertTrue(host.idleUntil(() -> screen.trackInfoTask == null));
            assertFalse(screen.showingTrackInfo);

            screen.trackInfoItem = item;
            screen.showDialog(3);
            assertTrue(host.idleUntil(() -> screen.showingTrackInfo));
            assertEquals("Gone FM", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRestartClearsAStalePlayingMarkInTheCache() throws Exception {
        String stream = screen.getResources().getStringArray(R.array.Radio250409_track_files)[2];
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemStatus(stream, CacheItem.CacheState.PLAYING);
        controller.stop();
        controller.restart();
        assertTrue(host.idleUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.STOPPED));
    }
}
