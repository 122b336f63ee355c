package com.sonyericsson.album.ui.banner.texturesource;

import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;

/**
 * A source of a single texture for a banner, delivered asynchronously or synchronously through a
 * Listener.
 */
public interface UiTextureSource {

    /**
     * Using the provided listener, returns the texture back to the client.
     */
    interface Listener {

        /**
         * Sources here drop their own reference after this returns, so an implementation must take
         * a reference to keep textureRef.
         */
        void onTexture(UiTextureSource textureSource, TextureRef textureRef);
    }

    /**
     * Starts loading the texture; the result is delivered to the given listener.
     */
    void load(Listener listener);

    /**
     * Cancels any ongoing operations.
     */
    void cancel();

    /**
     * @return the object which controls the flow of the texture displaying, or null if the
     * source has none.
     */
    FlowControl getFlowControl();

    /**
     * Releases resources held by the source.
     * Call load() again when you want to get the texture back.
     */
    void release();

    /** @return true if the source of the texture is not from inside the app. */
    boolean isExternal();
}
