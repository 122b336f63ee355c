package com.sonyericsson.album.online.playmemories.provider;

/**
 * Sync type. Indicates what kind of trigger caused the sync.
 */
public interface SyncType {
    /**
     * Type set when sync is not defined
     */
    String UNDEFINED = "undefined";

    /**
     * Type set when sync is started manually by the user
     */
    String MANUAL = "manual";

    /**
     * Type set when sync is started automatically
     */
    String AUTO = "auto";
}
