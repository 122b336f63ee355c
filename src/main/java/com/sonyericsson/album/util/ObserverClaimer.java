package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.os.HandlerThread;

/**
 * This is a handler for content change observers.
 */
public class ObserverClaimer implements Claimable<ContentChangeObserver> {

    private final ContentResolver mResolver;
    private final HandlerThread mThread;

    /**
     * Instantiates an {@link ObserverClaimer}.
     * @param resolver The content resolver.
     */
    public ObserverClaimer(ContentResolver resolver) {
        mResolver = resolver;
        // One thread serves every observer returned by claim(). It runs from construction until
        // quit().
        mThread = new HandlerThread(ObserverClaimer.class.getSimpleName());
        mThread.start();
    }

    @Override
    public ContentChangeObserver claim() {
        return new ContentChangeObserver(mThread);
    }

    @Override
    public void abandon(ContentChangeObserver observer) {
        observer.close(mResolver);
    }

    @Override
    public void quit() {
        mThread.quit();
    }
}
