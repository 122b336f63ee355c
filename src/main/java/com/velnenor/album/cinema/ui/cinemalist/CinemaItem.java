/*
 * Video entry that passes its fields to the base content item with a fixed 0 between height and
 * dateTaken, and defines the ordering and identity rules used to compare items. Items sort newest
 * dateTaken first with ties broken by filePath, identity is filePath alone, and content equality
 * also requires the same flagged state.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ContentItem;

class CinemaItem extends ContentItem implements ComparableItem {

    public CinemaItem(long id,
                      @NonNull Uri uri,
                      @NonNull String filePath,
                      @NonNull String displayName,
                      @NonNull String mimeType,
                      @NonNull String title,
                      @NonNull String description,
                      long dateModified,
                      long totalSize,
                      int width,
                      int height,
                      long dateTaken,
                      boolean flagged) {
        super(id, uri, filePath, displayName, mimeType, title, description, dateModified,
                totalSize, width, height, 0, dateTaken, flagged);
    }

    @Override
    public int compareTo(@NonNull ComparableItem comparable) {
        if (comparable instanceof CinemaItem) {
            CinemaItem item = (CinemaItem) comparable;
            // Arguments are swapped for descending order: this at 200 and the other at 100 gives
            // compare(100, 200) = -1, so this comes first.
            final int compare = Long.compare(item.dateTaken, this.dateTaken);
            if (compare == 0) {
                return this.filePath.compareTo(item.filePath);
            }
            return compare;
        }
        // Any other item type compares as equal.
        return 0;
    }

    @Override
    public boolean isSameContentOf(ComparableItem other) {
        if (other instanceof CinemaItem) {
            CinemaItem item = (CinemaItem) other;
            // flagged is part of the content check, so toggling a favorite counts as changed
            // content of the same item.
            return TextUtils.equals(this.filePath, item.filePath)
                    && this.flagged == item.flagged;
        }
        return false;
    }

    @Override
    public boolean isSameItemOf(ComparableItem other) {
        if (other instanceof CinemaItem) {
            CinemaItem item = (CinemaItem) other;
            return TextUtils.equals(this.filePath, item.filePath);
        }
        return false;
    }

    @Override
    public boolean isSameTypeOf(ComparableItem other) {
        return other instanceof CinemaItem;
    }
}
