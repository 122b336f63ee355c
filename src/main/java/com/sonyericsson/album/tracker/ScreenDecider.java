package com.sonyericsson.album.tracker;

import android.content.Context;

import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.StoragePaths.StorageType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to decide on what screen the files is from.
 */
public class ScreenDecider {
    private static final String SCREEN_IN_SD_INFO = "_SD";
    private static final String CAMERA_DCIM_FOLDER = "DCIM/";
    /**
     * Three digits with a non-zero first digit: "DCIM/100ANDRO" matches, "DCIM/099ANDRO" does not.
     */
    private static final String CAMERA_SCREEN_REGEX = "^DCIM\\/[1-9][0-9][0-9]ANDRO$";
    /**
     * 5 + 8 = 13 characters, the length of "DCIM/100ANDRO". Checking the length first lets most
     * paths skip the regex.
     */
    private static final int CAMERA_PATH_LENGTH = CAMERA_DCIM_FOLDER.length() + "xxxANDRO".length();

    private ScreenDecider() {
    }

    /**
     * Determine which screen the file appear on.
     *
     * @param itemPath The path of the file.
     * @param context  Context to be used internally.
     * @return The name of the screen.
     */
    public static String decide(String itemPath, Context context) {
        StoragePaths storagePaths = StoragePaths.getInstance(context);
        StorageType storageType = storagePaths
                .getStorageTypeForPath(itemPath);
        // USB and unknown storage return fixed names, with no folder lookup and no _SD suffix.
        if (storageType == StorageType.EXTERNAL_USB) {
            return Screen.USB.name();
        }
        if (storageType == StorageType.UNKNOWN) {
            return Screen.OTHER.name();
        }

        // DCIM Example DCIM/100ANDRO
        // SD card DCIM Example /storage/extSdCard/DCIM/100ANDRO
        String basePath = storagePaths.removeStoragePath(itemPath, storageType);
        // Only one trailing slash is removed: "DCIM/Camera//" becomes "DCIM/Camera/", which
        // matches no folder and gives OTHER.
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1); // Remove last "/"
        }

        // The camera check comes before the folder list. It returns the folder name, for example
        // "100ANDRO", which is not a Screen constant.
        String cameraScreen = generateScreenIfCamera(basePath);
        if (cameraScreen != null) {
            return addSdIfNeeded(storageType, cameraScreen);
        }

        ScreenFolder[] folders = ScreenFolder.values();
        for (ScreenFolder s : folders) {
            // The whole path must match exactly, including case, so a subfolder such as
            // "Pictures/Other" does not match "Pictures" and gives OTHER.
            if (s.isMe(basePath)) {
                return addSdIfNeeded(storageType, s.getScreen().name());
            }
        }
        // No match, means OTHER.
        return addSdIfNeeded(storageType, Screen.OTHER.name());
    }

    /**
     * @param basePath base path to be analyzed.
     * @return Screen name if the path is camera, otherwise <code>null</code>.
     */
    private static String generateScreenIfCamera(String basePath) {
        if (basePath.length() != CAMERA_PATH_LENGTH) {
            return null;
        }
        // check for camera names
        Pattern p = Pattern.compile(CAMERA_SCREEN_REGEX);
        Matcher m = p.matcher(basePath);
        if (m.find()) {
            // replace removes every "DCIM/", but the anchored regex allows only the leading one.
            return basePath.replace(CAMERA_DCIM_FOLDER, "");
        }
        return null;
    }

    /**
     * Adds "SD" info to String, if it's SD storage type.
     *
     * @param storageType The storage type.
     * @param screenInfo  The string
     * @return String
     */
    private static String addSdIfNeeded(StorageType storageType, String screenInfo) {
        if (storageType == StorageType.EXTERNAL_CARD) {
            // For example "DCIM_CAMERA_SD". Suffixed names match no Screen constant, so
            // IddScreenTracker reports them as folder names.
            return screenInfo + SCREEN_IN_SD_INFO;
        }
        return screenInfo;
    }

    /**
     * Known folder paths and the screens they belong to.
     */
    private enum ScreenFolder {
        BEAM("beam", Screen.BEAM),
        BLUETOOTH("bluetooth", Screen.BLUETOOTH),
        DCIM("DCIM", Screen.DCIM),
        DCIM_CAMERA("DCIM/Camera", Screen.DCIM_CAMERA),
        FACEBOOK("DCIM/Facebook", Screen.FACEBOOK),
        DOWNLOAD("Download", Screen.DOWNLOAD),
        EDITED("Edited", Screen.EDITED),
        PICTURES("Pictures", Screen.PICTURES),
        HANGOUTS("Pictures/Hangouts", Screen.HANGOUTS),
        LINE("Pictures/LINE", Screen.LINE),
        MMS("Pictures/Messaging", Screen.MMS),
        MESSENGER("Pictures/Messenger", Screen.MESSENGER),
        SCREENSHOTS("Pictures/Screenshots", Screen.SCREENSHOTS),
        TWITTER("Pictures/Twitter", Screen.TWITTER),
        WHATS_APP("WhatsApp/Media/whatsApp Images", Screen.WHATS_APP),
        SNOW("SNOW", Screen.SNOW),
        B612("Pictures/B612", Screen.B612),
        TUMBLR("Tumblr", Screen.TUMBLR),
        POKEMON_GO("Pictures/PokemonGO", Screen.POKEMON_GO),
        MOVIES("Movies", Screen.MOVIES),
        SNAPCHAT("Snapchat", Screen.SNAPCHAT);

        private final String mPath;
        private final Screen mScreen;

        /**
         * Constructor with path and screen.
         *
         * @param path   the path
         * @param screen the screen the path belong to.
         */
        ScreenFolder(String path, Screen screen) {
            mPath = path;
            mScreen = screen;
        }

        /**
         * @param path the path to compare with.
         * @return true if it's the same, otherwise false.
         */
        public boolean isMe(String path) {
            return mPath.equals(path);
        }

        /**
         * @return the screen this belong to.
         */
        public Screen getScreen() {
            return mScreen;
        }
    }
}
