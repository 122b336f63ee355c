package com.velnenor.album.cinema.ui.common;

/**
 * Contains methods to compare content or identity of a clip item with another clip item.
 *
 * For adapter usage.
 */
public interface ComparableItem extends Comparable<ComparableItem> {

    /**
     * For adapter comparison: type first, then identity, then content.
     */
    boolean isSameTypeOf(ComparableItem other);

    boolean isSameItemOf(ComparableItem other);

    boolean isSameContentOf(ComparableItem other);
}
