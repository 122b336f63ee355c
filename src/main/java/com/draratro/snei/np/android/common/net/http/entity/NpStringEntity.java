package com.draratro.snei.np.android.common.net.http.entity;

import com.draratro.snei.np.android.common.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * HTTP entity wrapper to encapsulate a String entity.
 */
public class NpStringEntity extends NpHttpEntity {

	private final byte[] mContent;

	/**
	 * @param content The string to be encapsulated. This parameter should not be null.
	 * @throws UnsupportedEncodingException
	 */
	public NpStringEntity(String content) throws UnsupportedEncodingException {
		// Both defaults apply: text/plain and ISO-8859-1.
		this(content, null, null);
	}

	/**
	 * @param content The string to be encapsulated. This parameter should not be null.
	 * @param charset Character set. If null, ISO-8859-1 is used.
	 * @throws UnsupportedEncodingException
	 */
	public NpStringEntity(String content, String charset) throws UnsupportedEncodingException {
		this(content, null, charset);
	}

	/**
	 * @param content The string to be encapsulated. This parameter should not be null.
	 * @param charset Character set. If null, ISO-8859-1 is used.
	 * @param mimeType Mime type. If null, text/plain is set.
	 * @throws UnsupportedEncodingException
	 */
	public NpStringEntity(String content, String mimeType, String charset) throws UnsupportedEncodingException {
		if (mimeType == null) {
			mimeType = "text/plain";
		}
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		// The string is encoded once, here. An unknown charset name throws
		// UnsupportedEncodingException.
		mContent = content.getBytes(charset);

		// With the defaults this gives "text/plain; charset=ISO-8859-1", which names the same
		// charset used for the bytes.
		setContentType(mimeType + "; charset=" + charset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getContentLength() {
		return mContent.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getContent() {
		// A new stream is returned per call, so reading does not use up the content.
		return new ByteArrayInputStream(mContent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(mContent);
		outstream.flush();
	}
}
