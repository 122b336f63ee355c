package com.sonyericsson.album.dlna;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Output.
 * The class has output information.
 * The information includes output type and data which is used for output.
 * Also this class has methods to do with DLNA.
 */
public class Output {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_DLNA = 1;
    private Bundle mBundle;
    private int mType = TYPE_DEFAULT;

    /**
     * Set a type of output.
     *
     * @param type Output type.
     */
    public void setType(final int type) {
        mType = type;
    }

    /**
     * Get a type of output.
     *
     * @return An output type.
     */
    public int getType() {
        return mType;
    }

    /**
     * Set a data of output.
     *
     * @param bundle Output data.
     */
    public void setBundle(final Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Get a data of output.
     *
     * @return Output data.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Set Renderer information by the returned data of the DLNA device picker.
     *
     * @param data Returned data from the DLNA device picker.
     * @return True if changed type or extraData, otherwise false.
     */
    public boolean setByDlnaPickResult(final Intent data) {
        boolean result;
        boolean isChanged;
        Bundle nextBundle;
        if (data != null) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            // Set as DLNA type.
            isChanged = (mType != TYPE_DLNA);
            mType = TYPE_DLNA;
            nextBundle = data.getExtras();
            if (!isChanged && mBundle != null && nextBundle != null) {
                String prev =
                        mBundle.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
                String next =
                        nextBundle.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
                isChanged = !TextUtils.equals(prev, next);
            }
            mBundle = nextBundle;
        } else {
            // Set as Default type.
            isChanged = (mType != TYPE_DEFAULT);
            mType = TYPE_DEFAULT;
            mBundle = null;
        }
        return isChanged;
    }

    /**
     * Get a UDN of the selected renderer to play.
     *
     * @return deviceUdn Unique Device Name of Renderer.
     */
    public String getDeviceUdn() {
        String deviceUdn = null;
        if (mBundle != null) {
            deviceUdn = mBundle.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
        }
        return deviceUdn;
    }

    /**
     * Set Renderer information by a UDN of the selected renderer.
     *
     * @param deviceUdn Unique Device Name of Renderer.
     * @return True if changed type or extraData, otherwise false.
     */
    public boolean setByDeviceUdn(final String deviceUdn) {
        boolean result;
        boolean isChanged;
        if (deviceUdn != null && !deviceUdn.isEmpty()) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            // Set as DLNA type.
            isChanged = (mType != TYPE_DLNA);
            mType = TYPE_DLNA;
            if (!isChanged && mBundle != null) {
                String prev =
                        mBundle.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
                isChanged = !TextUtils.equals(prev, deviceUdn);
            }
            if (isChanged) {
                mBundle = new Bundle();
                mBundle.putString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", deviceUdn);
            }
        } else {
            // Set as Default type.
            isChanged = (mType != TYPE_DEFAULT);
            mType = TYPE_DEFAULT;
            mBundle = null;
        }
        return isChanged;
    }

    /**
     * Check if an output is DLNA or not.
     *
     * @return true if an output is DLNA, otherwise false.
     */
    public boolean isDlna() {
        return (mType == TYPE_DLNA);
    }
}
