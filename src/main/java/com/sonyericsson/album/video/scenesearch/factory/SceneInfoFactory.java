package com.sonyericsson.album.video.scenesearch.factory;

import android.os.Parcel;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.scenesearch.SceneInfo;
import com.sonyericsson.album.video.scenesearch.SceneInfoLocal;

/**
 * SceneInfoFactory used on create/write object that implements SceneInfo.
 * If you make the new class that implements SceneInfo, you must add using to this class.
 */
public final class SceneInfoFactory {

    /**
     * The class ID is the first int in the parcel, and reader and writer must agree on the values.
     * A new SceneInfo implementation needs its own ID here and a branch in both methods.
     */
    private static final int CLASS_ID_NULL = -1;
    private static final int CLASS_ID_SCENEINFOLOCAL = 1;

    private SceneInfoFactory() {
    }

    /**
     * static genarator. Return SceneInfo instance that depends on arguments.
     * @param source parcel written by writeToParcel().
     * @return SceneInfo instance.
     */
    public static SceneInfo createFromParcel(Parcel source) {

        if (source == null) {
            throw new IllegalArgumentException("source not allowed to be null.");
        }

        SceneInfo result = null;

        // After the ID, the rest of the data belongs to the implementation's own reader.
        switch (source.readInt()) {

            case CLASS_ID_NULL:
                // Return null.
                break;

            case CLASS_ID_SCENEINFOLOCAL:
                result = SceneInfoLocal.newInstanceFromParcel(source);
                break;

            // An unknown ID yields null, the same as CLASS_ID_NULL, and leaves any following data
            // unread.
            default:
                Logger.w("Unkonwn class ID, just ignore.");
                break;
        }
        return result;
    }

    /**
     * static writer. write object that implements SceneInfo. If you make the new class that
     * implements SceneInfo, you must add using to this method.
     * @param info represent the SceneInfo wanted to write.
     * @param dst pointer to writing target.
     */
    public static void writeToParcel(SceneInfo info, Parcel dst) {

        if (dst == null) {
            throw new IllegalArgumentException("dst not allowed to be null.");
        }

        if (info == null) {
            dst.writeInt(CLASS_ID_NULL);
        } else if (SceneInfoLocal.class.equals(info.getClass())) {
            dst.writeInt(CLASS_ID_SCENEINFOLOCAL);
            SceneInfoLocal sceneInfoLocal = (SceneInfoLocal) info;
            sceneInfoLocal.writeToParcel(dst);

        } else {
            throw new IllegalArgumentException(
                    "SceneInfoFactory does not support specified class. cls=" + info.getClass());
        }
    }
}
