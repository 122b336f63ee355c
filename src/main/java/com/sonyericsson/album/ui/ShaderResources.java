package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.toolkit.shader.ShaderBinaryGenerator;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * UI style shader source holder class (collection of one or more shader sources and related programs).
 */
public class ShaderResources {
    /**
     * ShaderResources data names.
     */
    public static enum ShaderId {
        IMAGE,
        OVERLAY,
        SIMPLE,
        VIEW,
        BANNER,
        BANNER_EXTERNAL,
        FULLSCREEN,
        FULLSCREEN_DUAL,
        FULLSCREEN_EXTERNAL,
        FULLSCREEN_EXTERNAL_DUAL,
        LIST_ITEM,
        LIST_ITEM_TOUCH,
        IMAGE_TOUCH,
        REMARK_EFFECT,
        REMARK_DOT,
        IMAGE_ICON,
        SELECT_ICON;

        /**
         * Get the shader name of this id.
         * @return Shader name
         */
        public String getShaderName() {
            // For example, IMAGE gives "shader_name_image". The English locale keeps the
            // lowercasing the same whatever the device locale is.
            return SHADER_NAME_PREFIX + this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    // Method to load shaders
    private static final boolean LOAD_BINARY_SHADERS = true;

    // Shader name prefix.
    private static final String SHADER_NAME_PREFIX = "shader_name_";

    // Suffix that recognize a binary library from regular one.
    private static final String RESOURCE_LIBRARY_BIN_SUFFIX = "_bin";

    // Binary file suffix
    private static final String FILENAME_SUFFIX = ".bin";

    // External reference to shaders.
    private final Map<ShaderId, ShaderProgram> mShaders = new EnumMap<ShaderId, ShaderProgram>(ShaderId.class);

    // For custom tracking. Might change during any time.
    private boolean mIsDestroyed;
    private boolean mIsPaused;

    /**
     * Load and cache all shaders to be used in UI.
     * @param engine ScenicEngine
     * @param library ResourceLibrary
     * @param binPath Binary path
     */
    public void load(ScenicEngine engine, ResourceLibrary library, String binPath) {
        // If the directory is missing and cannot be created, the shaders are taken from the
        // library sources instead of binaries.
        String binPathComplete = binPath + "/shader-bin/";
        boolean paths = true;
        if (LOAD_BINARY_SHADERS) {
            File pfile = new File(binPathComplete);
            if (!pfile.exists()) {
                paths = pfile.mkdirs();
            }
        }
        if (LOAD_BINARY_SHADERS && paths) {
            for (ShaderId shader : ShaderId.values()) {
                String shaderName = shader.getShaderName();
                String filename = shaderName + FILENAME_SUFFIX;
                // For IMAGE, the file is "shader_name_image.bin" and the library name is
                // "shader_name_image_bin".
                String internalShaderName = shaderName + RESOURCE_LIBRARY_BIN_SUFFIX;

                ShaderProgram sp = loadShader(engine, library, binPathComplete + filename,
                        shaderName, internalShaderName);

                // After destroy, loadShader returns null and null is still stored, so get()
                // returns null for that id.
                synchronized (this) {
                    mShaders.put(shader, sp);
                }
            }
        } else {
            for (ShaderId shader : ShaderId.values()) {
                ShaderProgram sp = library.getShaderInstance(shader.getShaderName());
                synchronized (this) {
                    // Unlike the binary path, nothing is stored after destroy, so get() returns
                    // null for the skipped ids.
                    if (!mIsDestroyed) {
                        mShaders.put(shader, sp);
                    }
                }
            }
        }
    }

    /**
     * Get shader Id of the shader.
     * @param program Shader program to look up
     * @return ShaderId
     */
    public synchronized ShaderId recognize(ShaderProgram program) {
        // Compares by identity and returns null for a program that is not in the cache.
        for (Map.Entry<ShaderId, ShaderProgram> set : mShaders.entrySet()) {
            if (set.getValue() == program) {
                return set.getKey();
            }
        }
        return null;
    }

    /**
     * Can be called to flag if operations should be made or not.
     * @param paused True if paused False if not.
     */
    public synchronized void setPaused(boolean paused) {
        mIsPaused = paused;
    }

    /**
     * Destroy this resource collection. All loads will be stopped.
     */
    public synchronized void destroy() {
        mIsDestroyed = true;
    }

    /**
     * Retrieve a cached shader from holder.
     * @param shader ShaderId
     * @return ShaderProgram
     */
    public synchronized ShaderProgram get(ShaderId shader) {
        return mShaders.get(shader);
    }

    /**
     * Load and create or fetch a shader.
     *
     * @param engine Engine layer, needed to load binary shaders.
     * @param library Library layer, needed to fetch library presented shaders.
     * @param binShaderPath Full path to binary shader.
     * @param shaderName Shader's regular name.
     * @param internalShaderName Shader's name in library.
     * @return Shader if succeeded or fetched else null.
     */
    private ShaderProgram loadShader(ScenicEngine engine, ResourceLibrary library,
                                     String binShaderPath, String shaderName, String internalShaderName) {
        // The lock is held for the whole load, so get, destroy and setPaused block until it
        // returns.
        synchronized (this) {
            if (!mIsDestroyed) {
                return ShaderBinaryGenerator.loadShader(engine, library, binShaderPath, shaderName, internalShaderName, !mIsPaused);
            }
        }
        return null;
    }
}
