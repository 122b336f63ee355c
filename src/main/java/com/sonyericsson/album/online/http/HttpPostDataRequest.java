package com.sonyericsson.album.online.http;

import java.io.InputStream;

/**
 * A post data request.
 *
 */
public class HttpPostDataRequest extends HttpRequest {

    /**
     * Appended to text types only, e.g. "text/plain" becomes "text/plain; charset=" plus
     * getParamsEncoding().
     */
    private static final String CHARSET_PARAM = "; charset=";

    private final InputStream mInputStream;

    /**
     * Reported as the progress maximum during upload. The stack streams this body in chunked mode,
     * so it is not sent as a length header.
     */
    private final long mStreamLength;

    private final String mMimeType;

    /**
     * Creates new http post data request.
     *
     * @param uri The uri
     * @param inputStream The input stream with some data usually image.
     * @param streamLength The stream length
     * @param mimeType The mime type of the data represented by the stream.
     */
    public HttpPostDataRequest(final String uri, final InputStream inputStream, final long streamLength,
            final String mimeType) {
        super(HttpMethod.POST, uri);

        mInputStream = inputStream;

        mStreamLength = streamLength;

        mMimeType = mimeType;
    }

    @Override
    public InputStream getBodyAsStream() {
        return mInputStream;
    }

    @Override
    public long getStreamLength() {
        return mStreamLength;
    }

    @Override
    public String getBodyContentType() {
        // Only these two exact types get a charset. Any other type, or null, is returned
        // unchanged.
        if ("text/html".equals(mMimeType) || "text/plain".equals(mMimeType)) {
            // add the charset for text types
            return new StringBuilder(mMimeType).append(CHARSET_PARAM + getParamsEncoding()).toString();
        }
        return mMimeType;
    }

}
