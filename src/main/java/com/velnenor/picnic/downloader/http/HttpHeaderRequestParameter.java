package com.velnenor.picnic.downloader.http;

/**
 * One HTTP header field, a name and a value, that is set on the connection of every download made
 * with the {@link com.velnenor.picnic.RequestParameterList} holding it.
 */
public class HttpHeaderRequestParameter {

    private final String mKey;

    private final String mValue;

    /**
     * Creates a header parameter.
     *
     * @param key the header field name, for example "User-Agent".
     * @param value the header field value.
     */
    public HttpHeaderRequestParameter(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Header name must never be null.");
        }
        mKey = key;
        mValue = value;
    }

    /**
     * @return the header field name.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return the header field value.
     */
    public String getValue() {
        return mValue;
    }
}
