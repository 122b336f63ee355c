package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the video player service's tasks one after the other on the service's worker thread. A
 * task whose execute() reports it completed gets its onPostExecute() on the main thread, where
 * the callbacks to the clients are delivered.
 */
class VideoPlayerServiceTaskHandler extends Handler {

    private static final int MSG_TASK = 1;

    private final Handler mMainHandler;

    /**
     * @param context the service
     * @param looper the looper of the worker thread
     */
    VideoPlayerServiceTaskHandler(Context context, Looper looper) {
        super(looper);
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Queues a task.
     *
     * @param task the task
     */
    void sendTask(PlayerServiceTask task) {
        if (task != null) {
            sendMessage(obtainMessage(MSG_TASK, task));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_TASK) {
            return;
        }
        final PlayerServiceTask task = (PlayerServiceTask) msg.obj;
        if (task.execute()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.onPostExecute();
                }
            });
        }
    }
}
