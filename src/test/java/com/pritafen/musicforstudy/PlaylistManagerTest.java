/*
 * Sends each of the eight screens' playlist managers its LOAD, EXPAND, SAVE and CANCEL intents and
 * checks the local broadcasts each request produces. One receiver listens for every manager's
 * result actions and records each one as a short string. run clears that record, starts the
 * service and idles the host, so each call returns just its own broadcasts. The managers' static
 * current-playlist accessors are reached by reflection under either of two names, which lets a
 * test seed or clear a playlist before a request and inspect it afterwards.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The eight playlist managers, each driven through its intents as its screen does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every manager's extras, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.pritafen.musicforstudy.PlaylistManager.extra.";
    private static final String[] SCREENS = {"Radio250409", "Radio250410", "Radio250411", "Radio250412",
        "Radio250414", "Audio464943", "Audio465002", "Audio465005"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<>();
    private String screen;

    @Before
    public void listen() throws Exception {
        // Starts the local station servers, so expanding the radio screens' playlist entries has
        // something to fetch.
        StationServer.startAll();
        IntentFilter filter = new IntentFilter();
        for (String name : SCREENS) {
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
                // Five result actions for each of eight screens: forty actions on one filter.
                filter.addAction("com.pritafen.musicforstudy." + name + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action's last segment plus any status; for example, an ERROR broadcast
                // with status CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private Class<?> manager() throws ClassNotFoundException {
        // Manager class names are the screen name plus "_PlaylistManager"; a screen without such a
        // class throws ClassNotFoundException.
        return Class.forName("com.pritafen.musicforstudy." + screen + "_PlaylistManager");
    }

    private Intent action(String action, String filename) throws Exception {
        Intent intent = new Intent("com.pritafen.musicforstudy." + screen + ".PlaylistManager.action." + action, null, app, manager());
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent through the manager and gives the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.idle();
        return new ArrayList<>(broadcasts);
    }

    private Playlist current() throws Exception {
        for (String getter : new String[] {"getCurrentPlaylist", "getLastPlaylist"}) {
            try {
                // The accessors are static, hence the null receiver. A manager with neither name
                // ends in NoSuchMethodException.
                return (Playlist) manager().getDeclaredMethod(getter).invoke(null);
            } catch (NoSuchMethodException e) {
                // The other name.
            }
        }
        throw new NoSuchMethodException("current playlist of " + screen);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        for (String setter : new String[] {"setCurrentPlaylist", "setLastPlaylist"}) {
            try {
                manager().getDeclaredMethod(setter, Playlist.class).invoke(null, playlist);
                return;
            } catch (NoSuchMethodException e) {
                // The other name.
            }
        }
    }

    private Intent expand(String filename) throws Exception {
        // Makes an empty playlist named after the screen the current one; the EXPAND request then
        // fills it from the screen's resource arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.name = screen + "/list";
        setCurrent(seed.build());
        return action("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", array("files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (String name : SCREENS) {
            screen = name;
            String file = name + "_playlist.json";
            // Nothing has been saved yet, so the first LOAD finds no file.
            assertEquals(name, "[PLAYLIST_NOT_LOADED NOT_FOUND]", run(action("LOAD", file)).toString());

            // SAVE_AFTER_EXPANDING makes one request send both the expanded and the saved
            // broadcast, in that order.
            assertEquals(name, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand(file)).toString());
            Playlist expanded = current();
            // Radio screens list three tracks and the audio screens four.
            assertEquals(name, 4 - (name.startsWith("Radio") ? 1 : 0), expanded.size());

            // Clearing the current playlist makes the next LOAD read the saved file.
            setCurrent(null);
            assertEquals(name, "[PLAYLIST_LOADED]", run(action("LOAD", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)).toString());
            assertEquals(name, expanded.id, current().id);
            assertEquals(name, expanded.getItem(0).uri, current().getItem(0).uri);

            File saved = app.getFileStreamPath(file);
            // Backdates the file by two days, past the one-day (86,400,000 ms) limit, so the same
            // LOAD now reports STALE.
            saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals(name, "[PLAYLIST_NOT_LOADED STALE]", run(action("LOAD", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)).toString());

            for (Intent request : new Intent[] {action("LOAD", file), expand(file)}) {
                // The manager's service instance is fetched first, then CANCEL is started ahead of
                // the request. Each request must then answer with the cancellation for its own
                // kind of work.
                host.service(manager().asSubclass(android.app.Service.class));
                app.startService(action("CANCEL", null));
                assertEquals(name, request.getAction().endsWith("LOAD") ? "[ERROR CANCELLED_LOADING]"
                    : "[ERROR CANCELLED_EXPANDING]", run(request).toString());
            }
        }
    }

    @Test
    public void eachManagerReportsItsErrors() throws Exception {
        for (String name : SCREENS) {
            screen = name;
            // An empty filename fails as a loading error, not as NOT_FOUND.
            assertEquals(name, "[ERROR ERROR_LOADING]", run(action("LOAD", "")).toString());

            setCurrent(null);
            // With nothing current, EXPAND without resource ids and SAVE each report their own
            // error.
            assertEquals(name, "[ERROR ERROR_EXPANDING]", run(action("EXPAND", "x.json")).toString());
            assertEquals(name, "[ERROR ERROR_SAVING]", run(action("SAVE", "x.json")).toString());

            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not json".getBytes());
            }
            // Unparseable content is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, and no
            // playlist is left current.
            assertEquals(name, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(action("LOAD", "bad.json")).toString());
            assertNull(name, current());
        }
    }
}
