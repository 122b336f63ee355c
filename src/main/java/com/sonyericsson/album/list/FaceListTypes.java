package com.sonyericsson.album.list;

/**
 * Descriptor enum for the types of different FaceLists
 */
public enum FaceListTypes {
    /**
     * Unnamed face list
     */
    UNNAMED,

    /**
     * Named face list
     */
    NAMED,

    /**
     * Suggestion face list
     */
    SUGGESTION,

    /**
     * Others list. Face list of rows flagged as "others" and not yet added to any other list.
     */
    OTHERS
}
