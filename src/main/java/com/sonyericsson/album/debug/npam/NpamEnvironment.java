package com.sonyericsson.album.debug.npam;

/**
 * {@code NPAM} environment specifies what environment that the
 * account management client should connect to.
 */
public enum NpamEnvironment {
    /**
     * Production Npam environment.
     */
    PRODUCTION("Production", "np"),
    /**
     * Development e1 Npam environment.
     */
    DEVELOPMENT_E1("Development e1", "e1-np"),
    /**
     * Development e2 Npam environment.
     */
    DEVELOPMENT_E2("Development e2", "e2-np");

    private final String mName;
    /**
     * Not final so that setEnvironment() can override it. Enum constants are single instances, so
     * an override shows everywhere in the process until it restarts.
     */
    private String mEnvironment;

    private NpamEnvironment(String readableName, String environment) {
        mName = readableName;
        mEnvironment = environment;
    }

    /**
     * Retrieves the name of the environment.
     *
     * @return The name of the environment.
     */
    public String getName() {
        return mName;
    }

    /**
     * Retrieves the environment string, which can be used in account management client.
     *
     * @return The environment string.
     */
    public String getEnvironment() {
        return mEnvironment;
    }

    /**
     * Override to set your own environment string.
     *
     * @param environment Environment to set for this id.
     */
    void setEnvironment(String environment) {
        // Package-private, so only this package can override the string.
        mEnvironment = environment;
    }
}
