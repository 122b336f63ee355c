/*
 * Lets a caller-supplied UiItemTextureSourceListener decide how a UI item texture is requested.
 * load passes this source, the requester and the result listener to it. If the listener declines
 * by returning false, a 1x1 blank texture is delivered straight away instead. The blank texture is
 * built exactly as in TextTextureSource, and cancel, release and flow control do nothing here.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.texture.Texture;

import javax.microedition.khronos.opengles.GL10;

public class UiItemTextureSource implements UiTextureSource {

    private final UiItemRequester mUiItemRequester;
    private final UiItemTextureSourceListener mTextureSourceListener;

    public UiItemTextureSource(UiItemRequester uiItemRequester,
            UiItemTextureSourceListener textureSourceListener) {
        mUiItemRequester = uiItemRequester;
        mTextureSourceListener = textureSourceListener;
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        // False from the listener means it made no request, so without this branch the result
        // listener would never be called.
        if (!mTextureSourceListener.onUiItemRequest(this, mUiItemRequester, listener)) {
            final TextureRef emptyTexture = createEmptyTexture();
            listener.onTexture(this, emptyTexture);
            // The blank texture's own reference is dropped as soon as listener.onTexture returns.
            Ref.decRef(emptyTexture);
        }
    }

    private TextureRef createEmptyTexture() {
        final Texture ret = new Texture();
        ret.setWidth(1);
        ret.setHeight(1);
        ret.setFormat(GL10.GL_RGBA);
        ret.setTexelType(GL10.GL_UNSIGNED_BYTE);
        // 1 x 1 pixel x 4 RGBA bytes = 4 bytes, left at zero.
        final byte[] data = new byte[4];
        ret.setData(new TextureData() {
            @Override
            public void loadTextureData(TextureLoaderContext context) {
                context.loadData(0, 0, data, 0, data.length);
            }
        });
        return new TextureRef(ret);
    }

    @Override
    public void cancel() {
        // Not implemented.
    }

    @Override
    public FlowControl getFlowControl() {
        return null;
    }

    @Override
    public void release() {
        // Not implemented.
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    /**
     * Returning true tells load not to deliver anything itself; returning false makes load fall
     * back to the blank texture.
     */
    public interface UiItemTextureSourceListener {

        boolean onUiItemRequest(UiTextureSource textureSource,
                UiItemRequester uiItemRequester, UiTextureSource.Listener listener);

    }
}
