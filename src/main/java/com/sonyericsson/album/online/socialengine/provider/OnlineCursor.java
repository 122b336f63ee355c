package com.sonyericsson.album.online.socialengine.provider;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * MatrixCursor that carries its own extras bundle.
 */
public class OnlineCursor extends MatrixCursor {
    /**
     * Created with the cursor, and getExtras always returns this same instance, so values put into
     * it stay visible to later callers.
     */
    private final Bundle mExtras = new Bundle();

    /**
     * Creates a MatrixCursor with the supplied column names, with 0 rows and
     * with 16 rows allocated for offering.
     * @param columnNames list of column names.
     */
    public OnlineCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
