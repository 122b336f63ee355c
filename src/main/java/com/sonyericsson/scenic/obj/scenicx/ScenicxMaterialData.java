package com.sonyericsson.scenic.obj.scenicx;

import android.util.Log;

import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;
import com.sonyericsson.scenic.texture.Texture;

import java.util.ArrayList;

/**
 * The ScenicxMaterialData class is a concrete implementation of the ScenicxMaterialDefinition interface
 */
public class ScenicxMaterialData implements ScenicxMaterialDefinition {

    /**
     * Each colour component has its own vector, and the vector setters write into it rather than
     * keeping the caller's object.
     */
    private Vector4 mDiffuse = new Vector4();
    private Vector4 mSpecular = new Vector4();
    private Vector4 mAmbient = new Vector4();
    private Vector4 mEmissive = new Vector4();
    private String mName;
    /**
     * Stays zero unless setSpecularExponent is called.
     */
    private float mSpecularExponent = 0;

    /**
     * Pairs a shader uniform name with the texture reference bound to it.
     */
    private static class TexEntry {
        private ScenicxTextureReference mRef;
        private String mUniformName;
    }

    /**
     * Kept in insertion order. Adding the same uniform name twice leaves two entries, and both are
     * added to the material.
     */
    private ArrayList<TexEntry> mTexEntries = new ArrayList<TexEntry>();
    private ScenicxShaderReference mShader;

    @Override
    public Material createMaterialInstance(ResourceLibrary library) {
        // A new Material is built on each call, with textures and the shader looked up through the
        // library.
        Material instance = new Material();
        // Setup textures
        for (int i = 0; i < mTexEntries.size(); ++i) {
            TexEntry entry = mTexEntries.get(i);
            // A single texture that cannot be instanced fails the whole material: null is returned
            // after a debug log, and no partial material is handed out.
            Texture texInstance = library.getTextureInstance(entry.mRef);
            if (texInstance == null) {
                Log.d("ScenicxMaterialData", "Could not instance texture " + entry.mUniformName + " : "
                        + entry.mRef.getName() + "(" + entry.mRef.getUrl() + ")");
                return null;
            }
            instance.addTexture(entry.mUniformName, texInstance);
        }

        // Setup colors and shader
        instance.setAmbient(mAmbient);
        instance.setSpecular(mSpecular);
        instance.setDiffuse(mDiffuse);
        instance.setEmissive(mEmissive);
        instance.setSpecularExponent(mSpecularExponent);
        // mShader is null unless setShader was called, and it is passed to the library either way.
        instance.setShader(library.getShaderInstance(mShader));
        return instance;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Set a texture.
     * @param name The name of the texture.
     * @param ref A reference the node containing the desired texture.
     */
    public void addTexture(String name, ScenicxTextureReference ref) {
        // createMaterialInstance adds textures in the order they were added here.
        TexEntry e = new TexEntry();
        e.mRef = ref;
        e.mUniformName = name;
        mTexEntries.add(e);
    }

    /**
     * Set diffuse component.
     * @param vec A 4-component vector containing the diffuse color.
     */
    public void setDiffuse(Vector4 vec) {
        mDiffuse.set(vec);
    }

    /**
     * Set specular component.
     * @param vec A 4-component vector containing the specular color.
     */
    public void setSpecular(Vector4 vec) {
        mSpecular.set(vec);
    }

    /**
     * Set ambient component.
     * @param vec A 4-component vector containing the ambient color.
     */
    public void setAmbient(Vector4 vec) {
        mAmbient.set(vec);
    }

    /**
     * Set emissive component.
     * @param vec A 4-component vector containing the emissive color.
     */
    public void setEmissive(Vector4 vec) {
        mEmissive.set(vec);
    }

    /**
     * Set diffuse component.
     * @param x The r component.
     * @param y The g component.
     * @param z The b component.
     * @param w The alpha component.
     */
    public void setDiffuse(float x, float y, float z, float w) {
        mDiffuse.set(x, y, z, w);
    }

    /**
     * Set specular component.
     * @param x The r component.
     * @param y The g component.
     * @param z The b component.
     * @param w The alpha component.
     */
    public void setSpecular(float x, float y, float z, float w) {
        mSpecular.set(x, y, z, w);
    }

    /**
     * Set ambient component.
     * @param x The r component.
     * @param y The g component.
     * @param z The b component.
     * @param w The alpha component.
     */
    public void setAmbient(float x, float y, float z, float w) {
        mAmbient.set(x, y, z, w);
    }

    /**
     * Set emissive component.
     * @param x The r component.
     * @param y The g component.
     * @param z The b component.
     * @param w The alpha component.
     */
    public void setEmissive(float x, float y, float z, float w) {
        mEmissive.set(x, y, z, w);
    }

    /**
     * Set name of the material.
     * @param name The name.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Set the shader to use with the material.
     * @param shader A reference to the shader definition.
     */
    public void setShader(ScenicxShaderReference shader) {
        mShader = shader;
    }

    /**
     * Get a reference to the shader to use with the material.
     * @return A reference to the shader definition or null if no shader exists.
     */
    public ScenicxShaderReference getShader() {
        return mShader;
    }

    /**
     * @param exp A specular exponent.
     */
    public void setSpecularExponent(float exp) {
        mSpecularExponent = exp;
    }

    /**
     * @return Return the specular exponent.
     */
    public float getSpecularExponent() {
        return mSpecularExponent;
    }
}
