package com.sonyericsson.album.scenic.component.scroll.common;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;

/**
 * Interface to define a factory for the item pool.
 */
public interface ItemPoolFactory<U> {
    /**
     * Method that is defining how to instantiate an item.
     *
     * @return An wrapped item that to be used in the item pool.
     */
    public abstract U create();

    /**
     * @return The item type of the items that created by this factory
     * (see {@link com.sonyericsson.album.scenic.component.scroll.ItemTypes}).
     */
    public abstract ItemTypes getType();
}
