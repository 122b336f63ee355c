// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the nodes in the trash
package com.amazon.clouddrive.model;

/**
 * Asks for the nodes in the trash.
 */
public class ListNodesInTrashRequest extends PagedRequest {
}
