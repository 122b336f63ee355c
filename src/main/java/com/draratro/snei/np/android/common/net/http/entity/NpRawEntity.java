package com.draratro.snei.np.android.common.net.http.entity;

import com.draratro.snei.np.android.common.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * HTTP entity wrapper for raw data
 */
public class NpRawEntity extends NpHttpEntity {

	private final byte[] mContent;

	/**
	 * @param content Raw data. This parameter should not be null.
	 */
	public NpRawEntity(byte[] content) {
		// The content is copied, so later changes to the caller's array do not reach the entity.
		// Null content throws NullPointerException.
		mContent = Arrays.copyOf(content, content.length);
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
		// A fresh stream is returned on each call, so the content can be read more than once.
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
