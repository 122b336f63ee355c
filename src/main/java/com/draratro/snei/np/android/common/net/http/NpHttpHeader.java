package com.draratro.snei.np.android.common.net.http;

/**
 * One HTTP header: a name and its value.
 */
public class NpHttpHeader {

    private final String mName;
    private final String mValue;

    /**
     * Constructor.
     *
     * @param name HTTP header name.
     * @param value HTTP header value.
     */
    public NpHttpHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * @return HTTP header name.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return HTTP header value.
     */
    public String getValue() {
        return mValue;
    }
}
