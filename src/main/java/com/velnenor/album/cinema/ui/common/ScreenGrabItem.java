/*
 * An immutable summary of one screen-grab folder: the newest file, its orientation and how many
 * grabs the folder holds. Identity is the folder path, while content compares the other three
 * fields. This lets an adapter tell an updated folder apart from a different folder. Ordering also
 * uses the folder path.
 */
package com.velnenor.album.cinema.ui.common;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class ScreenGrabItem implements ComparableItem {
    public final String latestScreenGrabFilePath;
    public final int latestScreenGrabOrientation;
    public final int numberOfScreenGrabs;
    public final String screenGrabFolderPath;

    public ScreenGrabItem(String latestScreenGrabFilePath, int latestScreenGrabOrientation, int numberOfScreenGrabs, String screenGrabFolderPath) {
        this.latestScreenGrabFilePath = latestScreenGrabFilePath;
        this.latestScreenGrabOrientation = latestScreenGrabOrientation;
        this.numberOfScreenGrabs = numberOfScreenGrabs;
        this.screenGrabFolderPath = screenGrabFolderPath;
    }

    @Override
    public boolean isSameItemOf(ComparableItem other) {
        if (other instanceof ScreenGrabItem) {
            ScreenGrabItem item = (ScreenGrabItem) other;
            // TextUtils.equals treats two nulls as equal, so two items with no folder path count
            // as the same item.
            return TextUtils.equals(this.screenGrabFolderPath, item.screenGrabFolderPath);
        }
        return false;
    }

    @Override
    public boolean isSameContentOf(ComparableItem other) {
        if (other instanceof ScreenGrabItem) {
            ScreenGrabItem item = (ScreenGrabItem) other;
            return TextUtils.equals(this.latestScreenGrabFilePath, item.latestScreenGrabFilePath) && this.latestScreenGrabOrientation == item.latestScreenGrabOrientation && this.numberOfScreenGrabs == item.numberOfScreenGrabs;
        }
        return false;
    }

    @Override
    public boolean isSameTypeOf(ComparableItem other) {
        return other instanceof ScreenGrabItem;
    }

    @Override // java.lang.Comparable
    public int compareTo(@NonNull ComparableItem another) {
        if (another instanceof ScreenGrabItem) {
            ScreenGrabItem screenGrabItem = (ScreenGrabItem) another;
            // Items of other types compare as 0 here, which leaves the order across types to the
            // caller.
            return this.screenGrabFolderPath.compareTo(screenGrabItem.screenGrabFolderPath);
        }
        return 0;
    }
}
