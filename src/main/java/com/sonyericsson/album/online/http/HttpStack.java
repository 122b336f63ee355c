package com.sonyericsson.album.online.http;

import java.io.IOException;

/**
 * Interface for different HttpStack implementations.
 *
 */
public interface HttpStack {

    /**
     * Performs the request.
     *
     * @param request - The HttpRequest to execute
     * @return the http response
     * @throws IOException - Exception when the request can't be executed
     */
    HttpResponse performRequest(HttpRequest request) throws IOException;
}
