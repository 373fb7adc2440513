package com.pritafen.musicforstudy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.pritafen.musicforstudy.SetRingtoneService.";

    /** Stands in for Android's media provider, which Robolectric lacks: it keeps the rows put in. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void listen() {
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "White noise", "", AudioItem.TrackType.ASSET))
            .putExtra(PREFIX + "AUDIO_FOLDER", "Audio465005")
            .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.idle();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setSound("white_noise.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "white_noise.wav");
        try (InputStream asset = app.getAssets().open("Audio465005/white_noise.wav")) {
            byte[] bytes = new byte[(int) copy.length()];
            new DataInputStream(asset).readFully(bytes);
            assertEquals(-1, asset.read());
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.Audio.Media.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void missingAssetEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
