/*
 * Callback an action uses to report completion, with optional download details, or cancellation.
 */
package com.sonyericsson.album.amazon.facade;

import android.app.Activity;
import android.support.annotation.Nullable;

public interface ActionCallback {

    void onComplete(@Nullable Activity activity, @Nullable DownloadInfo info);

    void onCancel();
}
