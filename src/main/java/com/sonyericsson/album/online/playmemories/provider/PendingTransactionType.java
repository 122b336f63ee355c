package com.sonyericsson.album.online.playmemories.provider;

/**
 * Helper class for keeping track of pending transaction types.
 */
public interface PendingTransactionType {

    /** Initial value for the transaction */
    int NOT_SET = 0;

}
