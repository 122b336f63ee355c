/*
 * Declares the DELETE request by overriding the method name and the two flags; the URI goes to the
 * base constructor unchanged.
 */
package com.draratro.snei.np.android.common.net.http.methods;

import com.draratro.snei.np.android.common.net.http.NpHttpRequest;

/**
 * HTTP delete method
 */
public class NpHttpDelete extends NpHttpRequest {

	/**
	 * @param uri URI
	 */
	public NpHttpDelete(String uri) {
		super(uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getMethod() {
		return "DELETE";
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
		// Output stays off, as for the get and head variants.
		return false;
	}

}
