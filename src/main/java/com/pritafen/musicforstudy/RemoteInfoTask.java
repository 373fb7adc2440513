/*
 * Runs one status look-up on AsyncTask's background thread. doInBackground builds the status-page
 * URL from the stream's scheme, host and port, fetches it with a browser user agent, and parses it
 * with TrackResult.fromStatusPage. On failure it leaves the page and the code in two fields.
 * onPostExecute then reads those fields on the main thread and reports to the listener.
 */
package com.pritafen.musicforstudy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its shoutcast status page, scheme://host:port/7.html of the
 * stream's URL, and gives the listener the station's state on the main thread.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackResult> {

    /**
     * onError comes first on a failure: with the page and -1 when it is not a status page, with
     * the body and -3 on an HTTP status other than 200, with null and -2 when the server can't be
     * reached. onResult follows with TrackResult.empty() then.
     */
    public interface DownloadListener {
        void onResult(TrackResult result);

        void onError(String html, int code);
    }

    /** Shoutcast servers send the status page to browsers only; any other client gets the stream. */
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final DownloadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String errorHtml;
    private int errorCode;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... streamUrls) {
        HttpURLConnection http = null;
        try {
            URL stream = new URL(streamUrls[0]);
            http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            http.setRequestProperty("User-Agent", USER_AGENT);
            int code = http.getResponseCode();
            // getErrorStream may be null, for example for an error with no body. The page is then
            // taken as the empty string.
            InputStream in = code == 200 ? http.getInputStream() : http.getErrorStream();
            String html = in == null ? "" : read(in);
            // A non-200 answer is never parsed, so an error page that looks like a status page
            // still counts as -3.
            TrackResult result = code == 200 ? TrackResult.fromStatusPage(html) : null;
            if (result == null) {
                errorHtml = html;
                errorCode = code == 200 ? -1 : -3;
            }
            return result;
        } catch (IOException e) {
            // errorHtml stays null on this path, and that null is what the listener receives.
            errorCode = -2;
            return null;
        } finally {
            if (http != null) {
                // Runs on every path, including after a failed read of the body.
                http.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(errorHtml, errorCode);
            result = TrackResult.empty();
        }
        listener.onResult(result);
    }
}
