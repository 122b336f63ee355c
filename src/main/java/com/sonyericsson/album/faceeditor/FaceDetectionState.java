/*
 * Integer codes telling whether a face was detected or added manually.
 */
package com.sonyericsson.album.faceeditor;

final class FaceDetectionState {

    static final int NONE = 0;
    static final int DETECTED_BY_SYSTEM = 1;
    static final int NEWLY_ADDED_BY_MANUAL = 2;
}
