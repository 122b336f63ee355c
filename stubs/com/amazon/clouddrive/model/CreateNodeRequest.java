// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks to create a node
package com.amazon.clouddrive.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks to create a node (a FOLDER) under parent folders.
 */
public class CreateNodeRequest {

    private final String mName;
    private final String mKind;
    private List<String> mParents = new ArrayList<>();

    /**
     * @param name the node name
     * @param kind FOLDER or FILE
     */
    public CreateNodeRequest(String name, String kind) {
        mName = name;
        mKind = kind;
    }

    /** @return the node name */
    public String getName() {
        return mName;
    }

    /** @return the kind */
    public String getKind() {
        return mKind;
    }

    /** @return ids of the parent folders */
    public List<String> getParents() {
        return mParents;
    }

    /** @param parents ids of the parent folders */
    public void setParents(List<String> parents) {
        mParents = parents;
    }
}
