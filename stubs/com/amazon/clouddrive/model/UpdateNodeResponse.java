// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the node after an update call
package com.amazon.clouddrive.model;

/**
 * The node after an update call.
 */
public class UpdateNodeResponse extends Node {
}
