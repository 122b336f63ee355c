/*
 * Builds AlbumDocumentsProvider directly with the provider info a documents provider is registered
 * with, and checks that with no online user stored it lists no roots and finds no document.
 */
package com.sonyericsson.album.online.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.provider.DocumentsContract.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;

/**
 * The album's documents provider offers the online photos to the system's document picker; a
 * user who is not signed in to the online service gets no root.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDocumentsJobsTest {

    /**
     * Authority, export, URI grants and the MANAGE_DOCUMENTS read and write permissions as a
     * documents provider declares them; Robolectric attaches this info when it creates the
     * provider.
     */
    private static AlbumDocumentsProvider createProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AlbumDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        return Robolectric.buildContentProvider(AlbumDocumentsProvider.class).create(info).get();
    }

    @Test
    public void signedOutUserGetsNoRootAndNoDocuments() throws Exception {
        AlbumDocumentsProvider provider = createProvider();

        Cursor roots = provider.queryRoots(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_TITLE});
        try {
            assertEquals(0, roots.getCount());
            // The empty cursor still has exactly the two requested columns.
            assertEquals(2, roots.getColumnCount());
        } finally {
            roots.close();
        }

        try {
            // An unknown id must throw FileNotFoundException; returning a cursor or null fails the
            // test.
            provider.queryDocument("no-such-document", null);
            fail("A document no generator owns must not be found");
        } catch (FileNotFoundException expected) {
            // expected
        }
    }
}
