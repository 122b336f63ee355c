package com.sonyericsson.album.online.docs;

/**
 * A document id taken apart: the type of document it names and the object id within that type.
 */
public final class Identity {

    private final String mType;

    private final String mId;

    /**
     * @param type the document type
     * @param id the object id, empty when the id names only a type
     */
    Identity(String type, String id) {
        mType = type;
        mId = id;
    }

    /**
     * @return the document type
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the object id, empty when the document id names only a type
     */
    public String getId() {
        return mId;
    }
}
