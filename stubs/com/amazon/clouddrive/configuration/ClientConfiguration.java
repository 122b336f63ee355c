// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): how the client names itself.
package com.amazon.clouddrive.configuration;

/**
 * How the client names itself to the drive.
 */
public class ClientConfiguration {

    private final String mUserAgent;

    /**
     * @param userAgent the client's name and version
     */
    public ClientConfiguration(String userAgent) {
        mUserAgent = userAgent;
    }

    /** @return the client's name and version */
    public String getUserAgent() {
        return mUserAgent;
    }
}
