package com.sonyericsson.album.online.plugins.flickr.utils;

/**
 * A named request parameter of a Flickr call. The value is kept as given (a String, a number or,
 * for an {@link ImageParameter}, the image stream) and turned into text where the URL or the
 * signature base string is built.
 */
public class Parameter {

    private final String mName;

    private final Object mValue;

    /**
     * Creates a parameter.
     *
     * @param name the parameter name as sent to the server
     * @param value the parameter value
     */
    public Parameter(String name, Object value) {
        mName = name;
        mValue = value;
    }

    /**
     * @return the parameter name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the parameter value as given
     */
    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
