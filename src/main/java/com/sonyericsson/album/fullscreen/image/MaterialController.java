package com.sonyericsson.album.fullscreen.image;

import android.opengl.GLES20;

import com.sonyericsson.album.ui.geometry.mesh.ImageMesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates and controls the {@link Material}s used for showing images.
 */
public class MaterialController {

    /**
     * The names of the first and second texture.
     **/
    public final static List<String> TEXTURE_NAMES = Collections.unmodifiableList(Arrays.asList("s_Texture0", "s_Texture1"));

    /**
     * The names of the texture rotation uniforms.
     */
    public final static List<String> ROTATION_UNIFORM_NAMES = Collections.unmodifiableList(Arrays.asList(
            "u_texRotationCosSin",
            "u_texRotationCosSin1"
            ));

    /**
     * The names of the uniforms that set the offset of the texture atlas.
     */
    public final static List<String> OFFSET_UNIFORM_NAMES = Collections.unmodifiableList(Arrays.asList(
            "u_texOffset",
            "u_texOffset1"
            ));

    /**
     * The names of the uniforms of the width of the texture atlas divisions.
     */
    public final static List<String> WIDTH_UNIFORM_NAMES = Collections.unmodifiableList(Arrays.asList(
            "u_texWidth",
            "u_texWidth1"
            ));

    /**
     * These names must match the uniform names declared in the shader programs passed to the
     * constructors.
     */
    public static final String UNIFORM_VALUE = "u_Value";
    public static final String UNIFORM_COLOR_TINT = "u_ImageColorTint";
    public static final String UNIFORM_ALPHA = "u_alpha";
    public static final String UNIFORM_SECOND_ALPHA = "u_second_alpha";
    public static final String UNIFORM_WHITE = "u_white";
    public static final String UNIFORM_TEXTURE_DIM = "u_textureDim";
    public static final String UNIFORM_TEXTURE_DIM1 = "u_textureDim1";

    public static final String UNIFORM_TEXTURE_MATRIX = "u_textureMatrix";

    public static final String UNIFORM_TEXTURE_MATRIX1 = "u_textureMatrix1";

    /**
     * For example, 90 degrees times DEG_TO_RAD gives about 1.5708 radians.
     */
    private static final float DEG_TO_RAD = (float) (Math.PI / 180f);

    private static final String TEXTURE_NAME_FRAME = "texture_name_frame";
    private final ShaderProgram mShader;
    private ShaderProgram mDualTextureShader;
    private ShaderProgram mExternalShader;
    private ShaderProgram mRemarkDotShader;
    private ShaderProgram mRemarkEffectShader;
    private ShaderProgram mImageIconShader;
    private ShaderProgram mSelectIconShader;
    private ImageMesh mImageMesh;
    // This is loaded to the GL context.
    private Texture mFrameTexture;

    /**
     * Instantiates a new material controller for use in multi image mode.
     *
     * @param engine                The ScenicEngine.
     * @param resourceLibrary       The resource library.
     * @param shader                The program.
     * @param dualTextureShader     The shader used for two textures.
     * @param externalShader        The external shader.
     * @param remarkDotShader       The shader for remark dots.
     * @param remarkEffectShader    The shader for remark effects.
     * @param imageIconShader       The shader used for images rendered over an icon texture.
     * @param selectIconShader      The shader used for select images.
     */
    public MaterialController(ScenicEngine engine, ResourceLibrary resourceLibrary, ShaderProgram shader,
                              ShaderProgram dualTextureShader, ShaderProgram externalShader, ShaderProgram remarkDotShader,
                              ShaderProgram remarkEffectShader, ShaderProgram imageIconShader, ShaderProgram selectIconShader) {
        mShader = shader;
        mDualTextureShader = dualTextureShader;
        mExternalShader = externalShader;
        mRemarkDotShader = remarkDotShader;
        mRemarkEffectShader = remarkEffectShader;
        mImageIconShader = imageIconShader;
        mSelectIconShader = selectIconShader;
        mImageMesh = new ImageMesh();
        // The frame texture becomes the second texture of icon materials.
        mFrameTexture = resourceLibrary.getTextureInstance(TEXTURE_NAME_FRAME);
        mFrameTexture.setMinFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR);
        mFrameTexture.setMagFilter(GLES20.GL_LINEAR);
        // Mipmaps are needed because the minification filter samples mipmap levels.
        mFrameTexture.setGenerateMipmap(true);
        // The texture is uploaded here, once per controller, and shared by every icon material.
        engine.loadTexture(mFrameTexture);
    }

    /**
     * Instantiates a new material controller for use in single image mode.
     *
     * @param shader The program.
     */
    public MaterialController(ShaderProgram shader) {
        // In this mode the other shaders, the mesh and the frame texture stay null. getImageMesh
        // returns null, and icon materials get a null shader and no second texture.
        mShader = shader;
    }

    /**
     * Create and return a new material with default settings for showing a
     * texture from a texture atlas.
     *
     * @return The material.
     */
    public ControlledMaterial createMaterial() {
        ControlledMaterial material = new ControlledMaterial();
        Vector4 ambient = new Vector4(0.5f, 0.5f, 0.5f, 1f);
        Vector4 specular = new Vector4(0.5f, 0.5f, 0.5f, 0.5f);
        material.setDiffuse(ambient);
        material.setSpecular(specular);
        material.setShader(mShader);
        // Defaults are alpha 1 and white 0. Using these setters also fills the local copy of a
        // ControlledMaterial.
        setAlpha(material, 1.0f);
        setWhite(material, 0.0f);

        // One identity matrix is shared by both calls. ControlledMaterial still stores a separate
        // Matrix4 for each index.
        Matrix4 texMatrix = new Matrix4().setIdentity();
        setTextureMatrix(material, texMatrix);
        setSecondTextureMatrix(material, texMatrix);
        // The dimensions stay 0,0 until setTexture is given a non-null texture.
        material.getCustomUniform(UNIFORM_TEXTURE_DIM).setVector2(0, 0);
        material.getCustomUniform(UNIFORM_TEXTURE_DIM1).setVector2(0, 0);
        // Initialises both texture indices. The three name lists must keep the same size and
        // order.
        for (int i = 0; i < OFFSET_UNIFORM_NAMES.size(); i++) {
            material.getCustomUniform(OFFSET_UNIFORM_NAMES.get(i)).setFloat(0);
            material.getCustomUniform(ROTATION_UNIFORM_NAMES.get(i)).setFloat(0);
            material.getCustomUniform(WIDTH_UNIFORM_NAMES.get(i)).setFloat(0);
        }
        return material;
    }

    /**
     * Create and return a new material with default settings and the specified
     * texture.
     *
     * @param texture The texture to be used with the material.
     * @return The material.
     */
    public ControlledMaterial createMaterial(Texture texture) {
        ControlledMaterial material = createMaterial();
        setTexture(material, texture);
        return material;
    }

    /**
     * Creates a material using the external shader.
     * @param texture The texture to use.
     * @return The material.
     */
    public Material createMaterialForExternal(Texture texture) {
        // The uniforms set by createMaterial stay in place; only the program changes.
        Material mat = createMaterial(texture);
        mat.setShader(mExternalShader);
        return mat;
    }

    /**
     * Create and return a new material which can be used for icons. The created
     * {@link ControlledMaterial} uses the frame texture as second texture.
     *
     * @param texture The texture to be used with the material.
     * @return The material.
     */
    public ControlledMaterial createIconMaterial(Texture texture) {
        // Starts from createMaterial, so the alpha, white, matrix and dimension defaults are
        // already set.
        ControlledMaterial material = createMaterial();
        Vector4 ambient = new Vector4(0.5f, 0.5f, 0.5f, 1f);
        Vector4 specular = new Vector4(0.5f, 0.5f, 0.5f, 0.5f);
        material.setDiffuse(ambient);
        material.setSpecular(specular);
        material.setShader(mImageIconShader);
        // setValue only updates the local copy, so the uniform is set separately.
        material.getCustomUniform(UNIFORM_VALUE).setVector4(1f, 1f, 1f, 1f);
        material.setValue(1f, 1f, 1f, 1f);
        setTexture(material, texture);
        setSecondTexture(material, mFrameTexture);
        return material;
    }

    /**
     * Switch the material between the dual texture shader and the default shader.
     * @param material The material
     * @param useDualTexture True to use the dual texture shader
     */
    public void setUseDualTexture(Material material, boolean useDualTexture) {
        // With false, the material falls back to the default program, replacing any special shader
        // it had.
        ShaderProgram program = useDualTexture ? mDualTextureShader : mShader;
        material.setShader(program);
    }

    /**
     * Create and return a new material which can be used for icons. The created
     * {@link ControlledMaterial} uses the frame texture as second texture.
     *
     * @param texture The texture to be used with the material.
     * @return The material.
     */
    public ControlledMaterial createSPIconMaterial(Texture texture) {
        // Unlike createIconMaterial, this does not call createMaterial. Alpha, white, the texture
        // matrices and dimensions are never set, and getValues().mAlpha stays 0.
        ControlledMaterial material = new ControlledMaterial();
        Vector4 ambient = new Vector4(0.5f, 0.5f, 0.5f, 1f);
        Vector4 specular = new Vector4(0.5f, 0.5f, 0.5f, 0.5f);
        material.setDiffuse(ambient);
        material.setSpecular(specular);
        material.setShader(mImageIconShader);
        material.getCustomUniform(UNIFORM_VALUE).setVector4(1f, 1f, 1f, 1f);
        material.setValue(1f, 1f, 1f, 1f);
        setTexture(material, texture);
        setSecondTexture(material, mFrameTexture);
        return material;
    }

    /**
     * Set the texture to the material.
     *
     * @param material The material.
     * @param texture  The texture to use.
     */
    public void setTexture(Material material, Texture texture) {
        // Offset 0,0 with scale 1,1 and rotation 0 shows the whole texture.
        setTexture(material, texture, 0, 0, 1, 1);
    }

    /**
     * Sets the second texture.
     * @param material The material
     * @param texture The texture to set
     */
    public void setSecondTexture(final Material material, final Texture texture) {
        // Offset 0,0 with scale 1,1 and rotation 0 shows the whole texture.
        setTexture(1, material, texture, 0f, 0f, 1f, 1f, 0);
    }

    /**
     * Sets the second texture, its offsets and rotation.
     * @param material The material
     * @param texture The texture to set
     * @param offsetX The x offset
     * @param offsetY The y offset
     * @param scaleWidth The image width scale
     * @param scaleHeight The image height scale
     * @param rotation The image rotation
     */
    public void setSecondTexture(final Material material, final Texture texture,
                                 final float offsetX, final float offsetY,
                                 final float scaleWidth, final float scaleHeight, final int rotation) {
        setTexture(1, material, texture, offsetX, offsetY, scaleWidth, scaleHeight, rotation);
    }

    /**
     * Sets the interpolation value between the first and second texture.
     *
     * @param material The material
     * @param weight The weight value
     */
    public void setSecondTextureWeight(final Material material, float weight) {
        // Only a ControlledMaterial keeps a local copy. The u_texInterp uniform is set for every
        // material.
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setSecondTextureWeight(weight);
        }
        material.getCustomUniform("u_texInterp").setFloat(weight);
    }

    /**
     * Set the texture to the material and also specify the texture atlas offset and size.
     *
     * @param material The material.
     * @param texture  The texture to use.
     * @param offsetX The u direction of the image on the atlas. 0 beginning, 0.5 middle, 1 end.
     * @param offsetY The v direction offset.
     * @param tw The horizontal size of the image on the atlas.
     * @param th The vertical size of the image on the atlas.
     */
    public void setTexture(Material material, Texture texture,
                           float offsetX, float offsetY, float tw, float th) {
        setTexture(material, texture, offsetX, offsetY, tw, th, 0);
    }

    /**
     * Set the texture to the material and also specify the texture atlas offset, rotation and size.
     *
     * @param material The material.
     * @param texture  The texture to use.
     * @param offsetX The u direction of the image on the atlas. 0 beginning, 0.5 middle, 1 end.
     * @param offsetY The v direction offset.
     * @param tw The horizontal size of the image on the atlas.
     * @param th The vertical size of the image on the atlas.
     * @param rotation The rotation of the image to show.
     */
    public void setTexture(Material material, Texture texture,
                           float offsetX, float offsetY, float tw, float th, int rotation) {
        setTexture(0, material, texture, offsetX, offsetY, tw, th, rotation);
    }

    /**
     * Private method used to configure the texture values.
     * @param index The texture index. Must be 0 for primary and 1 for secondary.
     * @param material The material to modify.
     * @param texture The texture to use.
     * @param offsetU The u offset of the texture atlas image.
     * @param offsetV The v offset of the texture atlas image.
     * @param tw The width scale the of the texture atlas image. 1 is full size.
     * @param th The height scale the of the texture atlas image. 1 is full size.
     * @param degrees The rotation of the of the texture atlas image in degrees. 0 is no rotation.
     */
    private void setTexture(final int index, final Material material,
                            final Texture texture, float offsetU, float offsetV,
                            float tw, float th,
                            int degrees) {
        // The local copy is written first. For a ControlledMaterial, an index outside 0..1 throws
        // there before any texture or uniform changes; for other materials, the list lookup below
        // throws.
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setTexture(index, texture, offsetU, offsetV, tw, th, degrees);
        }
        final String textureName = TEXTURE_NAMES.get(index);
        final String rotationUniformName = ROTATION_UNIFORM_NAMES.get(index);
        final String uniformOffsetName = OFFSET_UNIFORM_NAMES.get(index);
        final String uniformWidthName = WIDTH_UNIFORM_NAMES.get(index);

        // The old texture is always removed, so passing null clears this slot.
        material.removeTexture(textureName);

        if (texture != null) {
            material.addTexture(textureName, texture);
        }
        // Rotation 0 skips the trig calls. For example, 90 degrees gives cos ≈ 0 and sin 1, and
        // 180 gives cos -1 and sin ≈ 0.
        float cos = 1f;
        float sin = 0f;
        if (degrees != 0) {
            double rads = degrees * DEG_TO_RAD;
            cos = (float) Math.cos(rads);
            sin = (float) Math.sin(rads);
        }
        material.getCustomUniform(rotationUniformName).setVector2(cos, sin);
        material.getCustomUniform(uniformOffsetName).setVector2(offsetU, offsetV);
        material.getCustomUniform(uniformWidthName).setVector2(tw, th);
        // A null texture leaves the dimension uniform at its previous value.
        if (texture != null) {
            if (index == 0) {
                material.getCustomUniform(UNIFORM_TEXTURE_DIM).setVector2(texture.getWidth(), texture.getHeight());
            } else {
                material.getCustomUniform(UNIFORM_TEXTURE_DIM1).setVector2(texture.getWidth(), texture.getHeight());
            }
        }
    }

    /**
     * Sets the 4x4 matrix for the primary texture.
     * @param material The material
     * @param matrix The 4x4 matrix
     */
    public void setTextureMatrix(final Material material, final Matrix4 matrix) {
        // The uniform gets the caller's matrix, while ControlledMaterial stores its own new
        // Matrix4.
        final CustomUniform uniform = material.getCustomUniform(UNIFORM_TEXTURE_MATRIX);
        uniform.setMatrix4(matrix);
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setTextureMatrix(0, matrix);
        }
    }

    /**
     * Sets the 4x4 matrix for the secondary texture.
     * @param material The material
     * @param matrix The 4x4 matrix
     */
    public void setSecondTextureMatrix(final Material material, final Matrix4 matrix) {
        final CustomUniform uniform = material.getCustomUniform(UNIFORM_TEXTURE_MATRIX1);
        uniform.setMatrix4(matrix);
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setTextureMatrix(1, matrix);
        }
    }

    /**
     * Removes the first texture from the material.
     *
     * @param material the material
     */
    public void removeTexture(Material material) {
        // Only the material's texture is removed. A ControlledMaterial still reports the old
        // texture from getTexture0 and keeps its stored values.
        material.removeTexture(TEXTURE_NAMES.get(0));
    }

    /**
     * Set the alpha value.
     *
     * @param material The material.
     * @param alpha    The new alpha value.
     */
    public void setAlpha(Material material, float alpha) {
        // The ControlledMaterial path sets the uniform as well as the local copy.
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setAlpha(alpha);
        } else {
            CustomUniform alphaUniform = material.getCustomUniform(UNIFORM_ALPHA);
            alphaUniform.setFloat(alpha);
        }
    }

    /**
     * Set the alpha value of the second texture.
     *
     * @param material The material.
     * @param alpha    The second alpha value.
     */
    public void setSecondAlpha(Material material, float alpha) {
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setSecondAlpha(alpha);
        } else {
            material.getCustomUniform(UNIFORM_SECOND_ALPHA).setFloat(alpha);
        }
    }

    /**
     * Set the white value. How white the texture should be.
     *
     * @param material The material.
     * @param white    The white value.
     */
    public void setWhite(Material material, float white) {
        if (material instanceof ControlledMaterial) {
            ((ControlledMaterial) material).setWhite(white);
        } else {
            CustomUniform alphaUniform = material.getCustomUniform(UNIFORM_WHITE);
            alphaUniform.setFloat(white);
        }
    }

    /**
     * Get the color tint uniform.
     *
     * @param material The material.
     * @return The uniform.
     */
    public CustomUniform getColorTintUniform(Material material) {
        // The tint is not tracked in MaterialValues.
        return material.getCustomUniform(UNIFORM_COLOR_TINT);
    }

    /**
     * Get the image mesh.
     *
     * @return The image mesh.
     */
    public ImageMesh getImageMesh() {
        return mImageMesh;
    }

    /**
     * Create a material using the remark dot shader.
     * @param texture The texture to use.
     * @return The new material.
     */
    public ControlledMaterial createRemarkDotMaterial(Texture texture) {
        ControlledMaterial material = createMaterial(texture);
        material.setShader(mRemarkDotShader);
        return material;
    }

    /**
     * Create a material that uses the remark effect shader.
     * @param texture The remark effect texture.
     * @return The new material.
     */
    public ControlledMaterial createRemarkEffectMaterial(Texture texture) {
        ControlledMaterial material = createMaterial(texture);
        material.setShader(mRemarkEffectShader);
        return material;
    }

    /**
     * Create a material for select icon.
     *
     * @param texture The texture to use.
     * @return The new material.
     */
    public ControlledMaterial createSelectIconMaterial(Texture texture) {
        ControlledMaterial material = createMaterial(texture);
        material.setShader(mSelectIconShader);
        // createMaterial already set alpha 1; this call repeats it after the shader switch.
        material.setAlpha(1.0f);
        return material;
    }
}
