package com.pritafen.musicforstudy;

import android.os.AsyncTask;

/**
 * A background look-up of a track's info, whatever the kind of track: a screen keeps the running
 * one in a single field and cancels it. A cancelled task calls its listener no more.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
