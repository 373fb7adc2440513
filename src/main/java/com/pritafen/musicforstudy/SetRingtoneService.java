/*
 * Runs each request on IntentService's single worker thread, one request after another.
 * onHandleIntent reads the item, the folder and the sound type from the extras, picks the public
 * folder for that type, and opens the source. It then makes the media-store entry and file, copies
 * the bytes in, and makes the entry the default. The done intent starts as success and is replaced
 * by the error intent on any caught failure, so each request sends one local broadcast.
 */
package com.pritafen.musicforstudy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its file (an asset
 * of the playlist's folder, or a remote file) to the public folder for that kind of sound, through
 * the media store that registers it as that kind (on Android 10 and up the media store makes the
 * file), and sets it as the default. Broadcasts RINGTONE_SET when done, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras, actions and broadcasts carry this prefix, so callers and receivers must build
     * the same names.
     */
    private static final String PREFIX = "com.pritafen.musicforstudy.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone. Any type other than notification or alarm also keeps the
        // ringtone folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        Intent done = new Intent(PREFIX + "RINGTONE_SET");
        // The file takes the last path segment of the item's URI as its name; for example,
        // a/b/song.mp3 gives song.mp3. Its extension gives the MIME type, which is null when the
        // extension is not known.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Each flag is set from the type, so the media store lists the entry as that kind of
        // sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // An asset is looked up under the playlist's folder when one is given; for example, folder
        // study and uri a.mp3 open study/a.mp3. Any other item is fetched from its URL. The source
        // stream closes when the block ends, whether it succeeds or fails.
        try (InputStream in = item.isAsset()
                 ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                 : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the public folders: it makes the file, the app writes it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // An output stream is opened only for an entry the store has made.
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
            } else {
                // If the folder can't be made, FileOutputStream throws, and the error broadcast
                // reports it.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                // Before Android 10 the media store is given the file's path in DATA. The file is
                // opened before the entry is inserted.
                values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // One check covers both branches: a failed insert, or no stream for the new entry,
            // ends as an error broadcast.
            if (uri == null || out == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Closing the output stream here means the copy is complete before it becomes the
            // default.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy, so a failed copy leaves the previous default in
            // place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            done = new Intent(PREFIX + "ERROR").putExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE", e.toString());
        }
        // Added to both outcomes, so a receiver's filter must list the default category to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
