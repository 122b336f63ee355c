/*
 * Supplies a PlayOnManagerInterface to whoever holds the factory.
 */
package com.sonyericsson.album.playon;

public interface PlayOnManagerFactoryInterface {
    /**
     * Get PlayOnManagerInterface
     *
     * @return PlayOnManagerInterface
     */
    PlayOnManagerInterface getPlayOnManager();
}
