/*
 * Holds an event type and an arbitrary payload, and turns them into a JSONObject by serializing
 * with Gson and parsing the text back, so the keys come out as "type" and "data" from the
 * SerializedName annotations.
 */
package com.velnenor.album.cinema.common.idd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IDD event.
 */
public class IddEvent {

    @SerializedName("type")
    private final String mType;

    @SerializedName("data")
    private final Object mData;

    /**
     * Constructor.
     *
     * @param type The event type.
     * @param data The event data.
     */
    public IddEvent(@NonNull String type, @Nullable Object data) {
        mType = type;
        mData = data;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(this));
    }

}
