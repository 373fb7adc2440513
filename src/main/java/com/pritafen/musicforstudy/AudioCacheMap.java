/*
 * Keeps one cache file's entries in insertion order behind the object's lock. Every change goes
 * through set, which creates the entry, notifies statusListener and then trims to capacity,
 * deleting dropped entries' files and telling deleteListener. Readers get copies (getItem) or
 * plain values, and getPath and getUri map between keys, file names and full paths under
 * directory. save and load convert the whole map to and from a file, and merge copies another map
 * in through set.
 */
package com.pritafen.musicforstudy;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, by key (the track's uri): the path of the downloaded file, the
 * downloaded flag, a value (the resume position) and the state. Setters create a missing entry and
 * tell the status listener of each change; past the capacity the oldest entry is dropped and its
 * file deleted. Thread-safe: the service's workers and the screens' tasks use it too.
 */
public class AudioCacheMap {

    /** Told when the file of an entry dropped past the capacity has been deleted, or could not be. */
    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /** A map that stands for no cache. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /** The download directory under the app's private files; AudioCacheService sets it in onCreate. */
    static volatile String directory;

    /**
     * Read under the lock on each change; volatile so a listener set from another thread is seen.
     */
    volatile CacheSession.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private static class Entry {
        String path = "";
        boolean downloaded;
        int value;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
    }

    /**
     * The most entries set leaves behind; the constructor and load never check it.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: updating a key does not move it, so the eldest is the
     * first key added, not the least recently used.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public void setDownloaded(String key, boolean downloaded) {
        set(key, downloaded, null, null, null);
    }

    public void setValue(String key, int value) {
        set(key, null, null, value, null);
    }

    public void setPath(String key, String path) {
        set(key, null, path, null, null);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        set(key, null, null, null, state);
    }

    public void update(String key, int value, CacheItem.CacheState state) {
        set(key, null, null, value, state);
    }

    /** Changes the given parts (null: left as it is) of the entry, which is created when missing. */
    private synchronized void set(String key, Boolean downloaded, String path, Integer value, CacheItem.CacheState state) {
        Entry entry = entries.get(key);
        // A new entry counts as a change, so the listener hears of it even when the given parts
        // equal the defaults.
        boolean changed = entry == null;
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        if (downloaded != null && downloaded != entry.downloaded) {
            entry.downloaded = downloaded;
            changed = true;
        }
        if (path != null && !path.equals(entry.path)) {
            entry.path = path;
            changed = true;
        }
        // The Integer is unboxed here, so the comparison is by number.
        if (value != null && value != entry.value) {
            entry.value = value;
            changed = true;
        }
        if (state != null && state != entry.state) {
            entry.state = state;
            changed = true;
        }
        // The listener runs while the lock is held and gets the state after this call, e.g. NONE
        // for a new entry given only a path.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, entry.state);
        }
        // Trims from the front while over capacity: with capacity 2 holding a and b, setting c
        // removes a. With capacity 0 the entry just made is removed as well.
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); entries.size() > capacity; ) {
            Map.Entry<String, Entry> eldest = it.next();
            it.remove();
            File file = new File(eldest.getValue().path);
            // An empty path means no file was recorded; the delete listener hears only of files
            // that existed.
            if (eldest.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
                }
            }
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        Entry entry = entries.get(key);
        return entry == null ? CacheItem.CacheState.NONE : entry.state;
    }

    public String getDirectory() {
        return directory;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        CacheItem item = CacheItem.empty();
        if (entry != null) {
            item.downloaded = entry.downloaded;
            // Only the last part of the path is kept, and an entry without a path gives an empty
            // name; getPath turns such a name back into a path under directory.
            item.fileName = new File(entry.path).getName();
            item.state = entry.state;
            item.value = entry.value;
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.downloaded;
    }

    /**
     * The entry's path when the argument is a key; otherwise the argument itself when it is an
     * absolute path, else the file of that name in the directory (the screens pass CacheItem.fileName).
     */
    public synchronized String getPath(String keyOrName) {
        Entry entry = entries.get(keyOrName);
        if (entry != null) {
            return entry.path;
        }
        // For example the name a.mp3 becomes directory/a.mp3, while an absolute /x/a.mp3 is
        // returned as it is.
        return new File(keyOrName).isAbsolute() ? keyOrName : new File(directory, keyOrName).getPath();
    }

    /** The key of the entry that the argument names, as getPath takes it; "" when there is none. */
    public synchronized String getUri(String keyOrName) {
        if (entries.containsKey(keyOrName)) {
            return keyOrName;
        }
        String path = getPath(keyOrName);
        // A linear search for an exact path match; the first key in order wins.
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** A new file path in the directory with the extension of the uri's file. */
    public String createPath(String uri) {
        // getFileExtensionFromUrl gives an empty string when the uri has no extension, and the
        // name is then the bare random id; a uri ending in track.mp3 gives a random id plus .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(directory, UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    /** Adds the other map's entries to this one; where both have a key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<String> keys = new ArrayList<>();
        List<Entry> copies = new ArrayList<>();
        // Copies are taken under the other map's lock and set takes this map's lock only
        // afterwards, so the two locks are never held together and two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, Entry> entry : other.entries.entrySet()) {
                keys.add(entry.getKey());
                Entry copy = new Entry();
                copy.path = entry.getValue().path;
                copy.downloaded = entry.getValue().downloaded;
                copy.value = entry.getValue().value;
                copy.state = entry.getValue().state;
                copies.add(copy);
            }
        }
        // Going through set notifies the listener and enforces the capacity for each key; new keys
        // are appended in the other map's order.
        for (int i = 0; i < keys.size(); i++) {
            Entry copy = copies.get(i);
            set(keys.get(i), copy.downloaded, copy.path, copy.value, copy.state);
        }
    }

    /**
     * Writes the entries to the file (the one cache file format: per entry the key, path, flag,
     * state name and value), through a temporary file so a reader never sees half of it.
     */
    synchronized void save(File file) throws IOException {
        // The temporary file sits beside the target so the rename stays on one file system;
        // createTempFile needs the name to have at least three characters.
        File temporary = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            // The count comes first so load knows how many records follow.
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().state.name());
                out.writeInt(entry.getValue().value);
            }
        } catch (IOException e) {
            temporary.delete();
            throw e;
        }
        // renameTo signals failure by returning false, so it is turned into an IOException here.
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /** Adds the entries that save wrote to the file; IllegalArgumentException for a state it does not know. */
    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Records are put in file order without capacity checks or listener calls; a key
            // already present is replaced but keeps its place. A count of zero or less reads
            // nothing, and a short file ends in EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                Entry entry = new Entry();
                entry.path = in.readUTF();
                entry.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name, leaving the records
                // read before it in the map.
                entry.state = CacheItem.CacheState.valueOf(in.readUTF());
                entry.value = in.readInt();
                entries.put(key, entry);
            }
        }
    }
}
