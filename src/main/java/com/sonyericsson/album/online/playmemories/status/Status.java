package com.sonyericsson.album.online.playmemories.status;

/**
 * Result of a PlayMemories service status check.
 */
public enum Status {
    /**
     * Only OFFLINE is stored as offline. ERROR is persisted as online, the same as ONLINE.
     */
    ONLINE, OFFLINE, ERROR
}
