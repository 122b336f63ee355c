package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition;

import java.util.ArrayList;

/**
 * The ScenicxNodeData class is a concrete implementation of the ScenicxNodeDefinition interface
 */
public class ScenicxNodeData implements ScenicxNodeDefinition {

    /**
     * Each list is created on the first add. A null list means none, and createNodeInstance skips
     * it.
     */
    private ArrayList<ScenicxModelDefinition> mModels;
    private ArrayList<ScenicxNodeData> mChildren;
    private ArrayList<ScenicxAnimationDefinition> mAnimations;
    /**
     * Each part stays null until its setter runs, and a null part is left out of the transform.
     */
    private Quat mRot;
    private Vector3 mTrans;
    private Vector3 mScale;

    private String mName;

    /**
     * @param child A child node
     */
    public void addChild(ScenicxNodeData child) {
        if (mChildren == null) {
            mChildren = new ArrayList<ScenicxNodeData>();
        }
        mChildren.add(child);
    }

    /**
     * @param model A model
     */
    public void addModel(ScenicxModelDefinition model) {
        if (mModels == null) {
            mModels = new ArrayList<ScenicxModelDefinition>();
        }
        mModels.add(model);
    }

    /**
     * @param pitch Rotation around x-axis
     * @param yaw Rotation around y-axis
     * @param roll Rotation around z-axis
     */
    public void setRotate(float pitch, float yaw, float roll) {
        // Replaces any earlier rotation; whichever setRotate form runs last wins.
        mRot = new Quat();
        mRot.fromPitchYawRoll(pitch, yaw, roll);
    }

    /**
     * @param x Sets quaternion x-component
     * @param y Sets quaternion y-component
     * @param z Sets quaternion z-component
     * @param w Sets quaternion w-component
     */
    public void setRotate(float x, float y, float z, float w) {
        mRot = new Quat(x, y, z, w);
    }

    /**
     * @param name Sets the name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * @param x Sets x-component to translations
     * @param y Sets y-component to translations
     * @param z Sets z-component to translations
     */
    public void setTranslate(float x, float y, float z) {
        mTrans = new Vector3(x, y, z);
    }

    /**
     * @param x Sets x-component to scaling
     * @param y Sets y-component to scaling
     * @param z Sets z-component to scaling
     */
    public void setScale(float x, float y, float z) {
        mScale = new Vector3(x, y, z);
    }

    /**
     * @param anim Add animation to node
     */
    public void addAnimation(ScenicxAnimationDefinition anim) {
        if (mAnimations == null) {
            mAnimations = new ArrayList<ScenicxAnimationDefinition>();
        }

        mAnimations.add(anim);
    }

    @Override
    public ScenicxObject createNodeInstance(ResourceLibrary library) {
        ScenicxObject obj = new ScenicxObject(mName);
        // When no rotation, translation or scale is set, no transform is assigned and the object
        // keeps its default.
        if (mRot != null || mTrans != null || mScale != null) {
            Matrix4 m = new Matrix4();
            m.setIdentity();
            // Applied as translate, then rotate, then scale. These steps do not commute, so
            // reordering them changes the resulting transform.
            if (mTrans != null) {
                m.translate(mTrans.x, mTrans.y, mTrans.z);
            }
            if (mRot != null) {
                m.rotate(mRot);
            }
            if (mScale != null) {
                m.scale(mScale.x, mScale.y, mScale.z);
            }
            Transform trans = new Transform();
            trans.set(m);
            obj.setTransform(trans);
        }
        if (mAnimations != null) {
            for (int i = 0, s = mAnimations.size(); i < s; ++i) {
                ScenicxAnimationDefinition animDef = mAnimations.get(i);
                // Animations the library cannot instance are skipped; the rest are keyed by their
                // definition name.
                TransformationPath anim = library.getAnimationInstance(animDef);
                if (anim != null) {
                    obj.addAnimation(animDef.getName(), anim);
                }
            }
        }
        if (mModels != null) {
            for (int i = 0, s = mModels.size(); i < s; ++i) {
                SceneNode model = library.getModelInstance(mModels.get(i));
                if (model != null) {
                    // The definition's name replaces whatever name the model instance had.
                    model.setName(mModels.get(i).getName());
                    obj.addModel(model);
                }
            }
        }
        if (mChildren != null) {
            for (int i = 0, s = mChildren.size(); i < s; ++i) {
                // Children are built through the library rather than directly, and null results
                // are skipped without notice.
                ScenicxObject child = library.getNodeInstance(mChildren.get(i));
                if (child != null) {
                    // The child takes its definition's name.
                    child.setName(mChildren.get(i).getName());
                    obj.addChild(child);
                }
            }
        }
        return obj;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return null;
    }
}
