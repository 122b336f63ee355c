/*
 * Lists the selectable social cloud servers. Each one has a display name and a URL. CUSTOM starts
 * without a URL.
 */
package com.sonyericsson.album.debug.socialcloud.server;

public enum Server {

    PRODUCTION("Production Server", "https://production.example"),
    TEST("Test Server", "http://test-server.example"),
    CUSTOM("Custom Server", true);

    private final String mName;

    /**
     * Not final, so setUrl changes this value for every user of the constant in the process.
     */
    private String mUrl;

    private boolean mIsCustomServer;

    Server(String name, String url) {
        mName = name;
        mUrl = url;
    }

    /**
     * Delegates with a null URL, so the address can only come from setUrl.
     */
    Server(String name, boolean isCustomServer) {
        this(name, null);
        this.mIsCustomServer = isCustomServer;
    }

    boolean isCustomServer() {
        return mIsCustomServer;
    }

    String getName() {
        return mName;
    }

    String getUrl() {
        return mUrl;
    }

    void setUrl(String url) {
        this.mUrl = url;
    }

}
