package com.sonyericsson.scenic.obj.scenicx;

import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.XmlEffect;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * The ScenicxEffectData class is a concrete implementation of the ScenicxEffectDefinition interface
 */
public class ScenicxEffectData implements ScenicxEffectDefinition {

    /**
     * Set by the first constructor, or resolved from mClassName on the first createEffectInstance
     * call.
     */
    private Class mClass;
    private String mName;
    /**
     * Kept as passed, not copied, so changes to the list reach effects created afterwards.
     */
    private ArrayList<XmlEffect.EffectProperty> mProperties;
    private String mClassName;

    /**
     * @param name The name of the effect
     * @param effectClass The Class object that this effect is based on.
     * @param properties Properties for the effect
     */
    public ScenicxEffectData(String name, Class effectClass, ArrayList<XmlEffect.EffectProperty> properties) {
        mName = name;
        mClass = effectClass;
        mProperties = properties;
    }

    /**
     * @param name The name of the effect
     * @param effectName The class name as a string.
     * @param properties The properties for the effect.
     */
    public ScenicxEffectData(String name, String effectName, ArrayList<XmlEffect.EffectProperty> properties) {
        mName = name;
        mClassName = effectName;
        mProperties = properties;
    }

    @Override
    public Effect createEffectInstance(ResourceLibrary library) {
        if (mClass == null) {
            // An unknown class name is ignored here and the method returns null; the lookup is
            // tried again on every call.
            try {
                mClass = Class.forName(mClassName);
            } catch (ClassNotFoundException e) {
            }
        }
        if (mClass != null) {
            try {
                // Needs a public constructor with no arguments. The class must be an XmlEffect, or
                // the cast throws ClassCastException, which is not caught here.
                Constructor constructor = mClass.getConstructor();
                constructor.setAccessible(true);
                XmlEffect effect = (XmlEffect)constructor.newInstance();
                // Each call builds a new effect and initialises it with the library and the
                // properties.
                effect.init(library, mProperties);
                return effect;
            } catch (InstantiationException e) {
                // Reflection failures are printed and end in a null result.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#getRootPath()
     */
    @Override
    public String getRootPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxEffectDefinition#getUrl()
     */
    @Override
    public String getUrl() {
        return null;
    }
}
