/*
 * Declares the POST request by overriding the method name and the two flags; the URI goes to the
 * base constructor.
 */
package com.draratro.snei.np.android.common.net.http.methods;

import com.draratro.snei.np.android.common.net.http.NpHttpRequest;

/**
 * HTTP post method
 */
public class NpHttpPost extends NpHttpRequest {

	/**
	 * @param uri URI
	 */
	public NpHttpPost(String uri) {
		super(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getMethod() {
		return "POST";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doInput() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doOutput() {
		// Unlike the delete, get and head variants, this turns output on.
		return true;
	}

}
