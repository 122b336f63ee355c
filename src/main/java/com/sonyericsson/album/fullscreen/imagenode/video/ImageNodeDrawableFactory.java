package com.sonyericsson.album.fullscreen.imagenode.video;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.ui.banner.texturesource.VideoTextureSource;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Factory that builds the drawable used while playing video.
 */
public class ImageNodeDrawableFactory {
    private final DefaultStuff mDefaults;

    /**
     * Constructs a new ImageNodeDrawableFactory.
     * @param defaults default stuff.
     */
    public ImageNodeDrawableFactory(DefaultStuff defaults) {
        mDefaults = defaults;
    }

    /**
     * Creates the preview drawable which consists of the right kind of textures mixing over each
     * other as well as the fading in and out of the video.
     *
     * @param albumItem the item that should have the video preview.
     * @param previewTexture the preview image that will be shown.
     * @return the drawable that represents the ImageNode while playing.
     */
    public UiDrawable createVideoPreview(AlbumItem albumItem, Texture previewTexture) {

        // Each preview gets its own video source. The material listens to it and also starts,
        // seeks and stops its playback.
        VideoTextureSource videoSource = new VideoTextureSource(albumItem, mDefaults);
        VideoPreviewGeometry geom = new VideoPreviewGeometry(mDefaults);
        VideoPreviewMaterial mat = new VideoPreviewMaterial(videoSource, mDefaults, previewTexture);

        // The layer drawable pairs a quad sized to the item with the material that cross-fades
        // between the still preview and the video.
        return new UiLayerDrawable(UiDrawable.Type.IMAGE, geom, mat, mDefaults);
    }
}
