package com.sonyericsson.album.amazon.download.facade;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * Callback of Action.
 */
public interface ActionCallback {

    /**
     * Callback when action is completed.
     */
    void onComplete(@Nullable Activity activity, @Nullable DownloadInfo downloadInfo);

    /**
     * Callback when action is canceled.
     */
    void onCancel();
}
