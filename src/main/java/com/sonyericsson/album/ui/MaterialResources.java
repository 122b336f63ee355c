package com.sonyericsson.album.ui;

import android.opengl.GLES20;
import android.os.AsyncTask;

import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * UI element material helper class. Used to manage common materials.
 */
public class MaterialResources {
    /**
     * Sampler names that textures are bound under. The background load always replaces the texture
     * under S_TEXTURE0, while S_TEXTURE1 keeps the shared frame texture.
     */
    public static final String S_TEXTURE0 = "s_Texture0";
    public static final String S_TEXTURE1 = "s_Texture1";

    // Keys for fetching the resources
    private static final String TEXTURE_NAME_DEFAULT_ITEM = "texture_name_default_item";
    private static final String TEXTURE_NAME_ONEPIXEL_WHITE = "texture_onepixel_white";
    private static final String TEXTURE_NAME_GLOWCLOUD = "overscroll_glow";
    private static final String TEXTURE_NAME_GLOWLINE = "overscroll_edge";
    private static final String TEXTURE_NAME_FOLDER_COLOR_GREY = "texture_list_item_bg";
    private static final String TEXTURE_NAME_DEFAULT_DUMMY_TEXTURE = "texture_default_texture";
    private static final String TEXTURE_NAME_MISSING_IMAGE_PLACEHOLDER = "texture_name_image_missing_placeholder";
    private static final String TEXTURE_NAME_UNDECODABLE_RAW_IMAGE_PLACEHOLDER = "texture_name_raw_image_undecodable_placeholder";
    private static final String TEXTURE_NAME_FRAME = "texture_name_frame";
    private static final String TEXTURE_NAME_SCROLLBAR = "texture_name_scrollbar";
    private static final String TEXTURE_NAME_BANNER_DEFAULT_BG = "banner_default_bg";

    // Shader resources instance holder
    private final ShaderResources mShaderRes;

    // Engine and library
    private final ScenicEngine mEngine;
    private final ResourceLibrary mLibrary;

    // Common materials
    private Material mDefaultItemMaterial;
    private Material mMissingImageMaterial;
    private Material mUndecodableRawImageMaterial;
    private Material mOnepixelWhiteMaterial;
    private Material mGlowCloudMaterial;
    private Material mGlowLineMaterial;
    private Material mFolderImageColorMaterial;
    private Material mScrollbarMaterial;

    // Common textures
    private final Texture mDummyTexture;
    private final Texture mFrameTexture;

    // For custom tracking. Might change during any time.
    private boolean mIsDestroyed;
    private boolean mIsPaused;

    /**
     * Create default materials.
     * @param engine ScenicEngine
     * @param library ResourceLibrary
     * @param shaderRes ShaderResources
     */
    public MaterialResources(ScenicEngine engine, ResourceLibrary library, ShaderResources shaderRes) {
        mShaderRes = shaderRes;
        mEngine = engine;
        mLibrary = library;
        // The frame texture is uploaded synchronously here with mipmaps, and every image material
        // shares it as S_TEXTURE1.
        mFrameTexture = library.getTextureInstance(TEXTURE_NAME_FRAME);
        mFrameTexture.setMinFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
        mFrameTexture.setMagFilter(GLES20.GL_LINEAR);
        mFrameTexture.setGenerateMipmap(true);
        engine.loadTexture(mFrameTexture);
        // The dummy texture is not uploaded here. It only fills S_TEXTURE0 until the background
        // load swaps in the real texture.
        mDummyTexture = library.getTextureInstance(TEXTURE_NAME_DEFAULT_DUMMY_TEXTURE);
    }

    /**
     * Can be called to flag if operations should be made or not.
     * @param paused True if paused False if not.
     */
    public void setPaused(boolean paused) {
        mIsPaused = paused;
    }

    /**
     * Mark this resource collection as destroyed. Textures loaded afterwards are not uploaded to the engine.
     */
    public void destroy() {
        mIsDestroyed = true;
    }

    /**
     * Get default item material.
     * @return Material
     */
    public Material getDefaultItemMaterial() {
        // Created on the first call and cached after that. Until the background load finishes, the
        // returned material still shows the dummy texture.
        if (mDefaultItemMaterial == null) {
            mDefaultItemMaterial = new Material();
            mDefaultItemMaterial.setShader(getImageShader());
            mDefaultItemMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            mDefaultItemMaterial.addTexture(S_TEXTURE1, mFrameTexture);
            loadTextureInBackground(TEXTURE_NAME_DEFAULT_ITEM, mDefaultItemMaterial, false);
        }
        return mDefaultItemMaterial;
    }

    /**
     * Get material for missing image.
     * @return Material
     */
    public Material getMissingImageMaterial() {
        if (mMissingImageMaterial == null) {
            mMissingImageMaterial = new Material();
            mMissingImageMaterial.setShader(getImageShader());
            mMissingImageMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            mMissingImageMaterial.addTexture(S_TEXTURE1, mFrameTexture);
            loadTextureInBackground(TEXTURE_NAME_MISSING_IMAGE_PLACEHOLDER, mMissingImageMaterial, false);
        }
        return mMissingImageMaterial;
    }

    /**
     * Get material for folder color item.
     * @return Material
     */
    public Material getFolderImageColorMaterial() {
        if (mFolderImageColorMaterial == null) {
            mFolderImageColorMaterial = new Material();
            mFolderImageColorMaterial.setShader(getImageShader());
            mFolderImageColorMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            mFolderImageColorMaterial.addTexture(S_TEXTURE1, mFrameTexture);
            loadTextureInBackground(TEXTURE_NAME_FOLDER_COLOR_GREY, mFolderImageColorMaterial, false);
        }
        return mFolderImageColorMaterial;
    }

    /**
     * Get material for scroll bar.
     * @return Material
     */
    public Material getScrollbarMaterial() {
        if (mScrollbarMaterial == null) {
            // Diffuse is opaque mid grey, and specular is mid grey at half alpha.
            Vector4 diffuseColor = new Vector4(0.5f, 0.5f, 0.5f, 1f);
            Vector4 speculaColor = new Vector4(0.5f, 0.5f, 0.5f, 0.5f);

            mScrollbarMaterial = new Material();
            mScrollbarMaterial.setDiffuse(diffuseColor);
            mScrollbarMaterial.setSpecular(speculaColor);
            mScrollbarMaterial.setShader(getSimpleShader());
            mScrollbarMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            loadTextureInBackground(TEXTURE_NAME_SCROLLBAR, mScrollbarMaterial, false);
        }
        return mScrollbarMaterial;
    }

    /**
     * Get material for one pixel white dot.
     * @return Material
     */
    public Material getOnepixelWhiteMaterial() {
        if (mOnepixelWhiteMaterial == null) {
            mOnepixelWhiteMaterial = new Material();
            mOnepixelWhiteMaterial.setShader(getSimpleShader());
            mOnepixelWhiteMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            loadTextureInBackground(TEXTURE_NAME_ONEPIXEL_WHITE, mOnepixelWhiteMaterial, false);
        }
        return mOnepixelWhiteMaterial;
    }

    /**
     * Get material for the over scroll glow cloud effect.
     * @return Material
     */
    public Material getGlowCloudMaterial() {
        if (mGlowCloudMaterial == null) {
            mGlowCloudMaterial = new Material();
            mGlowCloudMaterial.setShader(getSimpleShader());
            mGlowCloudMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            loadTextureInBackground(TEXTURE_NAME_GLOWCLOUD, mGlowCloudMaterial, false);
        }
        return mGlowCloudMaterial;
    }

    /**
     * Get material for the over scroll glow line effect.
     * @return Material
     */
    public Material getGlowLineMaterial() {
        if (mGlowLineMaterial == null) {
            mGlowLineMaterial = new Material();
            mGlowLineMaterial.setShader(getSimpleShader());
            mGlowLineMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            loadTextureInBackground(TEXTURE_NAME_GLOWLINE, mGlowLineMaterial, false);
        }
        return mGlowLineMaterial;
    }

    /**
     * Create a image material.
     * @param loadingTexture Texture
     * @return Material
     */
    public Material createImageMaterial(Texture loadingTexture) {
        // A new material on every call, never cached. No background load is started, so the
        // caller's texture stays in S_TEXTURE0.
        Material mat = new Material();
        mat.setShader(getImageShader());
        mat.addTexture(S_TEXTURE0, loadingTexture);
        mat.addTexture(S_TEXTURE1, mFrameTexture);
        return mat;
    }

    /**
     * Get placeholder material for undecodable raw image.
     * @return the material
     */
    public Material getUndecodableRawImageMaterial() {
        if (mUndecodableRawImageMaterial == null) {
            mUndecodableRawImageMaterial = new Material();
            mUndecodableRawImageMaterial.setShader(getImageShader());
            mUndecodableRawImageMaterial.addTexture(S_TEXTURE0, mDummyTexture);
            mUndecodableRawImageMaterial.addTexture(S_TEXTURE1, mFrameTexture);
            loadTextureInBackground(TEXTURE_NAME_UNDECODABLE_RAW_IMAGE_PLACEHOLDER, mUndecodableRawImageMaterial, false);
        }
        return mUndecodableRawImageMaterial;
    }

    /**
     * Fetch reference to simple shader. Simple shaders are used to render non-image elements like scrollbar and dots.
     * @return ShaderProgram
     */
    private ShaderProgram getSimpleShader() {
        return mShaderRes.get(ShaderResources.ShaderId.SIMPLE);
    }

    /**
     * Fetch reference to image shader.
     * @return ShaderProgram
     */
    private ShaderProgram getImageShader() {
        return mShaderRes.get(ShaderResources.ShaderId.IMAGE);
    }

    /**
     * Load a texture in background thread.
     * @param textureName Texture name
     * @param target Target material
     * @param useMipMaps If mip maps should be used
     */
    private void loadTextureInBackground(final String textureName, final Material target, final boolean useMipMaps) {
        AsyncTaskWrapper<Void, Void, Texture> loadtask = new AsyncTaskWrapper<Void, Void, Texture>() {
            @Override
            protected Texture doInBackground(Void... params) {
                // This runs on a pool thread and only fetches and configures the texture. The
                // engine upload happens later in onPostExecute.
                Texture retval = mLibrary.getTextureInstance(textureName);
                // Every caller in this class passes false, so only the linear filters without
                // mipmaps are used in practice.
                if (useMipMaps) {
                    retval.setMinFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
                    retval.setMagFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
                } else {
                    retval.setMinFilter(GLES20.GL_LINEAR);
                    retval.setMagFilter(GLES20.GL_LINEAR);
                }
                retval.setGenerateMipmap(useMipMaps);
                return retval;
            }

            @Override
            public void onPostExecute(Texture result) {
                // When destroyed or paused, the upload is skipped but the texture is still
                // attached. The material then refers to a texture that the engine has not loaded.
                if (!mIsDestroyed && !mIsPaused) {
                    mEngine.loadTexture(result);
                }
                target.addTexture(S_TEXTURE0, result);
            }
        };
        // The thread pool executor lets several placeholder textures load in parallel instead of
        // queuing one after another.
        loadtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get the name of the default texture for the banner.
     *
     * @return the banner default texture name
     */
    public String getBannerDefaultTextureName() {
        // Only the library key is returned. Fetching and loading the texture is left to the
        // caller.
        return TEXTURE_NAME_BANNER_DEFAULT_BG;
    }
}
