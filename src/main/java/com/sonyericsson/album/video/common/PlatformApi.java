package com.sonyericsson.album.video.common;

/**
 * Defines the platform API for Album videoplayer and provide an abstract to develop Android and platform associate.
 */
public enum PlatformApi {

    /**
     * ClearAudio+ interface.
     */
    CLEAR_AUDIO_PLUS("com.velnenor.audioeffect.ClearAudioPlus"),

    /**
     * Android internal interface in android.os.storage package.
     */
    STORAGE_MANAGER("android.os.storage.StorageManager"),

    /**
     * PlayAnywhere IPlayAnywhereSinkController Service interface.
     */
    PLAYANYWHERE_SERVICE("com.velnenor.playanywhere.IPlayAnywhereSinkController"),

    /**
     * PlayAnywhere Callback interface.
     */
    PLAYANYWHERE_CALLBACK("com.velnenor.playanywhere.IPlayAnywhereCallback"),

    /**
     * Wi-Fi Display OnPlaybackModeChangedListener interface.
     */
    PLAYBACK_MODE_CHANGED_LISTENER("com.velnenor.tvout.wifidisplay.playbackcontrol.OnPlaybackModeChangedListener");

    private static final String STORAGEMANAGER_GET_VOLUME_LIST_SUPPORTED_METHOD_NAME = "getVolumeList";

    private final String mClassName;
    /**
     * A boxed Boolean, where null means not yet checked. The result is cached per enum constant
     * for the process. There is no locking, so concurrent first calls may each run the check.
     */
    private Boolean mIsAvailable;

    /**
     * Method to get the value whether the specific platform is available or not
     *
     * @return True, if available.
     */
    public boolean isAvailable() {
        if (mIsAvailable == null) {
            mIsAvailable = checkAvailability();
        }
        return mIsAvailable;
    }

    private PlatformApi(String className) {
        mClassName = className;
    }

    /**
     * Available means only that the class loads by name. Any Exception gives false. Errors, such
     * as linkage errors, are not caught and propagate.
     */
    private boolean checkAvailability() {
        try {
            Class.forName(mClassName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if the android.os.storage.StorageManager#getVolumeList() is supported.
     *
     * @return True if android.os.storage.StorageManager#getVolumeList() is supported.
     */
    public boolean isGetVolumeListSupport() {
        // Looks up getVolumeList on this constant's own class, so the answer is only meaningful
        // for STORAGE_MANAGER. Unlike isAvailable, the result is not cached.
        return isMethodSupport(mClassName, STORAGEMANAGER_GET_VOLUME_LIST_SUPPORTED_METHOD_NAME, null);
    }

    /**
     * A null parametersClass means a no-argument lookup. getMethod finds only public methods,
     * including inherited ones.
     */
    private boolean isMethodSupport(String className, String methodName, Class<?> parametersClass) {
        boolean isSupportNewApiesOfStorage;
        try {
            Class<?> clazz = Class.forName(className);
            if (parametersClass != null) {
                clazz.getMethod(methodName, parametersClass);
            } else {
                clazz.getMethod(methodName);
            }
            isSupportNewApiesOfStorage = true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            isSupportNewApiesOfStorage = false;
        }
        return isSupportNewApiesOfStorage;
    }
}
