/*
 * Holds the four tags TagInfoTask reads, as raw strings from the retriever.
 */
package com.pritafen.musicforstudy;

/** The tags of a track's file; a tag the file lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
