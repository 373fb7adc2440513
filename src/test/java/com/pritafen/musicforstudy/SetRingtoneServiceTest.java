/*
 * Tests SetRingtoneService with an asset item, a folder and a ringtone type: on success the
 * asset's bytes land in the media store and become the default sound of that type, and on a
 * missing asset an error is broadcast. Each test starts the service through setSound and reads the
 * local broadcasts only after host.idle() returns. The receiver that listen registers before every
 * test collects those broadcasts. The action of the first broadcast tells success (RINGTONE_SET)
 * from failure (ERROR).
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras sent to and from the service are this prefix plus a suffix; the error
     * message extra has its own full name.
     */
    private static final String PREFIX = "com.pritafen.musicforstudy.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test
     * and holds broadcasts in the order they were received.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter requires every category of an intent to be in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT match; broadcasts without categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The asset path the first test opens is the folder, a slash and the uri, e.g.
     * Audio465005/white_noise.wav, which is what it compares the copy against.
     */
    private void setSound(String uri, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "White noise", "", AudioItem.TrackType.ASSET))
            .putExtra(PREFIX + "AUDIO_FOLDER", "Audio465005")
            .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Tests index broadcasts.get(0) right after this returns, so a service that had not
        // broadcast by then would make that call throw.
        host.idle();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setSound("white_noise.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The stored row must sit under the notifications directory, keep the asset's file name
        // and be flagged as a notification (IS_NOTIFICATION = 1).
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, row.getString(0));
            assertEquals("white_noise.wav", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        try (InputStream asset = app.getAssets().open("Audio465005/white_noise.wav");
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The copy must equal the asset byte for byte.
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Reads in 8192-byte chunks until read gives -1 and writes only the n bytes read, so for a
     * 10000-byte file it writes 8192 then 1808 and no stale buffer bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void missingAssetEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The message must name the file that could not be found.
        assertTrue(broadcasts.get(0).getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE").contains("missing.wav"));
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
