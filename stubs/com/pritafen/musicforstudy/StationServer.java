/*
 * Runs one HTTP server per station name on consecutive loopback ports, started once per process by
 * startAll. startAll skips a name whose port is already bound, so the map can hold fewer than six
 * stations. Each station's requests run on its own daemon threads. stream raises currentListeners
 * and peakListeners under the instance lock and lowers the count when the client hangs up or
 * online turns false, and statusPage reads those fields under the same lock. Tests switch the
 * volatile online flag to turn the status page's state and the /stream path off and on.
 */
package com.pritafen.musicforstudy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stations the radio screens list, which can't be reached from
 * here: one small shoutcast-like server per station on loopback (port 8761 and up). Each gives
 * /listen.pls and /listen.m3u naming its stream, the stream itself at /stream (a placeholder tone,
 * sent until the listener hangs up, counting listeners), the status page /7.html computed from the
 * station's live state, and /tracks/NAME.wav, a placeholder track that the audio screens list as
 * remote files.
 */
public final class StationServer {
    /** The stations, by name, on ports FIRST_PORT, FIRST_PORT + 1, … in this order. */
    static final String[] NAMES = {"focus", "lofi", "classical", "ambient", "jazz", "night"};
    static final int FIRST_PORT = 8761;
    static final String[] SONGS = {"Morning Pages", "Quiet Hours", "Deep Work", "Slow Rain"};
    private static final Map<String, StationServer> stations = new LinkedHashMap<>();

    final String name;
    final int port;
    final int maxListeners = 32;
    final int bitrate = 128;
    volatile boolean online = true;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private final long startedAt = System.currentTimeMillis();
    private HttpServer server;

    private StationServer(String name, int port) {
        this.name = name;
        this.port = port;
    }

    /**
     * Starts every station once per process and returns them by name. A port that another
     * process's stations already hold is left to them.
     */
    public static synchronized Map<String, StationServer> startAll() throws IOException {
        if (stations.isEmpty()) {
            for (int i = 0; i < NAMES.length; i++) {
                StationServer station = new StationServer(NAMES[i], FIRST_PORT + i);
                try {
                    station.start();
                } catch (BindException e) {
                    continue;
                }
                stations.put(station.name, station);
            }
        }
        return stations;
    }

    /** The base URL of the station, e.g. http://localhost:8761 */
    String url() {
        return "http://localhost:" + port;
    }

    private void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station-" + name);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The song the station plays now: each lasts a minute. */
    String currentSong() {
        long minutes = (System.currentTimeMillis() - startedAt) / 60000;
        return SONGS[(int) (minutes % SONGS.length)] + " - " + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/listen.pls")) {
            send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url() + "/stream\n"
                + "Title1=" + name + "\nLength1=-1\nVersion=2\n");
        } else if (path.equals("/listen.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + "\n" + url() + "/stream\n");
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", statusPage());
        } else if (path.equals("/stream") && online) {
            stream(exchange);
        } else if (path.startsWith("/tracks/") && path.endsWith(".wav")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            byte[] tone = tone(2, 440 + path.length() * 10);
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        } else {
            send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
        }
    }

    /** Shoutcast's status page: listeners, status, peak, max, unique listeners, bitrate, song. */
    synchronized String statusPage() {
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + ","
            + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + (online ? currentSong() : "")
            + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", name);
        exchange.sendResponseHeaders(200, 0);
        byte[] tone = tone(1, 330);
        try (OutputStream out = exchange.getResponseBody()) {
            while (online) {
                out.write(tone);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A WAV file of a sine tone: 8 kHz, 8 bit, mono. */
    static byte[] tone(int seconds, int frequency) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + samples, 4);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, 8000, 4);
        writeInt(wav, 8000, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 8, 2);
        writeAscii(wav, "data");
        writeInt(wav, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) (60 * Math.sin(2 * Math.PI * frequency * i / 8000.0)));
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
