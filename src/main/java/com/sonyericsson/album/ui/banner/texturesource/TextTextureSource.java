/*
 * Supplies a banner's text texture. Non-empty text is passed to the UiItemRequester together with
 * the listener. Null or empty text gets a one-pixel blank texture, delivered at once during load.
 * Beyond the last listener nothing is held between calls, so cancel and release have nothing to
 * undo.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.text.TextUtils;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.texture.Texture;

import javax.microedition.khronos.opengles.GL10;

/**
 * Provides a texture for a banner text, or an empty texture if there is no text.
 */
public class TextTextureSource implements UiTextureSource {

    private final String mText;
    private final UiItemRequester mUiItemRequester;
    private UiTextureSource.Listener mListener;

    public TextTextureSource(String text, UiItemRequester requester) {
        mText = text;
        mUiItemRequester = requester;
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        mListener = listener;
        // TextUtils.isEmpty is true for null as well as for "", so both take the blank-texture
        // path.
        if (!TextUtils.isEmpty(mText)) {
            mUiItemRequester.requestBannerTextTexture(this, mText, mListener);
        } else {
            final TextureRef emptyTexture = createEmptyTexture();
            mListener.onTexture(this, emptyTexture);
            // The reference made by createEmptyTexture is dropped right after the synchronous
            // onTexture call returns.
            Ref.decRef(emptyTexture);
        }
    }

    private TextureRef createEmptyTexture() {
        final Texture ret = new Texture();
        ret.setWidth(1);
        ret.setHeight(1);
        ret.setFormat(GL10.GL_RGBA);
        ret.setTexelType(GL10.GL_UNSIGNED_BYTE);
        // One RGBA pixel with one unsigned byte per channel: 1 x 1 x 4 = 4 bytes, all zero.
        final byte[] data = new byte[4];
        ret.setData(new TextureData() {
            @Override
            public void loadTextureData(TextureLoaderContext context) {
                // Uploads the whole 4-byte buffer, starting at offset 0.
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
        // No flow control, because a text texture has nothing to play or stop.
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
}
