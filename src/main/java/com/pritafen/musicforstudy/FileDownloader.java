/*
 * A started service that queues each download intent on a single-thread executor and counts the
 * unfinished ones on the main thread, stopping itself when the count falls back to zero. Cancel
 * requests record a time per uri in a concurrent map, which the worker checks before a transfer
 * and before every read. download() checks for a cancel and for an existing target, writes into a
 * ".part" file, renames it over the target, and reports each stage through broadcast(), which
 * copies every extra of the request so receivers can match a reply to its request.
 */
package com.pritafen.musicforstudy;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP to TO_PATH, one request after another on a worker thread, and tells
 * of it by local broadcasts that echo the request's extras. The file appears under TO_PATH only
 * when complete; a cancelled or failed download leaves none. A CANCEL request (FROM_URI, TIMESTAMP)
 * cancels the downloads of that uri requested up to its time.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra key read from requests and added to broadcasts, as in EXTRA +
     * "TO_PATH".
     */
    private static final String EXTRA = "com.pritafen.musicforstudy.extra.";
    /**
     * A broadcast's action is this prefix plus its kind: CANCELLED, DOWNLOADED, DOWNLOADING,
     * PROGRESS or ERROR.
     */
    private static final String BROADCAST = "com.pritafen.musicforstudy.FileDownloader.broadcast.";
    /** At most one PROGRESS broadcast in this time, in ms. */
    private static final long PROGRESS_INTERVAL = 500;

    /** The time of the last cancel, by uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    /**
     * Downloads queued but not yet finished; it is changed only on the main thread, in
     * onStartCommand and in the posted completion, so it needs no lock.
     */
    private int pendingDownloads;
    /**
     * The newest start id; stopSelf(int) stops the service only when no start request has arrived
     * after that id.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.pritafen.musicforstudy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later cancel for the same uri replaces the earlier time; a cancel without
            // TIMESTAMP records 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            // With nothing queued, the cancel has no download to reach, so the service may stop at
            // once.
            if (pendingDownloads == 0) {
                stopSelf(startId);
            }
        } else {
            pendingDownloads++;
            // The single worker thread runs downloads one at a time, in the order they arrived.
            worker.execute(() -> {
                download(intent);
                // The decrement is posted back to the main thread, so the count is never changed
                // from two threads.
                mainHandler.post(() -> {
                    if (--pendingDownloads == 0) {
                        stopSelf(lastStartId);
                    }
                });
            });
        }
        // The system does not restart the service after killing it, so downloads still queued then
        // are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops the queued downloads and interrupts the running one.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when a cancel for its uri is as late as its TIMESTAMP or
        // later: a cancel at 200 stops requests stamped 100 and 200 but not one stamped 300.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            send("CANCELLED", request);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set, and then no connection is
        // made.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        // Bytes go to a file beside the target, which is renamed only when complete, so the target
        // never holds a partial download.
        File temporary = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status other than 200 is reported as ERROR with its code and message, and no
            // file is written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type without parameters, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            long progressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs before every read, so a cancel takes effect within one
                // 8192-byte buffer; cancelled ends up true only when the loop stopped on a cancel
                // rather than at the end of the stream.
                for (int n; !(cancelled = isCancelled(request)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    // progressTime starts at 0, so the first chunk always sends PROGRESS and later
                    // ones at most every 500 ms; no PROGRESS is sent for the final bytes.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = System.currentTimeMillis();
                        send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", received).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                temporary.delete();
                send("CANCELLED", request);
            } else if (temporary.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                // When the rename fails, the part file is removed and ERROR names the target.
                temporary.delete();
                sendError(request, "Cannot write " + target);
            }
        } catch (IOException e) {
            // Reached as well when the part file cannot be opened; the exception's text becomes
            // ERROR_MESSAGE.
            temporary.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the kind, with all the request's extras. */
    private Intent broadcast(String what, Intent request) {
        // putExtras copies all of the request's extras, so every reply carries the FROM_URI,
        // TO_PATH and TIMESTAMP of the request it answers.
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(String what, Intent request) {
        send(broadcast(what, request));
    }

    private void sendError(Intent request, String message) {
        send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
