package com.sonyericsson.album.online.playmemories.provider;

/**
 * Pending transaction for the {@link CollectionItems} table.
 */
public interface CollectionItemsPendingTransactionType extends PendingTransactionType {
    /**
     * Queued removal of an item from a collection; it is stored in transaction_type.
     */
    int REMOVE_FROM_COLLECTION = 1;
}
