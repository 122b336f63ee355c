/*
 * Java wrapper around a native material: colors, specular exponent, properties, custom uniforms,
 * name, transparency and textures live in the native object and are reached through native calls.
 * Alongside it the wrapper keeps Java references to the shader and added textures, updating them
 * in step with each native add, remove or set. Color getters fill one cached Vector4 per color
 * from native state on every call. toString gathers all of this into a multi-line text.
 */
package com.sonyericsson.scenic.material;

import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenic.util.NativeClass;

import java.util.ArrayList;

public class Material extends NativeClass
{

    /**
     * Java-side list of textures added through addTexture; created on first add and kept free of
     * duplicates.
     */
    private ArrayList<Texture> mTextures;
    private ShaderProgram mShaderProgram;

    /**
     * Cached result vectors, created on first use and overwritten by each getter call, so a caller
     * holding one sees it change on the next call.
     */
    private Vector4 ambient;
    private Vector4 diffuse;
    private Vector4 specular;
    private Vector4 emissive;

    protected Material(long ptr)
    {
        super(ptr);
    }

    public Material()
    {
        this(alloc());
    }

    public Material(String name)
    {
        this();
        setName(name);
    }

    /**
     * Allocates a new native material and then lets the native set copy the other material's state
     * into it.
     */
    public Material(Material other)
    {
        this();
        set(other);
    }

    public native float getSpecularExponent();

    public void addTexture(String attributeName, Texture texture)
    {
        if (mTextures == null)
        {
            mTextures = new ArrayList<Texture>();
        }
        // Removing first keeps a texture listed once even when it is added again under another
        // attribute name.
        mTextures.remove(texture);
        mTextures.add(texture);
        _addTexture(attributeName, texture);
    }

    public native void setSpecularExponent(float se);

    public native void setAmbient(float r, float g, float b, float a);

    public native void setAmbient(Vector4 color);

    /**
     * Gets the ambient color of the material.
     *
     * @return Vector4 with the color (r,g,b,a)
     */
    public Vector4 getAmbient()
    {
        // The same Vector4 is returned each time; copy it if the value must survive a later
        // getAmbient call.
        if (ambient == null)
        {
            ambient = new Vector4();
        }
        _getAmbient(ambient);
        return ambient;
    }

    public native void setDiffuse(float r, float g, float b, float a);

    public native void setDiffuse(Vector4 color);

    /**
     * Gets the diffuse color of the material.
     *
     * @return Vector4 with the color (r,g,b,a)
     */
    public Vector4 getDiffuse()
    {
        if (diffuse == null)
        {
            diffuse = new Vector4();
        }
        _getDiffuse(diffuse);
        return diffuse;
    }

    public native void setSpecular(float r, float g, float b, float a);

    public native void setSpecular(Vector4 color);

    /**
     * Gets the specular color of the material.
     *
     * @return Vector4 with the color (r,g,b,a)
     */
    public Vector4 getSpecular()
    {
        if (specular == null)
        {
            specular = new Vector4();
        }
        _getSpecular(specular);
        return specular;
    }

    public native void setEmissive(float r, float g, float b, float a);

    public native void setEmissive(Vector4 color);

    /**
     * Gets the emissive color of the material.
     *
     * @return Vector4 with the color (r,g,b,a)
     */
    public Vector4 getEmissive()
    {
        if (emissive == null)
        {
            emissive = new Vector4();
        }
        _getEmissive(emissive);
        return emissive;
    }

    public native Object getProperty(int type);

    public native void setProperty(int type);

    public native void setProperty(int type, Object param);

    public native boolean hasProperty(int type);

    public native Texture getTexture(int n);

    public native int getNumTextures();

    public native String getTextureAttributeName(int n);

    public ShaderProgram getShader()
    {
        return mShaderProgram;
    }

    /**
     * Keeps the Java reference that getShader returns and passes the program to the native side.
     */
    public void setShader(ShaderProgram shaderProgram)
    {
        mShaderProgram = shaderProgram;
        _setShader(shaderProgram);
    }

    public void removeTexture(String attributeName)
    {
        if (mTextures != null)
        {
            // The lookup runs before _removeTexture so the texture is found while still attached
            // to that name; the native removal is made even when the Java list was never created.
            Texture texture = getTexture(attributeName);
            if (texture != null)
            {
                mTextures.remove(texture);
            }
        }
        _removeTexture(attributeName);
    }

    /**
     * Drops the texture from the Java list, if any, and from the native material regardless.
     */
    public void removeTexture(Texture texture)
    {
        if (mTextures != null)
        {
            mTextures.remove(texture);
        }
        _removeTexture(texture);
    }

    public native int getNumCustomUniforms();

    public native CustomUniform getCustomUniform(int n);

    public native CustomUniform getCustomUniform(String uniformName);

    public native CustomUniform getCustomUniformByIndex(int n);

    public native String getName();

    public native void setName(String name);

    public native void load(RenderBackend renderer);

    public native boolean isLoaded();

    public native void setTransparent(boolean transparent);

    public native boolean isTransparent();

    public native Texture getTexture(String textureUniform);

    public native CustomUniform getCustomUniform(int n, boolean create);

    public native CustomUniform getCustomUniform(String uniformName,
            boolean create);

    /**
     * Reads every value fresh from native state; the color getters refresh the cached vectors as a
     * side effect.
     */
    @Override
    public String toString()
    {
        Vector4 diffuse = getDiffuse();
        Vector4 specular = getSpecular();
        Vector4 ambient = getAmbient();
        Vector4 emissive = getEmissive();
        float se = getSpecularExponent();
        int numTextures = getNumTextures();
        int numCustomUniforms = getNumCustomUniforms();

        String s = "Material: " + getName() + "\n" +
                "              Ambient:" + ambient + "\n" +
                "              Diffuse:" + diffuse + "\n" +
                "             Specular:" + specular + "\n" +
                "             Emissive:" + emissive + "\n" +
                "    Specular Exponent:" + se + "\n" +
                "         Num Uniforms:" + numCustomUniforms + "\n" +
                "               Shader:" + getShader() + "\n" +
                "         Num Textures:" + numTextures + "\n";

        // Appends one line per texture with its index, attribute name and texture, such as "-- 0:
        // name: texture".
        for (int i = 0; i < numTextures; i++)
        {
            s += "            -- " + i + ": " + getTextureAttributeName(i)
                    + ": " + getTexture(i) + "\n";
        }
        return s;
    }

    public native void set(Material other);

    private static native long alloc();

    private native void _addTexture(String attributeName, Texture texture);

    private native void _removeTexture(String attributeName);

    private native void _removeTexture(Texture texture);

    private native void _setShader(ShaderProgram shaderProgram);

    private native void _getAmbient(Vector4 ret);

    private native void _getDiffuse(Vector4 ret);

    private native void _getSpecular(Vector4 ret);

    private native void _getEmissive(Vector4 ret);

}
