/*
 * Writes a small file to the app's files directory and gets a content URI for it from
 * SimpleFileProvider. The test reads it back through the content resolver: display name, size,
 * MIME type by extension and the bytes. Opening the URI for writing must throw
 * FileNotFoundException. A second test switches the default locale to Turkish to check that an
 * upper-case extension still maps to its type, restoring the locale afterwards.
 */
package com.sonyericsson.album.common.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * A file of the album handed out as a content URI: other apps read its name, size, type and bytes,
 * and cannot open it for writing.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleFileProviderTest {

    @Test
    public void fileIsServedReadOnlyUnderItsPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "shared.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3, 4, 5});
        out.close();

        Uri uri = SimpleFileProvider.getUriForFile(file);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("shared.jpg", cursor.getString(
                cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        assertEquals(5, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        cursor.close();
        assertEquals("image/jpeg", resolver.getType(uri));

        InputStream in = resolver.openInputStream(uri);
        // The buffer is larger than the file, so one read returns the full count of 5, and read[3]
        // holds the fourth byte written, 4.
        byte[] read = new byte[8];
        assertEquals(5, in.read(read));
        in.close();
        assertEquals(4, read[3]);

        try {
            resolver.openOutputStream(uri);
            throw new AssertionError("opened for writing");
        } catch (FileNotFoundException expected) {
            // Only reading is served.
        }
    }

    @Test
    public void upperCaseExtensionGivesItsTypeInTurkish() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PARTY.GIF");
            // An empty file is enough; the expected type comes from the file name.
            file.createNewFile();
            assertEquals("image/gif", RuntimeEnvironment.getApplication().getContentResolver()
                    .getType(SimpleFileProvider.getUriForFile(file)));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
