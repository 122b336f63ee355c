package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;

/**
 * Creates an object of a response.
 * 
 * @param <T> Type of object created by this handler.
 */
public interface NpHttpResponseHandler<T> {
    /**
     * Creates an object of a response.
     * 
     * @param response HTTP response.
     * @return Object of response.
     * @throws IOException if an I/O exception occurs.
     * @throws NpClientProtocolException if the response is a malformed or violation.
     */
    T handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException;
}
