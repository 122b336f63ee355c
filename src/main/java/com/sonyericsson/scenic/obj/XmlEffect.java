package com.sonyericsson.scenic.obj;

import com.sonyericsson.scenic.fx.Effect;

import java.util.ArrayList;

/**
 * XmlEffect interface. All effects to be initiated from XML-scenes should implement this.
 */
public interface XmlEffect extends Effect {

    /**
     * Used for storing effect property data which is used for (re-)invoking methods with
     * particular parameters on the effect in question.
     */
    public class EffectProperty {
        /**
         * The name of the property
         */
        public String mName;
        /**
         * Attributes of the property
         */
        public String[] mAttributes;
        /**
         * Attribute values of the property
         */
        public String[] mAttributeValues;
    }

    /**
     * Lets the effect know which additional parameters it has been initialized with.
     * 
     * @param resourceLib The resource library
     * @param propertyList of additional properties. The list contains instances of
     *            {@link EffectProperty}.
     */
    public void init(ResourceLibrary resourceLib, ArrayList<EffectProperty> propertyList);
}
