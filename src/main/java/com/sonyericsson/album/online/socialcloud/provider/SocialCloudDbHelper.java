package com.sonyericsson.album.online.socialcloud.provider;

import android.content.Context;

import com.sonyericsson.album.provider.SQLiteDbHelper;

/**
 * Socialcloud database helper.
 *
 */
public class SocialCloudDbHelper extends SQLiteDbHelper {

    /**
     * The database name.
     */
    public static final String DB_NAME = "socialcloud.db";
    private static final int DB_VERSION = 2;

    /**
     * Constructor.
     * @param context The context.
     */
    protected SocialCloudDbHelper(final Context context) {
        // The base helper receives the schema version together with one creator for each table.
        super(context, DB_NAME, DB_VERSION, new AlbumPhotos(), new Photos(), new Albums(),
                new HttpRequests(), new Paths(), new Services());
    }

    /**
     * Clears the database.
     *
     * @return The result of clearing the writable database.
     */
    public int clearDb() {
        // Uses the writable database; an SQLiteException from opening it is not caught here.
        return onClearDb(this.getWritableDatabase());
    }
}
