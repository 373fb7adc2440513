/*
 * Drives AudioCacheService through start intents and watches the local broadcasts it sends, while
 * StationServer serves tracks, HTML and a stream on localhost. Downloads and deletes run on real
 * threads, so each test waits by running AndroidHost until a broadcast or item state appears. The
 * tests cover downloading then deleting a track, refusing an HTML answer, cancelling a running
 * download, and saving a cache file then loading it back after the service is stopped. The test
 * also calls the running service's own methods, fetched from the host.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the service reads and sends.
     */
    private static final String EXTRA = "com.pritafen.musicforstudy.extra.";
    /**
     * Prefix of the service's broadcast actions; the last word names the event.
     */
    private static final String BROADCAST = "com.pritafen.musicforstudy.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every matching broadcast, kept in arrival order and never cleared within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService service;
    private File directory;

    @Before
    public void setUp() throws Exception {
        // Starts the local servers that the test URIs on ports 8761 and 8762 point to.
        StationServer.startAll();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches a filter only if the filter holds all of its categories, so adding the
        // default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The live service instance, so the tests can call getItem, cancelDownload and the other
        // methods directly.
        service = host.service(AudioCacheService.class);
        // Downloads land here; the tests check its listing to prove that files were written or
        // removed.
        directory = new File(app.getFilesDir(), "downloads");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stopping the service and idling the host after each test keeps one test's service from
        // carrying into the next.
        app.stopService(new Intent(app, AudioCacheService.class));
        host.idle();
    }

    private Intent action(String name) {
        return new Intent("com.pritafen.musicforstudy.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** Runs the host until the condition holds; the downloads and deletes run on real threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", host.idleUntil(condition));
    }

    private Intent awaitBroadcast(String name) throws InterruptedException {
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(BROADCAST + name)));
        // Returns the first broadcast of that name; since the list is never cleared, a later wait
        // for the same name would find the old one.
        return broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + name)).findFirst().get();
    }

    @Test
    public void downloadBringsTheTrackIntoTheCacheAndDeleteRemovesIt() throws Exception {
        String uri = "http://localhost:8761/tracks/piano.wav";
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(new String[] {file.getName()}, directory.list());
        assertTrue(file.getName().endsWith(".wav"));
        // The file must hold exactly what StationServer serves: "/tracks/piano.wav" is 17
        // characters, so the tone is asked for at 440 + 17 * 10 = 610.
        assertArrayEquals(StationServer.tone(2, 440 + "/tracks/piano.wav".length() * 10), Files.readAllBytes(file.toPath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The item keeps only a file name; getTargetPath joins it with the downloads directory to
        // give the same path as the broadcast.
        assertEquals(file.getPath(), service.getTargetPath(item.fileName));

        // Asked again to download and play, the track is already in the cache: it plays at once, and
        // as no download runs, no download notification stays.
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, new Intent("play"), 0)));
        // No wait is needed here: with the track already cached, the autoplay intent is sent
        // straight away and no download stays in the foreground.
        host.idle();
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The DELETED broadcast carries the removed file's path under TO_PATH.
        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The server answers this path with an HTML page, which the service refuses: the error
        // message names text/html and nothing is written.
        String uri = "http://localhost:8761/7.html";
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        Intent error = awaitBroadcast("ERROR");
        // The error broadcast carries the URI under FILE, not FROM_URI.
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(0, directory.list().length);
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        final String uri = "http://localhost:8762/stream";
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // Waiting for DOWNLOADING makes sure the cancel hits a download that is running, not one
        // still queued.
        awaitBroadcast("DOWNLOADING");
        service.cancelDownload(uri);
        await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download must leave no partial file behind.
        assertEquals(0, directory.list().length);
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() throws Exception {
        String name = "audio_cache.dat";
        String first = "http://localhost:8761/tracks/a.wav";
        String second = "http://localhost:8761/tracks/b.wav";
        // The name is registered before the service switches to it; the second argument is null
        // here.
        AudioCacheService.registerCache(name, null);
        service.switchCacheFile(name);
        host.idle();
        // Each entry gets a different kind of data (flag, number, path, status) so that the reload
        // below can check that every kind survived.
        service.setItemFlag(first, true);
        service.setItemInt(first, 42);
        // The path is set on the map itself and lies in the downloads directory; after loading,
        // only its file name "a.wav" is compared.
        AudioCacheService.findCache(name).setPath(first, new File(directory, "a.wav").getPath());
        service.setItemStatus(second, CacheItem.CacheState.QUEUED);
        app.startService(action("SAVE_CACHE"));
        assertEquals(name, awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // As after a restart: a new service, and no map in memory.
        app.stopService(new Intent(app, AudioCacheService.class));
        host.idle();
        // The name is registered again before LOAD_CACHE asks the new service to read the file.
        AudioCacheService.registerCache(name, null);
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
        host.idle();
        assertNotNull(AudioCacheService.findCache(name));
        // The stopped service object is no longer the running one, so the new instance is fetched.
        service = host.service(AudioCacheService.class);
        service.switchCacheFile(name);
        CacheItem item = service.getItem(first);
        assertTrue(item.downloaded);
        assertEquals(42, item.value);
        assertEquals("a.wav", item.fileName);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(second).state);
        // The second entry was only queued, so it must come back with its state and without the
        // downloaded flag.
        assertFalse(service.getItem(second).downloaded);
    }
}
