// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): what happened to a node
package com.amazon.clouddrive.model;

/**
 * What happened to a node, as read from a change record.
 */
public enum NodeAction {
    /** The node was created. */
    CREATE,
    /** The node was changed. */
    UPDATE,
    /** The node was moved to the trash. */
    TRASH,
    /** The node was restored from the trash. */
    RESTORE,
    /** The node was deleted for good. */
    PURGE
}
