package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

/**
 * Contains all the query and compose steps needed to sync
 */
public enum SubComposer {

    /**
     * Retrieves user data for account user
     */
    ACCOUNT_USER,

    /**
     * Get my library items
     */
    MY_LIBRARY_ITEMS,

    /**
     * Downloads and inserts the users collections
     */
    MY_COLLECTIONS,

    /**
     * Downloads and inserts the collection items for the users collections
     */
    MY_COLLECTION_ITEMS,

    /**
     * Downloads and inserts the friends
     */
    FRIENDS,

    /**
     * Downloads and inserts the friends collections
     */
    FRIEND_COLLECTIONS,

    /**
     * Downloads and inserts the collection items for the friends collections
     */
    FRIEND_COLLECTION_ITEMS,

    /**
     * Uploads the delete collection transactions that are pending upload on the web server
     */
    PENDING_DELETE_TRANSACTIONS_COLLECTIONS,

    /**
     * Uploads the delete collection item transactions that are pending upload on the web server
     */
    PENDING_DELETE_TRANSACTIONS_COLLECTION_ITEMS,

    /**
     * Uploads the delete item transactions that are pending upload on the web server
     */
    PENDING_DELETE_TRANSACTIONS_ITEMS,

    /**
     * Get the recipients (user:s) that should receive the local changes
     */
    RECIPIENTS
}
