// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the node after it was moved to the trash
package com.amazon.clouddrive.model;

/**
 * The node after it was moved to the trash.
 */
public class MoveNodeToTrashResponse extends Node {
}
