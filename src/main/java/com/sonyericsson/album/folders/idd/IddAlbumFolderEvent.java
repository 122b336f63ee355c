package com.sonyericsson.album.folders.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD Event for tracking usage of All Folders from Album.
 */
public class IddAlbumFolderEvent extends BaseEvent {

    /**
     * Possible screen values.
     */
    public enum Screen {

        /**
         * Root level for Album.
         */
        LANDING("landing"),

        /**
         * Inner folders.
         */
        FOLDER("folder");

        /**
         * Read directly by the enclosing class when building the event, as Screen has no getter.
         */
        private final String mScreen;

        /**
         * Screen.
         *
         * @param screen The screen which the event occurred.
         */
        Screen(String screen) {
            mScreen = screen;
        }
    }

    /**
     * Possible actions values.
     */
    public enum Action {

        /**
         * User performs a Move/copy to.
         */
        MOVE_TO("move_to"),

        /**
         * User creates a new folder.
         */
        CREATE_FOLDER("create_folder");

        private final String mAction;

        /**
         * Action for this event.
         *
         * @param action The action performed by the user.
         */
        Action(String action) {
            mAction = action;
        }

        String getString() {
            return mAction;
        }
    }

    /**
     * Event type name passed to BaseEvent; the payload sits beside it under the "data" key.
     */
    private static final String TYPE = "AlbumFolderEvent";

    @SerializedName("data")
    private final Data mData;

    /**
     * Only trackEvent creates events, so every instance is sent straight away.
     */
    private IddAlbumFolderEvent(String action, String screen) {
        super(TYPE);
        mData = new Data(action, screen);
    }

    /**
     * Tells if a {@link Action} has been performed by the user within a specified {@link Screen}.
     *
     * @param action The performed action.
     * @param screen The screen.
     */
    public static void trackEvent(Action action, Screen screen) {
        // Gson serializes the payload as {"action": "move_to", "screen": "landing"} for MOVE_TO on
        // LANDING. A null action or screen throws here.
        IddAlbumFolderEvent iddEvent = new IddAlbumFolderEvent(action.getString(), screen
                .mScreen);
        DataSenderManager.getInstance().sendEvent(iddEvent);
    }

    /**
     * Holds the serialized names of the enum values, not the enums, so the JSON carries the
     * lowercase strings.
     */
    private static class Data {
        @SerializedName("action")
        private final String mAction;
        @SerializedName("screen")
        private final String mScreen;

        Data(String action, String screen) {
            mAction = action;
            mScreen = screen;
        }
    }
}
