/*
 * Builds Flickr REST request URLs, OAuth signature base strings, HMAC-SHA1 signature parameters,
 * static image URLs and multipart form parts. Most per-call helpers return a plain, unsigned list
 * of Parameter objects. The usual sequence is: a caller passes that list to getSignedUrlParameter,
 * appends the parameter it returns, and hands the list to buildUrl; getUploadStatusUrl runs this
 * whole sequence itself. Signing goes through getRequestBaseString, which sorts the caller's list
 * in place. The URL therefore lists parameters in sorted order, with the signature entry last.
 */
package com.sonyericsson.album.online.plugins.flickr.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrAlbum;
import com.sonyericsson.album.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for URL specific construction.
 */

public class UrlUtils {
  

	private static final String NAME_VALUE_SEPARATOR = "=";

	/**
	 * Used both between the three parts of the signature base string and between query-string
	 * entries.
	 */
	private static final String PARAMETER_SEPARATOR = "&";

	/**
	 * System property naming the server ("scheme://host:port") that Flickr requests go to instead
	 * of the Flickr hosts written in the code.
	 */
	public static final String SERVER_PROPERTY = "album.flickr.server";

	/**
	 * String.replace substitutes every USER_VALUE occurrence, and the user name goes in exactly as
	 * given, with no URL encoding.
	 */
	public static String getPeopleGetInfoUrl(final String url, final String userName){
		String filledUrl = url.replace("USER_VALUE", userName);
		return filledUrl;
	}

	/**
	 * Fills the FARM_VALUE, SERVER_VALUE and USER_ID placeholders. A server value of "0" instead
	 * returns the fixed default buddy icon. For example, farm "5" with server "0" ignores the
	 * template entirely.
	 */
	public static String getAvatarUrl(final String avatarUrl, final String farmValue, final String serverValue, final String userID){
		String returnedUrl = "";
		if (!"0".equals(serverValue)){
			String filledUrl = avatarUrl.replace("FARM_VALUE", farmValue);
			filledUrl = filledUrl.replace("SERVER_VALUE", serverValue);
			returnedUrl = filledUrl.replace("USER_ID", userID);
		}else{
			returnedUrl = "https://www.flickr.com/images/buddyicon.gif";
		}
		return returnedUrl;
	}

	/**
	 * Builds a signed GET URL for flickr.people.getUploadStatus. tokens[0] is sent as oauth_token,
	 * and tokens[1] goes with apiSecret into hmacsha1. Every caught exception is only logged,
	 * leaving the result as "", so callers must read an empty string as failure.
	 */
	public static String getUploadStatusUrl(final Context context, final String apiKey, final String apiSecret) {
		String url = "";
		try {

			String[] tokens = FlickrUtils.getTokens(context);

			List<Parameter> parameters = new ArrayList<Parameter>();

			parameters.add(new Parameter("format", "json"));
			parameters.add(new Parameter("method", "flickr.people.getUploadStatus"));
			parameters.add(new Parameter("nojsoncallback", "1"));
			parameters.add(new Parameter("oauth_consumer_key", apiKey));
			parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
			parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
			// Whole seconds since the epoch, truncated by integer division; for example, 1234567
			// ms becomes "1234".
			String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
			parameters.add(new Parameter("oauth_token", tokens[0]));
			parameters.add(new Parameter("oauth_version", "1.0"));
			parameters.add(new Parameter("page", "1"));
			// The base string is computed before oauth_signature is added, so the signature does
			// not cover itself. This call also sorts the parameters list in place.
			String baseUrl = UrlUtils.getRequestBaseString("GET",
					"https://www.flickr.com/services/rest/", parameters);
			// The HMAC output is URL-encoded once here, and buildUrl later appends oauth_signature
			// verbatim, so it is not encoded a second time.
			String finalSignature = URLEncoder.encode(
					FlickrUtils.hmacsha1(baseUrl, apiSecret, tokens[1]), "UTF-8");
			parameters.add(new Parameter("oauth_signature", finalSignature));
			// Port 80 and the empty uri add nothing, so the result is the REST endpoint followed
			// directly by the query string.
			url = UrlUtils.buildUrl("https://www.flickr.com/services/rest/", 80, "", parameters);

		} catch (AlbumPluginApiCallbacks.PluginException e) {
			// Each handler logs only the exception type at debug level; the message and stack
			// trace are dropped.
			Logger.d(Debug.Log.format(UrlUtils.class, "PluginException()"));
		} catch (UnsupportedEncodingException e) {
			Logger.d(Debug.Log.format(UrlUtils.class, "UnsupportedEncodingException"));
		} catch (InvalidKeyException e) {
			Logger.d(Debug.Log.format(UrlUtils.class, "InvalidKeyException"));
		} catch (IllegalStateException e) {
			Logger.d(Debug.Log.format(UrlUtils.class, "IllegalStateException"));
		} catch (NoSuchAlgorithmException e) {
			Logger.d(Debug.Log.format(UrlUtils.class, "NoSuchAlgorithmException"));
		} catch (MalformedURLException e) {
			Logger.d(Debug.Log.format(UrlUtils.class, "MalformedURLException"));
		}

		return url;
	}

	public static String getRequestBaseString(final String oauth_request_method,
			final String url, final List<Parameter> parameters)
					throws UnsupportedEncodingException {

		StringBuffer result = new StringBuffer();
		result.append(oauth_request_method);
		result.append(PARAMETER_SEPARATOR);
		result.append(encode(url));
		result.append(PARAMETER_SEPARATOR);

		// ImageParameter entries sort after all other entries. The rest order by name, and entries
		// with the same name order by the string form of their value, so duplicate names still get
		// a fixed order.
		Collections.sort(parameters, new Comparator<Parameter>() {
			@Override
			public int compare(Parameter o1, Parameter o2) {
				int result;

				if (o1 instanceof ImageParameter && !(o2 instanceof ImageParameter)) {
					result = 1;
				} else if (o2 instanceof ImageParameter && !(o1 instanceof ImageParameter)) {
					result = -1;
				} else {
					result = o1.getName().compareTo(o2.getName());
					if (result == 0) {
						result = o1.getValue().toString().compareTo(o2.getValue().toString());
					}
				}
				return result;
			}
		});

		// format leaves values raw and drops ImageParameter entries. Each value therefore reaches
		// the base string encoded exactly once, by this outer encode call.
		String finalResult = result.append(encode(format(parameters, "UTF-8"))).toString();

		return finalResult;
	}

	/**
	 * Joins host, an optional port, uri and a query string. Values pass through encode, except
	 * user_id, api_sig and oauth_signature, which are appended as given. A null value leaves just
	 * "name=", and a null uri becomes "/".
	 */
	public static String buildUrl(final String host, final int port, final String uri,
			final List<Parameter> parameters) throws MalformedURLException,
			UnsupportedEncodingException {

		StringBuffer buffer = new StringBuffer();

		// The setting SERVER_PROPERTY (e.g. "http://host:port") points every Flickr host at
		// another server, such as a local replacement; the path stays as given.
		String server = System.getProperty(SERVER_PROPERTY);
		buffer.append(server == null ? host : host.replaceFirst("^https?://[^/]+", server));

		// Only a positive port other than 80 is written: 8080 adds ":8080", while 80 or 0 adds
		// nothing. The port is appended after whatever the host string holds, including any path.
		if (port > 0 & (port == 80 ? false : true)) {
			buffer.append(":");
			buffer.append(port);
		}

		buffer.append(uri == null ? "/" : uri);

		Iterator<Parameter> iter = parameters.iterator();
		// The '?' is added only when at least one parameter exists, so an empty list yields the
		// bare URL.
		if (iter.hasNext()) {
			buffer.append("?");
		}

		while (iter.hasNext()) {

			Parameter p = iter.next();

			buffer.append(p.getName());
			buffer.append(NAME_VALUE_SEPARATOR);

			Object value = p.getValue();

			// The signing code has already URL-encoded the signature values. Encoding them again
			// would turn each '%' into "%25", so these three names take their value as is.
			if (value != null && !p.getName().equals("user_id") && !p.getName().equals("api_sig")
					&& !p.getName().equals("oauth_signature")) {
				String string = encode(value.toString());
				buffer.append(string);
			} else if (value != null && (p.getName().equals("user_id") || p.getName().equals("api_sig")
					|| p.getName().equals("oauth_signature"))) {
				buffer.append(value.toString());
			}

			// The separator goes only between entries, so the URL never ends with '&'.
			if (iter.hasNext()) {
				buffer.append(PARAMETER_SEPARATOR);
			}
		}
		return buffer.toString();
	}

	/**
	 * Percent-encodes a value as UTF-8, then rewrites URLEncoder's output: '*' becomes %2A, '+'
	 * becomes %20 and %7E becomes '~'. For example, "a b*~" encodes to "a+b*%7E" and comes out as
	 * "a%20b%2A~". Null or empty input returns "".
	 */
	public static String encode(final String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}

		String encoded = null;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Logger.e("UnsupportedEncodingException caught: " + e.getMessage());
			return "";
		}
		StringBuffer buf = new StringBuffer(encoded.length());
		char focus;
		for (int i = 0; i < encoded.length(); i++) {
			focus = encoded.charAt(i);
			if (focus == '*') {
				buf.append("%2A");
			} else if (focus == '+') {
				buf.append("%20");
			} else if (focus == '%' && (i + 1) < encoded.length()
					&& encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
				buf.append('~');
				// Together with the loop's own increment, this skips the "7E" pair so those two
				// characters are not copied.
				i += 2;
			} else {
				buf.append(focus);
			}
		}
		return buf.toString();
	}

  private static final String PHOTO_URL_PREFIX = "http://farm";
  private static final String PHOTO_URL_NAMESPACE_END = ".static.flickr.com/";

  private static final String UNDERSCORE = "_";
  private static final String JPEG_EXTENSION = ".jpg";

  public static String buildImageUrl (final String farm, final String server,
                                      final String id, final String secret,final String sizeSuffix) {

    StringBuffer buffer = new StringBuffer();
    buffer.append(PHOTO_URL_PREFIX);
    buffer.append(farm);
    buffer.append(PHOTO_URL_NAMESPACE_END);
    buffer.append(server);
    buffer.append("/");
    buffer.append(id);
    buffer.append(UNDERSCORE);
    buffer.append(secret);

    if (sizeSuffix != null) {
      buffer.append(UNDERSCORE);
      buffer.append(sizeSuffix);
    }

    buffer.append(JPEG_EXTENSION);

    return buffer.toString();
  }

  /**
   * Only tokens[0] is read here. The returned list has no nonce, timestamp or signature;
   * getSignedUrlParameter produces the signature entry.
   */
  public static List<Parameter> getPhotoUrlParameters(final String[] tokens,
                                                      final String apiKey, final String itemId)  {

    Parameter methodParameter = new Parameter("method", "flickr.photos.getSizes");
    Parameter photoIdParameter = new Parameter("photo_id", itemId);

    return getUrlParameters(tokens[0], apiKey, methodParameter, photoIdParameter);
  }

  /**
   * Requests one page of 50 photosets. user_id is later written unencoded by buildUrl, and the
   * page number becomes text through its string form.
   */
  public static List<Parameter> getAlbumListUrlParameters(final String[] tokens,
                                                          final String apiKey, final String userId, final int nextPageNumber) {


    Parameter methodParameter = new Parameter("method", "flickr.photosets.getList");
    Parameter userIdParameter = new Parameter("user_id", userId);
    Parameter pageNumparameter = new Parameter("page", nextPageNumber);
    Parameter perPageParamenter = new Parameter("per_page", "50");


    return getUrlParameters(tokens[0], apiKey, methodParameter, userIdParameter,
            pageNumparameter, perPageParamenter);
  }

  public static List<Parameter> getSpecificAlbumUrlParameters(final String[] tokens, final String apiKey, final String albumId) {

    Parameter methodParameter = new Parameter("method", "flickr.photosets.getInfo");
    Parameter albumIdParameter = new Parameter("photoset_id", albumId);

    return getUrlParameters(tokens[0], apiKey, methodParameter, albumIdParameter);
  }

  /**
   * Unlike the short builders such as getPhotoUrlParameters, this one adds its own oauth_nonce,
   * oauth_signature_method, oauth_timestamp and oauth_version entries. The commas in extras are
   * why getSignedUrlParameter rewrites %2C.
   */
  public static List<Parameter> getLibraryUrlParameters(final String[] tokens,
                                                        final String apiKey, final String userId, final int nextPageNumber) {

    Parameter methodParameter = new Parameter("method", "flickr.people.getPhotos");
    Parameter nonceParameter = new Parameter("oauth_nonce", Long.toString(System.nanoTime()));
    Parameter signMethodParameter = new Parameter("oauth_signature_method", "HMAC-SHA1");
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    Parameter timeStampParameter = new Parameter("oauth_timestamp", finalTimeStamp);
    Parameter oauthVersionParameter = new Parameter("oauth_version", "1.0");
    Parameter pageNumParameter = new Parameter("page", nextPageNumber);
    Parameter perPageParamenter = new Parameter("per_page", "50");
    Parameter userIdParameter = new Parameter("user_id", userId);
    Parameter contentTypeParameter = new Parameter("content_type", "7");
    Parameter extrasParameter =
            new Parameter("extras", "date_upload,date_taken,media,license,url_sq,url_q,url_t,"
                    + "url_s,url_n,url_m,url_z,url_c,url_l,url_o,url_k,url_h");

    return getUrlParameters(tokens[0], apiKey, methodParameter, nonceParameter, signMethodParameter,
            timeStampParameter, oauthVersionParameter, pageNumParameter, perPageParamenter, userIdParameter,
            contentTypeParameter, extrasParameter);
  }

  public static List<Parameter> getAlbumItemsUrlParameters(final String[] tokens,
                                                           final String apiKey, final String albumId,
                                                           final int nextPageNumber,
                                                           final AlbumPluginApiCallbacks.MediaItemType itemType) {

    Parameter methodParameter = new Parameter("method", "flickr.photosets.getPhotos");
    Parameter photoSetIdParameter = new Parameter("photoset_id", albumId);
    Parameter pageNumParameter = new Parameter("page", nextPageNumber);
    Parameter perPageParamenter = new Parameter("per_page", "50");
    // Unlike the other extras lists, this one has a space after each comma; encode writes each
    // space as %20 in the URL.
    Parameter extrasParameter =
            new Parameter("extras", "date_upload, date_taken, media, path_alias, license, "
                    + "url_sq, url_q, url_t, url_s, url_n, url_m, url_z, url_c, url_l, url_o, "
                    + "url_k, url_h");
    Parameter mediaTypeParameter;
    // Any item type other than VIDEO, including null, asks for photos.
    if (itemType == AlbumPluginApiCallbacks.MediaItemType.VIDEO) {
      mediaTypeParameter = new Parameter("media", "video");
    } else {
      mediaTypeParameter = new Parameter("media", "photo");
    }

    return getUrlParameters(tokens[0], apiKey, methodParameter, photoSetIdParameter,
          pageNumParameter, perPageParamenter, extrasParameter, mediaTypeParameter);
  }

  /**
   * Asks for a fixed count of 50 with no page parameter. It adds a nonce, signature method and
   * timestamp, but no oauth_version.
   */
  public static List<Parameter> getContactRecentItemsUrlParameters(
                                                                   final String[] tokens, final String apiKey) {
    Parameter methodParameter = new Parameter("method", "flickr.photos.getContactsPhotos");
    Parameter countParameter = new Parameter("count", "50");
    Parameter nonceParameter = new Parameter("oauth_nonce", Long.toString(System.nanoTime()));
    Parameter sigMethodParam = new Parameter("oauth_signature_method", "HMAC-SHA1");
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    Parameter timestampParam = new Parameter("oauth_timestamp", finalTimeStamp);
    Parameter extrasParameter =
            new Parameter("extras", "date_upload,date_taken,media,license,url_sq,url_q,url_t,"
                    + "url_s,url_n,url_m,url_z,url_c,url_l,url_o,url_k,url_h");

    return getUrlParameters(tokens[0], apiKey, methodParameter, countParameter, nonceParameter,
            sigMethodParam, timestampParam, extrasParameter);
  }

  /**
   * Gets specific user photos parameters
   */
  public static List<Parameter> getPhotosOfMeParameters(
                                                        final String[] tokens, final String apiKey,
                                                        final String userId, final int nextPageNumber) {

    // Uses the same extras and OAuth entries as the contacts list, plus user_id and paging of 50
    // per page; again there is no oauth_version.
    Parameter methodParameter = new Parameter("method", "flickr.people.getPhotosOf");
    Parameter userIdParameter = new Parameter("user_id", userId);
    Parameter pageNumParameter = new Parameter("page", nextPageNumber);
    Parameter perPageParameter = new Parameter("per_page", "50");
    Parameter nonceParameter = new Parameter("oauth_nonce", Long.toString(System.nanoTime()));
    Parameter sigMethodParam = new Parameter("oauth_signature_method", "HMAC-SHA1");
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    Parameter timestampParam = new Parameter("oauth_timestamp", finalTimeStamp);
    Parameter extrasParameter =
            new Parameter("extras", "date_upload,date_taken,media,license,url_sq,url_q,url_t,"
                    + "url_s,url_n,url_m,url_z,url_c,url_l,url_o,url_k,url_h");

    return getUrlParameters(tokens[0], apiKey, methodParameter, userIdParameter, pageNumParameter,
            perPageParameter, nonceParameter, sigMethodParam, timestampParam, extrasParameter);
  }


  /**
   * HMAC-SHA1 keys come from apiSecret and tokens[1], and the base string always uses the
   * api.flickr.com REST URL. The result is named oauth_signature when oauth is true, otherwise
   * api_sig. The list is sorted in place but not extended; the caller appends the returned entry.
   */
  public static Parameter getSignedUrlParameter(final String[] tokens, final String apiSecret,
          List<Parameter> parameters, boolean oauth) throws  UnsupportedEncodingException, InvalidKeyException, IllegalStateException, NoSuchAlgorithmException {

    Parameter sigParameter = null;

    // format leaves each comma raw, so after the single outer encode it shows up as %2C. Turning
    // that into %252C gives the value the second encoding its own percent-encoding would have
    // produced. For example, "a,b" yields "a%252Cb".
    String baseUrl =
            UrlUtils.getRequestBaseString("GET", "https://api.flickr.com/services/rest/", parameters).replaceAll(
                    "%2C", "%252C");

    String finalSignature =
            URLEncoder.encode(FlickrUtils.hmacsha1(baseUrl, apiSecret, tokens[1]), "UTF-8");

    if (oauth) {
      sigParameter = new Parameter("oauth_signature", finalSignature);
    } else {
      sigParameter = new Parameter("api_sig", finalSignature);
    }

    return sigParameter;
  }

  /**
   * Writes one multipart part: a leading CRLF, Content-Disposition and Content-Type headers, a
   * blank line, the body, a CRLF and then the boundary exactly as passed, so any "--" prefix must
   * already be in it.
   */
  public static void writePostParam(final Parameter param, final DataOutputStream out,
          final String boundary) throws IOException {
      final String name = param.getName();
      out.writeBytes("\r\n");
      if (param instanceof ImageParameter) {
          ImageParameter imageParam = (ImageParameter) param;
          // %n is the platform line separator, so on a platform whose separator is "\n" the "\r%n"
          // endings form CRLF.
          out.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\";\r%n", name,
                  imageParam.getImageName()));
          out.writeBytes(String.format(Locale.US, "Content-Type: image/%s\r%n\r%n", imageParam.getImageType()));

          Object value = param.getValue();
          // An image body must be an InputStream. It is copied in 512-byte chunks and closed in
          // finally, even when a read or write fails.
          if (value instanceof InputStream) {
              InputStream in = (InputStream) value;
              try{
                  byte[] buf = new byte[512];
                  int res;
                  while ((res = in.read(buf)) != -1) {
                      out.write(buf, 0, res);
                  }
              } finally {
                  in.close();
              }
          } else {
              throw new IllegalArgumentException("Unexpected image parameter value type. Must be InputStream");
          }
      } else { //regular string parameter
          out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
          out.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n\r\n");
          // The value is cast to String and sent as UTF-8 bytes. writeBytes keeps only the low
          // byte of each char, so it is used for the ASCII header text only.
          out.write(((String)param.getValue()).getBytes("UTF-8"));
      }
      out.writeBytes("\r\n");
      out.writeBytes(boundary);
  }

  /**
   * Builds the whole list, OAuth entries included, from a single token string rather than the
   * tokens array. The list is still unsigned.
   */
  public static List<Parameter> getDeleteAlbumUrlParameters(final String albumId,
                                                               final String token, final String apiKey) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photosets.delete"));
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("photoset_id", albumId));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  public static List<Parameter> getDeleteMediaUrlParameters(final String photoId,
                                                               final String token, final String apiKey) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photos.delete"));
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("photo_id", photoId));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  public static List<Parameter> getAddMediaToAlbumUrlParameters(final String photoId,
                                                                final String albumId, final String token,
                                                                final Context context) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photosets.addPhoto"));
    // The consumer key is read from KeyStoreCredentialManager here instead of being passed in by
    // the caller.
    String apiKey = new KeyStoreCredentialManager(context).getApiKey();
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("photoset_id", albumId));
    parameters.add(new Parameter("photo_id", photoId));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  public static List<Parameter> getCreateAlbumUrlParameters(final String photoId,
                                                            final FlickrAlbum album, final String token,
                                                            final Context context)
                                                                throws UnsupportedEncodingException {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photosets.create"));
    String apiKey = new KeyStoreCredentialManager(context).getApiKey();
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    // Title and description are stored already URL-encoded. buildUrl then runs encode on top of
    // that form when it writes the URL.
    parameters.add(new Parameter("title", URLEncoder.encode(album.title , "UTF-8")));
    parameters.add(new Parameter("description", URLEncoder.encode(album.description, "UTF-8")));
    parameters.add(new Parameter("primary_photo_id", photoId));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }


  /**
   * Returns a new list where the title and description entries are rebuilt from the given strings
   * and every other entry is reused in the same order. The input list is untouched, and names
   * missing from it are not added.
   */
  public static List<Parameter> getCreateAlbumUrlParametersForBaseString(final List<Parameter> parameters,
          final String encodedTitleText, final String encodedDescrParam) {
      List<Parameter> encodedParameters = new ArrayList<Parameter>();
        for (Parameter parameter : parameters) {
            // rebuild the Title parameter with the encoded string
            if (parameter.getName().equals("title")) {
                Parameter titleTextParam = new Parameter("title", encodedTitleText);
                encodedParameters.add(titleTextParam);
            } else if (parameter.getName().equals("description")) {
                // rebuild the Description parameter with the encoded string
                Parameter descrTextParam = new Parameter("description", encodedDescrParam);
                encodedParameters.add(descrTextParam);
            } else {
                encodedParameters.add(parameter);
            }
        }

        return encodedParameters;
  }

  public static List<Parameter> getEditAlbumUrlParameters(final String albumId, final String title,
                                                            final String description, final String token, final String apiKey) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photosets.editMeta"));
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("photoset_id", albumId));
    parameters.add(new Parameter("title", title));
    // A null or empty description is left out entirely instead of being sent as an empty value.
    // The title is stored raw, unlike in album creation.
    if (!TextUtils.isEmpty(description)) {
      parameters.add(new Parameter("description", description));
    }
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  public static List<Parameter> getViewCommentsUrlParameters(final String[] tokens,
                                                             final String apiKey, final String photoId) {

    Parameter methodParameter = new Parameter("method", "flickr.photos.comments.getList");
    Parameter photoIdParameter = new Parameter("photo_id", photoId);

    return getUrlParameters(tokens[0], apiKey, methodParameter, photoIdParameter);
  }

  public static List<Parameter> getPostCommentUrlParameters(final String token,
                                                            final String apiKey, final String photoId, final String commentText) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.photos.comments.addComment"));
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("photo_id", photoId));
    parameters.add(new Parameter("comment_text", commentText));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  /**
   * Same rebuild as for album creation, but only comment_text is replaced; the input list is left
   * unchanged.
   */
  public static List<Parameter> getPostCommentUrlParametersForBaseString(final List<Parameter> parameters, final String encodedCommentText) {
      List<Parameter> encodedParameters = new ArrayList<Parameter>();
        for (Parameter parameter : parameters) {
            // rebuild the comment text parameter with the encoded string
            if (parameter.getName().equals("comment_text")) {
                Parameter commentTextParam = new Parameter("comment_text", encodedCommentText);
                encodedParameters.add(commentTextParam);
            } else {
                encodedParameters.add(parameter);
            }
        }

        return encodedParameters;
  }

  /**
   * Builds the list for flickr.prefs.getPrivacy with full OAuth entries, ready for signing.
   */
  public static List<Parameter> getDefaultPrivacyUrlParamenters(final String token, final String apiKey) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters.add(new Parameter("method", "flickr.prefs.getPrivacy"));
    parameters.add(new Parameter("oauth_consumer_key", apiKey));
    parameters.add(new Parameter("oauth_token", token));
    parameters.add(new Parameter("format", "json"));
    parameters.add(new Parameter("nojsoncallback", "1"));

    parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
    parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
    parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
    parameters.add(new Parameter("oauth_version", "1.0"));

    return parameters;
  }

  /**
   * Resulting order is consumer key, token, nojsoncallback, format, then customParams as given.
   * Null or empty varargs give just those four. The order lasts only until getRequestBaseString
   * sorts the list.
   */
  private static List<Parameter> getUrlParameters(final String token, final String apiKey, final Parameter... customParams) {
    List<Parameter> parameters = new ArrayList<Parameter>();

    parameters = addBasicOAuthParameters(parameters, token, apiKey);

    if ((customParams != null) && (customParams.length > 0)) {
      for (Parameter aux : customParams) {
        parameters.add(aux);
      }
    }
    return parameters;
  }

  /**
   * Appends to the list passed in and returns that same list; a null list comes back as null,
   * unchanged.
   */
  private static List<Parameter> addBasicOAuthParameters(final List<Parameter> parameters,
                                                         final String token, final String apiKey) {
    List<Parameter> newParameters = parameters;

    if (newParameters != null) {
      newParameters.add(new Parameter("oauth_consumer_key", apiKey));
      newParameters.add(new Parameter("oauth_token", token));
      newParameters.add(new Parameter("nojsoncallback", "1"));
      newParameters.add(new Parameter("format", "json"));
    }
    return newParameters;
  }

  /**
   * Joins non-image parameters as name=value with '&' between them. String.valueOf turns a null
   * value into the text "null". For example, a=1, an image and b="x y" give "a=1&b=x y".
   */
  private static String format(final List<Parameter> parameters, final String encoding)
          throws UnsupportedEncodingException {
      StringBuilder result = new StringBuilder();
      for (Parameter parameter : parameters) {
          Object valueObj = parameter.getValue();
          if (!(parameter instanceof ImageParameter)) {
              String value = String.valueOf(valueObj);
              if (result.length() > 0) {
                  result.append(PARAMETER_SEPARATOR);
              }
              result.append(parameter.getName());
              result.append(NAME_VALUE_SEPARATOR);
              // values are appended without further encoding
              result.append(value);
          }
      }
      return result.toString();
  }
}
