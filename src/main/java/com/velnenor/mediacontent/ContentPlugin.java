package com.velnenor.mediacontent;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Definitions for communicating with a ContentPlugin.
 * <p/>
 * The public static final inner classes of each ContentPlugin.* class may be used to get the Uri to
 * one of it's entries or a matcher of multiple ones. The ContentPlugin itself provides interfaces
 * and abstract classes with definitions.
 * <p/>
 * Each of the ContentPlugin.* classes with public static final inner classes are accessed using the
 * API defined by the service that provides their content. See the javadoc for more information on
 * the inner classes of the mentioned classes.
 * <p/>
 * Each property is accessed using its Uri. Each Uri starts with "content://". The next part of the
 * Uri is the service provider. This part can be either extracted from the {@link
 * com.velnenor.mediacontent.ContentPluginRegistration} constants sent with the
 * {@link android.content.Intent} that starts the service or if the consumer is called by the
 * package name of the service provider. The rest of the Uri is defined by the API.
 */
public class ContentPlugin {
    /**
     * Protected constructor implementation
     */
    protected ContentPlugin() {
    }

    /**
     * Any service handling {@link android.content.ContentResolver} must follow this interface.
     */
    public interface BaseColumns {
        /**
         * Local identifier.
         * <p/>
         * Used as the key for the column in the cursors returned from
         * {@link android.content.ContentResolver#query(android.net.Uri, String[], String,
         * String[], String)}
         * <p/>
         * Type: Integer.
         */
        String _ID = "_id";

        /**
         * Title of the item.
         * <p/>
         * Used as the key for the column in the cursors returned from
         * {@link android.content.ContentResolver#query(android.net.Uri, String[], String,
         * String[], String)}
         * <p/>
         * Type: String
         */
        String TITLE = "title";

        /**
         * The data stream for the file
         * <p/>
         * Used as the key for the {@link android.os.ParcelFileDescriptor} returned from
         * {@link
         * android.content.ContentResolver#openFileDescriptor(android.net.Uri, java.lang.String)}
         * <p/>
         * Type: ParcelFileDescriptor (requested using "r")
         */
        String DATA = "_data";
    }

    //@formatter:off
    /**
     * Namespace for Item objects.
     * <p/>
     * A Container always has an ID.
     * This ID can be used to navigate using the MediaContent specification.
     * The columns defined can be used in calls to
     * {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)}
     *
     * @see android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)
     */
    //@formatter:on
    public static class Items {
        private static final String PATH = "items";

        /**
         * Protected constructor implementation
         */
        protected Items() {
        }

        /**
         * Get the Uri for the Media Content root folder of the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @param contentType The content type of the MediaContent folder. * are not allowed, use
         *            {@link com.velnenor.mediacontent.ContentPluginRegistration}
         *            .CONTENT_VIDEO etc.
         * @param deviceId the device id that the MediaContent folder is on
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(
                final String pluginAuthority,
                final String contentType,
                final String deviceId) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendEncodedPath(contentType)
                    .appendEncodedPath(deviceId)
                    .appendEncodedPath(PATH)
                    .build();
        }

        /**
         * Get the Uri for the Media Content root folder of the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @param contentType The content type of the MediaContent folder. * are not allowed, use
         *            {@link com.velnenor.mediacontent.ContentPluginRegistration}
         *            .CONTENT_VIDEO etc.
         * @param deviceId The id of the device that the MediaContent is on
         * @param containerId The id of the wanted container
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(
                final String pluginAuthority,
                final String contentType,
                final String deviceId,
                final String containerId) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendEncodedPath(contentType)
                    .appendEncodedPath(deviceId)
                    .appendEncodedPath(PATH)
                    .appendEncodedPath(containerId)
                    .build();
        }

        /**
         * Available properties for each item.
         */
        // @formatter:off
        public interface Columns extends BaseColumns {
            //@formatter:on

            /**
             * Size of the Item.
             * Type: long.
             */
            String SIZE = "size";

            /**
             * MimeType of the Item.
             * Type: String.
             */
            String MIME = "mimetype";

            /**
             * Class of this Item.
             * Can be one of the following:
             * <ul>
             * <li>{@link Class#CONTAINER}</li>
             * <li>{@link Class#ITEM_AUDIO}</li>
             * <li>{@link Class#ITEM_IMAGE}</li>
             * <li>{@link Class#ITEM_VIDEO}</li>
             * </ul>
             * Type: String.
             */
            String CLASS = "class";

            /**
             * Describes additional download related information for this Item. Used in combination
             * with the
             * {@link com.velnenor.mediacontent.ContentPluginRegistration#CONTENT_VIDEO} uri
             * scheme.
             * Type: String.
             */
            String DOWNLOAD_DATA = "download_data";

            /**
             * Reflects the MIME type that are used when downloading this Item. Used in combination
             * with
             * the
             * {@link com.velnenor.mediacontent.ContentPluginRegistration#CONTENT_VIDEO} uri
             * scheme.
             * Type: String.
             */
            String DOWNLOAD_MIME = "download_mimetype";

            /**
             * In combinaison with
             * {@link com.velnenor.mediacontent.ContentPluginRegistration#CONTENT_VIDEO},
             * indicates whether or not the video is downloadable.
             * Type: int: 0 = not downloadable, 1 = downloadable
             */
            String IS_DOWNLOADABLE = "is_downloadable";

            /**
             * Describes whether the Item supports random access.
             * It is represented by an Integer value.
             *
             * @see SeekType.NOT_SEEKABLE
             * @see SeekType.BYTE_SEEKABLE
             * @see SeekType.TIME_SEEKABLE
             * @see SeekType.BOTH_SEEKABLE
             */
            String SEEK_TYPE = "seek_type";
        }

        // @formatter:off
        /**
         * Available Classes for items
         */
        public static class Class {
            // @formatter:on

            /**
             * Indicates that the Item is a container.
             */
            public static final String CONTAINER = "container";

            /**
             * Indicates that the Item is a image.
             */
            public static final String ITEM_IMAGE = "item_image";

            /**
             * Indicates that the Item is a audio.
             */
            public static final String ITEM_AUDIO = "item_audio";

            /**
             * Indicates that the Item is a video.
             */
            public static final String ITEM_VIDEO = "item_video";

            /**
             * Constants only; never instantiated. Inside Items this nested Class hides
             * java.lang.Class, so code here must name the latter in full.
             */
            private Class() {
            }
        }

        // @formatter:off
        /**
         * When this is used, means that a media file may or may not be random-accessed.
         * Support for random access is recommended to be used and indicated accordingly:
         *
         * <pre>
         * <code>
         * seekType == SeekType.BOTH_SEEKABLE
         * </code>
         * </pre>
         */
        public static class SeekType {
            // @formatter:on

            /**
             * Not seekable service type.
             */
            public static final int NOT_SEEKABLE = 0x00;

            /**
             * Byte-based seekable service type.
             */
            public static final int BYTE_SEEKABLE = 0x01;

            /**
             * Time-based seekable service type.
             */
            public static final int TIME_SEEKABLE = 0x02;

            /**
             * Both byte-based and time-based seekable service type.
             **/
            public static final int BOTH_SEEKABLE = BYTE_SEEKABLE | TIME_SEEKABLE;

            /**
             * Constants only; never instantiated. The values are bit flags: BOTH_SEEKABLE is 0x01
             * | 0x02 = 0x03. Test a single ability with a mask, e.g. (seekType & BYTE_SEEKABLE) !=
             * 0, which holds for both 0x01 and 0x03.
             */
            private SeekType() {
            }
        }

    }

    //@formatter:off
    /**
     * Namespace for Devices objects.
     * <p/>
     * Devices are provided according to the MediaContent specification.
     * The columns defined can be used in calls to
     * {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)}
     *
     * @see android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)
     */
    //@formatter:on
    public static final class Devices {
        /**
         * This has the same value as PATH; keep both in step so that matching and Uri building
         * agree.
         */
        public static final String MATCHER = "devices";
        private static final String PATH = "devices";

        /**
         * Constants and Uri helpers only; never instantiated.
         */
        private Devices() {
        }

        /**
         * Get the Uri for the Device root folder of the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(final String pluginAuthority) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendEncodedPath(PATH)
                    .build();
        }

        /**
         * Available properties for each Device.
         */
        // @formatter:off
        public static final class Columns {
            /**
             * This is a class, not an interface extending BaseColumns, so _ID, TITLE and DATA are
             * not reachable through it. The device name column is name, not title.
             */
            private Columns() {
            }

            // @formatter:on

            /**
             * Unique identifier.
             * Used as the key for the probably changing ID retrieved from the device.
             * <p/>
             * Type: String
             */
            public static final String DEVICE_ID = "device_id";

            /**
             * Title of the Device.
             * <p/>
             * Type: String
             */
            public static final String DEVICE_NAME = "name";

            /**
             * Uri to an icon representing the Device.
             * <p/>
             * Type: String
             */
            public static final String DEVICE_ICON_URI = "uri_icon";

            /**
             * Support for DTCP over RFH
             * <p/>
             * Type: int (0 = no support, 1 = RFH support)
             */
            public static final String DTCP_SUPPORT = "dtcp_support";

            /**
             * Unique identifier for the device.
             * <p/>
             * This is the actual ID with which the device may be uniquely identified, whereas
             * DEVICE_ID uniquely identifies the device in regard to the MediaContent service.
             * The value can be null if an actual ID is not available.
             * <p/>
             * Type: String
             */
            public static final String MAC_ADDRESS = "mac_address";

            /**
             * Uri to a screen displaying more information about the Device, such as terms of
             * conditions of use. Presentation oriented methods such as registration of new device
             * types take place on this webpage.
             * <p/>
             * Type: String
             */
            public static final String PRESENTATION_URI = "presentation_uri";
        }
    }

    /**
     * Namespace for Meta objects.
     * <p/>
     * Meta are loaded and remain static.
     * <p/>
     * Meta objects can be queried for information on the current folder or used to retrieve more
     * information about the MediaContent provider.
     *
     * @see android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)
     */
    public static class Meta {
        /**
         * This has the same value as PATH; keep both in step.
         */
        public static final String MATCHER = "meta";
        private static final String PATH = "meta";

        /**
         * Constants and Uri helpers only; never instantiated.
         */
        private Meta() {
        }

        /**
         * Get the Uri for meta information of the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(final String pluginAuthority) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendPath(PATH)
                    .build();
        }

        /**
         * Get the Uri for meta information of a specific MediaContent in the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @param deviceId The device to retrieve meta information about
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(
                final String pluginAuthority,
                final String deviceId) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendPath(deviceId)
                    .appendPath(PATH)
                    .build();
        }

        /**
         * Available properties for MediaContent entries.
         */
        // @formatter:off
        public static class Columns {

            /**
             * Restricted constructor for static constants.
             */
            private Columns() {
            }
            // @formatter:on

            /**
             * Uri to a icon representing the Plugin. Not a requirement and may produce null
             * results.
             * <p/>
             * Type: String
             */
            public static final String PLUGIN_ICON_URI = "uri_icon";

            /**
             * The smallest Uri to a icon representing the Plugin. Not a requirement and may produce
             * null results.
             * <p/>
             * Type: String
             */
            public static final String PLUGIN_ICON__SMALL_URI = "uri_icon_small";

            /**
             * Uri to a resource for use with a PackageManager to retrieve a String with the name
             * of the Plugin. Not a requirement and may produce null results.
             * <p/>
             * Type: String
             */
            public static final String PLUGIN_NAME_RESOURCE_URI = "uri_name";
        }
    }

    /**
     * Namespace for Capabilities objects.
     * <p/>
     * Plugin capabilities are loaded and remain static.
     *
     * @see android.content.ContentResolver#query(android.net.Uri, String[], String, String[],
     * String)
     */
    public static class Capabilities {
        /**
         * This has the same value as PATH; keep both in step.
         */
        public static final String MATCHER = "capabilities";
        private static final String PATH = "capabilities";

        /**
         * Constants and Uri helpers only; never instantiated.
         */
        private Capabilities() {
        }

        /**
         * Get the Uri for capability information of the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(final String pluginAuthority) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendPath(PATH)
                    .build();
        }

        /**
         * Get the Uri for capability information of a specific MediaContent in the plugin
         *
         * @param pluginAuthority The provider of the MediaContent
         * @param deviceId The device to retrieve capability information about
         * @return The Uri for the requested entry
         */
        public static final Uri getUri(
                final String pluginAuthority,
                final String deviceId) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(pluginAuthority)
                    .appendPath(deviceId)
                    .appendPath(PATH)
                    .build();
        }

        /**
         * Available properties for Content capabilities.
         */
        // @formatter:off
        public static class Columns {

            /**
             * Restricted constructor for static constants.
             */
            private Columns() {
            }
            // @formatter:on

            /**
             * The capability.
             * <p/>
             * Type: String
             */
            public static final String CAPABILITY = "capability";

            /**
             * The value of the capability. When this is null, means the capability is a flag and
             * does not have a value. In other words, existence means true.
             * <p/>
             * Type: String
             */
            public static final String VALUE = "value";
        }
    }
}
