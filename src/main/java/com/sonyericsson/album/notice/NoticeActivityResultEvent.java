/*
 * Serializable callback carried inside a NoticeInfo, so NoticeActivity can forward its
 * onActivityResult calls to it.
 */
package com.sonyericsson.album.notice;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

abstract class NoticeActivityResultEvent implements Serializable {
    abstract void handleResult(Activity activity, int requestCode, int resultCode, Intent data);
}
