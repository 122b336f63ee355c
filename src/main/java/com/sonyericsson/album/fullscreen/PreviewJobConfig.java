package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.PriorityRequestObject;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ImageRequestConfig;

/**
 * Configuration for a preview job.
 */
public abstract class PreviewJobConfig extends PriorityRequestObject {
    private final AlbumItem mItem;
    private final ImageProvider.ImageProviderListener mListener;
    private final QualitySteps mQualitySteps;
    private final boolean mParseExif;

    /**
     * Index into mQualitySteps, advanced once per receivedJob. With 3 steps it goes 0, 1, 2, and
     * the job is done at 3.
     */
    private int mCurrentQualityIndex;
    private DecodedImage mImage;
    private PhotoParameters mExifData;
    private boolean mHasExifData;
    /**
     * Stored here only; subclasses read it through getPriority.
     */
    private int mPriority = 0;

    /**
     * Creates a new PreviewJobConfig.
     * @param item The AlbumItem that we are requesting thumbnail for.
     * @param listener A listener
     * @param qualitySteps List of qualities for the image requests.
     * @param getExifData Flag indicating if exif data should be fetched.
     */
    public PreviewJobConfig(AlbumItem item, ImageProvider.ImageProviderListener listener, QualitySteps qualitySteps,
            boolean getExifData) {
        mItem = item;
        mListener = listener;
        mQualitySteps = qualitySteps;
        mParseExif = getExifData;
    }

    /**
     * Gets the AlbumItem related to the thumbnail.
     * @return The {@link AlbumItem} that the PreviewJobConfig concerns.
     */
    public AlbumItem getItem() {
        return mItem;
    }

    /**
     * Gets an ImageRequestConfig with settings for decoding this.
     * @return The configuration.
     */
    public ImageRequestConfig getConfig() {
        // Meant to be called while isDone is false, so the index is a valid step.
        BitmapQuality qualityType = mQualitySteps.getQuality(mCurrentQualityIndex);
        // Items that are not local request online content.
        boolean getOnlineContent = !mItem.isLocal();
        boolean highlightAdjustments = mItem.getSomcMediaType() == SomcMediaType.HIGHLIGHT_MOVIE;
        return BitmapOptionsManager.getThumbnailConfig(qualityType, getOnlineContent, highlightAdjustments);
    }

    /**
     * If this flag is true, this job is finished and nothing more should be attempted.
     * @return If all thumbnails have been decoded.
     */
    public boolean isDone() {
        // With zero quality steps the job is done before any request.
        return mCurrentQualityIndex >= mQualitySteps.size();
    }

    /**
     * Call this to notify that a Config has been received.
     */
    public void receivedJob() {
        // Moves to the next quality step. useIQI, useHighResUri and getParseExifData then answer
        // for that step.
        mCurrentQualityIndex++;
    }

    /**
     * Gets the image result.
     * @return Image.
     */
    public DecodedImage getImage() {
        return mImage;
    }

    /**
     * @return True if exif data has already been fetched.
     */
    public boolean hasExifData() {
        return mHasExifData;
    }

    /**
     * Get photo parameters to be used for a focus frame.
     * @return null or valid photo parameters
     */
    public PhotoParameters getExifData() {
        return mExifData;
    }

    /**
     * Set the photo parameters for this data.
     * @param params Photo parameters
     */
    public void setPhotoParameters(PhotoParameters params) {
        mExifData = params;
        // Set even when params is null, so a null result still counts as fetched.
        mHasExifData = true;
    }

    /**
     * Set the decoded image for this job.
     * @param image The decoded image.
     */
    public void setImage(DecodedImage image) {
        mImage = image;
    }

    /**
     * Gets the listener.
     * @return The ImageProviderListener.
     */
    public ImageProvider.ImageProviderListener getListener() {
        return mListener;
    }

    /**
     * @return True if this request needs an IQI feature set.
     */
    public boolean useIQI() {
        return mQualitySteps.useIQI(mCurrentQualityIndex);
    }

    /**
     * @return True if this request requires a high resolution Uri (orig size).
     */
    public boolean useHighResUri() {
        return mQualitySteps.useHighResUri(mCurrentQualityIndex);
    }

    /**
     * @return True if Exif data should be fetched for this request.
     */
    public boolean getParseExifData() {
        // Exif is only parsed with the first quality step, and only if the constructor flag asked
        // for it.
        return mCurrentQualityIndex == 0 && mParseExif;
    }

    /**
     * Set priority for any future items requested.
     * @param priority The priority.
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    protected int getPriority() {
        return mPriority;
    }

    int getStepSize() {
        return mQualitySteps.size();
    }

    int getCurrentQualityIndex() {
        return mCurrentQualityIndex;
    }

}
