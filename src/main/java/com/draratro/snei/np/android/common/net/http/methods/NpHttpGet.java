/*
 * Declares the GET request by overriding the method name and the two flags; the URI is passed
 * straight to the base constructor.
 */
package com.draratro.snei.np.android.common.net.http.methods;

import com.draratro.snei.np.android.common.net.http.NpHttpRequest;

/**
 * HTTP get method
 */
public class NpHttpGet extends NpHttpRequest {

	/**
	 * @param uri URI
	 */
	public NpHttpGet(String uri) {
		super(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getMethod() {
		return "GET";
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
		// Output stays off, as for delete and head.
		return false;
	}

}
