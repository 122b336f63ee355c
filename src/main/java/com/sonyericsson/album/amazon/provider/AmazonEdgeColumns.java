/*
 * Column names for the edge table linking a parent node to a child node.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonEdgeColumns {

    String PARENT_NODE_ID = "parent_node_id";

    String CHILD_NODE_ID = "child_node_id";
}
