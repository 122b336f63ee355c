package com.sonyericsson.album.scenic.component.scroll;

/**
 * An interface for creating items and place them in UI-stacks depending on their type
 */
public class ItemGenerator {

    private ItemPools mPools;

    /**
     * Gets the Type defined by the ItemGenerator.
     * @return the Type.
     */
    public static ItemTypes getType() {
        return ItemTypes.UNKNOWN;
    }

    /**
     * Gets the List type defined by the ItemGenerator.
     * @return the List type.
     */
    public static ItemTypes getListType() {
        return ItemTypes.LIST;
    }

    /**
     * Gets the Grid type defined by the ItemGenerator.
     * @param drawDivider true if counted with a divider
     * @return the Grid type.
     */
    public static ItemTypes getGridType(boolean drawDivider) {
        return (drawDivider ? ItemTypes.DIVIDER : ItemTypes.IMAGE);
    }
    /**
     * Constructor method
     * @param itemPools UI-stacks
     */
    public ItemGenerator(ItemPools itemPools) {
        mPools = itemPools;
    }

    /**
     * Gets an new UI-item
     * @param type type
     * @return a new UI-item
     */
    public UiItem getItem(ItemTypes type) {
        // After close() this throws, because mPools is null. It also throws when no pool exists
        // for the type.
        return mPools.getItem(type);
    }

    /**
     * Releases an UI-item
     * @param item The item that will be released
     */
    public void release(UiItem item) {
        // A release after close() is ignored.
        if (mPools != null) {
            mPools.releaseItem(item.getType(), item);
        }
    }

    /**
     *release all UI-items
     */
    public void close() {
        // Only drops the reference; the pools themselves are not destroyed here.
        mPools = null;
    }
}
