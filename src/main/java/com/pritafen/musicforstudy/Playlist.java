/*
 * Items sit in a list with a current index; next() and previous() move that index through play
 * order, which is the list order or, in SHUFFLE mode, a permutation drawn lazily and drawn again
 * whenever its length no longer matches the list. PlaylistExpander gathers items from the track
 * arrays, fetching remote playlists over HTTP, and build() copies its fields into a new plain
 * Playlist. PlaylistLoader turns a playlist into JSON and back by reflection over the public
 * String and enum fields, plus the current index and the items. Expander and loader expose
 * volatile pending, running and cancel flags so that another thread can watch or stop them.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the selected track and the order and repeat rules that pick the
 * next one. Screens build it from their track arrays; their playlist managers expand its remote
 * playlists and keep it in a JSON file.
 */
public class Playlist {

    /**
     * In SEQUENTIAL mode play order is simply the list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats a track only when it completes; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The only load mode; it is copied and saved like every other enum field.
     */
    public enum LoadMode { AUTOMATIC }

    /** The logical list: the same id is the same list, whichever object holds it. */
    public String id;
    /**
     * In an expander it also supplies the id and the folder when build() finds them unset.
     */
    public String name;
    public String description;
    /** The assets folder of the list's asset tracks. */
    public String folder;
    /** The screen that shows the list; the playback notification opens it. */
    public String ownerClassName;
    /**
     * Null unless set; a null field is left out of the saved JSON.
     */
    public LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * With OFF, next() past the last track ends the list, and previous() before the first stays on
     * the first.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, as the screens last saw it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /** Metadata that the playlist managers carry over an expansion. */
    public String created;
    public String type;
    public String flags;
    public String author;
    public String category;
    public String language;
    public String genre;
    public String website;
    public String copyright;
    public String artist;
    public String artwork;
    /**
     * Saved and copied like the other String fields; getCacheKey() does not read it but returns
     * the item's uri.
     */
    public String cacheKey;

    /**
     * Items are added only through add() and copyTo(); nothing in this class removes one, so an
     * index handed out keeps pointing at the same item.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected; setCurrentIndex accepts any value, and getCurrentItem gives
     * null for one out of range.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: a permutation of the item indexes. */
    private int[] shuffleOrder;

    /** Touches the class, so it is initialised before a playlist is handed between threads. */
    public static void ensureLoaded() {
    }

    /** True when a track of the arrays is a remote playlist, to be expanded by the playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Only indexes present in both arrays are checked, and the loop stops at the first
        // REMOTE_PLAYLIST; the files array only bounds the loop.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The key of item i in the audio cache: its URI. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index out of range, and also when the item has no uri.
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared with isSameItem, and among duplicates the first one wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, so a null argument finds nothing and gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id. */
    public boolean isSameList(Playlist other) {
        // A list with a null id is never the same as any list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very list given: the same object. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** True when both lists would play in the same shuffled order. */
    public boolean sameShuffleOrder(Playlist other) {
        // Two lists that never drew an order both hold null and compare equal; the comparison uses
        // the stored orders without drawing a new one.
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Draws a new play order for shuffle mode; the selected track stays selected. */
    public void shuffle() {
        // The permutation holds every index once, so three items may give [2, 0, 1]; currentIndex
        // is not touched, so the selected item stays selected while its position in play order
        // changes.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its own default random source, so each call draws a fresh
        // order.
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Selects the track that follows the current one in play order. A track that came to its end is
     * played again under ONE_TRACK; past the last track the list starts over under ALL_TRACKS and
     * otherwise ends. Returns the new current index, or -1 when the list has ended.
     */
    public int next(AdvanceReason reason) {
        // An empty list has no next track, whatever currentIndex holds.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL advance moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no valid current index positionOf gives -1, so position 0 is chosen; at the last of
        // three positions, position becomes 3 and the list ends unless ALL_TRACKS wraps it to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex keeps its old value when the list ends.
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Selects the track before the current one in play order; before the first track it goes round
     * to the last under ALL_TRACKS and otherwise stays on the first. Returns the new current index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no valid current index, -1 minus 1 gives -2, which also falls below zero and picks
        // the last track under ALL_TRACKS and the first otherwise.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Null means play order equals list order; asking for the shuffled order may draw a new one.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A new order is drawn when none exists or the size changed, for instance after add(), so
        // the permutation always covers every item.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The place of an item in play order, or -1 when it is not in the list. */
    private int positionOf(int index) {
        int[] order = playOrder();
        if (order == null || !isValidIndex(index)) {
            // In sequential play the position is the index itself, and an invalid index gives -1.
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        // position must lie in 0..size-1, which next() and previous() make sure of before calling.
        return order == null ? position : order[position];
    }

    void add(AudioItem item) {
        // The shuffle order is not redrawn here; playOrder() redraws it on next use because its
        // length no longer matches.
        items.add(item);
    }

    /** Copies this list's fields and tracks into the given one. */
    void copyTo(Playlist target) {
        // getDeclaredFields includes the private fields, so currentIndex and shuffleOrder are
        // copied along with the public ones.
        for (Field field : Playlist.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static and final fields are skipped; items is final, so it is filled below instead,
            // and the target keeps its own list holding the same item objects.
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    // Values are copied as references, so the target shares this list's
                    // shuffleOrder array.
                    field.set(target, field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The items are appended to whatever the target already holds.
        target.items.addAll(items);
    }

    /**
     * Builds a playlist. A screen builds one from its four parallel track arrays; a playlist
     * manager expands each remote playlist of the arrays into the streams it lists, fetched over
     * HTTP (PLS or M3U). The name "Folder/list" also gives the assets folder, "Folder".
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Set by cancel() from another thread and checked between tracks and between reads.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * True until expand() starts; isPending also reports false once cancelled.
         */
        private volatile boolean pending = true;
        /**
         * The connection being read, kept so that cancel() from another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set only by expand(), and it makes build() give null.
         */
        private boolean expandedNothing;

        public PlaylistExpander(Context context) {
        }

        /**
         * build() turns the name into the id when no id is set.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the arrays as they are, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays are parallel and the loop is bounded by files alone, so any shorter
            // array throws ArrayIndexOutOfBoundsException; remote playlists are added unexpanded,
            // as single items.
            for (int i = 0; i < files.length; i++) {
                add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each remote playlist replaced by the streams it lists. A
         * playlist that cannot be fetched is left out; when nothing is left of a list that had
         * tracks, the expansion failed and build() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending drops and running rises before any work, so an observer never sees both
            // false while an expansion is under way.
            pending = false;
            running = true;
            try {
                // A cancel stops the loop before the next track, and tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromWord(types[i]);
                    if (trackType != AudioItem.TrackType.REMOTE_PLAYLIST) {
                        add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                        continue;
                    }
                    try {
                        // Each stream listed by a remote playlist becomes a LIVE_STREAM item
                        // carrying the playlist's title and description.
                        for (String stream : fetchStreams(files[i])) {
                            add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.LIVE_STREAM));
                        }
                    } catch (IOException e) {
                        // A failed fetch, including one broken by cancel()'s disconnect, drops
                        // only that playlist; the loop goes on with the next track.
                        e.printStackTrace();
                    }
                }
                // Two remote playlists that both fail give size 0 and a null build, while an empty
                // files array is no failure; size() also counts tracks added earlier, so an
                // expander already holding tracks never fails here.
                expandedNothing = files.length > 0 && size() == 0;
            } finally {
                running = false;
            }
            return this;
        }

        /** The stream URLs of a PLS (its FileN entries) or M3U (its lines that are no comment). */
        private List<String> fetchStreams(String url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before reading so cancel() can disconnect it in the middle of a read.
            connection = http;
            String body;
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel ends the read early, and the partial body is still parsed.
                for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                http.disconnect();
                connection = null;
            }
            List<String> streams = new ArrayList<>();
            // PLS is recognised by its first non-blank text, in any case; anything else is read as
            // M3U.
            boolean pls = body.trim().toLowerCase().startsWith("[playlist]");
            for (String line : body.split("\r?\n")) {
                line = line.trim();
                // "File2=s" gives "s"; Title and Length entries do not match and are skipped.
                if (pls && line.matches("(?i)file\\d+=.+")) {
                    streams.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    streams.add(line);
                }
            }
            return streams;
        }

        /** The playlist built so far; null after an expansion that failed. */
        public Playlist build() {
            if (expandedNothing) {
                return null;
            }
            // The result is a fresh Playlist, not the expander, so it carries no expansion flags.
            Playlist playlist = new Playlist();
            copyTo(playlist);
            if (playlist.id == null) {
                // With no id set, the name serves as id, so two builds with the same name are the
                // same list to isSameList.
                playlist.id = name;
            }
            if (playlist.folder == null && name != null && name.contains("/")) {
                // The name "Jazz/evening" gives folder "Jazz"; a name without a slash leaves
                // folder null.
                playlist.folder = name.substring(0, name.lastIndexOf('/'));
            }
            return playlist;
        }

        public void cancel() {
            // The flag is set before the disconnect, so the worker whose read the disconnect
            // breaks sees it and stops.
            cancelled = true;
            // The field is read once into a local, because the worker may set it to null between
            // the check and the call.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // A cancelled expander is no longer pending, even if it never started.
            return pending && !cancelled;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files and reads it back, with the file's
     * time for the managers' age check.
     */
    public static class PlaylistLoader {
        public enum LoadCancelState { CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadCancelState cancelState;
        /** The loaded file's time, in ms. */
        public long lastModified;

        /**
         * The playlist given to the constructor for save(), or the one load() parsed; load()
         * replaces it only when a parse completes.
         */
        private Playlist playlist;
        /**
         * Set on a parse error and never cleared, so a later successful load on the same loader
         * still reports failure.
         */
        private boolean failed;
        private volatile boolean running;
        /**
         * True until the first load() or save() starts.
         */
        private volatile boolean pending = true;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; FileNotFoundException when there is none. A file that does
         * not parse leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = context.getFileStreamPath(filename);
                if (!file.exists()) {
                    // Thrown inside the try, but it is neither a JSON nor an argument error, so it
                    // reaches the caller with failed still false; finally still clears running.
                    throw new FileNotFoundException(file.getPath());
                }
                // The time is taken before the read, for the managers' age check.
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[4096];
                    // Cancellation is checked between 4096-byte reads; a cancelled load keeps the
                    // previous playlist and leaves failed false.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                }
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /** The playlist that load() parsed. */
        public Playlist read(Context context) {
            // Null until a load parses, unless the constructor was given a playlist.
            return playlist;
        }

        /** Writes the playlist to the file, through a temporary file so a reader never sees half of it. */
        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                File file = context.getFileStreamPath(filename);
                // The .tmp file beside the target is renamed over it only after a full write, so
                // until then the old file stays whole.
                File temporary = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    // A JSON error is rethrown as IOException, the only checked exception save()
                    // declares.
                    throw new IOException(e);
                }
                // When the rename fails the old file is kept and save() throws.
                if (!temporary.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == LoadCancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // getFields() gives only public fields, so currentIndex and items are written by hand
            // below, and null fields are left out of the object.
            for (Field field : Playlist.class.getFields()) {
                if (field.getType() == String.class || field.getType().isEnum()) {
                    try {
                        Object value = field.get(playlist);
                        if (value != null) {
                            // An enum is stored by toString() and read back by Enum.valueOf in
                            // fromJson, so the two must agree on the constant's name.
                            json.put(field.getName(), value.toString());
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // A null item field is not stored, as put() with null leaves the key out;
                // fromJson's optString defaults turn it back into null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return json.put("items", items);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            for (Field field : Playlist.class.getFields()) {
                // Only keys present in the file are set; other fields keep their defaults, so a
                // file without shuffleMode loads as SEQUENTIAL.
                if (json.has(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                    String value = json.getString(field.getName());
                    try {
                        // An unknown enum name throws IllegalArgumentException, which load()
                        // records as a failure.
                        field.set(playlist, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), value) : value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // A file without currentIndex loads with no track selected, -1.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            // getJSONArray throws when items is missing, so such a file counts as failed.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                    object.optString("description", null), AudioItem.TrackType.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                playlist.add(item);
            }
            return playlist;
        }
    }
}
