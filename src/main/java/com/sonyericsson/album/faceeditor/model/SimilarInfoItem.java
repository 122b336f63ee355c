package com.sonyericsson.album.faceeditor.model;

/**
 * A face info item together with its similar-item state.
 */
public class SimilarInfoItem {

    /** State for face item.*/
    public static enum State {
        /** Item is skipped */
        SKIP,
        /** Item is confirmed */
        CONFIRMED,
        /** Item is in progress */
        PROGRESS,
    }

    /**
     * Both fields are public and stay null until a caller assigns them.
     */
    public State mState;
    public FaceInfoItem mFaceInfoItem;
}
