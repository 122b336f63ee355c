/*
 * Collects VideoPlayerControllerListener instances in call order and hands the list over once. A
 * listener set through the static test hook is added last to every list built while it is set.
 */
package com.sonyericsson.album.video.player.service;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerControllerListenerListBuilder {
    private List<VideoPlayerControllerListener> mListeners = new ArrayList<VideoPlayerControllerListener>();
    /**
     * Static, so it applies to every builder in the process until it is set back to null.
     */
    private static VideoPlayerControllerListener mListenerForTest;

    public VideoPlayerControllerListenerListBuilder add(VideoPlayerControllerListener listener) {
        mListeners.add(listener);
        return this;
    }

    public List<VideoPlayerControllerListener> build() {
        if (mListenerForTest != null) {
            mListeners.add(mListenerForTest);
        }
        List<VideoPlayerControllerListener> listeners = mListeners;
        // The field is cleared so the returned list is no longer shared with this builder. The
        // builder is single-use: add after build throws NullPointerException.
        mListeners = null;
        return listeners;
    }

    /**
     * Set listener for test.
     *
     * @param listener listener which is used in test.
     */
    public static void setListenerForTest(VideoPlayerControllerListener listener) {
        mListenerForTest = listener;
    }
}
