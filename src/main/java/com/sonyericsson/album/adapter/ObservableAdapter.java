package com.sonyericsson.album.adapter;

/**
 * Abstraction of an <code>Adapter</code> that can register and unregister observer.
 */
public interface ObservableAdapter extends Adapter {

    /**
     * Register observer for adapter.
     */
    void registerObserver();

    /**
     * Unregister observer for adapter.
     */
    void unregisterObserver();

}
