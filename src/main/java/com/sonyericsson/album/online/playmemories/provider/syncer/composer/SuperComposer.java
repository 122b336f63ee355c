package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

/**
 * Contains all the super bundles of composers needed to sync
 */
public enum SuperComposer {

    /**
     * Contains all the sub composers needed to sync the my content
     */
    MY_CONTENT(SubComposer.ACCOUNT_USER, SubComposer.MY_LIBRARY_ITEMS, SubComposer.MY_COLLECTIONS,
            SubComposer.MY_COLLECTION_ITEMS, SubComposer.RECIPIENTS),

    /**
     * Contains all the sub composers needed to sync pending delete transactions up the server
     */
    MY_PENDING_DELETE_TRANSACTIONS(SubComposer.PENDING_DELETE_TRANSACTIONS_ITEMS,
            SubComposer.PENDING_DELETE_TRANSACTIONS_COLLECTIONS,
            SubComposer.PENDING_DELETE_TRANSACTIONS_COLLECTION_ITEMS),

    /**
     * Contains all the sub composers needed to sync the shared content
     */
    SHARED_CONTENT(SubComposer.FRIEND_COLLECTIONS, SubComposer.FRIENDS, SubComposer.FRIEND_COLLECTION_ITEMS);

    private final SubComposer[] mSubComposers;

    /**
     * The steps are kept in the order they are listed in each constant.
     */
    SuperComposer(SubComposer... subComposers) {
        mSubComposers = subComposers;
    }

    public SubComposer[] getSubComposers() {
        // Returns a copy, so a caller cannot reorder or replace the steps shared by every use of
        // this constant.
        return mSubComposers.clone();
    }
}
