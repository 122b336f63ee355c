/*
 * Runs the upload sequence on the shared action queue: a check that the items can be uploaded, a
 * network check, then the upload itself, all given the same list. A call while actions are still
 * queued is ignored.
 */
package com.sonyericsson.album.amazon.facade;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.action.NetworkStateAction;
import com.sonyericsson.album.amazon.facade.action.UploadAction;
import com.sonyericsson.album.amazon.facade.action.UploadableAction;

import java.util.List;

public class UploadFacade extends BaseFacade {

    private void scheduleAction(Activity activity, List<UploadInfo> uriList) {
        mActionQueue.clear();
        mActionQueue.offer(new UploadableAction(mCallback, activity, uriList));
        // True is the upload-side network flag; the download flows pass false.
        mActionQueue.offer(new NetworkStateAction(mCallback, activity, true));
        mActionQueue.offer(new UploadAction(mCallback, activity, uriList));
    }

    @MainThread
    public void start(@NonNull Activity activity, List<UploadInfo> uriList) {
        if (mActionQueue.isEmpty()) {
            Logger.d("start()");
            scheduleAction(activity, uriList);
            startAction();
        }
    }
}
