/*
 * Label table columns: the inherited node id plus its label text.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonLabelColumns extends AmazonNodeBaseColumns {

    String LABEL = "label";
}
