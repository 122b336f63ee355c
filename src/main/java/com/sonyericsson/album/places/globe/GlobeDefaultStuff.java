/*
 * Holds the shaders and textures that the globe's render objects share. The constructor caches a
 * dummy texture and starts a one-message loader thread at urgent display priority. That thread
 * loads the earth, cloud and simple shaders, either through binary cache files in the app cache
 * directory or straight from the resource library, and posts progress codes to a main-thread
 * handler that forwards them to the callback. The skybox material is built on first request with
 * the dummy texture, and a separate on-demand background thread later adds the real skybox
 * texture. The worker threads and the lifecycle methods share the pause and destroy flags under
 * mGuard.
 */
package com.sonyericsson.album.places.globe;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sonyericsson.album.scenic.toolkit.shader.ShaderBinaryGenerator;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

import java.io.File;

/**
 * Class holding default stuff shared among multiple render objects.
 * Eg. shaders, first loaded textures etc
 * Simple lazy loading (on background threads) and similar things.
 */
public class GlobeDefaultStuff {
    private static final String SHADER_NAME_EARTH = "earthShader";
    private static final String SHADER_NAME_EARTH_BIN = "earthShader_bin";
    private static final String SHADER_NAME_EARTH_BIN_FILENAME = "earthShader.bin";
    private static final String SHADER_NAME_CLOUD = "cloudShader";
    private static final String SHADER_NAME_CLOUD_BIN = "cloudShader_bin";
    private static final String SHADER_NAME_CLOUD_BIN_FILENAME = "cloudShader.bin";
    private static final String SHADER_NAME_SIMPLE = "simpleShader";
    private static final String SHADER_NAME_SIMPLE_BIN = "simpleShader_bin";
    private static final String SHADER_NAME_SIMPLE_BIN_FILENAME = "simpleShader.bin";
    /**
     * The binary path is used only while this flag is true and the shader-bin cache folder exists
     * or could be created; otherwise the shaders come from plain resource library instances.
     */
    private static boolean LOAD_BINARY_SHADERS = true;
    private static final String TEXTURE_NAME_SKYBOX = "texture_name_skybox";
    private static final String TEXTURE_NAME_DEFAULT_DUMMY_TEXTURE = "texture_default_texture";

    /**
     * The dummy texture and the later skybox texture are both added to the material under this one
     * key.
     */
    private static final String S_TEXTURE = "s_Texture";

    /**
     * Cleared in doneLoadingShaders and in destroy, so later code must check it for null.
     */
    private FSBackgroundLoader mFSBackgroundLoader;
    /**
     * Built eagerly, but its thread only starts when the first task is posted.
     */
    private BackgroundLoader mBackgroundLoader = new BackgroundLoader();

    private Material mSkyBoxMaterial; // Lazy loaded
    /**
     * Shared by the main thread (onPause, reinit, destroy) and the worker threads, so a flag check
     * and the engine load that follows it happen as one step.
     */
    private final Object mGuard = new Object();

    private final ScenicEngine mScenicEngine;
    private final ResourceLibrary mResourceLibrary;
    private final GlobeDefaultStuffInitProgress mShaderLoaderProgress;
    private final Texture mDummyTexture;
    private ShaderProgram mEarthShader;
    private ShaderProgram mCloudShader;
    private ShaderProgram mSimpleShader;
    private final Context mContext;

    /**
     * While true, loadShader asks the generator not to save a readable shader, and background
     * textures skip the engine upload.
     */
    private boolean mIsPaused = false;
    /**
     * Once set, loadShader returns null, progress callbacks are dropped and texture uploads are
     * skipped.
     */
    private boolean mIsDestroyed = false;

    /**
     * Callback called when progress is made on loading
     */
    public interface GlobeDefaultStuffInitProgress {

        /**
         * Constant that shall be used when the earth shader has been loaded.
         */
        int MSG_EARTH_SHADER_DONE = 33;

        /**
         * Constant that shall be used when the cloud shader has been loaded.
         */
        int MSG_CLOUD_SHADER_DONE = 44;

        /**
         * Constant that shall be used when the simple shader has been loaded.
         */
        int MSG_SIMPLE_SHADER_DONE = 66;

        /**
         * Constant that shall be used when the earth shader, cloud shader and simple shader has
         * all been loaded.
         */
        int MSG_ALL_SHADERS_DONE = 99;

        /**
         * Called when progress have been made (eg shader loaded or similar).
         * @param callbackCode One of {@link #MSG_EARTH_SHADER_DONE}, {@link #MSG_CLOUD_SHADER_DONE},
         *        {@link #MSG_SIMPLE_SHADER_DONE} and {@link #MSG_ALL_SHADERS_DONE}.
         */
        void onGlobeDefaultStuffProgress(int callbackCode);

        /**
         * Used to notify shader loader that all inits has been done.
         */
        void onGlobeDefaultStuffInitiated();
    }

    /**
     * Runs the shader loading once on a dedicated thread and reports each step back through the
     * main looper.
     */
    private class FSBackgroundLoader {

        private HandlerThread mHighPrioHandlerThread;
        private Handler mHighPrioHandler;
        private Handler mMainHandler;

        /**
         * The thread must be started before getLooper can give its looper. The main handler is
         * created first because the loader handler posts to it.
         */
        public void startLoading() {
            mHighPrioHandlerThread = new HandlerThread("FSBackgroundLoader",
                    Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mHighPrioHandlerThread.start();

            mMainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Every code handled here comes from the loader handler below. After handling
                    // any message, this handler quits the loader thread, which only ever receives
                    // one message.
                    switch (msg.what) {
                        case GlobeDefaultStuffInitProgress.MSG_EARTH_SHADER_DONE: // FALL THROUGH
                        case GlobeDefaultStuffInitProgress.MSG_CLOUD_SHADER_DONE: // FALL THROUGH
                        case GlobeDefaultStuffInitProgress.MSG_SIMPLE_SHADER_DONE:
                            updateProgress(msg.what);
                            break;
                        case GlobeDefaultStuffInitProgress.MSG_ALL_SHADERS_DONE:
                            doneLoadingShaders();
                            break;
                    }

                    // We are done - clean and exit thread
                    mHighPrioHandlerThread.quit();
                }
            };

            // Handles the single empty message sent at the end of startLoading. It ignores the
            // message content and does all of the loading in this one call.
            mHighPrioHandler = new Handler(mHighPrioHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // For example, the earth shader file becomes the cache directory path followed
                    // by /shader-bin/earthShader.bin.
                    final String shaderBinFolder = mContext.getCacheDir().getAbsolutePath()
                            + "/shader-bin/";
                    File shaderBinFolderFile = new File(shaderBinFolder);
                    boolean mkdirSuccess;
                    // mkdirs can fail. In that case mkdirSuccess stays false and the shaders fall
                    // back to resource library instances.
                    if (!shaderBinFolderFile.exists()) {
                        mkdirSuccess = shaderBinFolderFile.mkdirs();
                    } else {
                        mkdirSuccess = true;
                    }
                    if (LOAD_BINARY_SHADERS && mkdirSuccess) {

                        // Load earth shader
                        mEarthShader = loadShader(
                                shaderBinFolder + SHADER_NAME_EARTH_BIN_FILENAME,
                                SHADER_NAME_EARTH, SHADER_NAME_EARTH_BIN);
                        // Progress goes out after each shader in the order earth, cloud, simple.
                        // The main looper delivers the messages in that order, before the final
                        // all-done code.
                        Message msg2 = mMainHandler.obtainMessage();
                        msg2.what = GlobeDefaultStuffInitProgress.MSG_EARTH_SHADER_DONE;
                        mMainHandler.sendMessage(msg2);

                        // Load cloud shader
                        mCloudShader = loadShader(
                                shaderBinFolder + SHADER_NAME_CLOUD_BIN_FILENAME,
                                SHADER_NAME_CLOUD, SHADER_NAME_CLOUD_BIN);
                        Message msg3 = mMainHandler.obtainMessage();
                        msg3.what = GlobeDefaultStuffInitProgress.MSG_CLOUD_SHADER_DONE;
                        mMainHandler.sendMessage(msg3);

                        // Load simple shader
                        mSimpleShader = loadShader(
                                shaderBinFolder + SHADER_NAME_SIMPLE_BIN_FILENAME,
                                SHADER_NAME_SIMPLE, SHADER_NAME_SIMPLE_BIN);
                        Message msg4 = mMainHandler.obtainMessage();
                        msg4.what = GlobeDefaultStuffInitProgress.MSG_SIMPLE_SHADER_DONE;
                        mMainHandler.sendMessage(msg4);

                    } else {
                        // This fallback sends no per-shader progress codes. Only the all-done
                        // message follows it.
                        mEarthShader = mResourceLibrary.getShaderInstance(SHADER_NAME_EARTH);
                        mCloudShader = mResourceLibrary.getShaderInstance(SHADER_NAME_CLOUD);
                        mSimpleShader = mResourceLibrary.getShaderInstance(SHADER_NAME_SIMPLE);
                    }

                    // Notify done
                    Message message = mMainHandler.obtainMessage();
                    // Sent on both paths, so onGlobeDefaultStuffInitiated fires once unless the
                    // object is destroyed first.
                    message.what = GlobeDefaultStuffInitProgress.MSG_ALL_SHADERS_DONE;
                    mMainHandler.sendMessage(message);
                }
            };
            // The message's what is left at its default and is never read.
            Message message = mHighPrioHandler.obtainMessage();
            mHighPrioHandler.sendMessage(message);

        }
    }

    /**
     * Loading begins as soon as the object is built. Callbacks arrive later through the main
     * looper, and the shader getters return null until the loader thread assigns the shaders.
     */
    public GlobeDefaultStuff(Context context, ResourceLibrary resourceLibrary,
            ScenicEngine scenicEngine, GlobeDefaultStuffInitProgress loaderProgress) {
        mContext = context;
        mResourceLibrary = resourceLibrary;
        mScenicEngine = scenicEngine;
        mShaderLoaderProgress = loaderProgress;

        // Lets cache dummy texture
        mDummyTexture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_DEFAULT_DUMMY_TEXTURE);

        mFSBackgroundLoader = new FSBackgroundLoader();
        mFSBackgroundLoader.startLoading();
    }

    /**
     * Get skybox material using simple shader and set dummy texture as texture.
     * Material have to be lazy loaded since it loads texture it self.
     * The real texture replaces the dummy one once it has been loaded.
     */
    public Material getSkyBoxMaterial() {
        // Not synchronized. The material gets whatever mSimpleShader holds at the first call, and
        // later shader loads do not update it.
        if (mSkyBoxMaterial == null) {
            // Load skybox material
            mSkyBoxMaterial = new Material();
            mSkyBoxMaterial.setShader(mSimpleShader);
            mSkyBoxMaterial.addTexture(S_TEXTURE, mDummyTexture);
            // Passing false gives linear filters and no mipmap generation for the skybox.
            loadTextureInBackground(TEXTURE_NAME_SKYBOX, mSkyBoxMaterial, false);
        }
        return mSkyBoxMaterial;
    }

    /**
     * Get shaders used by the globe. will be loaded async
     */
    public ShaderProgram getEarthShader() {
        // This stays null if destroy ran before the earth shader load, because loadShader then
        // returns null.
        return mEarthShader;
    }

    public ShaderProgram getCloudShader() {
        return mCloudShader;
    }

    /**
     * Get "Simple Shader" used for the 2D and 3D Billboards
     */
    public ShaderProgram getBillboardShader() {
        return mSimpleShader;
    }

    /**
     * Runs on the main thread from the loader's main handler.
     */
    private void updateProgress(final int callbackCode) {
        if (!mIsDestroyed) {
            mShaderLoaderProgress.onGlobeDefaultStuffProgress(callbackCode);
        }
    }

    /**
     * After the reference is cleared, destroy no longer reaches the loader thread, which the main
     * handler has already quit.
     */
    private void doneLoadingShaders() {
        if (!mIsDestroyed) {
            mShaderLoaderProgress.onGlobeDefaultStuffInitiated();
        }
        // Free up some ram
        mFSBackgroundLoader = null;
    }

    /**
     * Helper method for getting and loading a shader
     * @return the shader, or null if destroyed
     */
    private ShaderProgram loadShader(String shaderFilename,
                                     String shaderResourceName,
                                     String shaderBinInResourceLibrary) {
        // The lock is held for the whole load, so destroy and onPause wait until a shader load in
        // progress has finished.
        synchronized(mGuard) {
            if (mIsDestroyed) {
                return null;
            }
            // This value is passed to the generator as its save-readable-shader argument.
            boolean saveReadableShader = !mIsPaused;
            return ShaderBinaryGenerator.loadShader(
                    mScenicEngine, mResourceLibrary,
                    shaderFilename, shaderResourceName, shaderBinInResourceLibrary,
                    saveReadableShader);
        }
    }

    public void onPause() {
        synchronized (mGuard) {
            mIsPaused = true;
        }
    }

    /**
     * The flag is set under the lock first, so worker code that checks it afterwards stops
     * touching the engine. Only then are the threads quit, and any queued background tasks are
     * dropped with their looper.
     */
    public void destroy() {
        synchronized(mGuard) {
            mIsDestroyed = true;
        }
        if (mBackgroundLoader != null && mBackgroundLoader.mBgHandlerThread != null) {
            mBackgroundLoader.mBgHandlerThread.quit();
            mBackgroundLoader = null;
        }
        if (mFSBackgroundLoader != null && mFSBackgroundLoader.mHighPrioHandlerThread != null) {
            mFSBackgroundLoader.mHighPrioHandlerThread.quit();
            mFSBackgroundLoader = null;
        }
    }

    /**
     * This only clears the pause flag. Shaders and textures that were skipped while paused are not
     * loaded again here.
     */
    public void reinit() {
        synchronized(mGuard) {
            mIsPaused = false;
        }
    }

    /**
     * doInBackground runs on the background thread. onPostExecute then runs on the main thread
     * with the same task object.
     */
    private interface BackgroundLoaderTask {
        public void doInBackground();
        public void onPostExecute();
    }

    /**
     * Creates its worker thread on demand, counts the tasks in flight, and shuts the thread down
     * one second after the count reaches zero.
     */
    private static class BackgroundLoader {

        private static final int BG_LOADER_TASK = 1;
        private static final int BG_LOADER_SHUT_DOWN_BG_THREAD = 2;

        /**
         * Incremented in postTask on the caller's thread and decremented on the main thread in
         * mFgHandler.
         */
        private int tasksRunning = 0;
        HandlerThread mBgHandlerThread;
        Handler mBgHandler;

        Handler mFgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BG_LOADER_TASK:
                        BackgroundLoaderTask loadTask = (BackgroundLoaderTask) msg.obj;
                        loadTask.onPostExecute();
                        // For example, with two tasks posted the count is 2. The first result
                        // brings it to 1, and the second brings it to 0 and schedules the
                        // shutdown.
                        if (--tasksRunning == 0) {
                            // Shutdown BG thread 1s later if no new tasks - this to save memory
                            mFgHandler.sendEmptyMessageDelayed(BG_LOADER_SHUT_DOWN_BG_THREAD, 1000);
                        }
                        break;
                    case BG_LOADER_SHUT_DOWN_BG_THREAD:
                        // This is checked again because a task may have been posted during the
                        // one-second delay. If one was, the count is above zero and the thread is
                        // kept for reuse.
                        if (tasksRunning == 0 && mBgHandler != null) {
                            mBgHandler = null;
                            mBgHandlerThread.quit();
                            mBgHandlerThread = null;
                        }
                        break;
                }
            }
        };

        private void setupBgHandler() {
            mBgHandlerThread = new HandlerThread("BackgroundLoader",
                    Process.THREAD_PRIORITY_BACKGROUND);
            // This lowers the Java thread priority on top of the background process priority given
            // at construction.
            mBgHandlerThread.setPriority(Thread.MIN_PRIORITY);
            mBgHandlerThread.start();
            mBgHandler = new Handler(mBgHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    BackgroundLoaderTask task = (BackgroundLoaderTask) msg.obj;
                    task.doInBackground();
                    // Hands the finished task back to the main thread, where its onPostExecute
                    // runs and the count drops.
                    mFgHandler.sendMessage(mFgHandler.obtainMessage(BG_LOADER_TASK, task));
                }
            };
        }

        /**
         * After a shutdown mBgHandler is null, so the next task creates a fresh thread.
         */
        public void postTask(BackgroundLoaderTask executable) {
            tasksRunning ++;
            if (mBgHandler == null) {
                setupBgHandler();
            }
            mBgHandler.sendMessage(mBgHandler.obtainMessage(BG_LOADER_TASK, executable));
        }
    }

    private void loadTextureInBackground(final String textureName, final Material targetMaterial,
            final boolean enableMipmap) {

        mBackgroundLoader.postTask(new BackgroundLoaderTask() {
            // Written on the background thread and read in onPostExecute on the main thread, after
            // the message handoff between them.
            Texture texture;

            public void doInBackground() {
                texture = mResourceLibrary.getTextureInstance(textureName);
                // When mipmaps are enabled, both filters are set to linear-mipmap-linear;
                // otherwise plain linear.
                if (enableMipmap) {
                    texture.setMinFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
                    texture.setMagFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
                } else {
                    texture.setMinFilter(GLES20.GL_LINEAR);
                    texture.setMagFilter(GLES20.GL_LINEAR);
                }
                texture.setGenerateMipmap(enableMipmap);

                // The engine upload is skipped while paused or destroyed. onPostExecute still adds
                // the texture to the material either way.
                synchronized (mGuard) {
                    if (!mIsDestroyed && !mIsPaused) {
                        mScenicEngine.loadTexture(texture);
                    }
                }
            }

            public void onPostExecute() {
                // Runs on the main thread, so the material only changes on the main looper.
                targetMaterial.addTexture(S_TEXTURE, texture);
            }
        });
    }
}
