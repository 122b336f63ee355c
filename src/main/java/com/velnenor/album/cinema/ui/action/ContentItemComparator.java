/*
 * Orders content items by comparing their file path strings lexicographically with
 * String.compareTo, ascending.
 */
package com.velnenor.album.cinema.ui.action;

import com.velnenor.album.cinema.ui.common.ContentItem;

import java.util.Comparator;

class ContentItemComparator implements Comparator<ContentItem> {

    @Override
    public int compare(ContentItem lhs, ContentItem rhs) {
        return lhs.filePath.compareTo(rhs.filePath);
    }
}
