/*
 * Checks how the renderer wrapper reports the DLNA service's renderer count. A minimal content
 * provider answers every query with sRenderers rows, and it is registered under the authority the
 * wrapper reads. With it in place, the wrapper reports 2 once after the looper runs. Without it,
 * the wrapper still reports once, with 0. destroy drops the count the wrapper holds back to 0.
 */
package com.sonyericsson.album.dlna;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The renderer availability job: the wrapper asks the DLNA service how many renderers are on the
 * network and tells its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererJobsTest {

    /** The DLNA service's renderer table, answering with the number of rows set here. */
    public static class RendererTableProvider extends ContentProvider {
        /**
         * Static, so a test can set the row count before the provider instance exists; query reads
         * it on every call.
         */
        static int sRenderers;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The columns are _id and name. With sRenderers at 2, the cursor holds (0, "TV 0") and
            // (1, "TV 1"), and the reported count is 2.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
            for (int i = 0; i < sRenderers; i++) {
                cursor.addRow(new Object[] {i, "TV " + i});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void wrapperReportsTheRenderersOfTheDlnaService() {
        RendererTableProvider.sRenderers = 2;
        // Registering the provider under this authority is what lets the wrapper's query reach
        // this table; the second test skips it to see the no-service case.
        Robolectric.buildContentProvider(RendererTableProvider.class)
                .create("com.velnenor.dlna.provider.dmr");
        final List<Integer> reported = new ArrayList<>();

        DlnaRendererManagerWrapper wrapper = new DlnaRendererManagerWrapper(
                ApplicationProvider.getApplicationContext(),
                new DlnaRendererManagerWrapper.OnAvailabilityChangedListener() {
                    @Override
                    public void onAvailabilityChanged(int numOfRenderers) {
                        reported.add(numOfRenderers);
                    }
                });
        // The count arrives through main-looper work, so it is checked only after the idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reported.size());
        assertEquals(2, reported.get(0).intValue());
        assertEquals(2, wrapper.getNumOfRenderers());

        wrapper.destroy();
        // After destroy, the wrapper no longer reports the count it had before.
        assertEquals(0, wrapper.getNumOfRenderers());
    }

    @Test
    public void noDlnaServiceMeansNoRenderers() {
        final List<Integer> reported = new ArrayList<>();
        DlnaRendererManagerWrapper wrapper = new DlnaRendererManagerWrapper(
                ApplicationProvider.getApplicationContext(),
                new DlnaRendererManagerWrapper.OnAvailabilityChangedListener() {
                    @Override
                    public void onAvailabilityChanged(int numOfRenderers) {
                        reported.add(numOfRenderers);
                    }
                });
        // With no provider under the authority, the listener is still called, exactly once and
        // with 0, rather than never.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, wrapper.getNumOfRenderers());
        assertEquals(1, reported.size());
        assertEquals(0, reported.get(0).intValue());
    }
}
