package com.sonyericsson.album.fullscreen.iqi.parameters;

/**
 * An IQI parameter mapping.
 */
public class IQIMapping {

    /**
     * Indicates a wildcard value.
     */
    private static final String PRODUCT_NAME_WILDCARD = "-99999";

    /**
     * Indicates an unused parameter.
     */
    private static final String STRING_PARAM_IGNORED = PRODUCT_NAME_WILDCARD;

    /**
     * Indicates an unused parameter.
     */
    private static final int INTEGER_PARAM_IGNORED = -99999;

    private String mFileName = null;

    private String[] mProductNames = null;

    /**
     * ISO, flash and vivid stay at this sentinel until a setter runs. The has* checks compare
     * against it, so a parsed value of -99999 also reads as "not set".
     */
    private int mISO = INTEGER_PARAM_IGNORED;

    private int mFlash = INTEGER_PARAM_IGNORED;

    private int mVivid = INTEGER_PARAM_IGNORED;

    /**
     * Gets the file name.
     * @return The file name, or null if it has not been set.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Gets the product names.
     * @return The product names
     * @throws IllegalStateException If the parameter is ignored
     */
    public String[] getProductNames() {
        if (!hasProductNames()) {
            throw new IllegalStateException("Parameter missing: Product name.");
        }
        // Returns a copy, so callers cannot change the stored names through the result.
        return mProductNames.clone();
    }

    /**
     * Gets the ISO parameter.
     * @return The ISO parameter
     */
    public int getISO() {
        if (!hasISO()) {
            throw new IllegalStateException("Parameter missing: ISO.");
        }
        return mISO;
    }

    /**
     * Gets the flash parameter.
     * @return Flash parameter
     */
    public boolean getFlash() {
        if (!hasFlash()) {
            throw new IllegalStateException("Parameter missing: Flash.");
        }
        // Only the lowest bit counts. For example, 1 and 3 give true, while 0 and 2 give false.
        return ((mFlash & 1) != 0);
    }

    /**
     * Gets the vivid parameter.
     * @return Vivid parameter
     */
    public boolean getVivid() {
        if (!hasVivid()) {
            throw new IllegalStateException("Parameter missing: Vivid.");
        }
        return ((mVivid & 1) != 0);
    }

    /**
     * Checks if the product name matches.
     * @param productName The product name to check
     * @return True if matching, false otherwise
     */
    public boolean matchesProductName(final String productName) {
        if (!hasProductNames()) {
            return true;
        }

        // A wildcard anywhere in the list matches every name, including null. It is checked before
        // the name comparison for that entry.
        final String[] productNames = getProductNames();
        for (int i = 0; i < productNames.length; i++) {
            if (PRODUCT_NAME_WILDCARD.equals(productNames[i])) {
                return true;
            }
            // Case is ignored. A null name can only match through a wildcard entry.
            if (productName != null && productName.compareToIgnoreCase(productNames[i]) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the ISO parameter matches. This means that an image with
     * the ISO parameter will receive the parameter if the
     * image ISO is equal or less than the ISO parameter.
     * @param iso The image ISO
     * @return True if matching, false otherwise
     */
    public boolean matchesISO(final Integer iso) {
        if (!hasISO()) {
            return true;
        }
        // Example: a parameter of 400 matches image ISO 100 or 400 but not 800. A null ISO never
        // matches a mapping that sets ISO.
        return (iso == null || (iso > getISO())) ? false : true;
    }

    /**
     * Checks if the flash parameter matches.
     * @param flash Whether or not the flash fired
     * @return True if matching, false otherwise
     */
    public boolean matchesFlash(final Boolean flash) {
        if (!hasFlash()) {
            return true;
        }
        // If the flash parameter is set, an unknown (null) flash state never matches.
        return (flash == null || flash != getFlash()) ? false : true;
    }

    /**
     * Checks if the vivid parameter matches.
     * @param vivid Whether or not the image is vivid
     * @return True if matching, false otherwise
     */
    public boolean matchesVivid(final boolean vivid) {
        if (!hasVivid()) {
            return true;
        }
        return (getVivid() != vivid) ? false : true;
    }

    /**
     * Sets the file name.
     * @param fileName The file name to set
     */
    void setFileName(final String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("The file name may not be set to null.");
        }
        mFileName = fileName;
    }

    /**
     * Sets the product names.
     * @param productNames The product names to set
     */
    void setProductNames(final String[] productNames) {
        if (productNames == null) {
            throw new IllegalArgumentException("The product name may not be set to null.");
        }
        // The array is stored as given, not copied, so later changes to it by the caller are
        // visible here.
        mProductNames = productNames;
    }

    /**
     * Sets the ISO parameter.
     * @param iso The ISO value to set
     */
    void setISO(final int iso) {
        mISO = iso;

    }

    /**
     * Sets the flash parameter.
     * @param flash The flash parameter
     */
    void setFlash(final int flash) {
        mFlash = flash;
    }

    /**
     * Sets the vivid parameter.
     * @param vivid The vivid parameter
     */
    void setVivid(final int vivid) {
        mVivid = vivid;
    }

    /**
     * Null, an empty array and a single wildcard entry all mean "no product restriction", so
     * matchesProductName accepts any name.
     */
    private boolean hasProductNames() {
        if (mProductNames == null || mProductNames.length <= 0) {
            return false;
        }
        if (mProductNames.length == 1 && PRODUCT_NAME_WILDCARD.equals(mProductNames[0])) {
            return false;
        }
        return true;
    }

    private boolean hasISO() {
        return INTEGER_PARAM_IGNORED != mISO;
    }

    private boolean hasFlash() {
        return INTEGER_PARAM_IGNORED != mFlash;
    }

    private boolean hasVivid() {
        return INTEGER_PARAM_IGNORED != mVivid;
    }
}
