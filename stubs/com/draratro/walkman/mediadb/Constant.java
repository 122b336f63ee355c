// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Constants of the media database.
 */
public final class Constant {

    private Constant() {
    }

    /**
     * Storage volumes of the media database.
     */
    public static final class Volume {

        /** The default (external) volume. */
        public static final String DEFAULT = "external";

        private Volume() {
        }
    }
}
