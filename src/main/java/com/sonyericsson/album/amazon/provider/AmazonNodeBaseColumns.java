/*
 * Node id column shared by node, label and property tables.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonNodeBaseColumns {

    String NODE_ID = "node_id";
}
