package com.sonyericsson.album;

/**
 * Holds the name and token of a service.
 */
final class ServiceHolder {
    /* package */String mToken;
    /* package */String mServiceName;
}
