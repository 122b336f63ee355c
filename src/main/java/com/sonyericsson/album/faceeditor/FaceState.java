/*
 * Integer codes choosing whether an edit touches one face or its cluster.
 */
package com.sonyericsson.album.faceeditor;

final class FaceState {
    static final int NONE = 0;
    static final int NAMED_FACE_EXISTS_IN_SAME_CLUSTER = 1;
    static final int CHANGE_ALL_IN_SAME_CLUSTER = 2;
}
