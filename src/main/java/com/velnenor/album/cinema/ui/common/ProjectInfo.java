/*
 * Holds a project's settings read from a JSON config file, with Gson mapping each annotated key
 * onto a public field. loadFrom reads the file, deserializes it and then derives the numeric frame
 * rate from its text form. It returns null if any step fails, so callers need only one null check.
 * Each instance counts as one unit when stored in the memory cache.
 */
package com.velnenor.album.cinema.ui.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.app.MemoryCacheManager;
import com.velnenor.album.cinema.util.FileUtils;

import java.io.File;

public class ProjectInfo implements MemoryCacheManager.Cacheable {

    @SerializedName("FpsSetting")
    public String mFpsSetting;

    @SerializedName("FpsText")
    public String mFpsText;
    /**
     * Has no key annotation; loadFrom sets it by parsing mFpsText, so "23.976" gives 23.976, while
     * missing or non-numeric text leaves the deserialized value untouched.
     */
    public double mFpsValue;

    @SerializedName("HasSettingsValue")
    public boolean mHasSettingsValue;

    @SerializedName("LastClipId")
    public int mLastClipId;

    @SerializedName("LookSetting")
    public String mLookSetting;

    @SerializedName("LookText")
    public String mLookText;

    @SerializedName("VideoCodecSetting")
    public String mVideoCodecSetting;

    @SerializedName("VideoCodecText")
    public String mVideoCodecText;

    @SerializedName("VideoHdrSetting")
    public String mVideoHdrSetting;

    @SerializedName("VideoHdrText")
    public String mVideoHdrText;

    @SerializedName("VideoSizeHeight")
    public int mVideoSizeHeight;

    @SerializedName("VideoSizeSetting")
    public String mVideoSizeSetting;

    @SerializedName("VideoSizeText")
    public String mVideoSizeText;

    @SerializedName("VideoSizeWidth")
    public int mVideoSizeWidth;

    public static ProjectInfo loadFrom(File configFile) {
        String json = FileUtils.readFile(configFile);
        if (json == null) {
            return null;
        }
        try {
            ProjectInfo config = deserialize(json);
            // Gson returns null for empty input, so a blank file also ends as null here.
            if (config != null) {
                if (config.mFpsText != null) {
                    try {
                        config.mFpsValue = Double.parseDouble(config.mFpsText);
                    } catch (NumberFormatException e) {
                    }
                }
                return config;
            }
            return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static ProjectInfo deserialize(String s) {
        return new Gson().fromJson(s, ProjectInfo.class);
    }

    @Override // com.velnenor.album.cinema.common.app.MemoryCacheManager.Cacheable
    public int size() {
        return 1;
    }
}
