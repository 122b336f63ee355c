// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the folder node a create call made
package com.amazon.clouddrive.model;

/**
 * The folder node a create call made.
 */
public class CreateNodeResponse extends Node {
}
