// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the writable side of a node,
// filled by the node deserializers.
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Setters a deserializer uses to fill a node.
 */
public interface IEditableNode {

    /** @param id the node id */
    void setId(String id);

    /** @param name the node name */
    void setName(String name);

    /** @param kind FILE or FOLDER */
    void setKind(String kind);

    /** @param status AVAILABLE, TRASH or PURGED */
    void setStatus(String status);

    /** @param description the description */
    void setDescription(String description);

    /** @param createdDate creation date, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
    void setCreatedDate(String createdDate);

    /** @param modifiedDate modification date, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
    void setModifiedDate(String modifiedDate);

    /** @param version the node version */
    void setVersion(Long version);

    /** @param parents ids of the parent folders */
    void setParents(List<String> parents);

    /** @param labels the labels */
    void setLabels(List<String> labels);
}
