/*
 * Pairs an Item with a Transaction; both references are final, set once in the constructor, and
 * may be null.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

public class ModifiedPendingData {

    private final Item mItem;
    private final Transaction mTransaction;

    public ModifiedPendingData(Item item, Transaction transaction) {
        mItem = item;
        mTransaction = transaction;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public Item getItem() {
        return mItem;
    }

}
