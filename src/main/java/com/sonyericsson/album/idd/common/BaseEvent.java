package com.sonyericsson.album.idd.common;

import com.google.gson.annotations.SerializedName;

/**
 * The BaseEvent class is for common attributes and methods.
 */
public class BaseEvent {

    /**
     * Every subclass shares this key; each adds its own "data" object next to it.
     */
    @SerializedName("type")
    private final String mType;

    public BaseEvent(String type) {
        mType = type;
    }
}
