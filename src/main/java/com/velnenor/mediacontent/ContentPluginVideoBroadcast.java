package com.velnenor.mediacontent;

/**
 * Video Broadcast definition for communicating with a {@link ContentPlugin}.
 * <p>
 * The public static final inner classes of each {@link ContentPluginVideoBroadcast} class may be
 * used to get the Uri to one of its entries or a matcher of multiple ones. The
 * {@link ContentPlugin} itself provides interfaces and abstract classes with definitions.
 * <p>
 * Each of the {@link ContentPluginVideoBroadcast} classes with public static final inner classes
 * are accessed using the API defined by the service that provides their content. See the javadoc for
 * more information on the inner classes of the mentioned classes.
 * <p>
 * Each property is accessed using its Uri. Each Uri starts with <i>content://</i> . The next part
 * of the Uri is the service provider. This part can be either extracted from the
 * {@link ContentPluginRegistration} constants sent with the {@link android.content.Intent} that
 * starts the service or if the consumer is called by the package name of the service provider. The
 * rest of the Uri is defined by the API.
 */
public class ContentPluginVideoBroadcast extends ContentPluginVideo {

    /**
     * Constants only. The private constructor also keeps this class from being subclassed outside
     * its own body.
     */
    private ContentPluginVideoBroadcast() {
        // Not used, only static
    }

    /**
     * Namespace for Video Broadcast Items objects.
     * <p>
     * An Item always has an Uri.
     * The columns defined can be used in calls to {@link android.content.ContentResolver
     * android.content.ContentResolver.query(Uri uri, String[] projection, String where, String[]
     * whereArgs, String orderBy)}
     * </p>
     */
    public static class Items extends ContentPluginVideo.Items {

        /**
         * Never instantiated. The private constructor keeps outside code from creating or
         * extending it.
         */
        private Items() {
        }

        /**
         * Available properties for Video Broadcast Items.
         */
        // @formatter:off
        public static class Columns implements ContentPluginVideo.DtcpColumns {
            // @formatter:on

            /**
             * Start time of the program segment.
             * <p>
             * Type: Long, for scheduled program it is in UTC time, for recorded program it is in
             * UNIX time;
             */
            public static final String SCHEDULED_START_TIME = "scheduled_start_time";

            /**
             * End time of the program segment.
             * <p>
             * Type: Long, for scheduled program and recorded program it is in UTC time.
             */
            public static final String SCHEDULED_END_TIME = "scheduled_end_time";

            /**
             * The name of the TV channel on which the program is aired.
             * <p>
             * Type: String.
             */
            public static final String BROADCAST_STATION = "broadcast_station";

            /**
             * The channel number of the TV channel on which the program is aired. For example,
             * "4-1", "350-1".
             * <p>
             * Type: String.
             */
            public static final String CHANNEL_NUMBER = "channel_number";

            /**
             * The live broadcast title of the program segment.
             * <p>
             * Type: String.
             */
            public static final String LIVE_PROGRAM = "live_program";

            /**
             * The time when the program starts to record.
             * <p>
             * Type: Long (the format is UNIX time).
             */
            public static final String RECORDED_TIME = "recorded_time";

            /**
             * Indicates whether the program is recording.
             * <p>
             * Type: int (0 = not recording, 1 = recording).
             */
            public static final String IS_RECORDING = "is_recording";

            /**
             * Never instantiated. Constants from ContentPluginVideo.DtcpColumns are reachable as
             * Columns.NAME next to these, and a field here with the same name as one there would
             * hide it. The time columns differ in base: SCHEDULED_START_TIME is documented as UTC
             * for scheduled programs but UNIX time for recorded ones. Check which kind a row is
             * before comparing it with SCHEDULED_END_TIME or RECORDED_TIME.
             */
            private Columns() {
            }

        }
    }
}
