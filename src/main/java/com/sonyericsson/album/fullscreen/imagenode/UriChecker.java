/*
 * Holds one file URI and tests other URIs against it by exact string equality.
 */
package com.sonyericsson.album.fullscreen.imagenode;

class UriChecker {

    final String mFileUri;

    UriChecker(String fileUri) {
        mFileUri = fileUri;
    }

    boolean isMatched(String fileUri) {
        return mFileUri.equals(fileUri);
    }
}
