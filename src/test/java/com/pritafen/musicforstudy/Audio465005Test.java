package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The track-info lookup of Audio465005: a file's tags and its error paths, and a stream whose status page failed. */
@RunWith(RobolectricTestRunner.class)
public class Audio465005Test {
    private AndroidHost host;
    private ActivityController<Audio465005> controller;
    private Audio465005 activity;

    @Before
    public void open() throws Exception {
        host = new AndroidHost().withApp();
        controller = Robolectric.buildActivity(Audio465005.class).setup();
        activity = controller.get();
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Asks for the item's info as the row's context menu does. */
    private void ask(AudioItem item) {
        ShadowDialog.reset();
        ShadowToast.reset();
        activity.removeDialog(2);
        activity.pendingItem = item;
        activity.showDialog(3);
    }

    /** Asks for the item's info and gives the dialog's text of the view. */
    private String info(AudioItem item, int textView) throws Exception {
        ask(item);
        assertTrue(host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(textView)).getText().toString();
    }

    @Test
    public void fileInfoShowsItsTagsAToastWhenUnreadableAndTheItemWhenMissing() throws Exception {
        AudioItem fan = (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
            .getAdapter()).getItem(3);
        DataSource source = DataSource.toDataSource(fan.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Office Sounds");
        assertEquals("Office Sounds", info(fan, R.id.artist_text));

        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not a media file"));
        ask(fan);
        assertTrue(host.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        AudioItem missing = new AudioItem("rain.wav", "Rain", "Soft rain", AudioItem.TrackType.ASSET);
        assertEquals("Rain", info(missing, R.id.title_text));
        assertEquals("Soft rain", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AudioItem stream = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Rain Radio",
                "Rain all night", AudioItem.TrackType.LIVE_STREAM);
            assertEquals("Rain Radio", info(stream, R.id.title_text));
            assertEquals(1, asked.get());
            assertEquals("Rain Radio", info(stream, R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
