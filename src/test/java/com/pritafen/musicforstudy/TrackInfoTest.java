/*
 * Tests two background tasks: RemoteInfoTask, which reads a stream's status page, and
 * AssetInfoTask, which reads an asset's tags. fetch runs a RemoteInfoTask, blocks on get() and
 * then idles the host before returning heard. heard records each listener call in call order, so a
 * failed page shows its error at index 0 and the empty result at index 1. The status-page tests
 * use a shared StationServer and a local HttpServer whose reply is set by the page and code fields
 * before each fetch.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * Errors are stored as "CODE HTML" strings so they can be compared with assertEquals; results
     * are stored as TrackResult objects so they can be compared with assertSame.
     */
    private final List<Object> heard = new ArrayList<>();
    private String page;
    private int code;

    /** What the listener heard from the status page of the stream: its errors, then its result. */
    private List<Object> fetch(String streamUrl) throws Exception {
        // Cleared so that index 0 is always this fetch's first call.
        heard.clear();
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
            @Override
            public void onResult(TrackResult result) {
                heard.add(result);
            }

            @Override
            public void onError(String html, int code) {
                heard.add(code + " " + html);
            }
        });
        // heard is returned only after both the task's background work and host.idle() have
        // finished.
        task.execute(streamUrl).get();
        host.idle();
        return heard;
    }

    @Test
    public void stationStatusPageGivesItsStateOnlineAndOffline() throws Exception {
        // startAll skips a station whose port another process holds, so get gives null in that
        // case.
        StationServer station = StationServer.startAll().get("focus");
        TrackResult online = (TrackResult) fetch(station.url() + "/stream").get(0);
        // Status 1 and the values 32 and 128 are the station's online flag, maxListeners and
        // bitrate as its page reports them.
        assertEquals(1, online.status);
        assertEquals(32, online.maxListeners);
        assertEquals(128, online.bitrate);
        // Only the " - focus" suffix is checked because the song part changes every minute.
        assertEquals(" - focus", online.getSongTitle().substring(online.getSongTitle().indexOf(" - ")));
        // Stations are shared for the whole process, so the finally block turns this one back on
        // for later tests.
        station.online = false;
        try {
            TrackResult offline = (TrackResult) fetch(station.url() + "/stream").get(0);
            assertEquals(0, offline.status);
            assertEquals("", offline.getSongTitle());
        } finally {
            station.online = true;
        }
    }

    @Test
    public void songTitleKeepsItsCommasAndOtherPagesAreErrors() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by path prefix and answers 404 to any other path, so a
        // result proves that the task asked this host and port for /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // The first six fields are numbers. As asserted, the first is current listeners (3),
            // the third is peak (5) and the fifth is unique (4). The song title is everything
            // after the sixth comma, so its own commas stay.
            page = "<html><body>3,1,5,32,4,64,Bach, Goldberg Variations, Aria</body></html>";
            code = 200;
            TrackResult result = (TrackResult) fetch(stream).get(0);
            assertEquals("Bach, Goldberg Variations, Aria", result.getSongTitle());
            assertEquals(3, result.currentListeners);
            assertEquals(4, result.uniqueListeners);
            assertEquals(5, result.peakListeners);
            page = "<html><body>Icecast status</body></html>";
            // A page without the fields gives error -1 with the page, then the shared empty
            // result.
            assertEquals("-1 " + page, fetch(stream).get(0));
            assertSame(TrackResult.empty(), heard.get(1));
            page = "<html><body>404 Not Found</body></html>";
            code = 404;
            // An HTTP 404 gives -3 with the body.
            assertEquals("-3 " + page, fetch(stream).get(0));
            assertSame(TrackResult.empty(), heard.get(1));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the request gets no page and the error is -2 with null.
        assertEquals("-2 null", fetch(stream).get(0));
        assertSame(TrackResult.empty(), heard.get(1));
    }

    @Test
    public void assetTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio465005/white_noise.wav");
        // The shadow returns metadata only for a matching source, so the source is built from the
        // descriptor, offset and length of the same AssetFileDescriptor given to the task.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "White Noise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Study Lab");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Noises");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        List<TrackInfo> infos = new ArrayList<>();
        new AssetInfoTask(infos::add).execute(file).get();
        host.idle();
        TrackInfo info = infos.get(0);
        assertEquals("White Noise", info.title);
        assertEquals("Study Lab", info.artist);
        assertEquals("Noises", info.album);
        assertEquals("2019", info.year);
        // Reading the same source now throws, and the task must then deliver null rather than
        // partial info.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not a media file"));
        new AssetInfoTask(infos::add).execute(file).get();
        host.idle();
        assertNull(infos.get(1));
    }
}
