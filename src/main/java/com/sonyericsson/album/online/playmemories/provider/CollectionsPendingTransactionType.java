package com.sonyericsson.album.online.playmemories.provider;

/**
 * Pending transaction types for {@link Collections} table.
 */
public interface CollectionsPendingTransactionType extends PendingTransactionType {

    /**
     * Queued deletion of a collection; it is stored in transaction_type.
     */
    int DELETE_COLLECTION = 1;
}
