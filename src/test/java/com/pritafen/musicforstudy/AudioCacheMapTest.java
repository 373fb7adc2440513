/*
 * Checks that an AudioCacheMap built with capacity 1 evicts its oldest entry when a second one is
 * added, deletes that entry's file, and reports the eviction to the listener as uri, path and a
 * success flag.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theOldestEntryPastTheCapacityIsDroppedWithItsFile() throws Exception {
        File file = File.createTempFile("track", ".wav");
        List<String> deleted = new ArrayList<>();
        // With capacity 1, adding "b" pushes out "a"; the listener records "uri path success", so
        // a single "a <path> true" entry is expected.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        map.setPath("a", file.getPath());
        map.setDownloaded("b", true);
        assertFalse(map.contains("a"));
        assertTrue(map.isDownloaded("b"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("a " + file.getPath() + " true"), deleted);
    }
}
