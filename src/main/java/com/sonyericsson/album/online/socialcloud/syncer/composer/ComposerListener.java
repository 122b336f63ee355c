package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.sonyericsson.album.provider.Result;

/**
 * Listener used by a Composer.
 *
 * @param <T> Type of element.
 */
public interface ComposerListener<T> {

    /**
     * Gives an opportunity to process required element.
     * @param t Element to process.
     * @return <code>Result</code> of processing.
     */
    Result onComposed(T t);
}
