/*
 * Enumerates the servers offered in the debug list, each with a display name and a base address.
 * The custom entry starts with a null address, and it is the entry whose address the change-server
 * screen sets at run time.
 */
package com.sonyericsson.album.debug.playmemories.server;

public enum Server {
    PRODUCTION("Production", "https://ws.playmemoriesonline.com"),
    STAGING("Staging", "https://stage-ws.playmemoriesonline.com"),
    DEVELOPMENT("Development", "https://dev-ws.playmemoriesonline.com"),
    QA("Quality Assurance", "https://zqa-ws.playmemoriesonline.com"),
    TEST("Access Test", "https://zsb1-ws.playmemoriesonline.com/"),
    CUSTOM("Custom Server", true);

    private final String mName;
    private String mUrl;
    private boolean mIsCustomServer;

    Server(String name, String url) {
        mName = name;
        mUrl = url;
    }

    /**
     * Chains to the two-argument constructor with a null address, then marks the constant as
     * custom.
     */
    Server(String name, boolean isCustomServer) {
        this(name, null);
        mIsCustomServer = true;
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

    void setUrl(String url){
        mUrl = url;
    }
}
