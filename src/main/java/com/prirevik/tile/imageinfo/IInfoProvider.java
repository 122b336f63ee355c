package com.prirevik.tile.imageinfo;

/**
 * Interface, IInfoProvider defining what methods that has to be implemented by an object that serves
 * image information requests
 * 
 * @see ImageInfoProvider
 */
public interface IInfoProvider {
	/**
	 * Process request.
	 * 
	 * @param request
	 *            a <code>RequestObject</code> object
	 */
    void execute(RequestObject request);

	/**
	 * Verify if an image of the given mime type can be decoded by this provider.
	 * 
	 * @param mimeType
	 *            of the image to be decoded
	 * 
	 * @return true if image can be decoded
	 */
    boolean canDecode(String mimeType);
}
