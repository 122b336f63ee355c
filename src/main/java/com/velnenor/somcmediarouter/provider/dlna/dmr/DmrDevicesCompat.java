package com.velnenor.somcmediarouter.provider.dlna.dmr;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * A provider for getting the DmrDevices information.
 */
public interface DmrDevicesCompat {

    /**
     * Interface for information of DmrDevices provided by {@link Columns}.
     */
    public interface Columns {
        /**
         * The device's ID.
         * <P>Type: TEXT</P>
         */
        String DEVICE_ID = "device_id";

        /**
         * The device's name(friendly name).
         * <P>Type: TEXT</P>
         */
        String DEVICE_NAME = "device_name";

        /**
         * The device's icons URI.
         * <P>Type: TEXT</P>
         */
        String DEVICE_ICON_URI = "uri_icon";

        /**
         * The device's capability.
         * <P>Type: TEXT</P>
         */
        String DEVICE_CAPABILITIES = "device_capabilities";

        /**
         * The device's volume control is supported.
         * <P>Type: INTEGER</P>
         */
        String DEVICE_IS_VOLUME_CONTROL_SUPPORTED = "IsVolumeControlSupported";
    }

    /**
     * Definition of the content provider's URI.
     * <p>
     *     Provide URI for getting DmrDevices information.
     * </p>
     */
    public class Factory {

        /**
         * Sony dlna provider authority.
         */
        private static final String AUTHORITY = "com.velnenor.dlna.provider.dmr";

        /**
         * Path of information of DmrDevices in rootpath.
         */
        private static final String PATH = "dmr_devices";

        /**
         * Get the URI for DMR device information.
         */
        public static Uri getUri() {
            Uri.Builder b = new Uri.Builder();
            b.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(AUTHORITY)
                    .appendEncodedPath(PATH);
            return b.build();
        }
    }
}
