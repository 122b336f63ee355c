package com.sonyericsson.album.fullscreen.iqi;

import android.graphics.Bitmap;

import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

/**
 * Loads textures, applying IQI to them.
 */
public interface IQITextureLoader {

    /**
     * Provides a listener for the texture.
     */
    public interface IQITextureListener {

        /**
         * Called when the texture is ready.
         *
         * @param image The image that has been loaded.
         * @param texture The texture.
         */
        void onReceiveTexture(DecodedImage image, TextureRef texture);

        /**
         * Called when the texture has been canceled.
         *
         * @param image The image that has been canceled.
         */
        void onCancelTexture(DecodedImage image);

        /**
         * Called when the texture loading has been aborted.
         */
        void onTextureAbort();
    }

    /**
     * Load a texture.
     *
     * @param decodedImage The image to decode.
     * @param listener     The listener for when the result is available.
     */
    void load(DecodedImage decodedImage, IQITextureListener listener);

    /**
     * Load a texture.
     *
     * @param decodedImage The image to decode.
     * @param listener     The listener for when the result is available.
     * @param priority     The priority of the texture.
     */
    void load(DecodedImage decodedImage, IQITextureListener listener, int priority);

    /**
     * Load a texture without IQI effect.
     *
     * @param decodedImage The image to decode.
     * @param listener     The listener for when the result is available.
     */
    void loadUsingNoIqi(DecodedImage decodedImage, IQITextureListener listener);

    /**
     * Load a texture without IQI effect.
     *
     * @param decodedImage The image to decode.
     * @param listener     The listener for when the result is available.
     * @param priority     The priority of the texture.
     */
    void loadUsingNoIqi(DecodedImage decodedImage, IQITextureListener listener, int priority);

    /**
     * Release a texture.
     *
     * @param texture The texture.
     */
    void release(Texture texture);

    /**
     * Cancel the loading of a texture.
     *
     * @param listener The listener to the texture that should be cancelled.
     */
    void cancel(IQITextureListener listener);

    /**
     * Precalculate IQI related parameter values.
     *
     * @param photoParameters the parameters for the photo.
     * @param bitmap          the bitmap to calculate IQI values for.
     * @param imageFrameIndex the index of the frame
     * @param imageJobId      the id of the job
     */
    void preCalculate(PhotoParameters photoParameters, Bitmap bitmap, int imageFrameIndex,
            int imageJobId);

    /**
     * Returns whether IQI is enabled or not.
     *
     * @return {@code true} if IQI is enabled, or {@code false} otherwise.
     */
    boolean isIqiEnabled();

}
