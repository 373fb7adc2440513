package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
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
public class Radio250414Test {
    private AndroidHost host;
    private ActivityController<Radio250414> controller;
    private Radio250414 screen;

    @Before
    public void open() throws Exception {
        host = new AndroidHost().withApp();
        controller = Robolectric.buildActivity(Radio250414.class).setup();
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
            for (int i = 0; i < 2; i++) {
                screen.showingTrackInfo = false;
                screen.trackInfoItem = item;
                screen.showDialog(3);
                assertTrue(host.idleUntil(() -> screen.showingTrackInfo));
                TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                assertEquals("Gone FM", title.getText().toString());
            }
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRestartClearsAStalePlayingMarkInTheCache() throws Exception {
        String stream = screen.getResources().getStringArray(R.array.Radio250414_track_files)[2];
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemStatus(stream, CacheItem.CacheState.PLAYING);
        controller.pause().stop().restart().resume();
        assertTrue(host.idleUntil(() -> cache.getItem(stream).state == CacheItem.CacheState.STOPPED));
    }
}
