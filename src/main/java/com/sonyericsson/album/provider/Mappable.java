package com.sonyericsson.album.provider;

import android.content.ContentValues;

/**
 * Interface for generating a Content Value.
 */
public interface Mappable {
    /**
     * Get the database mapper for this object.
     */
    ContentValues toContentValues();
}
