/*
 * Contract for a synthetic collection: its id, name, date, representative item and child rows.
 */
package com.sonyericsson.album.online.docs.playmemories;

import android.database.Cursor;

public interface VirtualCollection {

    String getId();

    String getDisplayName();

    long getLastModified();

    DocsItem getRepresentativeItem();

    Cursor getChildDocuments(String parentDocumentId, String[] projection);

}
