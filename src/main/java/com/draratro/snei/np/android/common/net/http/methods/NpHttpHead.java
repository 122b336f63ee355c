/*
 * Declares the HEAD request by overriding the method name and the two flags; the URI goes to the
 * base constructor unchanged.
 */
package com.draratro.snei.np.android.common.net.http.methods;

import com.draratro.snei.np.android.common.net.http.NpHttpRequest;

/**
 * HTTP head method
 */
public class NpHttpHead extends NpHttpRequest {

	/**
	 * @param uri
	 *            URI
	 */
	public NpHttpHead(String uri) {
		super(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getMethod() {
		return "HEAD";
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
		// Output stays off, matching the get and delete variants.
		return false;
	}
}
