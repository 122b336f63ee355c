/*
 * Holds two int constants, KEEP_LOCAL as 1 and NOT_DECIDED as 2.
 */
package com.sonyericsson.album.online.playmemories.provider;

public interface UserAction {
    public static final int NOT_DECIDED = 2;
    public static final int KEEP_LOCAL = 1;
}
