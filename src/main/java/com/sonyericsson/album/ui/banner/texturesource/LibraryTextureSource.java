/*
 * Loads a named texture from the resource library in a background task and gives the listener a
 * TextureRef wrapping the result from onPostExecute. Each load replaces the stored task. cancel
 * cancels and forgets the current task, and release does nothing.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.os.AsyncTask;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.texture.Texture;

/**
 *  TextureSource for loading textures from the resource library.
 */
public class LibraryTextureSource implements UiTextureSource {
    private final DefaultStuff mDefaultStuff;
    private final String mName;
    private AsyncTaskWrapper<Void,Void,Texture> mTask;

    /**
     * Create a LibraryTextureSource
     *
     * @param defaultStuff the default stuff.
     * @param name the name of the texture.
     */
    public LibraryTextureSource(DefaultStuff defaultStuff, String name) {
        mDefaultStuff = defaultStuff;
        mName = name;
    }

    @Override
    public void cancel() {
        if (mTask != null) {
            // Clearing the field makes a second cancel do nothing; a later load creates a fresh
            // task.
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void load(final UiTextureSource.Listener listener) {
        mTask = new AsyncTaskWrapper<Void, Void, Texture>() {
            @Override
            protected Texture doInBackground(Void... params) {
                return mDefaultStuff.mResourceLibrary.getTextureInstance(mName);
            }

            @Override
            public void onPostExecute(Texture result) {
                // An extra reference is taken before the ref is handed to the listener.
                TextureRef ref = new TextureRef(result);
                ref.incRef();
               listener.onTexture(LibraryTextureSource.this, ref);
            }
        };
        // Runs on the AsyncTask thread pool, so several library loads can proceed in parallel
        // instead of one after another.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public FlowControl getFlowControl() {
        return null;
    }
}
