/*
 * A video clip entry whose ordering and comparison methods let lists sort clips and tell which
 * entries changed.
 */
package com.velnenor.album.cinema.ui.project;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ContentItem;

class ClipItem extends ContentItem implements ComparableItem {

    public ClipItem(long id, @NonNull Uri uri, @NonNull String title,
                    @NonNull String filePath, @NonNull String mimeType,
                    @NonNull String path, @NonNull String type, long size,
                    long duration, int width, int height, long dateTaken,
                    boolean checked) {
        super(id, uri, title, filePath, mimeType, path, type, size, duration,
                width, height, 0, dateTaken, checked);
    }

    @Override
    public int compareTo(@NonNull ComparableItem another) {
        if (another instanceof ClipItem) {
            ClipItem clipItem = (ClipItem) another;
            // Comparing the other item's date to this one's sorts newest first: with this at 200
            // and another at 100, Long.compare(100, 200) is -1, so this comes first; equal dates
            // fall back to file path in ascending order.
            int compare = Long.compare(clipItem.dateTaken, dateTaken);
            if (compare == 0) {
                return filePath.compareTo(clipItem.filePath);
            } else {
                return compare;
            }
        }
        // Items of other types are ordered as equal.
        return 0;
    }

    @Override
    public boolean isSameContentOf(ComparableItem o) {
        if (o instanceof ClipItem) {
            ClipItem clipItem = (ClipItem) o;
            // The same file path with a different flagged value counts as the same item with
            // changed content.
            return TextUtils.equals(filePath, clipItem.filePath)
                    && flagged == clipItem.flagged;
        }
        return false;
    }

    @Override
    public boolean isSameItemOf(ComparableItem o) {
        if (o instanceof ClipItem) {
            ClipItem clipItem = (ClipItem) o;
            // File path alone identifies a clip.
            return TextUtils.equals(filePath, clipItem.filePath);
        }
        return false;
    }

    @Override
    public boolean isSameTypeOf(ComparableItem o) {
        return o instanceof ClipItem;
    }
}
