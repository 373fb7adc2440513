/*
 * Parses a status page into numbers and a title with one regular expression. fromStatusPage either
 * fills every field from the match or returns null. A single shared empty instance stands for
 * unknown state.
 */
package com.pritafen.musicforstudy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A station's state as its shoutcast status page (/7.html) gives it. */
public class TrackResult {
    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE in
     * the body; the song title may itself hold commas.
     */
    private static final Pattern STATUS_PAGE = Pattern.compile(
        "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Shared by every empty() call, which lets screens compare it by reference. Its fields keep
     * their defaults: 0, and an empty title.
     */
    private static final TrackResult EMPTY = new TrackResult();

    /** 1 while the station is on the air, 0 when it is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    private String songTitle = "";

    /** Nothing known of the station; screens tell it by reference. */
    public static TrackResult empty() {
        return EMPTY;
    }

    /** The result a status page gives; null when the page is not one. */
    static TrackResult fromStatusPage(String html) {
        Matcher page = STATUS_PAGE.matcher(html);
        // find, not matches, so any text around the body is ignored, and the greedy last group
        // runs to the final </body>. For example, <body>5,1,10,100,7,128,Artist - Song,
        // Live</body> gives 5 current listeners, status 1, bitrate 128 and the title Artist -
        // Song, Live.
        if (!page.find()) {
            return null;
        }
        TrackResult result = new TrackResult();
        // The groups follow the page's order, not the order of the fields here, so the second
        // number is the status.
        result.currentListeners = Integer.parseInt(page.group(1));
        result.status = Integer.parseInt(page.group(2));
        result.peakListeners = Integer.parseInt(page.group(3));
        result.maxListeners = Integer.parseInt(page.group(4));
        result.uniqueListeners = Integer.parseInt(page.group(5));
        result.bitrate = Integer.parseInt(page.group(6));
        // The title is kept as sent, with no entity decoding.
        result.songTitle = page.group(7);
        return result;
    }

    /** The song on the air; empty when none is known. */
    public String getSongTitle() {
        return songTitle;
    }
}
