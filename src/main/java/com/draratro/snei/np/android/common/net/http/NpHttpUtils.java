package com.draratro.snei.np.android.common.net.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.draratro.snei.np.android.common.NpStreamUtils;
import com.draratro.snei.np.android.common.NpLog;
import com.draratro.snei.np.android.common.net.http.entity.NpRawEntity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of utility methods for HTTP.
 */
public class NpHttpUtils {

	private static final String URL_ENCODED_NAME_VALUE_SEPARATOR = "=";

	private static final String URL_ENCODED_PARAMETER_SEPARATOR = "&";

	/**
	 * Creates a {@link NpHttpEntity} from {@link HttpURLConnection}.
	 * 
	 * @param connection connection. This parameter cannot be null.
	 * @return an instance of NpHttpEntity
	 * @throws IOException
	 */
	public static NpHttpEntity createEntityFromConnection(HttpURLConnection connection) throws IOException {
		// Error responses are kept as well: when the input stream fails, the error body is read
		// instead. A 4xx or 5xx response can therefore still produce an entity here.
		byte[] content = toByteArrayFromInputStream(getAvailableInputStream(connection));
		NpHttpEntity entity = new NpRawEntity(content);
		// HttpURLConnection returns null when the response has no Content-Type, so the entity's
		// content type may be null.
		entity.setContentType(connection.getContentType());
		return entity;
	}

	/**
	 * Gets available InputStream from the connection instance.
	 * <p>
	 * When {@link HttpURLConnection#getInputStream()} throws IOException, this method tries to use
	 * {@link HttpURLConnection#getErrorStream()} instead of it.
	 * 
	 * @param connection a instance of connection. This parameter cannot be null.
	 * @return a InputStream if available.
	 * @throws IOException when no available input stream is found.
	 */
	public static InputStream getAvailableInputStream(HttpURLConnection connection) throws IOException {
		InputStream availableStream = null;
		try {
			// For error statuses HttpURLConnection throws IOException here rather than returning a
			// stream.
			availableStream = connection.getInputStream();
		} catch (IOException e) {
			// This is null when there is no error or no error body; in that case the original
			// exception is rethrown.
			availableStream = connection.getErrorStream();
			if (availableStream != null) {
				NpLog.warn("NpHttp", "Due to input stream is not available, use error stream instead.");
			} else {
				throw e;
			}
		}
		return availableStream;
	}

	/**
	 * Gets a stream as a string
	 * 
	 * @param inputStream a stream. This parameter should not be null.
	 * @param charset A charset when interpreting the stream. If empty, ISO-8859-1 is used.
	 * @return the created String
	 * @throws IOException
	 */
	public static String toStringFromStream(InputStream inputStream, String charset) throws IOException {
		// Null and "" both fall back to ISO-8859-1. This also covers an empty charset parsed from
		// a header such as "charset=".
		if (TextUtils.isEmpty(charset)) {
			charset = "ISO-8859-1";
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, charset));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// readLine strips "\r\n", "\r" and "\n", and "\n" is appended after every line. For
			// example, "a\r\nb" becomes "a\nb\n", so the output always ends with "\n" unless it is
			// empty.
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			return builder.toString();
		} finally {
			NpStreamUtils.closeQuietly(reader);
		}
	}

	/**
	 * Reads the whole stream then converts the stream to ByteArray
	 * 
	 * @param in stream. This parameter should not be null.
	 * @return ByteArray.
	 * @throws IOException
	 */
	public static byte[] toByteArrayFromInputStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			NpStreamUtils.copy(in, bo);
			return bo.toByteArray();
		} finally {
			NpStreamUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the contents of an entity and return it in a ByteArray.
	 * 
	 * @param entity Entity. This parameter should not be null.
	 * @return ByteArray.
	 * @throws IOException
	 */
	public static byte[] toByteArray(final NpHttpEntity entity) throws IOException {
		if (entity == null)
			throw new IOException();

		// A byte array cannot hold more than Integer.MAX_VALUE bytes. A negative length, meaning
		// unknown, passes this check.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IOException("HTTP entity too large to be buffered in memory");
		}
		InputStream instream = entity.getContent();
		if (instream == null)
			throw new IOException();
		return toByteArrayFromInputStream(instream);
	}

	/**
	 * Reads the contents of an entity as a string.
	 * <p>
	 * This method tries to get the charset parameter in the content type of the entity. If the content type is empty or the charset is not specified, ISO-8859-1 is used.
	 * 
	 * @param entity Entity. This parameter should not be null.
	 * @return entity content as a string.
	 * @throws IOException
	 */
	public static String toStringFromEntity(final NpHttpEntity entity) throws IOException {
		// A null charset from the lookup means ISO-8859-1. A null entity throws
		// NullPointerException here.
		return toStringFromStream(entity.getContent(), getContentCharSet(entity));
	}

	/**
	 * Parses content-type header.
	 * @param entity Entity.
	 * @return The character set value.
	 */
	public static String getContentCharSet(NpHttpEntity entity) {
		String path = entity == null ? null : entity.getContentType();
		if (path != null) {
			// Quotes are optional and the match is case-insensitive. For example, "text/html;
			// Charset=\"UTF-8\"" yields UTF-8. The group can be empty, and the first match wins.
			Matcher matcher = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE).matcher(path);
			if (matcher.find() && matcher.groupCount() > 0) {
				return matcher.group(1);
			}
		}
		return null;
	}

	/**
	 * URL-encode name-value pairs.
	 * 
	 * @param params a list of parameters to be encoded in the body. This parameter should not be null.
	 * @param charset a charset for encoding
	 * @return a string
	 * @throws UnsupportedEncodingException
	 */
	public static String formatUrlEncoded(final List<Pair<String, String>> params, final String charset)
			throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Pair<String, String> p : params) {
			// A null name throws NullPointerException. URLEncoder turns a space into '+', so ("a
			// b", null) becomes "a+b=".
			String name = URLEncoder.encode(p.first, charset);
			String value = p.second == null ? "" : URLEncoder.encode(p.second, charset);
			// "&" goes only between pairs, so an empty list yields "".
			if (builder.length() > 0) {
				builder.append(URL_ENCODED_PARAMETER_SEPARATOR);
			}
			builder.append(name);
			builder.append(URL_ENCODED_NAME_VALUE_SEPARATOR);
			builder.append(value);
		}
		return builder.toString();
	}

	/**
	 * Creates HTTP header for BASIC authentication.
	 * 
	 * @param id ID. This parameter should not be null.
	 * @param password Password. This parameter should not be null.
	 * @return NpHttpHeader.
	 */
	public static NpHttpHeader createAuthorizationHeader(String id, String password) {
		String userPassword = id + ":" + password;
		// The bytes use the platform default charset. NO_WRAP keeps the value on one header line;
		// "id:pw" encodes to "aWQ6cHc=".
		String userPasswordBase64 = Base64.encodeToString(userPassword.getBytes(Charset.defaultCharset()),
				Base64.NO_WRAP);

		return new NpHttpHeader("Authorization", "Basic " + userPasswordBase64);
	}
}
