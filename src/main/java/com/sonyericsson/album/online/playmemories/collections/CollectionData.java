package com.sonyericsson.album.online.playmemories.collections;

/**
 * A collection the picker lists: its online id (null for "library only") and its name.
 */
public class CollectionData {

    private final String mId;
    private final String mName;

    /**
     * Creates this object.
     * @param id the collection's online id, or null for the library alone
     * @param name the name shown
     */
    public CollectionData(String id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * @return the collection's online id, or null for the library alone
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the name shown
     */
    public String getName() {
        return mName;
    }
}
