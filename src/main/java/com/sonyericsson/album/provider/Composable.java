package com.sonyericsson.album.provider;

/**
 * Interface for making something Composable
 */
public interface Composable extends Cancellable {
    /**
     * Compose
     *
     * @return The result.
     */
    Result compose();
}
