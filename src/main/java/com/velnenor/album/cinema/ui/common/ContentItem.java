/*
 * Holds one media entry as public final fields set once in the constructor: id and content Uri,
 * file, parent and relative paths, MIME type, title, taken and modified times, width, height,
 * orientation, duration and a flag.
 */
package com.velnenor.album.cinema.ui.common;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Has no equals or hashCode of its own, so two instances with the same values are still unequal.
 */
public class ContentItem {

    public final long id;

    public final Uri uri;

    public final String filePath;

    public final String parentPath;

    public final String relativePath;

    public final String mimeType;

    public final String title;

    public final long dateTaken;

    public final long dateModified;

    public final int width;

    public final int height;

    public final int orientation;

    public final long duration;

    public final boolean flagged;

    public ContentItem(long id, @NonNull Uri uri, @NonNull String filePath,
        @NonNull String parentPath, @NonNull String relativePath,
                       @NonNull String mimeType, @NonNull String title,
            long dateTaken, long dateModified,
                       int width, int height, int orientation,
                       long duration, boolean flagged) {
        this.id = id;
        this.uri = uri;
        this.filePath = filePath;
        this.parentPath = parentPath;
        this.relativePath = relativePath;
        this.mimeType = mimeType;
        this.title = title;
        this.dateTaken = dateTaken;
        this.dateModified = dateModified;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.duration = duration;
        this.flagged = flagged;
    }
}
