// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the node after a move between folders
package com.amazon.clouddrive.model;

/**
 * The node after a move between folders, with its new location.
 */
public class MoveChildResponse extends Node {

    private String mLocation;

    /** @return the new location */
    public String getLocation() {
        return mLocation;
    }

    /** @param location the new location */
    public void setLocation(String location) {
        mLocation = location;
    }
}
