// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * An update of rows of the media database.
 */
public class UpdateCondition {

    private final String mVolume;
    private final String mTarget;

    UpdateCondition(String volume, String target) {
        mVolume = volume;
        mTarget = target;
    }
}
