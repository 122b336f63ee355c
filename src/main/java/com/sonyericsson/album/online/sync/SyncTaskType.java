/*
 * Sync kinds a PlayMemoriesSyncTask runs, one per service intent action.
 */
package com.sonyericsson.album.online.sync;

public enum SyncTaskType {
    PLAYMEMORIES, LIBRARY, HASH_VALUES, DELETE_TRANSACTIONS, ACCOUNT_USER, CLEAR_DATABASE
}
