package com.prirevik.tile.imageinfo;

/**
 * Interface, IImageInfoRequester defining what methods that has to be implemented by an object to request information
 * from the ImageInfoProvider
 * 
 * @see ImageInfoProvider
 */
public interface IImageInfoRequester {

	/**
	 * Used to report brightness index when completely decoded.
	 * 
	 * @param id The identification of the request.
	 * @param brightnessIndex the brightness index.
	 */
    public void onBrightnessIndexResult(long id, int brightnessIndex);

	/**
	 * Used to report that the brightness index couldn't be retrieved
	 * 
	 * @param id The identification of the request.
	 */
    public void onBrightnessIndexFailed(long id);

	/**
	 * Used to report luminance histogram up on decoded image
	 * 
	 * @param id The identification of the request.
	 * @param histogram from 0 to 255 of type int.
	 */
    public void onLuminanceHistogramResult(long id, int[] histogram);

	/**
	 * Used to report luminance histogram up on failed decoded image
	 * 
	 * @param id The identification of the request.
	 */
    public void onLuminanceHistogramFailed(long id);

	/**
	 * Returns an image size result.
	 * 
	 * @param id the identification of the request
	 * @param width of source image
	 * @param height of source image
	 */
    public void onImageSizeResult(long id, int width, int height);

	/**
	 * Returns an image size failed.
	 * 
	 * @param id the identification of the request
	 */
    public void onImageSizeFailed(long id);
}
