package com.prirevik.onlineservice;

import com.prirevik.request.Request;

/**
 * Interface for online requests.
 */
public interface OnlineRequest extends Request {

}
