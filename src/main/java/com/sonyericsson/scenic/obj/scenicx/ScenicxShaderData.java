package com.sonyericsson.scenic.obj.scenicx;

import android.util.Log;

import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxShaderDefinition;
import com.sonyericsson.scenic.shaders.ShaderLoader;
import com.sonyericsson.scenic.shaders.ShaderProgram;

import java.lang.ref.SoftReference;

/**
 * The Scenicx shader class holds a shader program definition
 */
public class ScenicxShaderData implements ScenicxShaderDefinition {

    private String mName;
    private String mVSource;
    private String mFSource;
    // Path to the vertex shader, relative to mPath
    private String mVUrl;
    // Path to the fragment shader, relative to mPath
    private String mFUrl;
    // Path to the shader files
    private String mPath;
    private DataReference mVRef;
    private DataReference mFRef;
    /**
     * Held softly so the compiled program can be reclaimed under memory pressure; the next
     * createShaderInstance call then builds it again.
     */
    private SoftReference<ShaderProgram> mProgram;
    private ScenicxEffectDefinition mEffectRef;

    public ScenicxShaderData(String name) {
        mName = name;
    }

    /**
     * Set source for vertex and fragment shader programs
     *
     * @param vs vertex shader source
     * @param fs fragment shader source
     */
    public void setSource(String vs, String fs) {
        mVSource = vs;
        mFSource = fs;
    }

    /**
     * Set URL for shader programs
     * @param path Base path
     * @param vs vertex shader URL
     * @param fs fragment shader URL
     */
    public void setUrl(String path, String vs, String fs) {
        mPath = path;
        mVUrl = vs;
        mFUrl = fs;
    }

    /**
     * Set reference for shader programs
     *
     * @param vs vertex shader reference
     * @param fs fragment shader reference
     */
    public void setReference(DataReference vs, DataReference fs) {
        mVRef = vs;
        mFRef = fs;
    }

    @Override
    public ShaderProgram createShaderInstance(ResourceLibrary parentLibrary) {
        // Reuse the cached program unless it was never built or has been cleared.
        ShaderProgram prog = mProgram != null ? mProgram.get() : null;
        if (prog == null) {
            // Inline source wins over data references, which win over URLs. Each form needs both
            // the vertex and the fragment part, and a single half is ignored.
            if (mVSource != null && mFSource != null) {
                // Is source
                prog = new ShaderProgram(mVSource, mFSource);
            } else if (mVRef != null && mFRef != null) {
                // Is a reference
                prog = ShaderLoader.readShader(mVRef, mFRef);
            } else if (mVUrl != null && mFUrl != null) {
                // Is url
                mVRef = parentLibrary.createDataReference(mPath,  mVUrl);
                // The resolved references are kept, so a rebuild after the soft reference is
                // cleared takes the reference branch without resolving again.
                mFRef = parentLibrary.createDataReference(mPath,  mFUrl);
                if (mVRef != null && mFRef != null) {
                    prog = ShaderLoader.readShader(mVRef, mFRef);
                } else {
                    if (mVRef == null) {
                        Log.d("ScenicxShaderData", "Could not find vertex shader: " + mVUrl);
                    }
                    if (mFRef == null) {
                        Log.d("ScenicxShaderData", "Could not find fragment shader: " + mFUrl);
                    }
                }
            }
            // Only a successful build is cached. A null result is returned as is and is retried on
            // the next call.
            if (prog != null) {
                // The effect is attached before caching, so the cached instance already carries
                // it. If the effect cannot be instantiated, the program is still returned and
                // cached without it.
                if (mEffectRef != null) {
                    Effect fx = parentLibrary.getEffectInstance(mEffectRef);
                    if (fx != null) {
                        prog.setEffect(fx);
                    } else {
                        Log.d("ScenicxShaderData", "Could not instantiate effect: "
                                + mEffectRef.getUrl());
                    }
                }
                mProgram = new SoftReference<ShaderProgram>(prog);
            }
        }
        return prog;
    }

    /**
     * The created reference has a null name and root path; only the url identifies it.
     */
    public void setEffectUrl(String url) {
        mEffectRef = new ScenicxEffectReference(null, null, url);
    }

    public void setEffect(ScenicxEffectDefinition effectRef) {
        mEffectRef = effectRef;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Shader data defined here has no url or root path of its own.
     */
    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getRootPath() {
        return null;
    }

}
