package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get item meta data response model class.
 */
public class GetItemMetaDataResponse {
    @SerializedName("description")
    private String mDescription;

    /**
     * Device and gps are null when their keys are absent, so callers must check them before
     * reading.
     */
    @SerializedName("device")
    private Device mDevice;

    @SerializedName("gps")
    private Gps mGps;

    /**
     * Orientation, rating and thumbnail orientation default to 0 when absent.
     */
    @SerializedName("orientation")
    private int mOrientation;

    @SerializedName("rating")
    private int mRating;

    /**
     * The recorded date is the raw server string and is not parsed here.
     */
    @SerializedName("recorded_date")
    private String mRecordedDate;

    @SerializedName("thumbnail_orientation")
    private int mThumbnailOrientation;

    @SerializedName("title")
    private String mTitle;

    /**
     * Get description
     * @return mDescription description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get mDevice
     * @return mDevice device
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * Get gps data
     * @return mGps gps object
     */
    public Gps getGps() {
        return mGps;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getRating() {
        return mRating;
    }

    /**
     * Get recorded date
     * @return mRecordedDate recorded date
     */
    public String getRecordedDate() {
        return mRecordedDate;
    }

    public int getThumbnailOrientation() {
        return mThumbnailOrientation;
    }

    /**
     * get title
     * @return mTitle item title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Device model
     */
    public static class Device {
        @SerializedName("make")
        private String mMake;
        @SerializedName("model")
        private String mModel;

        /**
         * Get make
         * @return mMake manufacturer
         */
        public String getMake() {
            return mMake;
        }

        /**
         * Get model
         * @return mModel model
         */
        public String getModel() {
            return mModel;
        }
    }

    /**
     * Gps model
     */
    public static class Gps {
        /**
         * Coordinates default to 0.0 when absent, so a missing position cannot be told apart from
         * a real zero value.
         */
        @SerializedName("altitude")
        private double mAltitude;

        @SerializedName("longitude")
        private double mLongitude;

        @SerializedName("latitude")
        private double mLatitude;

        /**
         * The map datum is kept as the raw server string.
         */
        @SerializedName("mapdatum")
        private String mMapDatum;


        /**
         * Get mAltitude
         * @return mAltitude altitude
         */
        public double getAltitude() {
            return mAltitude;
        }

        /**
         * Get mLongitude
         * @return longitude
         */
        public double getLongitude() {
            return mLongitude;
        }

        /**
         * Get mLatitude
         * @return mLatitude latitude
         */
        public double getLatitude() {
            return mLatitude;
        }

        /**
         * Get mapdatum
         * @return mMapDatum gps mapdatum
         */
        public String getMapDatum() {
            return mMapDatum;
        }
    }
}
