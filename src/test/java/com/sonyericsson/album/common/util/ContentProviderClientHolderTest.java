/*
 * Acquires a holder for a URI whose authority no provider serves. The test checks that the holder
 * gives a null client and still closes without error when the try-with-resources block ends.
 */
package com.sonyericsson.album.common.util;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A provider client held for a try-with-resources block.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderClientHolderTest {

    @Test
    public void holderWithoutProviderCloses() {
        Uri uri = Uri.parse("content://no.such.provider/items");
        try (ContentProviderClientHolder holder =
                ContentProviderClientHolder.acquire(RuntimeEnvironment.getApplication(), uri)) {
            assertNull(holder.getClient());
        }
    }
}
