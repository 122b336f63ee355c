package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.XmlEffect;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.util.CustomUniform;

import java.util.ArrayList;

/**
 * Effect that updates the bone matrices for skinning animation. The bone matrices are stored in a
 * shader uniform.
 */
public class SkinningEffect implements XmlEffect {
    /**
     * Type of skinning: Dual quaternion.
     * 
     * @see SkinningEffect#init(int, String, String)
     */
    public static int TYPE_DUALQUAT = 1;

    /**
     * Type of skinning: Matrix4.
     * 
     * @see SkinningEffect#init(int, String, String)
     */
    public static int TYPE_MATRIX4 = 2;

    /**
     * Type of skinning: Rotation & translation.
     * 
     * @see SkinningEffect#init(int, String, String)
     */
    public static int TYPE_ROTTRANS = 3;

    /**
     * Defaults that apply when no init overload replaces them.
     */
    private String mBoneUniformName = "u_skinMatrices";
    private String mNumWeightUniformName = "u_skinWeightPerVertex";
    /**
     * Any type other than dual quaternion or rotation/translation is uploaded as 4x4 matrices.
     */
    private int mType = TYPE_MATRIX4;

    /**
     * The attribute name and value arrays are parallel. This returns the value of the first
     * matching name, or null when the name is absent.
     */
    private String getAttrValue(String name, EffectProperty prop) {
        for (int i = 0; i < prop.mAttributes.length; i++) {
            String attrName = prop.mAttributes[i];
            if (attrName.equals(name)) {
                return prop.mAttributeValues[i];
            }
        }
        return null;
    }

    /**
     * It's possible to set the type: the type of shader uniform: dual quaternion or matrix. The
     * type of the shader uniform must match the new one and the uniform name must be valid.
     * 
     * @param type of skin, see {@link SkinningEffect#TYPE_MATRIX4},
     * {@link SkinningEffect#TYPE_DUALQUAT}, {@link SkinningEffect#TYPE_ROTTRANS}
     * @param boneMatrixUniformName The uniform name. The shader uniform must exist and match the new
     * type
     * @param skinWeightPerVertexUniformName Name of the WeightsPerVertex uniform. It's a float and
     * will be updates in a per mesh basis with a valid number of weights per vertex. If null it's
     * never updated.
     */
    public void init(int type, String boneMatrixUniformName, String skinWeightPerVertexUniformName) {
        // A null weight uniform name turns that upload off in onRender; a null bone uniform name
        // turns off the bone upload.
        mType = type;
        mNumWeightUniformName = skinWeightPerVertexUniformName;
        mBoneUniformName = boneMatrixUniformName;
    }

    /**
     * Property names and type values that are not recognised leave the current settings unchanged.
     */
    public void init(ResourceLibrary resources, ArrayList<EffectProperty> properties) {
        int len = properties.size();
        for (int i = 0; i < len; i++) {
            EffectProperty effectProperty = properties.get(i);
            if (effectProperty.mName.equals("type")) {
                String typeStr = getAttrValue("name", effectProperty);
                // Only "dualquat" and "rottrans" change the type; any other value keeps the
                // current type.
                if (typeStr != null && typeStr.equals("dualquat")) {
                    mType = TYPE_DUALQUAT;
                } else if (typeStr != null && typeStr.equals("rottrans")) {
                    mType = TYPE_ROTTRANS;
                }
            } else if (effectProperty.mName.equals("uniform")) {
                String typeStr = getAttrValue("type", effectProperty);
                if (typeStr != null && typeStr.equals("bones")) {
                    // A "bones" uniform without a name attribute sets the name to null, which
                    // turns off the bone upload.
                    mBoneUniformName = getAttrValue("name", effectProperty);
                } else if (typeStr != null && typeStr.equals("u_skinWeightPerVertex")) {
                    mNumWeightUniformName = getAttrValue("name", effectProperty);
                }
            }
        }
    }

    public void onRender(Camera camera, GeometryNode node, Mesh mesh, Material meshMaterial, RenderState state) {
        // Meshes that do not implement HasSkeleton are left untouched.
        if (mesh instanceof HasSkeleton) {
            HasSkeleton skMesh = (HasSkeleton)mesh;
            Skeleton skeleton = skMesh.getSkeleton();
            // A missing skeleton or bone uniform name skips only the bone upload; the weight count
            // is still set below.
            if (skeleton != null && mBoneUniformName != null) {
                CustomUniform cu = meshMaterial.getCustomUniform(mBoneUniformName);
                if (mType == TYPE_DUALQUAT) {
                    skeleton.updateDualQuatBoneUniform(cu);
                } else if (mType == TYPE_ROTTRANS) {
                    skeleton.updateRotTransUniform(cu);
                } else { // TYPE_MATRIX4
                    skeleton.updateMatrixBoneUniform(cu);
                }
            }

            // Set for each mesh, so meshes with different weight counts can share one material
            // shader.
            if (mNumWeightUniformName != null) {
                int numWeights = skMesh.getNumWeightsPerVertex();
                CustomUniform cu = meshMaterial.getCustomUniform(mNumWeightUniformName);
                cu.setFloat(numWeights);
            }
        }
    }
}
