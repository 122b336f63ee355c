package com.sonyericsson.album.online.playmemories.provider;

/**
 * Helper class for keeping track of pending item transaction types.
 */
public interface ItemsPendingTransactionType extends PendingTransactionType {

    /** Delete item transaction */
    int DELETE_ITEM = 1;

    /** Modify item transaction */
    int MODIFY_ITEM = 2;

}
