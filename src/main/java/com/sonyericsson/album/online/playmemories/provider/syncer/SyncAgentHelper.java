/*
 * Builds SyncAgent instances for common cases, each naming the SubComposers a sync should run: the
 * account user only, library items only, the group of one SuperComposer, every SubComposer, a
 * fixed explicit list, or a set the caller chooses.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SubComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SuperComposer;

/**
 * Static functions for creating a set of commonly used SyncAgents.
 */
public final class SyncAgentHelper {

    /**
     * Private, so the class is never instantiated and only serves its static factory methods.
     */
    private SyncAgentHelper() {
    }

    /**
     * Creates an SyncAgent that syncs only user information of
     * the logged in user.
     * @return A SyncAgent
     */
    public static SyncAgent newMyAccountUserAgent() {
        return new SyncAgent(SubComposer.ACCOUNT_USER);
    }

    public static SyncAgent newMyContentAgent() {

        // The set is whatever the MY_CONTENT SuperComposer reports, so changes to that group carry
        // over here with no edit.
        return new SyncAgent(SuperComposer.MY_CONTENT.getSubComposers());
    }

    public static SyncAgent newSharedContentAgent() {
        return new SyncAgent(SuperComposer.SHARED_CONTENT.getSubComposers());
    }

    public static SyncAgent newMasterAgent() {
        // values() yields every SubComposer constant in declaration order, so a constant added
        // later is picked up by this agent automatically.
        return new SyncAgent(SubComposer.values());
    }

    public static SyncAgent newMasterAgentNoRecall() {
        // Unlike newMasterAgent, the sub composers here are spelled out one by one, so a
        // SubComposer added later is not synced unless it is listed here.
        return new SyncAgent(SubComposer.ACCOUNT_USER,
                             SubComposer.ACCOUNT_USER,
                             SubComposer.MY_LIBRARY_ITEMS,
                             SubComposer.MY_COLLECTIONS,
                             SubComposer.MY_COLLECTION_ITEMS,
                             SubComposer.FRIENDS,
                             SubComposer.FRIEND_COLLECTIONS,
                             SubComposer.FRIEND_COLLECTION_ITEMS,
                             SubComposer.PENDING_DELETE_TRANSACTIONS_COLLECTIONS,
                             SubComposer.PENDING_DELETE_TRANSACTIONS_COLLECTION_ITEMS,
                             SubComposer.PENDING_DELETE_TRANSACTIONS_ITEMS,
                             SubComposer.RECIPIENTS);
    }

    /**
     * @return agent composed only of {@link SubComposer#MY_LIBRARY_ITEMS} subcomposer.
     */
    public static SyncAgent newLibraryAgent() {
        return new SyncAgent(SubComposer.MY_LIBRARY_ITEMS);
    }

    /**
     * The arguments reach the SyncAgent unchanged and in the given order.
     */
    public static SyncAgent newSyncAgent(SubComposer... syncingSubComposers) {
        return new SyncAgent(syncingSubComposers);
    }

}
