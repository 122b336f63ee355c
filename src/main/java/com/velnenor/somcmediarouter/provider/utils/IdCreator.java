package com.velnenor.somcmediarouter.provider.utils;

/**
 * Id creator class. Helps to create id's for different categories in a
 * standardized way.
 */
public class IdCreator {

    private static final String DLNA_PLAYER_ID_PREFIX = "DP-";
    /** A Template for an Invalid Id */
    private static final String INVALID_ID = "000000000000";
    /** Prefix used for building ReceiverId/MediaRouteId */
    private static final String ROUTE_ID_PREFIX = "RT-";
    /** Prefix for session Ids. */
    private static final String SESSION_ID_PREFIX = "SE-";
    private static final String ITEM_ID_PREFIX = "ITEM-";

    /**
     * Defines the maximum length (counted from the end) of the input used
     * for the routeId
     */
    private static final int INPUT_FOOTER_COUNT = 12;

    /**
     * Generates an DlnaPlayer Id string.
     * 
     * @return DlnaPlayer Id.
     */
    public static String createDlnaPlayerId() {
        // The ID is the prefix plus the current time in milliseconds, so a time of 1234 gives
        // "DP-1234". Two calls in the same millisecond return the same ID.
        StringBuilder dlnaPlayerId = new StringBuilder(DLNA_PLAYER_ID_PREFIX);
        long time = System.currentTimeMillis();
        dlnaPlayerId.append(time);
        return dlnaPlayerId.toString();
    }

    /**
     * Creates a String that can be used as a routeId/receiver Id
     * 
     * @param routeId The ID the route ID is built from
     * @return The ID
     */
    public static String createRouteId(String routeId) {
        StringBuilder idName = new StringBuilder(ROUTE_ID_PREFIX);
        int footerStartIndex;
        int footerEndIndex;
        if (routeId != null && !routeId.isEmpty()) {
            // Keeps only the last 12 characters. "abcdefghijklmnop" (16 chars) starts at 4 and
            // gives "RT-efghijklmnop", while "abcde" gives a negative start and is used whole as
            // "RT-abcde".
            footerStartIndex = routeId.length() - INPUT_FOOTER_COUNT;
            footerEndIndex = routeId.length();
            if (footerStartIndex < 0) {
                idName.append(routeId);
            } else {
                String footer = routeId.substring(footerStartIndex,
                        footerEndIndex);
                idName.append(footer);
            }
        } else {
            // Null or empty input yields the fixed "RT-000000000000", so every such input maps to
            // the same ID.
            idName.append(INVALID_ID);
        }
        return idName.toString();
    }

    /**
     * Creates a String that can be used a session Id
     * 
     * @return SessionID.
     */
    public static String createSessionId() {
        // This uses the same time-based scheme as createDlnaPlayerId, so IDs are unique only
        // across distinct milliseconds.
        StringBuilder sessionId = new StringBuilder(SESSION_ID_PREFIX);
        long time = System.currentTimeMillis();
        sessionId.append(time);
        return sessionId.toString();
    }

    /**
     * Creates an Item id.
     * @return Item Id.
     */
    public static String createItemId() {
        // This uses the same time-based scheme, so two items created in one millisecond share an
        // ID.
        StringBuilder itemId = new StringBuilder(ITEM_ID_PREFIX);
        long time = System.currentTimeMillis();
        itemId.append(time);
        return itemId.toString();
    }
}
