package com.sonyericsson.album.playon;

import com.sonyericsson.album.util.ErrorInfo;

/** Interface to be able to handle events from the play on code */
public interface PlayOnListener {
    /**
     * Called when the play on is ready to be displayed.
     */
    public void onShown();

    /**
     * Called when the Content preparation is started.
     */
    public void onStart();

    /**
     * Called when the content is prepared and ready to be played.
     */
    public void onFinish();

    /**
     * Called in case of content preparation error.
     * @param errorInfo an instance of ErrorInfo containing additional information on happened error.
     */
    public void onError(ErrorInfo errorInfo);
}
