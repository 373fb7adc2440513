package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio250412's own track-info rules: its error toasts and the memo of a stream without a status page. */
@RunWith(RobolectricTestRunner.class)
public class Radio250412Test {
    private AndroidHost host;
    private ActivityController<Radio250412> controller;

    @After
    public void endTheProcess() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Asks for the item's info as the context menu does; true once the info dialog shows the item. */
    private boolean showsInfo(Radio250412 screen, AudioItem item) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        screen.removeDialog(2);
        screen.trackInfoItem = item;
        screen.showDialog(3);
        return host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.title_text);
            return title != null && dialog.isShowing() && title.getText().toString().equals(item.title);
        });
    }

    @Test
    public void aStreamWithoutStatusPageIsAskedOnceAndErrorsAreToasted() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>not a station</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new AndroidHost().withApp();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        controller = Robolectric.buildActivity(Radio250412.class, new Intent(
            RuntimeEnvironment.getApplication(), Radio250412.class).putExtra("fromNotification", true)).setup();
        Radio250412 screen = controller.get();
        try {
            AudioItem bad = new AudioItem(stream, "Bad station", "d", AudioItem.TrackType.LIVE_STREAM);
            assertTrue(showsInfo(screen, bad));
            assertEquals(screen.getString(R.string.error_getting_station_info), ShadowToast.getTextOfLatestToast());
            assertTrue(showsInfo(screen, bad));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
        AudioItem gone = new AudioItem(stream + "2", "Gone station", "d", AudioItem.TrackType.LIVE_STREAM);
        assertTrue(showsInfo(screen, gone));
        assertEquals(screen.getString(R.string.error_connecting_station), ShadowToast.getTextOfLatestToast());
    }
}
