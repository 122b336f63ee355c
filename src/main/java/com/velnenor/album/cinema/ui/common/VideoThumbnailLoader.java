/*
 * Decodes a video thumbnail in the background and wraps it as a Thumbnail whose cache size is
 * given in kilobytes. If decoding fails or is interrupted, it returns the corrupted-thumbnail icon
 * instead.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.util.MediaUtils;
import com.velnenor.album.cinema.util.ThumbnailUtils;

public class VideoThumbnailLoader extends LazyLoader<Thumbnail> {
    private final int mSize;
    private final Uri mUri;

    public VideoThumbnailLoader(@NonNull Context context, long columnId, @IntRange(from = 1) int longEdge) {
        // Appends the row id to the videos content URI, so id 42 becomes that URI followed by /42.
        this(context, ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, columnId), longEdge);
    }

    public VideoThumbnailLoader(@NonNull Context context, @NonNull Uri uri, @IntRange(from = 1) int longEdge) {
        super(context);
        this.mUri = uri;
        this.mSize = longEdge;
    }

    @Override // com.velnenor.album.cinema.common.app.LazyLoader
    protected Thumbnail doInBackground() {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.getVideoThumbnail(getContext(), this.mUri, this.mSize);
        } catch (InterruptedException e) {
        }
        if (bitmap != null) {
            // The size is the allocation in bytes divided by 1024, using integer division. A
            // 320x180 bitmap at 4 bytes per pixel is 230400 bytes, giving 225.
            return new Thumbnail(new BitmapDrawable(getContext().getResources(), bitmap), bitmap.getAllocationByteCount() / 1024, false);
        }
        Drawable errorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.cine_arch_thumb_corrupted_icn);
        // The placeholder is counted as 1 and flagged as corrupted, so callers can tell it from a
        // real frame.
        return new Thumbnail(errorDrawable, 1, true);
    }
}
