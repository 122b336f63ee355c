/*
 * Hands out lazy texture and bitmap definitions for DataReferences, which decode an image only
 * when first asked and keep the result in a SoftReference, so the garbage collector may drop it
 * and the next call rebuilds it. A texture definition gets its bitmap through the ResourceLibrary
 * by url, while a bitmap definition decodes the bytes itself, either from a raw stream or from an
 * Android resource id. Each texture also carries a re-reader that can fetch its bitmap from the
 * library again.
 */
package com.sonyericsson.scenic.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sonyericsson.scenic.graphicsdata.texture.BitmapTextureData;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.loader.DataResourceReference;
import com.sonyericsson.scenic.obj.readers.BitmapReader;
import com.sonyericsson.scenic.obj.readers.TextureReader;
import com.sonyericsson.scenic.obj.scenicx.ScenicxBitmapReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.texture.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * Storage class for textures.
 */
class TextureStore implements TextureReader, BitmapReader {

    public TextureStore() {
    }

    private class TextureDataReader implements ScenicxTextureDefinition {
        private SoftReference<Texture> mTex;
        private ScenicxBitmapReference mRef;

        /**
         * Create texture from a plain DataReference.
         *
         * @param ref DataReference to image.
         */
        public TextureDataReader(DataReference ref) {
            // Only the url of ref is kept and ref itself is not stored, so every load goes through
            // the library by that url.
            mRef = new ScenicxBitmapReference(ref.getUrl(), null, ref.getUrl());
        }

        @Override
        public String getName() {
            return mRef.getUrl();
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public boolean isReference() {
            return false;
        }

        @Override
        public Texture createTextureInstance(ResourceLibrary lib) {

            // Callers on one definition share a single lock, so a texture built by one caller is
            // returned from the cache to the rest.
            synchronized (this) {
                if (mTex != null) {
                    Texture tex = mTex.get();
                    if (tex != null) {
                        Log.i("TextureStore", "Texture " + mRef.getUrl()
                                + " found in cache.");
                        return tex;
                    }
                    // The soft reference was cleared under memory pressure, so the texture is
                    // built again below.
                    Log.i("TextureStore", "Texture " + mRef.getUrl()
                            + " was cached, but got thrown out.");
                }

                // On a null bitmap, mTex stays as it was and null is returned, so a later call
                // tries again.
                Bitmap bitmap = lib.getBitmapInstance(mRef);
                if (bitmap != null) {

                    Texture tex = new Texture();
                    tex.setPropertiesFromBitmap(bitmap);
                    // The re-reader gives the texture data a way to fetch the bitmap again from
                    // the same library and reference.
                    tex.setData(new BitmapTextureData(bitmap, new BitmapReReader(lib, mRef)));
                    mTex = new SoftReference<Texture>(tex);

                    return tex;
                }

            }
            return null;
        }
    }

    /**
     * Holds only the library and reference, so each readBitmap call asks the library anew.
     */
    private static class BitmapReReader implements BitmapTextureData.BitmapReader {
        private ResourceLibrary mLib;
        private ScenicxBitmapReference mRef;

        public BitmapReReader(ResourceLibrary lib, ScenicxBitmapReference ref) {
            mLib = lib;
            mRef = ref;
        }

        @Override
        public Bitmap readBitmap() {
            return mLib.getBitmapInstance(mRef);
        }
    }

    private class BitmapDataReader implements ScenicxBitmapDefinition {
        private SoftReference<Bitmap> mBitmap;
        private DataReference mRef;

        public BitmapDataReader(DataReference ref) {
            // openRaw and close keep stream state on the reference, so a private copy keeps that
            // state apart from the caller's reference.
            mRef = ref.copy();
        }

        @Override
        public String getName() {
            return mRef.getUrl();
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public boolean isReference() {
            return false;
        }

        @Override
        public Bitmap createBitmapInstance(ResourceLibrary lib) {
            InputStream inputStream;

            if (mBitmap != null) {
                Bitmap bitmap = mBitmap.get();
                if (bitmap != null) {
                    Log.i("TextureStore", "Bitmap " + mRef.getUrl() + " found in cache.");
                    return bitmap;
                } else {
                    Log.i("TextureStore", "Bitmap " + mRef.getUrl()
                            + " was cached, but got thrown out.");
                    // Drops the cleared reference so the bitmap is decoded again below.
                    mBitmap = null;
                }
            }

            Bitmap bitmap;
            // Resource references are decoded straight from their resource id, while all others
            // are read through a raw stream.
            if (!(mRef instanceof DataResourceReference)) {
                inputStream = mRef.openRaw();
                bitmap = getBitmapFromStream(inputStream);
            } else {
                DataResourceReference ref = (DataResourceReference) mRef;
                bitmap = BitmapFactory.decodeResource(ref.getResources(),
                        ref.getResourceId());
            }
            // Releases any stream the reference still holds, even when decoding gave no bitmap.
            mRef.close();

            // A failed decode is not cached, so the next call decodes again.
            if (bitmap == null) {
                return null;
            }

            mBitmap = new SoftReference<Bitmap>(bitmap);
            return bitmap;
        }
    }

    /**
     * The stream is closed in the finally block whether decoding returns or throws, and an error
     * while closing is ignored.
     */
    private Bitmap getBitmapFromStream(InputStream inputStream) {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // Make sure input stream is closed
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public ScenicxTextureDefinition readTexture(DataReference ref) {

        // Each call makes a new definition with its own empty cache, so no cache is shared between
        // calls.
        return new TextureDataReader(ref);
    }

    @Override
    public ScenicxBitmapDefinition readBitmap(DataReference ref) {
        return new BitmapDataReader(ref);
    }
}
