package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

/**
 * Flags are attached to a composer with addFlag and read by GroupComposer while it runs the group.
 */
public enum ComposerFlag {

    /**
     * Flag that will stop all other composers from running if it fails. This is only used in the current context of
     * syncing, not in between runs of the composers.
     */
    BREAK_ON_FAILURE;

}
