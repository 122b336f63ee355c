package com.sonyericsson.album.tracker;

/**
 * The methods that analytics uses in GTM. To get a value out of the container, simply add a
 * method here that calls {@link AlbumGtm#getLongValue} or {@link AlbumGtm#getStringValue}.
 */
public final class GtmValues {

    /**
     * {@link AlbumGtm#getStringValue(String)} default value.
     */
    public static final String GTM_DEFAULT_VALUE_STRING = "";

    /**
     * {@link AlbumGtm#getLongValue(String)} default value.
     */
    public static final long GTM_DEFAULT_VALUE_LONG = 0;

    /**
     * The keys must match the variable names in the GTM container exactly.
     */
    private static final String GTM_GENERIC_INFO_VERSION_KEY = "gagtm-generic-info-version";
    private static final String GTM_GENERIC_INFO_URI_KEY = "gagtm-generic-info-uri";
    private static final String GTM_GENERIC_INFO_URI_JAPAN_KEY = "gagtm-generic-info-uri-japan";
    private static final String GTM_PMO_DOWNLOAD_INFO_VERSION_KEY = "gagtm-pmo-download-info-version";

    private GtmValues() {
        // Private constructor to prevent instantiation
    }

    /**
     * Gets the current generic info version from GTM.
     *
     * @return The current generic info version, or {@link #GTM_DEFAULT_VALUE_LONG} if there is no
     * container.
     */
    public static long getGenericInfoVersion() {
        // A stored 0 cannot be told apart from having no container or no network access, because
        // both return 0.
        return AlbumGtm.getLongValue(GTM_GENERIC_INFO_VERSION_KEY);
    }

    /**
     * Gets the current PlayMemories Online content download information version from GTM.
     *
     * @return The current version, or {@link #GTM_DEFAULT_VALUE_LONG} if there is no container.
     */
    public static long getPmoDownloadInfoVersion() {
        return AlbumGtm.getLongValue(GTM_PMO_DOWNLOAD_INFO_VERSION_KEY);
    }

    /**
     * Gets the generic info website URI from GTM.
     *
     * @return The website URI to open, or {@link #GTM_DEFAULT_VALUE_STRING} if there is no
     * container.
     */
    public static String getGenericInfoUri() {
        // Without a container or network access this returns an empty string, so check it before
        // using it as a URI.
        return AlbumGtm.getStringValue(GTM_GENERIC_INFO_URI_KEY);
    }

    /**
     * Gets the generic info website URI for Japan from GTM.
     *
     * @return The Japan website URI to open, or {@link #GTM_DEFAULT_VALUE_STRING} if there is no
     * container.
     */
    public static String getGenericInfoUriJapan() {
        return AlbumGtm.getStringValue(GTM_GENERIC_INFO_URI_JAPAN_KEY);
    }
}
