/*
 * Abstract ContentProvider base that keeps one private per-thread Boolean flag.
 */
package com.pritafen.musicforstudy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchFlag =
            new ThreadLocal<Boolean>();
}
