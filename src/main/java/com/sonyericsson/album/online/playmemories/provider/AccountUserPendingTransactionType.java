package com.sonyericsson.album.online.playmemories.provider;

/**
 * Pending transaction for Account User.
 */
public interface AccountUserPendingTransactionType extends PendingTransactionType {
    /**
     * The only transaction type defined for account users; it is stored in the transaction_type
     * column.
     */
    int MODIFY = 1;
}
