/*
 * Has one constant, STREAM, so a switch over it has a single case.
 */
package com.pritafen.musicforstudy;

/** How the screens have the player fetch a track; streaming is the only way. */
public enum PlayerType {
    STREAM
}
