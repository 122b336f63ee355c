package com.sonyericsson.album.fullscreen.photo;

/**
 * Container for Exif parameters.
 */
public class PhotoParameters {

    /**
     * getFlash masks with FLASH_ON << FLASH_ON_BIT, which is 1, so only bit 0 of the stored value
     * counts.
     */
    private static final int FLASH_ON = 0x1;
    private static final int FLASH_ON_BIT = 0x0;

    /**
     * Has no has-flag. It stays 0 when the tag was absent or unparsable.
     */
    private int mOrientation;
    private boolean mHasISOSpeed;
    private int mISOSpeed;
    private boolean mHasFlash;
    private int mFlash;
    private String mModel = null;
    private boolean mHasModel;

    void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    void setISOSpeedRatings(int isoSpeed) {
        mISOSpeed = isoSpeed;
        mHasISOSpeed = true;
    }

    void setFlash(int flash) {
        mFlash = flash;
        mHasFlash = true;
    }

    /**
     * mHasModel becomes true only through this setter. The parser calls it only with a non-null
     * model.
     */
    void setModel(String model) {
        mModel = model;
        mHasModel = true;
    }

    /**
     * Gets the image orientation.
     *
     * @return The orientation from Exif.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Checks if ISO speed value exists.
     *
     * @return True if exists, false otherwise.
     */
    public boolean hasISOSpeedRatingsValue() {
        return mHasISOSpeed;
    }

    /**
     * Gets the ISO speed rating used when the photo was captured.
     *
     * @return The ISO speed rating.
     */
    public int getISOSpeedRatings() {
        return mISOSpeed;
    }

    /**
     * Checks if flash value exists.
     *
     * @return True if the value exists, false otherwise.
     */
    public boolean hasFlashValue() {
        return mHasFlash;
    }

    /**
     * Gets the flash mode when the photo was captured.
     *
     * @return True if the flash was on, false otherwise.
     */
    public boolean getFlash() {
        // Tests bit 0 only. For example, 0x19 gives true and 0x10 gives false. Without a flash
        // value mFlash is 0, so this returns false.
        return (mFlash & (FLASH_ON << FLASH_ON_BIT)) == FLASH_ON;
    }

    /**
     * Checks if model value exists.
     *
     * @return True if model is not null
     */
    public boolean hasModelValue() {
        return mHasModel;
    }

    /**
     * Gets the model when the photo was captured.
     *
     * @return The model name
     */
    public String getModel() {
        return mModel;
    }
}
