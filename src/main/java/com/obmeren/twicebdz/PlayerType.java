package com.obmeren.twicebdz;

/**
 * How the player takes remote audio; the screens stream it.
 */
public enum PlayerType {
    STREAM
}
