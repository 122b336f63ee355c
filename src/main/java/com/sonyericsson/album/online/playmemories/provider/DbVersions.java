package com.sonyericsson.album.online.playmemories.provider;

/**
 * The version numbers to make the code easier to read.
 */
public interface DbVersions {
    /**
     * Values must keep increasing, because upgrades compare them with < and >=.
     */
    int V_1 = 14;
    int V_2 = 103;
    int V_3 = 200;
    int V_4 = 300;
}
