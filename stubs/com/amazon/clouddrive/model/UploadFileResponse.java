// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the file node an upload made
package com.amazon.clouddrive.model;

/**
 * The file node an upload made.
 */
public class UploadFileResponse extends Node {
}
