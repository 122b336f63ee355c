package com.sonyericsson.album.fullscreen.iqi;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * IQI Resources.
 */
public class IQIResources {
    /**
     * Time to wait for a brightness request.
     */
    public static final long BRIGHTNESS_REQUEST_TIMEOUT = 50L;

    /**
     * The default brightness value.
     */
    public static final float DEFAULT_BRIGHTNESS_VALUE = 0.5f;

    /**
     * Checked once in the constructor. Without this extension the cm4 shader sources are never
     * loaded and no cm4 program is built.
     */
    private static final String GL_CAP_TEXTURE_3D = "GL_OES_texture_3D";
    /**
     * The tone curve history and the brightness history both use this size.
     */
    private static final int IQI_LUMINANCE_CACHE_SIZE = 9;

    /**
     * Shared by every instance and guarded by the class lock in loadResources. A non-null
     * sCacheIQIShader means the files were already read, so later instances skip file loading and
     * only build programs from the cached source text.
     */
    private static ShaderProgram sCacheIQILowQualityShader;
    private static ShaderProgram sCacheIQIShader;
    private static ShaderProgram sCacheCm4IQIShader;

    /**
     * Each instance builds its own programs from the cached sources. They stay null until
     * loadShaderProgram runs, and IQITileProcessorNode reads these fields directly.
     */
    ShaderProgram mIQIShader;
    ShaderProgram mCm4IQIShader;
    ShaderProgram mIQILowQualityShader;
    public ScenicEngine mEngine;
    private final DisplayInfo mDisplayInfo;

    /**
     * Whether or not 3D textures are supported.
     */
    private final boolean mIs3DTextureSupported;

    private final IQIConfiguration mIQIConfiguration;
    private final int mDefaultImageWidth;
    private final int mDefaultImageHeight;
    /**
     * One byte per texel of the 1024 x 1 luminance gamma texture.
     */
    private final byte[] mIQIGammaCurve = new byte[1024];

    /**
     * Current state of enabling IQI.
     */
    private volatile boolean mIQIEnabled;
    private IQIResourcesListener mIQIResourcesListener;

    private Texture mIQIGammaTexture;
    private Quad mQuad;

    private Camera mCamera;

    /**
     * The history of recent IQI tone curve handling tasks.
     */
    public final IQIToneCurve mToneCurveHandler = new IQIToneCurve(IQI_LUMINANCE_CACHE_SIZE);

    /**
     * The history of recent IQI brightness handling tasks.
     */
    public final IQIBrightness mBrightnessHandler = new IQIBrightness(
            IQI_LUMINANCE_CACHE_SIZE);

    public IQIResources(ScenicEngine engine, IQIResourcesListener iqiResourcesListener,
            Context context, int defaultImageWidth, int defaultImageHeight, DisplayInfo displayInfo) {
        mDefaultImageWidth = defaultImageWidth;
        mDefaultImageHeight = defaultImageHeight;
        mEngine = engine;
        mDisplayInfo = displayInfo;

        mIs3DTextureSupported =
                engine.getCapabilities().checkExtension(GL_CAP_TEXTURE_3D);

        mIQIResourcesListener = iqiResourcesListener;
        mIQIConfiguration = IQIConfiguration.getInstance(context);
        // Starts out as the availability flag. reinit and setIQI can change it later.
        mIQIEnabled = mIQIConfiguration.isIQIAvailable();
    }

    /**
     * Checks if IQI is supported.
     * @return True if supported, false if not.
     */
    public boolean isIQISupported() {
        return mIQIConfiguration.isIQISupported();
    }

    /**
     * Checks if IQI is available or not.
     * @return True if available, false otherwise.
     */
    public boolean isIQIAvailable() {
        return mIQIConfiguration.isIQIAvailable();
    }

    /**
     * Called only from loadResources, under the class lock. If the engine is no longer alive the
     * static caches stay null, so a later loadResources call reads the files again.
     */
    private void init(String vs, String lqfs, String fs, String cm4vs, String cm4fs) {
        if (!mEngine.isAlive()) {
            return;
        }

        // For V2, V3 and XRFM the caller passes the same fragment source as lqfs and fs, so these
        // two programs are identical.
        sCacheIQILowQualityShader = new ShaderProgram(vs, lqfs);
        sCacheIQIShader = new ShaderProgram(vs, fs);
        if (cm4vs != null && cm4fs != null) {
            sCacheCm4IQIShader = new ShaderProgram(cm4vs, cm4fs);
        }
        // The first loader builds its own programs here, right after filling the cache.
        loadShaderProgram();
    }

    /**
     * Creates shader programs from the cached sources and loads them into the engine.
     */
    private void loadShaderProgram() {
        // Each program is built only if its cached source exists. The cm4 cache is null when 3D
        // textures are unsupported or the version takes the default branch.
        try {
            if (sCacheCm4IQIShader != null) {
                mCm4IQIShader = new ShaderProgram(sCacheCm4IQIShader.getVertexSource(),
                        sCacheCm4IQIShader.getFragmentSource());
                mEngine.loadShaderProgram(mCm4IQIShader);
            }
            if (sCacheIQILowQualityShader != null) {
                mIQILowQualityShader = new ShaderProgram(sCacheIQILowQualityShader.getVertexSource(),
                        sCacheIQILowQualityShader.getFragmentSource());
                mEngine.loadShaderProgram(mIQILowQualityShader);
            }
            if (sCacheIQIShader != null) {
                mIQIShader = new ShaderProgram(sCacheIQIShader.getVertexSource(),
                        sCacheIQIShader.getFragmentSource());
                mEngine.loadShaderProgram(mIQIShader);
            }
        } catch (IllegalStateException e) {
            Logger.w("Attempt to call methods of ScenicEngine after release.");
        }
    }
    /**
     * Load IQI resources (vertex and fragment shader files).
     * @param context Context.
     */
    public void loadResources(Context context) {
        // When IQI is unavailable, all programs stay null.
        if (!mIQIConfiguration.isIQIAvailable()) {
            return;
        }

        // The class lock is needed because the shader caches are static and shared across
        // instances.
        synchronized (IQIResources.class) {
            if (sCacheIQIShader == null) {
                // A failure returns without caching anything, so the next call tries again.
                if (!mIQIConfiguration.loadParameterFiles()) {
                    return;
                }

                // Cryptor stays initialized only while the files load. The finally block
                // uninitializes it even if loading throws.
                Cryptor.init(context);

                try {
                    String vs = mIQIConfiguration.loadFile("csnull.vert");
                    String cm4vs = null;
                    if (mIs3DTextureSupported) {
                        cm4vs = mIQIConfiguration.loadFile("csnull_cm4.vert");
                    }

                    // An empty vertex source leaves the caches null and the shader load result
                    // unset.
                    if (!TextUtils.isEmpty(vs)) {
                        switch (mIQIConfiguration.getIQIVersion()) {
                            case V2:
                            case V3:
                            case XRFM: {
                                String fs = mIQIConfiguration.loadFile("iqi2.frag");
                                String cm4fs = null;
                                if (mIs3DTextureSupported) {
                                    cm4fs = mIQIConfiguration.loadFile("iqi2_cm4.frag");
                                }

                                if (!TextUtils.isEmpty(fs)) {
                                    mIQIConfiguration.setShaderLoadResult(true);
                                    init(vs, fs, fs, cm4vs, cm4fs);
                                }
                                break;
                            }
                            default:
                                String lqfs = mIQIConfiguration.loadFile("breakopt3.frag");
                                String hqfs = mIQIConfiguration.loadFile("unsharpmask.frag");

                                if (!TextUtils.isEmpty(lqfs) && !TextUtils.isEmpty(hqfs)) {
                                    mIQIConfiguration.setShaderLoadResult(true);
                                    init(vs, lqfs, hqfs, null, null);
                                }
                                break;
                        }
                    }
                } finally {
                    Cryptor.uninit(context);
                }
                // Returns here because init already called loadShaderProgram, and falling through
                // would build and load the programs a second time.
                return;
            }
        }

        // Reached only when the cache was already filled, and outside the lock. This builds this
        // instance's programs from the shared sources.
        loadShaderProgram();
    }

    /**
     * Reinitialize IQI configuration.
     * @param context Context.
     */
    public void reinit(Context context) {
        boolean isIQIEnabled = mIQIConfiguration.isIQIEnabled(true);
        // The listener is told only when the value actually changes, so repeated calls with the
        // same state keep caches.
        if (mIQIEnabled != isIQIEnabled) {
            mIQIEnabled = isIQIEnabled;
            // If state changed, invalidate caches.
            mIQIResourcesListener.onIQIInvalidateCache();
        }

        // Preset parameters are reread on every call, whether or not the state changed.
        mIQIConfiguration.readPresetParameters();
    }

    /**
     * @return The configuration.
     */
    public IQIConfiguration getIQIConfiguration() {
        return mIQIConfiguration;
    }

    /**
     * Sets the state of IQI state.
     * @param enabled Whether or not to enable IQI processing.
     */
    public void setIQI(boolean enabled) {
        Logger.d("IQI is " + (enabled ? " enabled " : " disabled "));
        // Unlike reinit, this does not notify the listener, so cached results are not invalidated.
        mIQIEnabled = enabled;
    }

    /**
     * @return Whether or not the IQI processing is enabled.
     */
    public boolean isIQIEnabled() {
        // All three must hold: the local flag, the configuration check, and no secondary display.
        return mIQIEnabled && mIQIConfiguration.isIQIEnabled(false) && !mDisplayInfo.hasSecondaryDisplay();
    }

    /**
     * @return The width of the default image.
     */
    public int getDefaultImageWidth() {
        return mDefaultImageWidth;
    }

    /**
     * @return The height of the default image.
     */
    public int getDefaultImageHeight() {
        return mDefaultImageHeight;
    }

    /**
     * Get a {@link Quad} geometry instance.
     * @return A {@link Quad} geometry instance.
     */
    public Quad getQuad() {
        if (mQuad == null) {
            // Created lazily and shared by every caller.
            mQuad = new Quad(2.0f, 2.0f);
        }
        return mQuad;
    }

    /**
     * Get a {@link Camera} instance with specified size.
     * During the lifetime of an instance of {@link IQIResources} only one camera will be created
     * and returned for the default size.
     * @param width Width of the camera.
     * @param height Height of the camera.
     * @return
     * <ul>
     *     <li>If width and height match the default ones, a {@link Camera} instance will be
     *     created and returned the first time, or the one created and stored in the
     *     {@link IQIResources} the second and subsequent times.</li>
     *     <li>If width and height don't match the default ones, a new {@link Camera} instance will
     *     be created the first time and be returned but not stored in the {@link IQIResources}.
     *     The second and the subsequent times will be identical to the first time.</li>
     * </ul>
     */
    public Camera getCamera(int width, int height) {
        // Only the default size is cached. Any other size gets a new Camera on every call.
        if (width == mDefaultImageWidth && height == mDefaultImageHeight) {
            // Default case.
            if (mCamera == null) {
                mCamera = new Camera(mDefaultImageWidth, mDefaultImageHeight, true);
                mCamera.setViewPort(mDefaultImageWidth, mDefaultImageHeight);
            }
            return mCamera;
        } else {
            Camera outOfBoundsCamera = new Camera(width, height, true);
            outOfBoundsCamera.setViewPort(width, height);
            return outOfBoundsCamera;
        }
    }

    /**
     * Creates/returns cached gamma texture. The gamma texture is used when IQI version is V1.
     * @param set The parameter set containing parameters for creation of texture.
     * @return Gamma texture that should be set as a texture of the material in use for IQI.
     */
    public Texture getGammaTexture(IQIParameterSet set) {
        // Gamma curve texture, 1024 x 1 luminance.
        if (mIQIGammaTexture == null) {
            // Built only once. The set passed on later calls is ignored until reset or destroy
            // clears the texture. Nearest filtering with no mipmaps makes lookups return table
            // entries without interpolation.
            mIQIGammaTexture = new Texture();
            mIQIGammaTexture.setMagFilter(GLES20.GL_NEAREST);
            mIQIGammaTexture.setMinFilter(GLES20.GL_NEAREST);
            mIQIGammaTexture.setGenerateMipmap(false);
            mIQIGammaTexture.setFormat(GLES20.GL_LUMINANCE);
            mIQIGammaTexture.setTarget(GLES20.GL_TEXTURE_2D);
            // The upload below reads mIQIGammaCurve itself each time it runs, so this array backs
            // the texture for its whole lifetime.
            mIQIConfiguration.copyGammaCurve(set, mIQIGammaCurve);
            mIQIGammaTexture.setWidth(1024);
            mIQIGammaTexture.setHeight(1);
            mIQIGammaTexture.setData(new TextureData() {
                @Override
                public void loadTextureData(TextureLoaderContext context) {
                    context.loadData(0, 0, mIQIGammaCurve, 0, 1024);
                }
            });
            // Makes the engine upload the curve on first use.
            mIQIGammaTexture.setPixelsDirty(true);
        }
        return mIQIGammaTexture;
    }

    /**
     * Destroy IQI resources.
     */
    public void destroy() {
        reset();
        // The listener is dropped here, and reinit uses it unguarded.
        mIQIResourcesListener = null;
        mIQIGammaTexture = null;
    }

    /**
     * Reset IQI texture resources.
     */
    public void reset() {
        mIQIGammaTexture = null;
    }

    /**
     * Listener for notifying about changes to IQI resources states.
     */
    public static interface IQIResourcesListener {
        /**
         * Notify the listener that IQI cache needs to be invalidated.
         */
        void onIQIInvalidateCache();
    }
}
