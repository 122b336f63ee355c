package com.draratro.snei.np.android.common.net.http.entity;

import android.util.Pair;

import com.draratro.snei.np.android.common.net.http.NpHttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * HTTP entity wrapper to encapsulate URL encoded form data.
 */
public class NpUrlEncodedFormEntity extends NpStringEntity {

	/**
	 * @param params parameters.
	 *            This parameter should not be null.
	 * @param charset Character set.
	 * @throws UnsupportedEncodingException
	 */
	public NpUrlEncodedFormEntity(final List<Pair<String, String>> params, final String charset)
			throws UnsupportedEncodingException {
		// The super call encodes the body as ISO-8859-1. URLEncoder output is plain ASCII, so the
		// bytes stay the same.
		super(NpHttpUtils.formatUrlEncoded(params, charset));
		// This replaces the type set by the super call, so the header carries no charset
		// parameter.
		setContentType("application/x-www-form-urlencoded");
	}
}
