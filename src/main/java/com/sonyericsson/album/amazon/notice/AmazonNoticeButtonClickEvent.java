package com.sonyericsson.album.amazon.notice;

import android.app.Activity;

import java.io.Serializable;

/**
 * Is responsible for capturing the click event of an Amazon Notice Button.
 */
abstract class AmazonNoticeButtonClickEvent implements Serializable {
    /**
     * When the button is clicked in {@link AmazonNoticeActivity}, this method will
     * receive the clicked event.
     */
    abstract void onClick(Activity activity);
}
