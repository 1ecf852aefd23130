package com.bravenix.religiopick.mp3;

/**
 * How tracks are played; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * The ordinal is what is stored, so a new constant must go after this one.
     */
    STREAM
}
