package com.sonyericsson.album.video.metadata.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.album.video.scenesearch.SceneInfo;
import com.sonyericsson.album.video.scenesearch.factory.SceneInfoFactory;

/**
 * Common metadata with information about the media file which is shown.
 */
public class VideoMetadata extends Metadata implements Parcelable, Cloneable {

    /**
     * The type of the video.
     */
    public enum Type {
        /**
         * Video is originated from external provider.
         */
        EXTERNAL,

        /**
         * Video is originated from online provider.
         */
        ONLINE
    }

    /**
     * The duration of this video.
     */
    private int mDuration = -1;

    /**
     * The bookmark for this video.
     */
    private int mBookmark = -1;

    /**
     * The type of the video.
     */
    private Type mType;

    /**
     * True if media file is a live broadcast OTT content false otherwise.
     */
    private boolean mIsLiveContent = false;

    /**
     * The mime-type for this video.
     */
    private String mMimeType = null;

    /**
     * The Uri for this video.
     */
    private Uri mUri = null;

    /**
     * The content Uri for this video (or null, if no active content exists).
     */
    private Uri mContentUri = null;

    /**
     * Link to metadata for selected media file in Mediaprovider.
     */
    private Uri mMediaStoreUri = null;

    /**
     * The date the underlying file is saved (epoch value UTC).
     */
    private long mDateTaken = 0;

    /**
     * The scene info of the video.
     */
    private SceneInfo mSceneInfo;

    /**
     * The track number for this track among all tracks of the same project.
     */
    private int mTrackNumber = -1;

    /**
     * The number of all tracks of the same project.
     */
    private int mNumOfAllTracks = -1;

    /**
     * True if this video was captured by a camera, false otherwise.
     */
    private boolean mIsCameraContent;

    /**
     * True if this video is a preload content, false otherwise.
     */
    private boolean mIsPreloadContent;

    /**
     * True if this video is a DRM content, false otherwise.
     */
    private boolean mIsDrmContent;

    /**
     * True if this video was captured with high frame rate, false otherwise.
     */
    private boolean mIsHighFrameRate;

    /**
     * True if this video was captured with time shift mode, false otherwise.
     */
    private boolean mIsTimeShiftVideo;

    /**
     * True if this video was captured with HDR mode, false otherwise.
     */
    private boolean mIsHdr;

    /**
     * True if this video was added in Cinema.
     */
    private boolean mCinemaFlagged;

    /**
     * The Parcelable Creator
     */
    public static final Creator<VideoMetadata> CREATOR = new Creator<VideoMetadata>() {

        @Override
        public VideoMetadata[] newArray(int size) {
            return new VideoMetadata[size];
        }

        @Override
        public VideoMetadata createFromParcel(Parcel source) {
            // Starts from the default field values. The shared reader then overwrites the fields
            // stored in the parcel.
            return VideoMetadata.createFromParcel(new VideoMetadata(), source);
        }
    };

    /**
     * Creates a new instance of this class.
     */
    public VideoMetadata() {
        super();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param fileUri the URI to the video file that this metadata belongs to.
     * @param title The title of the video.
     */
    public VideoMetadata(Uri fileUri, String title) {
        super(title);
        // The title goes through Metadata, and the database id stays -1.
        mUri = fileUri;
    }

    /**
     * Does the actual reading data from a {@link Parcel}. This is to be used in {@link #CREATOR}.
     *
     * @param metadata The {@link VideoMetadata} instance that whose data will be set.
     * @param source The {link Parcel} that data will be read from.
     * @return The newly populated instance.
     */
    static VideoMetadata createFromParcel(VideoMetadata metadata, Parcel source) {
        // The cast selects the Metadata overload. Without it, the call resolves to this same
        // method and recurses until the stack overflows. Base fields come first because
        // writeToParcel calls super first.
        createFromParcel((Metadata) metadata, source);
        // From here the reads must mirror writeToParcel line for line: bookmark before duration,
        // then mime type, live flag, date, the three Uris, the two track counts, the seven flags,
        // and scene info last.
        metadata.setBookmark(source.readInt());
        metadata.setDuration(source.readInt());
        metadata.setMimeType(source.readString());
        metadata.setIsLiveContent(source.readInt() != 0);
        metadata.setDateTaken(source.readLong());
        // Uri.CREATOR reads the form written by the static Uri.writeToParcel, which also encodes a
        // null Uri. A null Uri therefore comes back as null.
        metadata.setUri(Uri.CREATOR.createFromParcel(source));
        metadata.setContentUri(Uri.CREATOR.createFromParcel(source));
        metadata.setMediaStoreUri(Uri.CREATOR
                .createFromParcel(source));
        metadata.setTrackNumber(source.readInt());
        metadata.setNumOfAllTracks(source.readInt());
        metadata.setIsCameraContent(source.readInt() != 0);
        metadata.setIsPreloadContent(source.readInt() != 0);
        metadata.setIsDrmContent(source.readInt() != 0);
        metadata.setIsHighFrameRate(source.readInt() != 0);
        metadata.setIsTimeShiftVideo(source.readInt() != 0);
        metadata.setIsHdr(source.readInt() != 0);
        metadata.setCinemaFlagged(source.readInt() != 0);
        // SceneInfoFactory must read exactly what its writer stored. It is the last item, so
        // anything added after it must be added in both methods.
        metadata.setSceneInfo(SceneInfoFactory.createFromParcel(source));
        return metadata;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first, and createFromParcel reads them first through the
        // Metadata overload.
        super.writeToParcel(dest, flags);
        dest.writeInt(mBookmark);
        dest.writeInt(mDuration);
        dest.writeString(mMimeType);
        dest.writeInt(mIsLiveContent ? 1 : 0);
        dest.writeLong(mDateTaken);
        // The static Uri.writeToParcel is used rather than an instance call because it accepts a
        // null Uri.
        Uri.writeToParcel(dest, mUri);
        Uri.writeToParcel(dest, mContentUri);
        Uri.writeToParcel(dest, mMediaStoreUri);
        dest.writeInt(mTrackNumber);
        dest.writeInt(mNumOfAllTracks);
        dest.writeInt(mIsCameraContent ? 1 : 0);
        dest.writeInt(mIsPreloadContent ? 1 : 0);
        dest.writeInt(mIsDrmContent ? 1 : 0);
        dest.writeInt(mIsHighFrameRate ? 1 : 0);
        dest.writeInt(mIsTimeShiftVideo ? 1 : 0);
        dest.writeInt(mIsHdr ? 1 : 0);
        dest.writeInt(mCinemaFlagged ? 1 : 0);
        // This is the last item in the parcel; keep it in step with the final read in
        // createFromParcel.
        SceneInfoFactory.writeToParcel(mSceneInfo, dest);
    }

    /**
     * Copies the specified metadata into this.
     *
     * @param data The {@link VideoMetadata} to copy.
     */
    public void copy(VideoMetadata data) {
        // This overloads copy(Metadata) rather than overriding it. A call made through a
        // Metadata-typed reference copies only the base fields. Uri and SceneInfo references are
        // shared with data, not duplicated. Throws NullPointerException when data is null.
        super.copy(data);
        mBookmark = data.getBookmark();
        mDuration = data.getDuration();
        mMimeType = data.getMimeType();
        mUri = data.getUri();
        mDateTaken = data.getDateTaken();
        mContentUri = data.getContentUri();
        mMediaStoreUri = data.getMediaStoreUri();
        mIsLiveContent = data.isLiveContent();
        mSceneInfo = data.getSceneInfo();
        mTrackNumber = data.getTrackNumber();
        mNumOfAllTracks = data.getNumOfAllTracks();
        mIsCameraContent = data.isCameraContent();
        mIsPreloadContent = data.isPreloadContent();
        mIsDrmContent = data.isDrmContent();
        mIsHighFrameRate = data.isHighFrameRate();
        mIsTimeShiftVideo = data.isTimeShiftVideo();
        mIsHdr = data.isHdr();
        mCinemaFlagged = data.getCinemaFlagged();
    }

    /**
     * Gets the mime-type of the video.
     *
     * @return The mime-type of the video.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Sets the mime-type of the video.
     *
     * @param mimeType The new mime-type of the video.
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Sets the duration of the video.
     *
     * @param duration The new duration of the video.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Gets the duration of the video.
     *
     * @return The duration of the video.
     */
    public int getDuration() {
        // Returns -1 until set or read from a parcel.
        return mDuration;
    }

    /**
     * Sets the bookmark of the video.
     *
     * @param bookmark The new bookmark of the video.
     */
    public void setBookmark(int bookmark) {
        mBookmark = bookmark;
    }

    /**
     * Gets the bookmark of the video.
     *
     * @return The bookmark of the video.
     */
    public int getBookmark() {
        // Returns -1 until set or read from a parcel.
        return mBookmark;
    }

    /**
     * Sets the base uri of the video.
     *
     * @param uri The new base uri.
     */
    public void setUri(Uri uri) {
        mUri = uri;
    }

    /**
     * Gets the base uri of the video.
     *
     * @return The base uri of the video.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Sets the content uri of the video.
     *
     * @param uri The new content uri.
     */
    public void setContentUri(Uri uri) {
        mContentUri = uri;
    }

    /**
     * Gets the content uri of the video.
     *
     * @return The content uri of the video.
     */
    public Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Flags if the video is a live broadcast OTT content or not.
     *
     * @param isLiveContent True to set the video to a live broadcast OTT content.
     */
    public void setIsLiveContent(boolean isLiveContent) {
        mIsLiveContent = isLiveContent;
    }

    /**
     * Gets if the video is a live broadcast OTT content or not.
     *
     * @return The flag if it is a live broadcast OTT content or not.
     */
    public boolean isLiveContent() {
        return mIsLiveContent;
    }

    /**
     * Sets the date the underlying file was saved (epoch value UTC).
     *
     * @param dateTaken The date the underlying file was saved.
     */
    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    /**
     * Gets the date the underlying file was saved (epoch value UTC).
     *
     * @return The date the underlying file was saved.
     */
    public long getDateTaken() {
        // Returns 0 when never set.
        return mDateTaken;
    }

    /**
     * Sets the type of this video.
     *
     * @param type The type of the video.
     *
     * @see Type
     */
    public void setType(Type type) {
        mType = type;
    }

    /**
     * Gets the type of this video.
     *
     * @return The type of the video.
     *
     * @see Type
     */
    public Type getType() {
        // Null until setType is called, because the field has no initial value.
        return mType;
    }

    /**
     * Sets the MediaStore link.
     *
     * @param mediaStoreUri The new media store link.
     */
    public void setMediaStoreUri(Uri mediaStoreUri) {
        mMediaStoreUri = mediaStoreUri;
    }

    /**
     * Gets the MediaStore link.
     *
     * @return The media store link.
     */
    public Uri getMediaStoreUri() {
        return mMediaStoreUri;
    }

    /**
     * Sets the {@link SceneInfo} of the video.
     *
     * @param sceneInfo The new {@link SceneInfo}.
     */
    public void setSceneInfo(SceneInfo sceneInfo) {
        mSceneInfo = sceneInfo;
    }

    /**
     * Gets the {@link SceneInfo} of the video.
     *
     * @return The {@link SceneInfo} of the video, or null if no scene info exists
     * for the current video.
     */
    public SceneInfo getSceneInfo() {
        return mSceneInfo;
    }

    /**
     * Sets the number of this video among all tracks of this project.
     *
     * @param trackNumber The track number.
     */
    public void setTrackNumber(int trackNumber) {
        mTrackNumber = trackNumber;
    }

    /**
     * Gets the number of this video among all tracks of this project.
     *
     * @return The track number.
     */
    public int getTrackNumber() {
        // Returns -1 until set or read from a parcel, as does the total from getNumOfAllTracks.
        return mTrackNumber;
    }

    /**
     * Sets the number of all tracks of the project.
     *
     * @param numOfAllTracks The number of all tracks of the project.
     */
    public void setNumOfAllTracks(int numOfAllTracks) {
        mNumOfAllTracks = numOfAllTracks;
    }

    /**
     * Gets the number of all tracks of the project.
     *
     * @return The number of all tracks of the project.
     */
    public int getNumOfAllTracks() {
        return mNumOfAllTracks;
    }

    /**
     * Sets the flag to indicate if this video was captured by a camera or not.
     *
     * @param isCameraContent True if this video was captured by a camera, false otherwise.
     */
    public void setIsCameraContent(boolean isCameraContent) {
        mIsCameraContent = isCameraContent;
    }

    /**
     * Indicates if this video was captured by a camera.
     *
     * @return True if this video was captured by a camera, false otherwise.
     */
    public boolean isCameraContent() {
        return mIsCameraContent;
    }

    /**
     * Sets the flag to indicate if this video is a preload content or not.
     *
     * @param isPreloadContent True if this video is a preload content, false otherwise.
     */
    public void setIsPreloadContent(boolean isPreloadContent) {
        mIsPreloadContent = isPreloadContent;
    }

    /**
     * Indicates if this video is a preload content.
     *
     * @return True if this video is a preload content, false otherwise.
     */
    public boolean isPreloadContent() {
        return mIsPreloadContent;
    }

    /**
     * Sets the flag to indicate if this video is a DRM content or not.
     *
     * @param isDrmContent True if this video is a DRM content, false otherwise.
     */
    public void setIsDrmContent(boolean isDrmContent) {
        mIsDrmContent = isDrmContent;
    }

    /**
     * Sets the flag to indicate if this video was captured with high frame rate or not.
     *
     * @param isHighFrameRate True if the video was captured with high frame rate, false otherwise.
     */
    public void setIsHighFrameRate(boolean isHighFrameRate) {
        mIsHighFrameRate = isHighFrameRate;
    }

    /**
     * Sets the flag to indicate if this video was captured with time shift mode or not.
     *
     * @param isTimeShiftVideo True if the video was captured with time shift mode, false otherwise.
     */
    public void setIsTimeShiftVideo(boolean isTimeShiftVideo) {
        mIsTimeShiftVideo = isTimeShiftVideo;
    }

    /**
     * Sets the flag to indicate if this video was captured with HDR mode or not.
     *
     * @param isHdr True if the video was captured with HDR mode, false otherwise.
     */
    public void setIsHdr(boolean isHdr) {
        mIsHdr = isHdr;
    }

    /**
     * Indicates if this video is a DRM content.
     *
     * @return True if this video is a DRM content, false otherwise.
     */
    public boolean isDrmContent() {
        return mIsDrmContent;
    }

    /**
     * Indicates if the video was captured with high frame rate.
     *
     * @return True if the video was captured with high frame rate, false otherwise.
     */
    public boolean isHighFrameRate() {
        return mIsHighFrameRate;
    }

    /**
     * Indicates if the video was captured with time shift mode.
     *
     * @return True if the video was captured with time shift mode, false otherwise.
     */
    public boolean isTimeShiftVideo() {
        return mIsTimeShiftVideo;
    }

    /**
     * Indicates if the video was captured with HDR mode.
     *
     * @return True if the video was captured with HDR mode, false otherwise.
     */
    public boolean isHdr() {
        return mIsHdr;
    }

    /**
     * Sets that the current video was added in Cinema.
     *
     * @param cinemaFlagged True if the current video was added in Cinema.
     */
    public void setCinemaFlagged(boolean cinemaFlagged) {
        mCinemaFlagged = cinemaFlagged;
    }

    /**
     * Gets if the current video was added in Cinema.
     *
     * @return True if the current video was added in Cinema.
     */
    public boolean getCinemaFlagged() {
        return mCinemaFlagged;
    }

    @Override
    protected void appendMetadata(StringBuffer sb) {
        // Base lines come first, so the printout starts with id, title and sizes before the video
        // fields.
        super.appendMetadata(sb);
        sb.append("\tUri:           ");
        sb.append(mUri);
        sb.append("\n");
        sb.append("\tDuration:      ");
        sb.append(mDuration);
        sb.append("\n");
        sb.append("\tBookmark:      ");
        sb.append(mBookmark);
        sb.append("\n");
        sb.append("\tMime type:     ");
        sb.append(mMimeType);
        sb.append("\n");
        sb.append("\tDateTaken:     ");
        sb.append(mDateTaken);
        sb.append("\n");
        sb.append("\tIsLiveContent: ");
        sb.append(mIsLiveContent);
        sb.append("\n");
        sb.append("\tContent Uri:   ");
        sb.append(mContentUri);
        sb.append("\n");
        sb.append("\tType:          ");
        sb.append(mType);
        sb.append("\n");
        sb.append("\tMediaStore Uri:");
        sb.append(mMediaStoreUri);
        sb.append("\n");
        sb.append("\tTrack number:  ");
        sb.append(mTrackNumber);
        sb.append("\n");
        sb.append("\tAll tracks:    ");
        sb.append(mNumOfAllTracks);
        sb.append("\n");
        sb.append("\tIsCameraContent:    ");
        sb.append(mIsCameraContent);
        sb.append("\n");
        sb.append("\tIsPreloadContent:    ");
        sb.append(mIsPreloadContent);
        sb.append("\n");
        sb.append("\tIsDrmContent:    ");
        sb.append(mIsDrmContent);
        sb.append("\n");
        sb.append("\tIsHighFrameRate:    ");
        sb.append(mIsHighFrameRate);
        sb.append("\n");
        sb.append("\tIsTimeShiftVideo:    ");
        sb.append(mIsTimeShiftVideo);
        sb.append("\n");
        sb.append("\tIsHdr:         ");
        sb.append(mIsHdr);
        sb.append("\n");
        sb.append("\tUserRating:         ");
        sb.append(mCinemaFlagged);
        sb.append("\n");
    }
}
