package com.sonyericsson.mediaextra.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>Constant values for the Media Extra content provider.</p>
 *
 * <hr/>
 * <p>This class provides constant values uses with the MediaExtra provider.
 *
 * <hr/>
 * <h3>Tables</h3>
 * <table border='1' cellspacing='0' cellpadding='2'>
 * <tr><th> Path
 *     <th> Description
 * <tr><td> /internal
 *     <td> The internal storage on the device
 * <tr><td> /external
 *     <td> The extrenal SD cards storage
 * </table>
 *
 * <br/>
 * <table border='1' cellspacing='0' cellpadding='2'>
 * <tr><th> Path
 *     <th> Description
 * <tr><td> /none/mediaextra_scanner
 *     <td> Used to send messages to the MediaScanner.
 * </table>
 *
 */
public final class MediaExtraStore {

    /***
     * The base URI for the MediaExtra content provider.
     */
    public static final String CONTENT_AUTHORITY_SLASH
        = "content://com.sonyericsson.mediaextra/";

    /**
     * The authority of the MediaExtra content provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.mediaextra";

    /**
     * Shorthand for. the external information we need.
     */
    private static final String SLASH_AUDIOINFO = "/audioinfo";

    /**
     * Shorthand for. the external information we need.
     */
    private static final String SLASH_CHANNELS = "/channels";

    /**
     * Shorthand for. the external information we need.
     */
    private static final String SLASH_CHANNELS_TYPE = "/channels/type/";

    /**
     * Shorthand for. the external information we need.
     */
    private static final String SLASH_SMFMFINFO = "/smfmfinfo";

    /**
     * Shorthand for. the external information we need.
     */
    private static final String SLASH_ARTISTFACEINFO = "/artistfaceinfo";

    /**
     * Shorting for. the external information we need.
     */
    private static final String SLASH_ARTISTIMAGEINFO = "/artistimageinfo";

    /***
     * Used to send messages to the MediaScanner.
     *
     * @return A Uri used to identify a query to the media scanner
     */
    public static Uri getMediaExtraScannerUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "none/mediaextra_scanner");
    }

    /**
     * The volume key for messages to the mediaextra scanner.
    */
    public static final String MEDIAEXTRA_SCANNER_VOLUME
        = "volume";

    /**
     * Internal definition of the media extra table columns.
     */
    public interface AudioInfoColumns extends BaseColumns {
        /**
         * The full path to the media file.
         */
        public static final String DATA = "_data";

        /**
         * The album public id used for linking albums with the mediaextra
         * album yomi.
         */
        public static final String PUBLIC_ID = "public_id";

        /**
         * The storage id for the file. Only used for external storages. For
         * internal storage set to 0, external stores should fill in a uniqe
         * number for all connected devices.
         */
        public static final String STORAGE_ID = "storage_id";

        /**
         * The artist id the track is associated with.
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * The date when this file was modified.
         */
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * The mark to indicate whether data needs to be deleted from
         * MediaExtra database.
         */
        public static final String CLEANUP_FLAG = "cleanup_flag";

        /**
         * The unique identifier for the audio. This value should not change
         * even if the total length of the audio file is changed.
         */
        public static final String FINGERPRINT = "fingerprint";
    }

    /**
     * Definition of Media Extra AudioInfo.
     */
    public static class AudioInfo implements AudioInfoColumns {
        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + SLASH_AUDIOINFO);
        }
    }

    /**
     * Internal definition of the smfmf info table columns.
     */
    public interface SmfmfInfoColumns extends BaseColumns {
        /**
         * The smfmf version.
         */
        public static final String VERSION = "version";
    }

    /**
     * Definition of Media Extra SmfmfInfo.
     */
    public static class SmfmfInfo implements SmfmfInfoColumns {
        /**
         * The constant value of SMFMF version 1.
         */
        public static final int SMFMF_VERSION1 = 1;

        /**
         * The constant value of SMFMF version 2.
         */
        public static final int SMFMF_VERSION2 = 2;

        /**
         * The constant value of invalid SMFMF version.
         */
        public static final int SMFMF_VERSION_INVALID = -1;

        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + SLASH_SMFMFINFO);
        }
    }

    /**
     * Internal definition of the album yomi table columns.
     */
    public interface AlbumYomiColumns extends BaseColumns {
        /**
         * The album public id used for linking albums with the mediaextra
         * album yomi.
         */
        public static final String ALBUM_ID = "album_id";

        /**
         * The album yomigana/altphonetic.
         */
        public static final String ALBUM_YOMI = "album_yomi";
    }

    /**
     * Definition of Media Extra AlbumYomi.
     */
    public static class AlbumYomi implements AlbumYomiColumns {
        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + "/albumyomi");
        }
    }

    /**
     * Internal definition of the artist yomi table columns.
     */
    public interface ArtistYomiColumns extends BaseColumns {
        /**
         * The artist id used for linking artist with the mediastore
         * artists.
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * The artist yomigana/altphonetic.
         */
        public static final String ARTIST_YOMI = "artist_yomi";
    }

    /**
     * Definition of Media Extra ArtistYomi.
     */
    public static class ArtistYomi implements ArtistYomiColumns {
        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + "/artistyomi");
        }
    }

    /**
     * Internal definition of the artist face info columns.
     */
    public interface ArtistFaceInfoColumns extends BaseColumns {
        /**
         * The artist id used for linking artist with the mediastore
         * artists.
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * The position along the X in the face in the artist image.
         */
        public static final String POSITION_X = "pos_x";

        /**
         * The position along the Y in the face in the artist image.
         */
        public static final String POSITION_Y = "pos_y";

        /**
         * The width of the face in the artist image.
         */
        public static final String SIZE_WIDTH = "width";

        /**
         * The height of the face in the artist image.
         */
        public static final String SIZE_HEIGHT = "height";
    }

    /**
     * Definition of Media Extra Artist Face Info.
     */
    public static class ArtistFaceInfo implements ArtistFaceInfoColumns {
        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + SLASH_ARTISTFACEINFO);
        }
    }

    /**
     * Internal definition of the artist image info columns.
     */
    public interface ArtistImageInfoColumns extends BaseColumns {
        /**
         * The artist id used for linking artist with the mediastore
         * artists.
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * The full filepath to the artist image.
         */
        public static final String DATA = "_data";
    }

    /**
     * Definition of Media Extra Artist Image Info.
     */
    public static class ArtistImageInfo
            implements ArtistImageInfoColumns {
        /**
         * The content URI for files stored on the internal storage
         */
        public static final Uri INTERNAL_CONTENT_URI
            = getContentUri("internal");

       /**
        * The content URI for files stored on the external storage
        */
        public static final Uri EXTERNAL_CONTENT_URI =
            getContentUri("external");

        /**
         * Get the content URI for a given storage
         *
         * @param storageName The storage name
         * @return The content URI
         */
        public static Uri getContentUri(String storageName) {
            return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
                    + SLASH_ARTISTIMAGEINFO);
        }
    }

    /**
     * Internal definition of the channels table columns.
     */
    public interface SensMeChannelInfoColumns extends BaseColumns {

        /**
         * The id that point to the audio file on the MediaStore, this is a
         * reference to MediaStore.Audio.Media._ID.
         */
       public static final String AUDIO_ID = "audio_id";

       /**
        * The channel type. See definition of valid channel type constants in
        * {@link SensMeChannelInfo}
        */
       public static final String CHANNELS_TYPE = "channels_type";
    }

    /**
     * Definition of Media Extra SensMe channel info.
     */
    public static class SensMeChannelInfo implements SensMeChannelInfoColumns {

    /**
     * Content type for interface declaration
     */
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.sonyericsson.sensmechannels";

    /**
     * Single item type for interface declaration
     */
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.sonyericsson.sensmechannels";

    /**
     * Holds the default sorting order
     */
    public static final String DEFAULT_SORT_ORDER = "audio_id";

    /**
     * No channels type set.
     */
    public static final int TYPE_NONE = 0;

    /**
     * Morning channel type.
     */
    public static final int TYPE_MORNING = 101;

    /**
     * Daytime channel type.
     */
    public static final int TYPE_DAYTIME = 102;

    /**
     * Evening channel type.
     */
    public static final int TYPE_EVENING = 103;

    /**
     * Night channel type.
     */
    public static final int TYPE_NIGHT = 104;

    /**
     * Midnight channel type.
     */
    public static final int TYPE_MIDNIGHT = 105;

    /**
     * Energetic channel type.
     */
    public static final int TYPE_ENERGETIC = 200;

    /**
     * Relax channel type.
     */
    public static final int TYPE_RELAX = 300;

    /**
     * Upbeat channel type.
     */
    public static final int TYPE_UPBEAT = 400;

    /**
     * Mellow channel type.
     */
    public static final int TYPE_MELLOW = 500;

    /**
     * Lounge channel type.
     */
    public static final int TYPE_LOUNGE = 600;

    /**
     * Emotional channel type.
     */
    public static final int TYPE_EMOTIONAL = 700;

    /**
     * Dance channel type.
     */
    public static final int TYPE_DANCE = 800;

    /**
     * Extreme channel type.
     */
    public static final int TYPE_EXTREME = 900;

    /**
     * Get the channels content URI for a given storage.
     *
     * @param storageName The storage name
     * @return the content URI for the given storage
     */
   public static Uri getContentUri(String storageName) {
       return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName + SLASH_CHANNELS);
   }

    /**
     * Get audio file query content URI.
     *
     * @param storageName The storage name
     * @param channelsType integer value of channel type.
     * @return the content URI for the given storage and channel type
     */
   public static Uri getContentUri(String storageName, int channelsType) {
       return Uri.parse(CONTENT_AUTHORITY_SLASH + storageName
               + SLASH_CHANNELS_TYPE + channelsType);
   }

    /**
     * The content URI for files stored on the internal storage
     */
   public static final Uri INTERNAL_CONTENT_URI
       = getContentUri("internal");

   /**
    * The content URI for files stored on the external storage
    */
   public static final Uri EXTERNAL_CONTENT_URI =
       getContentUri("external");

   /**
    * Check whether valid or not a channel type.
    * <p>It returns false in case of any other value than listed here:
    * <ul>
    * <li>TYPE_NONE</li>
    * <li>TYPE_MORNING</li>
    * <li>TYPE_DAYTIME</li>
    * <li>TYPE_EVENING</li>
    * <li>TYPE_NIGHT</li>
    * <li>TYPE_MIDNIGHT</li>
    * <li>TYPE_ENERGETIC</li>
    * <li>TYPE_RELAX</li>
    * <li>TYPE_UPBEAT</li>
    * <li>TYPE_MELLOW</li>
    * <li>TYPE_LOUNGE</li>
    * <li>TYPE_EMOTIONAL</li>
    * <li>TYPE_DANCE</li>
    * <li>TYPE_EXTREME</li>
    * </ul>
    * </p>
    *
    * @param channelsType type of the channel
    * @return whether the value is a valid channel type
    */
   public static boolean isValidChannelType(int channelsType) {
       // A constant added to the class is not valid until it also gets a case here. TYPE_NONE (0)
       // counts as valid. Time-of-day types use 101 to 105 and the other types use multiples of
       // 100 from 200 to 900.
       switch (channelsType) {
           case TYPE_NONE:
           case TYPE_MORNING:
           case TYPE_DAYTIME:
           case TYPE_EVENING:
           case TYPE_NIGHT:
           case TYPE_MIDNIGHT:
           case TYPE_ENERGETIC:
           case TYPE_RELAX:
           case TYPE_UPBEAT:
           case TYPE_MELLOW:
           case TYPE_LOUNGE:
           case TYPE_EMOTIONAL:
           case TYPE_DANCE:
           case TYPE_EXTREME:
               return true;
           default:
               return false;
       }
   }
    }
}
