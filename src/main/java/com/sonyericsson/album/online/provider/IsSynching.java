package com.sonyericsson.album.online.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Globals for the "synching" table in the database. Used to keep track of the current synchronization status.
 */
public interface IsSynching {

    /** Table name. */
    String TABLE_NAME = "synching";

    /** Content URI for the synching table. */
    Uri URI = AlbumsProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();

    /** Synch indicator value for "no synch in progress". */
    int SYNCH_OFF = 0;

    /** Synch indicator value for "synch in progress". */
    int SYNCH_ON = 1;

    /**
     * Only _id and IS_SYNCHING are defined. IS_SYNCHING holds SYNCH_ON (1) or SYNCH_OFF (0).
     */
    interface Columns extends BaseColumns {

        /** This column indicates whether a synch is in progress. Values: {@link #SYNCH_ON} or {@link #SYNCH_OFF}. */
        String IS_SYNCHING = "is_synching";
    }
}
