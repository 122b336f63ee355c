/*
 * Serializable click action that NoticeActivity runs, passing itself, when a notice button is
 * pressed.
 */
package com.sonyericsson.album.notice;

import android.app.Activity;

import java.io.Serializable;

abstract class NoticeButtonClickEvent implements Serializable {
    abstract void onClick(Activity activity);
}
