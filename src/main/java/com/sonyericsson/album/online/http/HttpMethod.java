package com.sonyericsson.album.online.http;

/**
 * The HTTP methods the online stacks send. The name of each constant is the method text written on
 * the request line.
 */
public enum HttpMethod {
    /** Reads a resource. */
    GET,
    /** Creates a resource or posts data. */
    POST,
    /** Replaces a resource. */
    PUT,
    /** Deletes a resource. */
    DELETE
}
