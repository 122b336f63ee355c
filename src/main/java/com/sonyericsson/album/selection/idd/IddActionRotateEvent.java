/*
 * Records a rotate action as an event. trackEvent turns a Rotation constant into its label and
 * wraps the label in a Data object, which is serialized under the "data" key as a "rotation"
 * field. It then hands the event to the shared DataSenderManager instance.
 */
package com.sonyericsson.album.selection.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD event for action: Rotate.
 *
 * IDD Specification:
 * "AlbumActionRotate":
 * <ul>
 * <li>"rotation": "Right" /"180" / "Left"
 * </ul>
 */
public class IddActionRotateEvent extends BaseEvent {
    private static final String TYPE = "AlbumActionRotate";

    @SerializedName("data")
    private final Data mData;

    private IddActionRotateEvent(String rotation) {
        super(TYPE);
        mData = new Data(rotation);
    }

    /**
     * Each call builds and sends one new event, and the label comes from the enum, so only Right,
     * 180 and Left can be sent.
     */
    public static void trackEvent(Rotation rotation) {
        IddActionRotateEvent event = new IddActionRotateEvent(rotation.getString());
        DataSenderManager.getInstance().sendEvent(event);

    }

    public enum Rotation {
        ROTATE_RIGHT("Right"),
        ROTATE_180("180"),
        ROTATE_LEFT("Left");

        private final String mRotation;

        Rotation(String rotation) {
            mRotation = rotation;
        }

        String getString() {
            return mRotation;
        }
    }

    private static class Data {
        @SerializedName("rotation")
        private final String mRotation;

        Data(String rotation) {
            mRotation = rotation;
        }
    }
}
