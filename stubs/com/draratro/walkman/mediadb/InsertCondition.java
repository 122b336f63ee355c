// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.util.EnumSet;

/**
 * An insert into one list of the media database.
 */
public class InsertCondition {

    /**
     * Options of an insert.
     */
    public enum InsertOption {
        /** Insert without checking that the referenced media exist. */
        OMIT_VERIFICATION
    }

    private final String mVolume;
    private final String mList;
    private final EnumSet<InsertOption> mOptions = EnumSet.noneOf(InsertOption.class);

    InsertCondition(String volume, String list) {
        mVolume = volume;
        mList = list;
    }

    /**
     * @param option An option to add
     */
    public void addOption(InsertOption option) {
        mOptions.add(option);
    }
}
