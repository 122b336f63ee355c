/*
 * LazyLoader that produces a Thumbnail for one image at a requested size. The Uri comes either
 * from a media id or directly. If decoding fails, the corrupted-thumbnail icon is returned instead
 * of null.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.util.MediaUtils;
import com.velnenor.album.cinema.util.ThumbnailUtils;

public class ImageThumbnailLoader extends LazyLoader<Thumbnail> {

    private final Uri mUri;

    private final int mSize;

    public ImageThumbnailLoader(@NonNull Context context, long id, @IntRange(from = 1) int size) {
        // Appends the id to MediaUtils.URI_IMAGES; for id 42 the Uri is that base with "/42"
        // added.
        this(context, ContentUris.withAppendedId(MediaUtils.URI_IMAGES, id), size);
    }

    public ImageThumbnailLoader(@NonNull Context context, @NonNull Uri uri,
                                @IntRange(from = 1) int size) {
        super(context);
        mUri = uri;
        mSize = size;
    }

    @Override
    protected Thumbnail doInBackground() {
        final Bitmap bitmap = ThumbnailUtils.getImageThumbnail(getContext(), mUri, mSize);
        if (bitmap != null) {
            final Thumbnail thumbnail = new Thumbnail(
                    new BitmapDrawable(getContext().getResources(), bitmap),
                    bitmap.getAllocationByteCount() / 1024, false);
            return thumbnail;
        }
        // Fallback when no bitmap was produced: the drawable resource, size 1 and true as the
        // third argument.
        return new Thumbnail(ContextCompat.getDrawable(getContext(),
                R.drawable.cine_arch_thumb_corrupted_icn), 1, true);
    }
}
