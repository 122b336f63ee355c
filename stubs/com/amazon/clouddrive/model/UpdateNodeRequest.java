// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks to change a node
package com.amazon.clouddrive.model;

/**
 * Asks to change the name or description of a node; null values stay as they are.
 */
public class UpdateNodeRequest extends NodeIdRequest {

    private String mName;
    private String mDescription;

    /**
     * @param id the node id
     */
    public UpdateNodeRequest(String id) {
        super(id);
    }

    /** @return the new name, or null */
    public String getName() {
        return mName;
    }

    /** @param name the new name */
    public void setName(String name) {
        mName = name;
    }

    /** @return the new description, or null */
    public String getDescription() {
        return mDescription;
    }

    /** @param description the new description */
    public void setDescription(String description) {
        mDescription = description;
    }
}
