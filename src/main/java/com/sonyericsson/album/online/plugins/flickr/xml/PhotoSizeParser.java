package com.sonyericsson.album.online.plugins.flickr.xml;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhotoSizes;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers the whole JSON response when constructed; parseSizes and populateResponseCursor work
 * only on that buffer and the list it yields.
 */
public class PhotoSizeParser {

	// JSON Tags
	private static final String SIZE_TAG = "size";
	private static final String SIZES_TAG = "sizes";

	private final StringBuilder mBuilder;

	/**
	 * Creates a new instance of {@link PhotoSizeParser}
	 *
	 * @param in
	 *            The {@link BufferedReader} object to read the JSON response.
	 *
	 * @throws PluginException
	 *             If there is a parsing error.
	 */
	public PhotoSizeParser(final BufferedReader in) throws AlbumPluginApiCallbacks.PluginException {
		mBuilder = new StringBuilder();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line breaks, so lines are joined with no separator. The JSON
				// still parses because line breaks there can only be whitespace between tokens.
				mBuilder.append(line);
			}
		} catch (IOException e) {
			throw new AlbumPluginApiCallbacks.PluginException("IOException response: " + e.getMessage());
		}
	}

	/**
	 * Creates a list with all the photo size objects.
	 *
	 * @return The list with all photo sizes.
	 *
	 * @throws IOException
	 *             If there is an error parsing the file.
	 * @throws JSONException
	 *             If there is an error parsing the file.
	 * @throws PluginException
	 *          May be thrown if the server returns an error response.
	 */
	public List<FlickrPhotoSizes> parseSizes() throws IOException, JSONException,
	                                                  AlbumPluginApiCallbacks.PluginException {
		List<FlickrPhotoSizes> sizeList = new ArrayList<FlickrPhotoSizes>();
		String content =  mBuilder.toString();
		// If the response check fails, an empty list is returned rather than null.
		if (ParserUtils.checkJSONResponse(content)) {
			JSONObject jsonObject = new JSONObject(content);
			JSONObject innerObject = jsonObject.getJSONObject(SIZES_TAG);
			// optJSONArray gives null when "size" is missing or is not an array. readSizesArray
			// treats that as an empty list.
			JSONArray sizesArray = innerObject.optJSONArray(SIZE_TAG);
			sizeList = readSizesArray(sizesArray);
		}
		return sizeList;
	}

	private List<FlickrPhotoSizes> readSizesArray(final JSONArray sizesArray) throws JSONException {
		List<FlickrPhotoSizes> photoList = new ArrayList<FlickrPhotoSizes>();
		for (int i = 0; sizesArray != null && i < sizesArray.length(); i++) {
			final JSONObject sizeElement = sizesArray.getJSONObject(i);
			photoList.add(readSize(sizeElement));
		}
		return photoList;
	}

	private FlickrPhotoSizes readSize(final JSONObject sizeElement) throws JSONException {
		FlickrPhotoSizes size = new FlickrPhotoSizes();
		// Every key is required. One size entry missing any of them throws JSONException and no
		// list is returned.
		size.label = sizeElement.getString("label");
		size.imageWidth = sizeElement.getString("width");
		size.imageHeight = sizeElement.getString("height");
		size.imageUrl = sizeElement.getString("source");
		size.media = sizeElement.getString("media");

		return size;
	}

	/**
	 * Populates the {@link OnlineCursor} object with the information in the
	 * JSON response.
	 *
	 * @param projection
	 *            Contains all the columns to populate.
	 * @param cursor
	 *            The {@link OnlineCursor} that will be populated.
	 * @param version
	 * 			cursor will be populated with the desired size
	 * @param sizeList
	 * 			list of size
	 * @throws PluginException Exception for item parser
	 */
	public void populateResponseCursor(final String[] projection,
	                                   final OnlineCursor cursor,
	                                   final AlbumPluginApiCallbacks.MediaVersion version,
	                                   final List<FlickrPhotoSizes> sizeList) throws
	                                                                                  AlbumPluginApiCallbacks.PluginException {

		String urlBitmap = null;

		switch (version) {
		case THUMBNAIL:
			urlBitmap = getThumbnailImageUrl(sizeList);
			break;
		case CONTENT:
			urlBitmap = getLargestSizeAvailable(sizeList);
			break;
		default:
			throw new AlbumPluginApiCallbacks.PluginException("Bad enum: " + version);
		}

		// A row is added only for a projection of exactly one "url" column. The URL is still
		// looked up first, so the lookup's exceptions happen either way.
		if (projection != null && projection.length == 1
		    && "url".equals(projection[0])) {

			cursor.addRow(new String[] { urlBitmap });
		}
	}

	private String getSquareSizeUrl(final List<FlickrPhotoSizes> sizeList) {
		String url = null;
		for (FlickrPhotoSizes aux : sizeList) {
			if (aux.label.equals("Square")) {
				url = aux.imageUrl;
				break;
			}
		}

		return url;
	}

	private String getLargeSquareSizeUrl(final List<FlickrPhotoSizes> sizeList) {
		String url = null;
		for (FlickrPhotoSizes aux : sizeList) {
			if (aux.label.equals("Large Square")) {
				url = aux.imageUrl;
				break;
			}
		}
		return url;
	}

	private String getLargestSizeAvailable(final List<FlickrPhotoSizes> sizeList) {
		int listSize = sizeList.size();
		// The last entry is taken as the largest. If it is "Original" and there is another entry,
		// the one before it is used. For example, [Thumbnail, Large, Original] gives Large, while
		// [Original] alone gives Original. An empty list gives null.
		if (listSize == 0) {
			return null;
		}
		FlickrPhotoSizes size = sizeList.get(listSize - 1);
		if ("Original".equals(size.label)
			&& listSize > 1) {
			size = sizeList.get(listSize - 2);
		}
		return size.imageUrl;
	}

	/**
	 * Tries the labels Thumbnail, then Large Square, then Square, and returns null if none match.
	 */
	private String getThumbnailImageUrl(final List<FlickrPhotoSizes> sizeList) {
		String url = getThumbnailSizeUrl(sizeList);
		if (url == null) {
			url = getLargeSquareSizeUrl(sizeList);
		}
		if (url == null) {
			url = getSquareSizeUrl(sizeList);
		}
		return url;
	}

	private String getThumbnailSizeUrl(final List<FlickrPhotoSizes> sizeList) {
		String url = null;
		for (FlickrPhotoSizes aux : sizeList){
			if (aux.label.equals("Thumbnail")) {
				url = aux.imageUrl;
				break;
			}
		}
		return url;
	}

}
