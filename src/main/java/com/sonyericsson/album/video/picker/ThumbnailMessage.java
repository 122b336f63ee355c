package com.sonyericsson.album.video.picker;

import android.widget.ImageView;

/**
 * Message class for communication with thumbnail queue
 */
public final class ThumbnailMessage {
    /**
     * iv is null only in the quit message.
     */
    final ImageView iv;
    final long id;

    public ThumbnailMessage(long xid, ImageView xiv) {
        iv = xiv;
        id = xid;
    }
}
