/*
 * Lists the states a playlist manager passes through while loading, expanding and saving its
 * playlist, each with its outcomes.
 */
package com.pritafen.musicforstudy;

/**
 * Where a playlist manager stands. The names are stored in preferences, so a renamed constant
 * would no longer read back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
