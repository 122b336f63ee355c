package com.sonyericsson.album.online.plugins.flickr.model;

public abstract class FlickrObject {

    public static final String PARAM_VALUE_SEPARATOR = ": ";

    public static final String NEWLINE = "\n";

    /**
     * The name of the parameter we use to obtain raw String document contents.
     */
    public static final String CONTENT_PARAM = "_content";


}
