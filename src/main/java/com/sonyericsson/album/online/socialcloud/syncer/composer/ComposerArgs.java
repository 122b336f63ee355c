package com.sonyericsson.album.online.socialcloud.syncer.composer;

/**
 * Provides an argument container.
 * <p/>
 * This class is used to keep arguments
 * required for building a {@link com.sonyericsson.album.provider.Composable}.
 */
public class ComposerArgs {

    /**
     * Values are stored as given, with no null checks. The authority scopes the etags and the
     * service query parameter; the service id is stamped on fetched items.
     */
    private final String mAuthority;
    private final long mServiceId;
    private final String mToken;
    private final String mAuthMethod;

    /**
     * Constructs a new {@code ComposerArgs}.
     *
     * @param authority Authority.
     * @param serviceId Service ID.
     * @param token Token.
     * @param authMethod Authentication method.
     */
    public ComposerArgs(String authority, long serviceId, String token, String authMethod) {
        mAuthority = authority;
        mServiceId = serviceId;
        mToken = token;
        mAuthMethod = authMethod;
    }

    /**
     * @return Authentication method.
     */
    public String getAuthMethod() {
        return mAuthMethod;
    }

    /**
     * @return Authority.
     */
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * @return Service ID.
     */
    public long getServiceId() {
        return mServiceId;
    }

    /**
     * @return Token.
     */
    public String getToken() {
        return mToken;
    }
}
