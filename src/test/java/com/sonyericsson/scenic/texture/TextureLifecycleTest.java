/*
 * Takes a texture from its bitmap through to GL deletion against a proxy backend. The proxy
 * records each call name and, as a backend does, sets or clears the texture's id. The first test
 * loads the texture, shares it through a reference count, and checks that only the last release
 * deletes it and drops its data. The second checks that a never-loaded texture makes no backend
 * calls on reset and that a released one refuses to load.
 */
package com.sonyericsson.scenic.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData;
import com.sonyericsson.scenic.render.RenderBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid item's texture: described from its bitmap, created by the render backend, shared by
 * reference and deleted from the GL when the last reference is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureLifecycleTest {

    /** Records backend calls; creating a texture hands it a GL name as a backend does. */
    private static RenderBackend recordingBackend(final List<String> calls) {
        // Each proxy keeps its own id counter starting at 1, so the first texture created gets id
        // 1; deleteTexture sets the id back to 0 with no backend.
        return (RenderBackend) Proxy.newProxyInstance(RenderBackend.class.getClassLoader(),
                new Class<?>[] {RenderBackend.class}, new InvocationHandler() {
                    private int mNextId = 1;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        if (method.getName().equals("createTexture")) {
                            ((Texture) args[0]).setId(mNextId++, (RenderBackend) proxy);
                        } else if (method.getName().equals("deleteTexture")) {
                            ((Texture) args[0]).setId(0, null);
                        }
                        // Null is accepted as the result of a void or object method; a method with
                        // a primitive result would make the proxy throw NullPointerException.
                        return null;
                    }
                });
    }

    @Test
    public void lastReferenceDeletesTheGlTexture() {
        List<String> calls = new ArrayList<String>();
        RenderBackend backend = recordingBackend(calls);

        // The size is 64 by 32 in RGB_565 so that width, height and the 16-bit format can each be
        // told apart in the checks.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.RGB_565);
        Texture texture = new Texture();
        texture.setBitmap(bitmap);
        assertEquals(64, texture.getWidth());
        assertEquals(32, texture.getHeight());
        assertEquals(GLES20.GL_RGB, texture.getFormat());
        assertEquals(GLES20.GL_UNSIGNED_SHORT_5_6_5, texture.getTexelType());
        assertTrue(texture.getData() instanceof BitmapTextureData);
        assertFalse(texture.isLoaded());

        texture.load(backend);
        assertTrue(texture.isLoaded());

        // The trace shows the reference starting at a count of one: incRef makes two, the first
        // decRef leaves one and the texture stays loaded, and the second reaches zero and deletes
        // it.
        TextureRef ref = new TextureRef(texture);
        ref.incRef();
        ref.decRef();
        assertTrue("still referenced", texture.isLoaded());
        ref.decRef();
        assertFalse("deleted with the last reference", texture.isLoaded());
        assertNull(texture.getData());
        assertEquals("[createTexture, deleteTexture]", calls.toString());
    }

    @Test
    public void unloadedTextureIsNotDeletedAndReleasedOneCannotLoad() {
        List<String> calls = new ArrayList<String>();
        Texture texture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
        texture.reset();
        assertTrue(calls.isEmpty());

        // After release, load must throw IllegalStateException before it makes any backend call,
        // which the still-empty calls list confirms.
        texture.release();
        assertTrue(texture.isReleased());
        try {
            texture.load(recordingBackend(calls));
            throw new AssertionError("a released texture was loaded");
        } catch (IllegalStateException expected) {
            assertTrue(calls.isEmpty());
        }
    }
}
