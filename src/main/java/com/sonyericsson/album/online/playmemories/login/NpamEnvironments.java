package com.sonyericsson.album.online.playmemories.login;

/**
 * NPAM environments.
 */
public interface NpamEnvironments {
    /**
     * Production environment.
     */
    String NPAM_PRODUCTION_ENVIRONMENT = "np";
    /**
     * Development E2 environment.
     */
    String NPAM_DEVELOPMENT_ENVIRONMENT_E2 = "e2-np";
    /**
     * Development E1 environment.
     */
    String NPAM_DEVELOPMENT_ENVIRONMENT_E1 = "e1-np";
}
