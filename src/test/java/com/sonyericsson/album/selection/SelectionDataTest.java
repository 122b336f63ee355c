package com.sonyericsson.album.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data a multiple selection hands on to share, geotag and other actions: the MIME type an
 * intent is sent with and the content URIs, capped at what one intent can carry.
 */
@RunWith(RobolectricTestRunner.class)
// The album application class is not in the build yet. Drop this once AlbumApplication compiles.
public class SelectionDataTest {

    private static int sNextId = 1;

    private static AlbumItem item(String mimeType, MediaType type) {
        int id = sNextId++;
        AlbumItem item = AlbumItem.newLocalInstance("/sdcard/DCIM/Camera/item" + id, mimeType,
                1500000000L, 640, 480, 0, type);
        Uri base = type == MediaType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        item.setContentUri(Uri.withAppendedPath(base, String.valueOf(id)));
        return item;
    }

    @Test
    public void mimeTypeFollowsTheSelectedMedia() {
        AlbumItem photo = item("image/jpeg", MediaType.IMAGE);
        SelectionData one = SelectionData.newInstance(Arrays.asList(photo), false);
        assertEquals("image/jpeg", one.getMimeType());
        assertEquals(Arrays.asList(photo.getContentUri()), one.getUris());

        SelectionData photos = SelectionData.newInstance(
                Arrays.asList(item("image/jpeg", MediaType.IMAGE), item("image/png", MediaType.IMAGE)),
                false);
        assertEquals("image/*", photos.getMimeType());

        SelectionData videos = SelectionData.newInstance(
                Arrays.asList(item("video/mp4", MediaType.VIDEO), item("video/3gpp", MediaType.VIDEO)),
                false);
        assertEquals("video/*", videos.getMimeType());

        SelectionData mixed = SelectionData.newInstance(
                Arrays.asList(item("image/jpeg", MediaType.IMAGE), item("video/mp4", MediaType.VIDEO)),
                false);
        assertEquals("*/*", mixed.getMimeType());
        assertEquals(2, mixed.getUris().size());
        assertFalse(mixed.isOverMaxIntentSize());
    }

    @Test
    public void emptyAndOversizedSelections() {
        SelectionData empty = SelectionData.newInstance(new ArrayList<AlbumItem>(), false);
        assertEquals("", empty.getMimeType());
        assertTrue(empty.getUris().isEmpty());

        List<AlbumItem> many = new ArrayList<AlbumItem>();
        for (int i = 0; i < 501; i++) {
            many.add(item("image/jpeg", MediaType.IMAGE));
        }
        // A video past the cap does not make the selection mixed: only the carried items count.
        many.add(item("video/mp4", MediaType.VIDEO));
        SelectionData capped = SelectionData.newInstance(many, false);
        assertTrue(capped.isOverMaxIntentSize());
        assertEquals(500, capped.getUris().size());
        assertEquals(many.get(499).getContentUri(), capped.getUris().get(499));
        assertEquals("image/*", capped.getMimeType());
    }
}
