/*
 * Holds an unmodifiable list of HTTP header request parameters and can only be built through the
 * nested Builder. The builder collects parameters one at a time or copies every parameter from
 * another list, rejecting null in both cases, and create hands its collected list to a new
 * instance.
 */
package com.velnenor.picnic;

import com.velnenor.picnic.downloader.http.HttpHeaderRequestParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestParameterList {
    private List<HttpHeaderRequestParameter> mHttpHeaderRequestParameterList;

    private RequestParameterList(final List<HttpHeaderRequestParameter> headerParameters) {
        // The unmodifiable wrapper blocks changes made through the getter, but it wraps the
        // builder's list rather than copying it.
        mHttpHeaderRequestParameterList = Collections.unmodifiableList(headerParameters);
    }

    public List<HttpHeaderRequestParameter> getHttpHeaderRequestParameters() {
        return mHttpHeaderRequestParameterList;
    }

    public static class Builder {
        private List<HttpHeaderRequestParameter> mHttpHeaderRequestParameterList = new ArrayList<HttpHeaderRequestParameter>();

        public Builder() {
            super();
        }

        public Builder add(final HttpHeaderRequestParameter parameter) {
            if (parameter == null) {
                throw new IllegalArgumentException("Request parameters must never be null.");
            }

            mHttpHeaderRequestParameterList.add(parameter);
            return this;
        }

        public Builder add(final RequestParameterList list) {
            if (list == null) {
                throw new IllegalArgumentException("Request parameter list must never be null.");
            }

            mHttpHeaderRequestParameterList.addAll(list.mHttpHeaderRequestParameterList);
            return this;
        }

        public RequestParameterList create() {
            final RequestParameterList list = new RequestParameterList(mHttpHeaderRequestParameterList);
            // Dropping the builder's reference means no later add can change the created list. The
            // builder is single-use: a further add throws NullPointerException.
            mHttpHeaderRequestParameterList = null;
            return list;
        }
    }
}
